/*
 * Runs the client side of a DocProc job through default methods, while implementers supply the
 * uploader, the regional client and the ObjectMapper through the three getters and implement
 * processDocProcJob. createJob sends a request built from the scan job metadata and returns the
 * server's response. uploadFile sends a local file to a given URL and then calls completeUpload to
 * report it finished. An IOException from an HTTP call becomes a RetryableDocProcException, while
 * a non-successful status is turned into an exception by DocProcErrorResponse.
 */
package biz.brarorex.pcng.service.scan.ocr;

import biz.brarorex.pcng.delivery.CloudResumableUploader;
import biz.brarorex.pcng.service.scan.ScanCloudException;
import biz.brarorex.pcng.service.scan.ScanCloudFile;
import biz.brarorex.pcng.util.Messages;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.Set;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

public interface DocProcJobProcessor {

    /**
     * Interface fields are implicitly static and final, so every implementer and every default
     * method shares this one logger.
     */
    Logger logger = LoggerFactory.getLogger(DocProcJobProcessor.class);

    /**
     * The default methods call these getters on each use rather than keeping references.
     */
    CloudResumableUploader getDocProcUploader();

    RegionalDocProcClient getDocProcClient();

    ObjectMapper getObjectMapper();

    /**
     * Submits a request to DocProc server to process the given scan job, then upload files, etc.
     *
     * @throws DocProcException Thrown if request to submit DocProc job failed
     */
    void processDocProcJob(final DocProcJobMetaData jobMetaData) throws DocProcException;

    /**
     * Create a DocProc job request.
     *
     * @param jobMetaData The scan job meta data
     * @return Create DocProc job response
     * @throws DocProcException           Thrown if request to submit DocProc job failed
     * @throws RetryableDocProcException  Thrown if request to submit DocProc job failed due to IOException.
     */
    default CreateDocProcJobResponse createJob(final DocProcJobMetaData jobMetaData) {
        var jobID = jobMetaData.getScanJob().getJobId();
        var username = jobMetaData.getScanJob().getUsername();
        var deviceName = jobMetaData.getScanJob().getDeviceName();
        var dpi = jobMetaData.getDpi();
        var outputFileType = jobMetaData.getOutputFileExtension();
        Set<String> languages = jobMetaData.getLanguages();
        // A missing PdfA setting is logged as disabled instead of being dereferenced.
        boolean pdfa = jobMetaData.getPdfA() != null
                && jobMetaData.getPdfA().getEnabled();
        long timeoutSecs = jobMetaData.getTimeoutSecs();
        int pdfCompressionLevel = jobMetaData.getPdfCompressionLevel();
        logger.debug("Sending create DocProc job request for scanJobId: {}, DPI: {}, outputFileType: {}, languages: {}, timeoutSecs: {}, username:{},"
                        + " deviceName: {}, pdfCompressionLevel: {}, pdfa: {}",
                jobID, dpi, outputFileType, languages, timeoutSecs, username, deviceName, pdfCompressionLevel, pdfa);

        var request = new CreateDocProcJobRequest(jobMetaData);
        Response<CreateDocProcJobResponse> response;
        try {
            // execute() is a blocking Retrofit call, so an IOException here means the call failed
            // without any HTTP response.
            response = getDocProcClient().createJob(request).execute();
        } catch (IOException e) {
            logger.error("Failed to create DocProc job for scan job '{}', performed by user {} at device {}", jobID, username, deviceName, e);
            // This is thrown as the retryable variant so callers can tell a transport failure from
            // a rejection by the server.
            throw new RetryableDocProcException(Messages.getString(CloudDocProcServer.class, "OcrService.ocr-job-request-failed", username, deviceName));
        }

        if (response.isSuccessful()) {
            // A successful status with no body, as with a 204, is still a failure, but it is the
            // non-retryable DocProcException.
            return Optional.ofNullable(response.body()).orElseThrow(() -> new DocProcException("Unexpected empty response to job creation"));
        } else {
            // The error body is parsed with the implementer's ObjectMapper, and
            // DocProcErrorResponse decides which exception is built from it.
            var error = DocProcErrorResponse.fromResponse(response, getObjectMapper());
            logger.error("Failed to create DocProc job request for jobId={} with status={}, message={}, details={}",
                    jobID, response.code(), response.message(), error.getError());
            throw error.toDocProcException(Messages.getString(CloudDocProcServer.class, "OcrService.ocr-job-request-failed", username, deviceName));
        }
    }

    /**
     * filePath serves both as the name given to ScanCloudFile and as the path of the File that is
     * read.
     */
    default void uploadFile(final String docProcJobID,
                            final String filePath,
                            final String uploadUrl,
                            final String username,
                            final String deviceName) {
        // completeUpload runs only after upload returns normally, so the server is never told
        // about a file that failed to upload.
        try {

            // Upload the file
            getDocProcUploader().upload(
                    new ScanCloudFile(docProcJobID, filePath, new File(filePath)),
                    uploadUrl);

            // Report the file is uploaded
            completeUpload(logger, docProcJobID, username, deviceName);
        } catch (ScanCloudException e) {
            // Only ScanCloudException from the upload is wrapped here, keeping its cause, while
            // exceptions from completeUpload propagate unchanged.
            var errorMessage = Messages.getString(CloudDocProcServer.class, "OcrService.ocr-upload-failed", username, deviceName);
            throw new DocProcException(errorMessage, e);
        }
    }

    /**
     * The logger parameter shadows the interface's logger, so messages go to whichever logger the
     * caller passes in.
     */
    default void completeUpload(final Logger logger,
                                final String docProcJobID,
                                final String username,
                                final String deviceName) {
        logger.debug("Completing upload of file to DocProc service for job '{}'", docProcJobID);
        Response<ResponseBody> response;
        try {
            response = getDocProcClient()
                    .completeUpload(docProcJobID)
                    .execute();
        } catch (IOException e) {
            logger.error("Failed to complete DocProc upload for job '{}', error: {}", docProcJobID, e.getMessage());
            throw new RetryableDocProcException(Messages.getString(CloudDocProcServer.class, "OcrService.ocr-complete-upload-failed", username, deviceName));
        }

        // Any unsuccessful status is handled here, and a successful response's body is never read.
        if (!response.isSuccessful()) {
            var error = DocProcErrorResponse.fromResponse(response, getObjectMapper());
            logger.error("Failed to complete DocProc upload for job '{}', response status {}, message {}, body: {}",
                    docProcJobID, response.code(), response.message(), error.getError());
            throw error.toDocProcException(Messages.getString(CloudDocProcServer.class, "OcrService.ocr-complete-upload-failed", username, deviceName));
        }
    }
}
