/*
 * Delivers a scan job to a cloud storage destination through the scan cloud service. The
 * constructor pulls the service beans from the Spring context and requires a user e-mail
 * parameter. call first renames each scanned file to its destination name, then optionally writes
 * XML and JSON metadata beside the job source and records every name for archiving. It then
 * creates one remote job inside a transaction and uploads each collected file against that job's
 * id. The job's file count comes from the same set of paths that is uploaded.
 */
package biz.brarorex.pcng.delivery;

import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.scan.ScanJobDefinitionXML;
import biz.brarorex.pcng.service.ScanActionUtils;
import biz.brarorex.pcng.service.scan.CreateJobResponse;
import biz.brarorex.pcng.service.scan.ScanCloudException;
import biz.brarorex.pcng.service.scan.ScanCloudFile;
import biz.brarorex.pcng.service.scan.ScanCloudJob;
import biz.brarorex.pcng.service.scan.ScanCloudService;
import biz.brarorex.pcng.service.scan.registration.CloudServicesActivation;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.service.TransactionHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Action handler that delivers scanned files to a cloud storage provider through the scan cloud service.
 */
public class CloudActionHandler extends ScanActionHandler {

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(CloudActionHandler.class);

    /**
     * scanCloudService
     */
    private final ScanCloudService scanCloudService;

    /**
     * Cloud service activation
     */
    private final CloudServicesActivation cloudServicesActivation;

    /**
     * Ensure actions occur in a transaction
     */
    private final TransactionHelper transactionHelper;

    /**
     * UserEmail field
     */
    private final String userEmail;

    /**
     * UserFullName field
     */
    private final String userFullName;

    /**
     * Constructor
     */
    public CloudActionHandler(ApplicationContext ctx, String name, Map<String, Object> params) {
        super(ctx, name, params);
        populateFieldsFromConfiguration();

        scanCloudService = ctx.getBean(ScanCloudService.class);
        cloudServicesActivation = ctx.getBean(CloudServicesActivation.class);
        transactionHelper = ctx.getBean(TransactionHelper.class);

        // A missing userEmail aborts construction with an ActionHandlerException that carries the
        // raw parameters; userFullName may be absent and then stays null.
        userEmail = (String) params.get("userEmail");
        if (userEmail == null) {
            throw new ActionHandlerException("no userEmail parameter configured for the email action of scan job id: "
                    + jobDefinition.getJobId(), params);
        }
        userFullName = (String) params.get("userFullName");
    }

    /**
     * Overrides ScanActionHandler method
     */
    @Override
    protected void populateFieldsFromConfiguration() {
        super.populateFieldsFromConfiguration();
    }

