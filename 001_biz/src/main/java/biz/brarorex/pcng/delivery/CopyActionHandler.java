package biz.brarorex.pcng.delivery;

import biz.brarorex.pcng.domain.scan.ScanJobDefinitionXML;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ScanActionUtils;
import biz.brarorex.pcng.util.io.IOUtils;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * A handler that saves files and metadata locally to a folder. It will also handle testing of this action type.
 */
public class CopyActionHandler extends ScanActionHandler {

  public static final String CONFIG_FOLDER = "folder";

  private static final Logger logger = LoggerFactory.getLogger(CopyActionHandler.class);

  private final Set<String> destinations;
  private final boolean testCopy;

  /**
   * Constructor
   * 
   * @param ctx the application context
   * @param scanAction the name of the action handler
   * @param params the action params
   */
  public CopyActionHandler(ApplicationContext ctx, String scanAction, Map<String, Object> params) {
    super(ctx, scanAction, params);

    // Process the values in jobDefinition.getJobFields() as folders here
    populateFieldsFromConfiguration();
    // The HashSet merges folders that appear more than once, so each is copied to once, in no set
    // order. This must run after populateFieldsFromConfiguration so that a configured folder is
    // counted. No folder at all fails construction.
    destinations = new HashSet<>(DeliveryUtils.findCopyValues(jobDefinition.getJobFields()));
    if (destinations.isEmpty()) {
      throw new ActionHandlerException(
          "Can't find any path to deliver for the request. Scan job id: " + jobDefinition.getJobId(), params);
    }

    // A missing "test" entry gives false, since Boolean.parseBoolean(null) is false. A value that
    // is not a String fails the cast.
    testCopy = Boolean.parseBoolean((String) params.get("test"));
  }

  @Override
  protected void populateFieldsFromConfiguration() {
    super.populateFieldsFromConfiguration();
    // A configured folder is written into the job fields under this action's key, which is what
    // findCopyValues later reads. With no folder configured, the fields stay as they are.
    Optional.ofNullable(this.configuration.get(CONFIG_FOLDER)).ifPresent(target -> //
      updateScanJobFieldValue(ScanActionUtils.generateActionKey(loadScanAction()), target)
    );
  }

  @Override
  public Map<String, Boolean> call() throws Exception {
    Set<String> sources = jobDefinition.getPathAndContentTypeSources().keySet();
    if (sources.isEmpty()) {
      // With no sources, no destination is touched, not even for metadata.
      return emptyResults();
    }

    // Copy data
    Map<String, Boolean> results = failedResults();
    // Originals are deleted only after every destination has copied them.
    Set<File> renamedSources = new HashSet<>();
    // Each destination receives every source, then its own metadata. A source counts as delivered
    // once any destination succeeds, because the TRUE is keyed by the source path only.
    for (String destination : destinations) {
      for (String source : sources) {
        final File src = new File(source);

        final File destPathFile = createDestinationPathFile(destination, src);

        String filenameInDestination = null;
        try {
          filenameInDestination = copyOne(src, destPathFile);
          if (StringUtils.isNotBlank((filenameInDestination))) {
            filenamesInDestination.add(filenameInDestination);
            archivedFileNames.add(filenameInDestination);
          }
        } catch (IOException e) {
          logger.warn("There was an error copying the file, filename: {}, {}", getDestinationFileName(), e);
          throw e;
        }

        // Blank for a test copy, so test runs never rename the source or record names.
        if (StringUtils.isNotBlank((filenameInDestination))) {
          // The file may have been given a different name in the destination, so the source is renamed to match
          File sourceRenamed = new File(src.getParent(), filenameInDestination);
          IOUtils.copyFile(src, sourceRenamed);
          if (sourceRenamed.exists()) {
            // The original is deleted only when the new name is a different path, so a file is
            // never deleted as its own copy.
            if (!sourceRenamed.getAbsolutePath().equals(src.getAbsolutePath())) {
              renamedSources.add(src);
            } else {
              renamedSources.remove(src);
            }
          }
          logger.debug("Source renamed to {}", sourceRenamed.getAbsolutePath());
        }
        results.put(source, Boolean.TRUE);
      }
      // Test copies never produce metadata.
      if (!testCopy && (this.includeMetaDataXml || this.includeMetaDataJson || this.isArchivingEnabled)) {
        generateAndCopyMetaData(destination);
      }
    }
    for (File renamedSource : renamedSources) {
      renamedSource.delete(); // delete original file
    }

    return immutableResults(results);
  }

  private File createDestinationPathFile(String destination, File src) {
    final String destinationFileName = sanitizeDestinationFilename();
    return new File(
        Path.of(destination, DeliveryUtils.toDestinationFileName(src.getName(),
            jobDefinition.getPathAndContentTypeSources().size(), destinationFileName)).toAbsolutePath().toString());
  }

