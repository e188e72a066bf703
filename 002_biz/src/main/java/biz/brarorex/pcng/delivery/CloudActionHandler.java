/*
 * Delivers a scan job to cloud storage through the scan cloud service. Each scanned file is first
 * renamed locally to its destination name. Optional XML and JSON metadata files are written beside
 * the job source. A cloud job record is then built inside a database transaction and created
 * remotely, and every collected file is uploaded under the returned job id. Names of renamed and
 * generated files are added to the inherited tracking collections.
 */
package biz.brarorex.pcng.delivery;

import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.scan.ScanJobDefinitionXML;
import biz.brarorex.pcng.service.ScanActionUtils;
import biz.brarorex.pcng.service.ScanJobManager;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class CloudActionHandler extends ScanActionHandler {

    private static final Logger logger = LoggerFactory.getLogger(CloudActionHandler.class);
    private final ScanCloudService scanCloudService;
    private final CloudServicesActivation cloudServicesActivation;
    private final TransactionHelper transactionHelper;
    private final ScanJobManager scanJobManager;
    private final String userEmail;
    private final String userFullName;

    /**
     * Service beans are looked up from the context once per handler. userEmail must be present in
     * params or construction fails with ActionHandlerException. userFullName is optional and may
     * stay null.
     */
    public CloudActionHandler(ApplicationContext ctx, String name, Map<String, Object> params) {
        super(ctx, name, params);
        scanCloudService = ctx.getBean(ScanCloudService.class);
        cloudServicesActivation = ctx.getBean(CloudServicesActivation.class);
        transactionHelper = ctx.getBean(TransactionHelper.class);
        scanJobManager = ctx.getBean(ScanJobManager.class);
        userEmail = (String) params.get("userEmail");
        if (userEmail == null) {
            throw new ActionHandlerException(
                    "no userEmail parameter configured " + "for the email action of scan job id: "
                            + jobDefinition.getJobId(), params);
        }
        userFullName = (String) params.get("userFullName");
    }

    @Override
    protected Map<String, Boolean> call() throws ScanCloudException {
        // Checked before any file is renamed or written, so an inactive service leaves the scanned
        // files untouched.
        if (!cloudServicesActivation.isActivated()) {
            throw new ScanCloudException("Scan To Cloud Storage service is not enabled");
        }
        final Map<String, Boolean> results = new HashMap<>();
        Set<String> sourceFiles = jobDefinition.getPathAndContentTypeSources().keySet();
        final String destFileName = getDestinationFileName();

        Set<String> finalSourceFilesPath = new HashSet<>();
        for (String filepath : sourceFiles) {
            final String finalFileName =
                DeliveryUtils.toDestinationFileName(
                    filepath,
                    jobDefinition.getPathAndContentTypeSources().size(),
                    destFileName
                );
            File finalFile;
            File originalFile = new File(filepath);

            File expectedFinalFile = new File(originalFile.getParent(), finalFileName);
            // If the target name already exists on disk or was recorded by an earlier delivery,
            // the rename is skipped and that existing file is uploaded in place of the original.
            if (expectedFinalFile.exists() || filenamesInDestination.contains(finalFileName)) {
                logger.warn("File {} already exists, skipping rename", expectedFinalFile);
                finalFile = expectedFinalFile;
            } else {
                try {
                    finalFile = renameFile(originalFile, finalFileName);
                } catch (IOException e) {
                    logger.error(
                        "Error renaming file from {} to {} for job {}",
                        originalFile,
                        finalFileName,
                        jobDefinition,
                        e
                    );
                    throw new ScanCloudException("failed to rename file", e);
                }
            }

            // The absolute path goes into the upload set, while the bare name goes into both
            // tracking collections.
            finalSourceFilesPath.add(finalFile.getAbsolutePath());
            filenamesInDestination.add(finalFile.getName());
            addGeneratedFileNamesFromScanJob(finalFile.getName());
            // Results are keyed by the original scanned path, not the renamed one, and are only
            // ever true; any failure throws instead.
            results.put(filepath, true);
        }

        // Metadata is generated once and shared by both formats. Each file is named after the
        // destination name with .xml or .json and joins the upload set, so it also counts toward
        // the job's file total.
        if (includeMetaDataXml || includeMetaDataJson) {
            ScanJobDefinitionXML metaData = generateMetaData();
            String metaDataDir = new File(jobDefinition.getSourcePath()).getParent();

            if (includeMetaDataXml) {
                String metaDataXmlFilename = destFileName + ".xml";
                File xmlFile = new File(metaDataDir, metaDataXmlFilename);
                try {
                    FileUtils.writeStringToFile(xmlFile, metaData.generateXml(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    logger.error(
                            "failed to write metadata xml file {} for job {}",
                            xmlFile.getAbsoluteFile(),
                            jobDefinition,
                            e
                    );
                    throw new ScanCloudException("failed to write metadata xml file", e);
                }
                addGeneratedFileNamesFromScanJob(metaDataXmlFilename);
                finalSourceFilesPath.add(xmlFile.getAbsolutePath());
            }

            if (includeMetaDataJson) {
                String metaDataJsonFilename = destFileName + ".json";
                File jsonFile = new File(metaDataDir, metaDataJsonFilename);
                try {
                    FileUtils.writeStringToFile(jsonFile, metaData.generateJson(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    logger.error(
                            "failed to write metadata json file {} for job {}",
                            jsonFile.getAbsoluteFile(),
                            jobDefinition,
                            e
                    );
                    throw new ScanCloudException("failed to write metadata json file", e);
                }
                addGeneratedFileNamesFromScanJob(metaDataJsonFilename);
                finalSourceFilesPath.add(jsonFile.getAbsolutePath());
            }
        }

        // newJob runs inside a transaction because it loads the scan action before the remote
        // call.
        final ScanCloudJob scanCloudJob =
            transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable<ScanCloudJob>) () ->
                newJob(finalSourceFilesPath, destFileName)
            );
        // The job id in the response is attached to every upload below, so the job must exist
        // remotely before any file is sent.
        CreateJobResponse response = scanCloudService.createJob(scanCloudJob);

        // The set is a HashSet, so upload order is not defined. The first failed upload is logged
        // and rethrown, leaving the remote job with only the files already sent.
        for (String filepath : finalSourceFilesPath) {
            try {
                ScanCloudFile scanCloudFile = new ScanCloudFile(
                    response.getJobID(),
                    new File(filepath).getName(),
                    new File(filepath)
                );
                scanCloudService.upload(scanCloudFile);
            } catch (ScanCloudException e) {
                logger.error("Error uploading file to cloud service", e);
                throw e;
            }
        }
        return results;
    }

    /**
     * Builds the remote job description from the scan action's provider and target, the job's user
     * details and the constructor's email and full name. The file count is the size of the upload
     * set, which includes any metadata files.
     */
    private ScanCloudJob newJob(Set<String> sourceFiles, String destFileName) {
        ScanAction scanAction = loadScanAction();
        logger.debug("Create job for {} file(s) and scan action: {}", sourceFiles.size(), scanAction);
        String provider = ScanActionUtils.getCloudStorageProvider(scanAction);
        // A scan action with no storage provider fails here with a NullPointerException carrying
        // the scan action in its message.
        Preconditions.checkNotNull(provider, "Destination provider not set for scan action: %s", scanAction);
        String userName = jobDefinition.getUserName();
        String userLocale = jobDefinition.getUserLocale().toString();
        return new ScanCloudJob(
            destFileName,
            provider,
            scanAction.getTarget(),
            userName,
            userFullName,
            userEmail,
            userLocale,
            sourceFiles.size()
        );
    }
}