    /**
     * Renames the scanned files, generates the metadata files and uploads them through the ScanCloudService.
     */
    @Override
    protected Map<String, Boolean> call() throws ScanCloudException {
        // When the service is not activated, the job fails before any file is renamed or written.
        if (!cloudServicesActivation.isActivated()) {
            throw new ScanCloudException("Scan To Cloud Storage service is not enabled");
        }

        final Map<String, Boolean> results = new HashMap<>();

        final Set<String> sourceFiles = jobDefinition.getPathAndContentTypeSources().keySet();

        // One sanitised base name serves the renamed files, the metadata file names and the remote
        // job.
        final String destFileName = sanitizeDestinationFilename();
        final Set<String> finalSourceFilesPath = new HashSet<>();

        for (String filepath : sourceFiles) {

            // If renaming the file, then base that on the original source name
            // to determine which sub-component this is (if relevant) of the overall
            // document
            String finalFileName = DeliveryUtils.toDestinationFileName(
                                         filepath,
                                         jobDefinition.getPathAndContentTypeSources().size(),
                                         destFileName
            );

            final File originalFile = new File(filepath);
            final File expectedFinalFile = new File(originalFile.getParent(), finalFileName);
            final File finalFile;
            // A name already on disk or already recorded in filenamesInDestination is reused
            // instead of renamed. Two source files mapping to the same name therefore end up as
            // one entry in the path set and are uploaded once.
            if (expectedFinalFile.exists() || filenamesInDestination.contains(finalFileName)) {
                logger.warn("File {} already exists, skipping rename", expectedFinalFile);
                finalFile = expectedFinalFile;
            } else {
                try {
                    // A rename failure is logged with the job and rethrown as ScanCloudException;
                    // files renamed before it keep their new names.
                    finalFile = renameFile(originalFile, finalFileName);
                } catch (IOException e) {
                    logger.error("Error renaming file from {} to {} for job {}",
                            originalFile, finalFileName, jobDefinition, e);
                    throw new ScanCloudException("failed to rename file", e);
                }
            }

            // The absolute path feeds the upload set, while the bare name is recorded both as
            // taken and for archiving; results stay keyed by the original path.
            finalSourceFilesPath.add(finalFile.getAbsolutePath());
            filenamesInDestination.add(finalFile.getName());
            addArchivedFileName(finalFile.getName());
            results.put(filepath, Boolean.TRUE);
        }

        final List<String> metaDataFiles = new ArrayList<>();
        // Metadata is generated when either format is requested or when archiving needs a context
        // file.
        if (includeMetaDataXml || includeMetaDataJson || isArchivingEnabled) {
            //generate metadata-xml/json content
            final ScanJobDefinitionXML metaData = generateMetaData();
            final String metaDataDir = new File(jobDefinition.getSourcePath()).getParent();

            if (includeMetaDataXml) {
                final String metaDataXmlFilename = destFileName + ".xml";
                final File xmlFile = new File(metaDataDir, metaDataXmlFilename);
                try {
                    FileUtils.writeStringToFile(xmlFile, metaData.generateXml(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    logger.error("failed to write metadata xml file {} for job {}",
                            xmlFile.getAbsoluteFile(), jobDefinition, e);
                    throw new ScanCloudException("failed to write metadata xml file", e);
                }
                // Requested metadata files join the upload set, so they travel with the scans and
                // count toward the job's file total.
                finalSourceFilesPath.add(xmlFile.getAbsolutePath());
                metaDataFiles.add(metaDataXmlFilename);
            }

            if (includeMetaDataJson) {
                final String metaDataJsonFilename = destFileName + ".json";
                final File jsonFile = new File(metaDataDir, metaDataJsonFilename);
                try {
                    FileUtils.writeStringToFile(jsonFile, metaData.generateJson(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    logger.error("failed to write metadata json file {} for job {}",
                            jsonFile.getAbsoluteFile(), jobDefinition, e);
                    throw new ScanCloudException("failed to write metadata json file", e);
                }
                finalSourceFilesPath.add(jsonFile.getAbsolutePath());
                metaDataFiles.add(metaDataJsonFilename);
            }

            // This branch is reached only when archiving alone triggered metadata generation.
            if (metaDataFiles.isEmpty()) {
                // write a placeholder xml file to provide the context for archiving filenames
                // this won't be copied over, only the archive file will be created from
                // given all the filenames.
                final String metaDataXmlFilename = destFileName + ".xml";
                final File xmlFile = new File(metaDataDir, metaDataXmlFilename);
                try {
                    FileUtils.writeStringToFile(xmlFile, metaData.generateXml(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    logger.error("failed to write metadata xml file {} for archiving job {}",
                            xmlFile.getAbsoluteFile(), jobDefinition, e);
                    throw new ScanCloudException("failed to write metadata xml file for archiving", e);
                }
                metaDataFiles.add(metaDataXmlFilename);
            }
            
            // Metadata file names are recorded for archiving only after every metadata write has
            // succeeded.
            addArchivedFileNames(metaDataFiles);
        }

        // newJob loads the scan action, so it runs inside a transaction; the service's createJob
        // is called only after that transaction returns.
        final ScanCloudJob scanCloudJob = transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable<ScanCloudJob>) () -> newJob(finalSourceFilesPath, destFileName));

        final CreateJobResponse response = scanCloudService.createJob(scanCloudJob);

        // Uploads follow HashSet iteration order. The first failure is logged and rethrown, and
        // files uploaded before it stay in the remote job.
        for (String filepath : finalSourceFilesPath) {
            try {
                // Each file is sent under its base name, for example /scans/tmp/scan.pdf as
                // scan.pdf, tagged with the job id returned by createJob.
                ScanCloudFile scanCloudFile = new ScanCloudFile(response.getJobID(),
                        (new File(filepath)).getName(), new File(filepath));
                scanCloudService.upload(scanCloudFile);
            } catch (ScanCloudException e) {
                logger.error("Error uploading file to cloud service", e);
                throw e;
            }
        }
        return results;
    }

    /**
     * Creates a ScanCloudJob for the given files.
     *
     * @param sourceFiles files to upload
     * @param destFileName destination file name
     * @return the new job
     */
    private ScanCloudJob newJob(Set<String> sourceFiles, String destFileName) {
        final ScanAction scanAction = loadScanAction();
        logger.debug("Create job for {} file(s) and scan action: {}", sourceFiles.size(), scanAction);
        String provider = ScanActionUtils.getCloudStorageProvider(scanAction);
        // A scan action with no cloud storage provider fails here with a NullPointerException from
        // checkNotNull, before any job is built.
        Preconditions.checkNotNull(provider, "Destination provider not set for scan action: %s", scanAction);

        String userName = jobDefinition.getUserName();
        String userLocale = jobDefinition.getUserLocale().toString();
        // only verify the registered email if configured to, otherwise skip verification
        final Boolean shouldVerifyRegisteredEmail = getConfigManager().getBoolean("onedrive.scan.cloud.verify-registered-email", false);
        // sourceFiles.size() counts every path to be uploaded, metadata files included: two scans
        // plus XML and JSON give a count of four.
        return new ScanCloudJob(destFileName, provider, scanAction.getTarget(), userName, userFullName, userEmail,
                userLocale, sourceFiles.size(), shouldVerifyRegisteredEmail);
    }
}
