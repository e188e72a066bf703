/*
 * Delivers a scan job's files as a single fax job through a fax provider manager. Construction
 * copies the fax number, recipient and company from the action configuration into job fields, and
 * requires a userEmail parameter to act as the sender. call() builds the job inside a transaction
 * by sorting files, optionally copying them to destination names for archiving, and deriving
 * documents and destinations from the job fields. It then sends the job, writes archive metadata
 * in a finally block, reports every source file as done, and bumps a per-action-type counter in a
 * second transaction. It relies on jobDefinition, configuration, archiving flags and
 * filenamesInDestination from the base handler.
 */
package biz.brarorex.pcng.delivery;

import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.domain.scan.ScanJobDefinitionXML;
import biz.brarorex.pcng.service.ScanActionUtils;
import biz.brarorex.pcng.service.scan.FaxJob;
import biz.brarorex.pcng.service.scan.FaxProviderManager;
import biz.brarorex.pcng.service.scan.ProviderJobSettings;
import biz.brarorex.pcng.service.scan.ScanFaxJob;
import biz.brarorex.pcng.util.io.IOUtils;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.service.ConfigManager;
import com.papercut.server.lang.service.TransactionHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.togglz.core.util.Strings;

/**
 * Scan action handler which handles sending documents via fax.
 */
public class FaxActionHandler extends ScanActionHandler {
  private static final Logger logger = LoggerFactory.getLogger(FaxActionHandler.class);

  /**
   * Configuration keys whose values, when present, overwrite the matching fax job fields.
   */
  public static final String CONFIG_FAX_NUMBER = "fax_number";
  public static final String CONFIG_FAX_RECIPIENT_NAME = "fax_recipient_name";
  public static final String CONFIG_FAX_RECIPIENT_COMPANY = "fax_recipient_company";

  private final FaxProviderManager faxProviderManager;
  private final TransactionHelper transactionHelper;
  private final ConfigManager configManager;
  private final String userEmail;
  private final String FAX_SUBJECT = "PaperCut Fax Job";

  public FaxActionHandler(ApplicationContext ctx, String name, Map<String, Object> params) {
    super(ctx, name, params);
    // Runs before the beans below are assigned, so the override must not depend on them.
    populateFieldsFromConfiguration();
    faxProviderManager = ctx.getBean(FaxProviderManager.class);
    transactionHelper = ctx.getBean(TransactionHelper.class);
    configManager = ctx.getBean(ConfigManager.class);

    // Becomes the fax sender; without it, construction fails with the job id in the message.
    userEmail = (String) params.get("userEmail");
    if (userEmail == null) {
      throw new ActionHandlerException(
          "no userEmail parameter configured for the fax action of scan job id: "
              + jobDefinition.getJobId(),
          params);
    }
  }

  /** {@inheritDoc} */
  @Override
  protected void populateFieldsFromConfiguration() {
    super.populateFieldsFromConfiguration();
    // A key absent from configuration leaves its job field as it was.
    Optional.ofNullable(configuration.get(CONFIG_FAX_NUMBER))
        .ifPresent(v -> updateScanJobFieldValue("type-field.fax-number", v));
    Optional.ofNullable(configuration.get(CONFIG_FAX_RECIPIENT_NAME))
        .ifPresent(v -> updateScanJobFieldValue("type-field.fax-recipient", v));
    Optional.ofNullable(configuration.get(CONFIG_FAX_RECIPIENT_COMPANY))
        .ifPresent(v -> updateScanJobFieldValue("type-field.fax-company", v));
  }

