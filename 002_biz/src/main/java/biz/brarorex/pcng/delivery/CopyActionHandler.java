/*
 * Delivers a scan job by copying its files into every copy destination listed in the job fields.
 * When a destination assigns a file a different name, the local source is renamed to match. Later
 * destinations then copy from the renamed file. Optional XML and JSON metadata files are written
 * beside the job source and copied to each destination. A test mode copies to throwaway names and
 * reports no destination names.
 */
package biz.brarorex.pcng.delivery;

import biz.brarorex.pcng.domain.scan.ScanJobDefinitionXML;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class CopyActionHandler extends ScanActionHandler {
    private static final Logger logger = LoggerFactory.getLogger(CopyActionHandler.class);

    /**
     * Destination paths are taken from the job fields; the set form drops repeated paths, and an
     * empty set fails construction.
     */
    private final Set<String> destinations;
    private final boolean testCopy;

    public CopyActionHandler(ApplicationContext ctx, String name, Map<String, Object> params) {
        super(ctx, name, params);
        destinations = new HashSet<>(DeliveryUtils.findCopyValues(jobDefinition.getJobFields()));
        if (destinations.isEmpty()) {
            throw new ActionHandlerException(
                "Can't find any path to deliver for the " + "request. Scan job id: " + jobDefinition.getJobId(),
                params
            );
        }
        // A missing test parameter parses as false, so test mode only applies when the parameter
        // is the string true, ignoring case.
        testCopy = Boolean.parseBoolean((String) params.get("test"));
    }

    @Override
    public Map<String, Boolean> call() throws Exception {
        Set<String> sources = jobDefinition.getPathAndContentTypeSources().keySet();
        if (sources.isEmpty()) {
            // With no scanned files the handler returns at once without creating directories or
            // metadata.
            return emptyResults();
        }

        // Results start from the inherited failed state and flip to true per source only after it
        // has been copied to the current destination. An IOException aborts the rest, leaving
        // later sources as they were.
        final Map<String, Boolean> results = failedResults();
        // Tracks where each source currently lives after being renamed for an earlier destination.
        final Map<String, File> currentSources = new HashMap<>();
        for (String destination : destinations) {
            for (String source : sources) {
                // The map holds where a source ended up after an earlier destination renamed it.
                // The first destination copies from the original path.
                final File src = currentSources.getOrDefault(source, new File(source));
                // The destination name is always derived from the original source name, so every
                // destination starts from the same name even after the local file has been
                // renamed.
                final File destPathFile = createDestinationPathFile(destination, new File(source));
                String filenameInDestination = null;
                try {
                    filenameInDestination = copyOne(src, destPathFile);
                    if (StringUtils.isNotBlank(filenameInDestination)) {
                        // this will be empty if testCopy is true
                        filenamesInDestination.add(filenameInDestination);
                        generatedFileNamesFromScanJob.add(filenameInDestination);
                    }
                } catch (IOException e) {
                    logger.warn("There was an error copying the file, filename: {}, {}", getDestinationFileName(), e);
                    throw e;
                }
                // now rename source file
                if (StringUtils.isNotBlank(filenameInDestination)) {
                    // Strategy is to copy the source to destination name, then remove the original source file
                    File sourceRenamed = new File(src.getParent(), filenameInDestination);
                    // The rename is a copy to the new name followed by a delete of the old file.
                    // The delete is skipped when both paths are the same file, which would
                    // otherwise remove the only copy.
                    IOUtils.copyFile(src, sourceRenamed);
                    if (sourceRenamed.exists() && !sourceRenamed.getAbsolutePath().equals(src.getAbsolutePath())) {
                        src.delete();
                    }
                    logger.debug("Source renamed to {}", sourceRenamed.getAbsolutePath());
                    currentSources.put(source, sourceRenamed);
                }
                results.put(source, Boolean.TRUE);
            }
            // Metadata is regenerated and copied for each destination, but not in test mode.
            if (!testCopy && (includeMetaDataXml || includeMetaDataJson)) {
                copyMetaData(destination);
            }
        }
        return immutableResults(results);
    }

    /**
     * Combines the destination folder with the name from DeliveryUtils.toDestinationFileName. That
     * call receives the source's file name, the number of scanned files and the sanitized
     * destination name.
     */
    private File createDestinationPathFile(String destination, File src) {
        String destinationFileName = sanitizeDestinationFilename();
        return new File(
            FilenameUtils.concat(
                destination,
                DeliveryUtils.toDestinationFileName(
                    src.getName(),
                    jobDefinition.getPathAndContentTypeSources().size(),
                    destinationFileName
                )
            )
        );
    }

    /**
     * Missing destination folders are created first. Returns the name the file got in the
     * destination, or null in test mode.
     */
    private String copyOne(File src, File destPathFile) throws IOException {
        File destPathDir = destPathFile.getParentFile();
        // should always have a dest parent dir since we always add dest file name path
        if (destPathDir != null && !destPathDir.exists()) {
            destPathDir.mkdirs();
        }
        if (testCopy) {
            // Test mode appends a random UUID to the file name, so the test copy never lands on
            // the real destination name.
            File newDestPathFile = new File(
                destPathFile.getParentFile(),
                destPathFile.getName() + "." + UUID.randomUUID().toString()
            );
            IOUtils.testCopyFile(src, newDestPathFile);
            return null;
        } else {
            return copyWithOverwriteCheck(src, destPathFile);
        }
    }

    private String copyWithOverwriteCheck(File src, File dest) throws IOException {
        logger.debug("Copying {}  to {}", src, dest.getParentFile().getAbsolutePath());
        String destPathResolved = dest.getName();
        // A name clash is resolved without overwriting only on the first run when overwrite is
        // off. In that case the returned name may differ from the requested one. On later runs, or
        // with overwrite on, the destination is overwritten and its own name is returned.
        if (getRuns() == 0 && !isOverwrite()) {
            destPathResolved = IOUtils.copyFileNoOverwrite(src, dest);
        } else {
            IOUtils.copyFile(src, dest);
        }
        logger.debug("File copied: {}", destPathResolved);
        return destPathResolved;
    }

    private void copyMetaData(String destination) throws IOException {
        String source = this.jobDefinition.getSourcePath();
        // Without a job source path there is no folder to write metadata into, so metadata is
        // skipped with an error log rather than an exception.
        if (StringUtils.isBlank(source)) {
            logger.error("Copying metadata file to {} failed: no source file exists for the job.", destination);
            return;
        }
        ScanJobDefinitionXML metaData = generateMetaData();
        File sourceDirectory = new File(source).getParentFile();
        if (includeMetaDataXml) {
            String filename = getDestinationFileName() + ".xml";
            filename = addMetaDataFile(sourceDirectory, filename, metaData.generateXml(), destination);
            generatedFileNamesFromScanJob.add(filename);
        }
        if (includeMetaDataJson) {
            String filename = getDestinationFileName() + ".json";
            filename = addMetaDataFile(sourceDirectory, filename, metaData.generateJson(), destination);
            generatedFileNamesFromScanJob.add(filename);
        }
    }

    /**
     * Writes the metadata into the source folder and copies it to the destination with the same
     * overwrite rule as the scanned files. If the destination chose another name, the local file
     * is renamed to match, for example scan.xml becoming the resolved name. That final local name
     * is returned for tracking.
     */
    private String addMetaDataFile(File sourceDirectory, String filename, String content, String destination)
        throws IOException {
        String finalFilename = filename;
        File metaDataFile = new File(sourceDirectory, filename);
        FileUtils.writeStringToFile(metaDataFile, content, StandardCharsets.UTF_8);
        String destPath = FilenameUtils.concat(destination, filename);
        File destPathFile = new File(destPath);
        String metaDataInDestination = copyWithOverwriteCheck(metaDataFile, destPathFile);
        if (StringUtils.isNotBlank(metaDataInDestination)) {
            // If the name in the destination differs, copy the metadata file to the newly named file
            File sourceRenamed = new File(sourceDirectory, metaDataInDestination);
            if (!sourceRenamed.getAbsolutePath().equals(metaDataFile.getAbsolutePath())) {
                IOUtils.copyFile(metaDataFile, sourceRenamed);
                if (sourceRenamed.exists()) {
                    // A failed delete is only logged; the renamed copy is still used and its name
                    // returned.
                    if (!metaDataFile.delete()) {
                        logger.warn("Could not clean up generated metadata file {}", metaDataFile);
                    }
                }
                finalFilename = sourceRenamed.getName();
            }
        }
        return finalFilename;
    }

    /*
     * Return a stored value of configuration property "system.scan.delivery.allow-overwrite". If it is true, then we
     * overwrite the destination file.
     */
    private boolean isOverwrite() {
        // Read from configuration on every call, so a changed setting applies to the next copy
        // without rebuilding the handler.
        return ((ConfigManager) ctx.getBean("configManager")).getBoolean("system.scan.delivery.allow-overwrite");
    }
}