  /**
   * Copies a file to the destination path adding an extra suffix to it when overwriting the destination is not allowed
   * 
   * @param src the source file
   * @param destPathFile the destination file
   * @return the name of the copied file in the destination, or null for a test copy
   * @throws IOException if the copy fails
   */
  @VisibleForTesting
  protected String copyOne(File src, File destPathFile) throws IOException {

    File destPathDir = destPathFile.getParentFile();
    // The result of mkdirs is ignored. A directory that can't be made shows up as a failure of the
    // copy that follows.
    if (destPathDir != null && !destPathDir.exists()) {
      // Try to make the necessary directories
      destPathDir.mkdirs();
    }

    if (testCopy) {
      // The random UUID suffix keeps the test file from clashing with, or replacing, an existing
      // file.
      File newDestPathFile = new File(destPathFile.getParentFile(), destPathFile.getName() + "." + UUID.randomUUID());
      IOUtils.testCopyFile(src, newDestPathFile);
      return null;
    } else {
      return copyWithOverwriteCheck(src, destPathFile);
    }
  }

  /**
   * Just copies a source file to the destination, checking overwrite protection if enabled
   * 
   * @param src the source file
   * @param dest the destination file
   * @return the name of the file in the destination
   * @throws IOException if the copy fails
   */
  private String copyWithOverwriteCheck(File src, File dest) throws IOException {
    logger.debug("Copying {}  to {}", src, dest.getParentFile().getAbsolutePath());

    String destPathResolved = dest.getName();
    // Overwrite protection applies only on the first run and only when the system setting forbids
    // overwriting. On later runs the file at the same name is replaced. The protected copy may
    // return a different name from dest.getName().
    if (getRuns() == 0 && !isOverwrite()) {
      destPathResolved = IOUtils.copyFileNoOverwrite(src, dest);
    } else {
      IOUtils.copyFile(src, dest);
    }

    logger.debug("File copied: {}", destPathResolved);
    return destPathResolved;
  }

  private void generateAndCopyMetaData(String destination) throws IOException {
    String source = jobDefinition.getSourcePath();
    // A job with no source path only logs an error, so call() still reports its sources as copied.
    if (StringUtils.isBlank(source)) {
      logger.error("Copying metadata file to {} failed: no source file exists for the job.", destination);
      return;
    }

    ScanJobDefinitionXML metaData = generateMetaData();
    File sourceDirectory = new File(source).getParentFile();

    List<String> metaDataFiles = new ArrayList<>();
    if (this.includeMetaDataXml) {
      {
        String filename = getDestinationFileName() + ".xml";
        filename = addMetaDataFile(sourceDirectory, filename, metaData.generateXml(), destination);
        metaDataFiles.add(filename);
      }
    }

    if (this.includeMetaDataJson) {
      {
        String filename = getDestinationFileName() + ".json";
        filename = addMetaDataFile(sourceDirectory, filename, metaData.generateJson(), destination);
        metaDataFiles.add(filename);
      }
    }

    // With archiving on but neither format requested, the XML is written only next to the source
    // and never copied to the destination. It exists only so the archive has metadata.
    if (metaDataFiles.isEmpty() && this.isArchivingEnabled) {
      {
        String filename = getDestinationFileName() + ".xml";
        File metaDataFile = new File(sourceDirectory, filename);
        FileUtils.writeStringToFile(metaDataFile, metaData.generateXml(), StandardCharsets.UTF_8);
        metaDataFiles.add(filename);
      }
    }

    if (this.isArchivingEnabled) {
      addArchivedFileNames(metaDataFiles);
    }
  }

  /**
   * Generates a MetaData file and saves it to the source file location, then it copies that file to the destination,
   * while checking for overwrite protection
   * 
   * @param sourceDirectory the directory to write the metadata file to
   * @param filename the name of the metadata file
   * @param content the content of the file to add
   * @param destination the destination directory
   * @return name of the destination file created
   * @throws IOException if writing or copying the file fails
   */
  private String addMetaDataFile(final File sourceDirectory, final String filename, final String content,
      final String destination) throws IOException {
    // The name given stays unless the destination chose another.
    String finalFilename = filename;
    final File metaDataFile = new File(sourceDirectory, filename);
    FileUtils.writeStringToFile(metaDataFile, content, StandardCharsets.UTF_8);
    String destPath = Path.of(destination, filename).toAbsolutePath().toString();
    final File destPathFile = new File(destPath);
    String metaDataInDestination = copyWithOverwriteCheck(metaDataFile, destPathFile);

    // The file may have been given a different name in the destination, so the local copy is renamed to match
    if (StringUtils.isNotBlank((metaDataInDestination))) {
      File sourceRenamed = new File(sourceDirectory, metaDataInDestination);
      // Renaming is skipped when the destination kept the same name, so the file is not copied
      // onto itself.
      if (!sourceRenamed.getAbsolutePath().equals(metaDataFile.getAbsolutePath())) {
        IOUtils.copyFile(metaDataFile, sourceRenamed);
        // The original is deleted only after the renamed copy exists. A failed delete is logged
        // but does not fail delivery.
        if (sourceRenamed.exists() && !metaDataFile.delete()) {
          logger.warn("Could not clean up generated metadata file {}", metaDataFile);
        }
        finalFilename = sourceRenamed.getName();
      }
    }

    return finalFilename;
  }

  /**
   * @return true if configuration is set to allow overwriting files
   */
  private boolean isOverwrite() {
    // Looked up on every call, so a change to the setting takes effect on the next copy.
    return ((ConfigManager) ctx.getBean("configManager")).getBoolean("system.scan.delivery.allow-overwrite");
  }
}