  /** {@inheritDoc} */
  @Override
  protected Map<String, Boolean> call() throws RuntimeException, InterruptedException {
    logger.debug("Called fax scan action handler");
    Map<String, Boolean> results = new HashMap<>();
    // The source map's keys are the scanned file paths; they feed both the job and the result map.
    Set<String> sourceFiles = jobDefinition.getPathAndContentTypeSources().keySet();
    // Job creation runs in a transaction because newJob loads the scan action.
    ScanFaxJob faxJob =
        (ScanFaxJob)
            transactionHelper.runInTransaction(
                (TransactionHelper.InTxnRunnable)
                    () ->
                        newJob(
                            sourceFiles,
                            getDestinationFileName(),
                            jobDefinition.getJobFields(),
                            jobDefinition.getProviderJobSettings()));

    // An IllegalArgumentException from the provider is rewrapped with its message; other
    // exceptions propagate unchanged.
    try {
      faxProviderManager.sendFaxJob(faxJob);
    } catch (IllegalArgumentException e) {
      throw new ActionHandlerException(e.getMessage(), (Map<String, Object>) null);
    } finally {
      // Because this sits in finally, archive metadata is written whether sending succeeded or
      // threw.
      if (isArchivingEnabled) {
        if (Strings.isBlank(jobDefinition.getSourcePath())) {
          logger.debug("Skipping scan to fax archiving because source path is empty");
        } else {
          // The XML goes in the source file's directory; for example, source /scans/j1/p1.pdf and
          // sanitized name "Invoice" give /scans/j1/Invoice.xml. A write failure is only logged.
          String metaDataXmlFilename = sanitizeDestinationFilename() + ".xml";
          File xmlFile =
              new File(new File(jobDefinition.getSourcePath()).getParent(), metaDataXmlFilename);
          ScanJobDefinitionXML metaData = generateMetaData();
          try {
            FileUtils.writeStringToFile(xmlFile, metaData.generateXml(), StandardCharsets.UTF_8);
            addArchivedFileName(xmlFile.getName());
          } catch (IOException e) {
            logger.error(
                "failed to write metadata xml file {} for archiving scan job {}, continuing to fax",
                xmlFile.getAbsoluteFile(),
                jobDefinition,
                e);
          }
        }
      }
    }
    // Reached only when sending did not throw, and then every source file is reported true.
    for (String filepath : sourceFiles) {
      results.put(filepath, true);
    }

    // Counters are updated only after a successful send, in their own transaction.
    transactionHelper.runInTransaction(this::updateFaxCounters);
    return results;
  }

  /**
   * Read-increment-write of an integer config value, synchronized on this handler instance.
   */
  private synchronized void incFaxCounterConfig(final String counterConfig) {
    int count = configManager.getInteger(counterConfig);
    count++;
    configManager.setInteger(counterConfig, count);
  }

  private void updateFaxCounters() {
    ScanAction scanAction = loadScanAction();
    // Only the manual and fixed fax action types count; any other type leaves both counters
    // unchanged.
    if (ScanActionTypeEnum.FAX_MANUAL.equals(scanAction.getType())) {
      incFaxCounterConfig("system.scan.fax.manual.counts");
    } else if (ScanActionTypeEnum.FAX_FIXED.equals(scanAction.getType())) {
      incFaxCounterConfig("system.scan.fax.fixed.counts");
    }
  }

  /**
   * For each field id, the last matching field wins. Each value is split on newlines, and entries
   * are paired by position. For example, numbers "111\n222" and name "A" give 111→A and 222 with
   * no name set. One destination is made per fax-number line, so an empty number field still
   * yields one destination with an empty number.
   */
  private List<FaxJob.FaxDestination> createFaxDestinations(Set<ScanJobField> jobFields) {
    String faxNumbers = "";
    String faxCompanies = "";
    String faxRecipients = "";

    for (ScanJobField field : jobFields) {
      String value = (field.getValue() == null) ? "" : field.getValue();
      switch (field.getId()) {
        case "type-field.fax-number":
          faxNumbers = value;
          break;
        case "type-field.fax-recipient":
          faxRecipients = value;
          break;
        case "type-field.fax-company":
          faxCompanies = value;
          break;
      }
    }
    // The -1 limit keeps trailing empty entries, so "111\n" yields two numbers, the second empty.
    List<String> faxList = Arrays.asList(faxNumbers.split("\n", -1));
    List<String> nameList = Arrays.asList(faxRecipients.split("\n", -1));
    List<String> companyList = Arrays.asList(faxCompanies.split("\n", -1));
    // A count mismatch is only logged; pairing below still proceeds by index.
    if ((faxList.size() != nameList.size()) || (faxList.size() != companyList.size())) {
      logger.debug(
          "Fax number({}), Name({}), Company name({}) count mismatch",
          faxList.size(),
          nameList.size(),
          companyList.size());
    }

    List<FaxJob.FaxDestination> destinations = new ArrayList<>();
    int i = 0;
    for (String faxNum : faxList) {
      FaxJob.FaxDestination dest = new FaxJob.FaxDestination("fax", faxNum);
      // Missing positions are detected through the caught exception, and in that case the setter
      // is not called.
      try {
        dest.setToName(nameList.get(i)); // make sure ToName is non-null.
      } catch (IndexOutOfBoundsException e) {
        logger.debug("Using empty recipient name for fax number \"{}\"", faxNum);
      }
      try {
        dest.setToCompanyName(companyList.get(i)); // make sure ToCompanyName is non-null.
      } catch (IndexOutOfBoundsException e) {
        logger.debug("Using empty company name for fax number \"{}\"", faxNum);
      }
      destinations.add(dest);
      logger.debug("Use fax destination \"{}\"", dest);
      i++;
    }

    return destinations;
  }

