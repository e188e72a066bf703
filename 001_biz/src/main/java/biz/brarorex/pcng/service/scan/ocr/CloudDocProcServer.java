/*
 * Runs a scan job through the cloud document-processing service, one file at a time. For each file
 * path it creates a remote job, uploads the file to the URL returned for that job, then hands the
 * job to the downloader. The getters give the DocProcJobProcessor interface access to the client,
 * uploader and object mapper. The `createJob` and `uploadFile` calls are not declared here, so
 * they come from that interface.
 */
package biz.brarorex.pcng.service.scan.ocr;

import biz.brarorex.pcng.delivery.CloudResumableUploader;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudDocProcServer implements DocProcJobProcessor {

    /**
     * Logger for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(CloudDocProcServer.class);

    private final CloudResumableUploader docProcUploader;
    private final DocProcDownloader docProcDownloader;
    private final ObjectMapper objectMapper;
    private final RegionalDocProcClient docProcClient;

    /**
     * Package-private, so instances are built by DocProcConfig, which passes in the shared client
     * and downloader beans.
     */
    CloudDocProcServer(
            RegionalDocProcClient docProcClient,
            CloudResumableUploader resumableUploader,
            DocProcDownloader docProcDownloader,
            ObjectMapper objectMapper) {
        this.docProcClient = docProcClient;
        this.docProcUploader = resumableUploader;
        this.docProcDownloader = docProcDownloader;
        this.objectMapper = objectMapper;
    }

    @Override
    public CloudResumableUploader getDocProcUploader() {
        return docProcUploader;
    }

    @Override
    public RegionalDocProcClient getDocProcClient() {
        return docProcClient;
    }

    @Override
    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }


    @Override
    public void processDocProcJob(DocProcJobMetaData jobMetaData) throws DocProcException {
        final String scanJobId = jobMetaData.getScanJob().getJobId();
        final String username = jobMetaData.getJobDefinition().getUserName();
        final String deviceName = jobMetaData.getJobDefinition().getDeviceName();

        logger.info("Sending scan job '{}' to PaperCut MF Cloud Services", scanJobId);

        // Each file gets its own remote job, so N paths create N jobs. A failure on one file stops
        // the loop, and files already handled stay processed.
        for (String filePath : jobMetaData.getFilePaths()) {
            try {
                CreateDocProcJobResponse createJobResponse = createJob(jobMetaData);
                String docProcJobID = createJobResponse.getDocProcJobId();
                logger.info("docProcJobID '{}' returned from Cloud. Initial scanJobID '{}'", docProcJobID, scanJobId);
                uploadFile(docProcJobID, filePath, createJobResponse.getUploadUrl(), username, deviceName);
                docProcDownloader.download(jobMetaData.getScanJob(), docProcJobID, filePath, username, deviceName);
            } catch (DocProcException e) {
                logger.error("An error occurred during DocProc for scan job '{}': ERROR: {}", scanJobId, e.getMessage());
                // Rethrown unchanged so the caller sees the original DocProcException after it is
                // logged with the scan job id.
                throw e;
            } catch (InterruptedException e) {
                // Restores the interrupt flag before wrapping, so code higher up can still see
                // that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new DocProcException(
                        "Unexpected error occurred while performing DocProc for scan job '" + scanJobId + "'", e);
            }
        }
    }
}