  private ScanFaxJob newJob(
      Set<String> sourceFiles,
      String destFileName,
      Set<ScanJobField> jobFields,
      ProviderJobSettings providerJobSettings) {
    FaxJob faxJob = new FaxJob();
    faxJob.setSender(userEmail);
    faxJob.setSubject(FAX_SUBJECT);
    faxJob.setDeliveryProtocol(FaxJob.Protocol.api);
    // Copied into a list so it can be sorted without touching the set.
    List<String> srcList = new ArrayList<>(sourceFiles);
    try {
      // If sorting fails, the set's iteration order is used instead.
      DeliveryUtils.sortFileNamesByIndex(srcList);
    } catch (Exception e) {
      logger.error("Unable to sort scan files - srcFiles: {}, error: {}", srcList, e.getMessage());
      // Do not fail - continue with the standard O/S file ordering
    }

    // With archiving, each source gets a copy under its destination name in the same directory,
    // and that name is recorded for metadata and the archive.
    if (isArchivingEnabled) {
      logger.debug(
          "Archiving is enabled for job ID {}. Creating destination files to correct metadata",
          jobDefinition.getJobId());
      for (int i = 0; i < srcList.size(); i++) {
        File sourceFile = new File(srcList.get(i));
        String destinationFileName =
            DeliveryUtils.toDestinationFileName(
                sourceFile.getName(), srcList.size(), sanitizeDestinationFilename());
        // The copy is skipped when the names match ignoring case.
        if (!destinationFileName.equalsIgnoreCase(sourceFile.getName())) {
          try {
            File destinationFile = new File(sourceFile.getParent(), destinationFileName);
            IOUtils.copyFile(sourceFile, destinationFile);
          } catch (IOException e) {
            // No need to fail, but use source_filename as fallback
            // and make sure it's added as file in destination
            logger.error(
                "Failed to generate destination file for job ID {} (source: {}, destination: {}),"
                    + " continuing to fax",
                jobDefinition.getJobId(),
                sourceFile.getAbsolutePath(),
                destinationFileName,
                e);
            // If the copy fails, the source's own name is recorded in place of the destination
            // name.
            destinationFileName = sourceFile.getName();
          }
        }
        filenamesInDestination.add(destinationFileName);
        addArchivedFileName(destinationFileName);
      }
    } else {
      // Without archiving, only the single job-level destination name is recorded, and only if it
      // is not blank.
      if (StringUtils.isNotBlank(destFileName)) {
        filenamesInDestination.add(destFileName);
      }
    }

    // Each document pairs a name derived from its path, the total source count and destFileName
    // with the source path it reads from.
    List<FaxJob.FaxDocument> documents =
        srcList.stream()
            .map(
                filepath ->
                    new FaxJob.FaxDocument(
                        DeliveryUtils.toDestinationFileName(
                            filepath, jobDefinition.getPathAndContentTypeSources().size(), destFileName),
                        filepath))
            .collect(Collectors.toList());
    faxJob.setDocuments(documents);

    faxJob.setDestinations(createFaxDestinations(jobFields));

    ScanAction scanAction = loadScanAction();
    String providerConnector = ScanActionUtils.getFaxProvider(scanAction);

    logger.debug("Create job for {} file(s) and scan action: {}", sourceFiles.size(), scanAction);
    // A missing provider throws NullPointerException with the scan action in its message, which
    // aborts call() before anything is sent.
    Preconditions.checkNotNull(
        providerConnector, "Destination provider not set for scan action: %s", scanAction);

    return new ScanFaxJob(providerConnector, providerJobSettings.getSettingsJson(), faxJob);
  }
}
