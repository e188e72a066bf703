/*
 * Wraps the regional scan cloud client with blocking calls that list storage providers, create
 * scan jobs, upload files and revoke users' storage tokens. A shared responseBody helper treats a
 * call as usable only when it succeeded and returned a body. Listing providers logs failures and
 * returns an empty list, while the other operations throw ScanCloudException. An upload has three
 * steps in a fixed order: start the upload to get a URL and file id, send the file through
 * CloudResumableUploader, then complete the upload with that file id.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.delivery.CloudResumableUploader;
import biz.brarorex.pcng.service.ApplicationLogManager;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

public class ScanCloudService {
    private static final Logger logger = LoggerFactory.getLogger(ScanCloudService.class);

    private final CloudResumableUploader cloudResumableUploader;
    private final RegionalScanCloudClient client;
    private final ApplicationLogManager applicationLogManager;

    public ScanCloudService(
            RegionalScanCloudClient client,
            CloudResumableUploader cloudResumableUploader,
            ApplicationLogManager applicationLogManager) {
        this.client = client;
        this.applicationLogManager = applicationLogManager;
        this.cloudResumableUploader = cloudResumableUploader;
    }

    public List<CloudStorageProvider> getCloudStorageProvider() {
        try {
            // execute runs the call on the current thread and blocks until a response arrives or
            // an IOException is thrown.
            Response<List<CloudStorageProvider>> response = client.getCloudStorageProviders().execute();
            return responseBody(response)
                    .orElseGet(() -> {
                        logger.error("Failed to retrieve cloud storage provider, response status {}, message {}",
                                response.code(), response.message());

                        // The HTTP code and the error body are written to the application log;
                        // String.valueOf turns a null error body into "null" rather than failing.
                        applicationLogManager.logError(ScanCloudService.class, "ScanCloudService.list-storage-provider-failed-with-http-code", new String[]{String.valueOf(response.code()), String.valueOf(response.errorBody())});
                        // An HTTP failure or a missing body gives the caller an empty list, so
                        // callers cannot tell a failure apart from having no providers.
                        return Collections.emptyList();
                    });
        } catch (IOException e) {
            logger.error("Failed to retrieve cloud storage provider", e);
            applicationLogManager.logError(ScanCloudService.class, "ScanCloudService.list-storage-provider-failed", new String[]{e.getMessage()});

            return Collections.emptyList();
        }
    }

    public CreateJobResponse createJob(ScanCloudJob job) throws ScanCloudException {
        logger.info("Creating scan job: {}", job);
        try {
            Response<CreateJobResponse> response = client.createJob(job).execute();
            // A non-successful status and a successful response with no body both lead to
            // createJobFailed.
            return responseBody(response).orElseThrow(() -> createJobFailed(response));
        } catch (IOException e) {
            throw new ScanCloudException("Failed to create scan cloud job", e);
        }
    }

    private ScanCloudException createJobFailed(Response<CreateJobResponse> response) {
        logger.error("Create job failed: {}", response);
        return new ScanCloudException(String.format("Failed to create scan cloud job, response status: %d, message: %s", response.code(), response.message()));
    }

    private StartUploadResponse startUpload(ScanCloudFile file) throws ScanCloudException {
        // request
        final StartUploadRequest uploadReq = new StartUploadRequest(file.getDestFileName(), null);

        // response
        try {
            logger.debug("Starting upload of file (Cloud Job ID={}) to cloud", file.getJobID());
            final Response<StartUploadResponse> response = client.startUpload(file.getJobID(), uploadReq).execute();
            return responseBody(response)
                    .orElseThrow(() -> startUploadFailed(file.getJobID(), response));
        } catch (IOException e) {
            // Logged under the CloudResumableUploader key so that start failures show up with the
            // other upload failures.
            applicationLogManager.logError(CloudResumableUploader.class, "CloudResumableUploader.upload-failed", new String[]{e.getMessage()});
            throw new ScanCloudException("Failed to start upload for file (Cloud Job ID=" + file.getJobID() + ")", e);
        }
    }


    private ScanCloudException startUploadFailed(String jobID, Response<StartUploadResponse> response) {
        logger.error("Job {} upload failed: {}", jobID, response);
        applicationLogManager.logError(CloudResumableUploader.class, "CloudResumableUploader.upload-failed-with-http-code",
                new String[]{String.valueOf(response.code()), String.valueOf(response.errorBody())});
        return new ScanCloudException(String.format("Failed to Start Upload, response status %d, message %s", response.code(), response.message()));
    }

    /**
     * Failures here are logged and thrown, so upload() fails when completion fails.
     */
    private void completeUpload(String jobID, String fileID) throws ScanCloudException {
        UploadCompleteRequest completeRequest = new UploadCompleteRequest(fileID);
        try {
            logger.debug("Completing upload of file (Job ID={}) to cloud", jobID);
            // Only the status matters here; the response body is never read.
            Response<ResponseBody> response = client.completeUpload(jobID, completeRequest).execute();
            if (!response.isSuccessful()) {
                // The failure is logged first, then the exception is thrown, so the caller sees
                // the status code and message.
                completeUploadFailed(jobID, response);
                throw new ScanCloudException(String.format("Failed to Complete Upload, response status %d, message %s", response.code(), response.message()));
            }
        } catch (IOException e) {
            logger.error("Failed to complete upload of file (Job ID={})", jobID, e);
            applicationLogManager.logError(CloudResumableUploader.class, "CloudResumableUploader.upload-failed", new String[]{e.getMessage()});
            throw new ScanCloudException("Failed to complete upload for file (Cloud Job ID=" + jobID + ")", e);
        }
    }

    private void completeUploadFailed(String jobID, Response<ResponseBody> response) {
        logger.error("Job {} failed to complete upload: {}", jobID, response);
        applicationLogManager.logError(CloudResumableUploader.class, "CloudResumableUploader.upload-failed-with-http-code",
                new String[]{String.valueOf(response.code()), String.valueOf(response.errorBody())});
    }

    public void upload(ScanCloudFile file) throws ScanCloudException {
        // Start must come first because it supplies both the upload URL and the file id that
        // completion needs; if it throws, nothing is sent.
        final StartUploadResponse startUploadResponse = startUpload(file);
        cloudResumableUploader.upload(file, startUploadResponse.getUploadURL());
        // The job id comes from the file, while the file id comes from the start response.
        completeUpload(file.getJobID(), startUploadResponse.getFileID());
    }


    private static <T> Optional<T> responseBody(Response<T> response) {
        if (response.isSuccessful()) {
            // ofNullable keeps a successful response with no body out of the present case.
            return Optional.ofNullable(response.body());
        } else {
            return Optional.empty();
        }
    }

    public RevokeUserCloudScanningTokensResponse revokeStorageAuths(List<String> usernames) throws ScanCloudException {
        final RevokeUserCloudScanningTokensRequest revokeReq = new RevokeUserCloudScanningTokensRequest(usernames);
        try {
            logger.debug("Revoking cloud scanning tokens for usernames: {}", usernames);

            final Response<RevokeUserCloudScanningTokensResponse> resp = client.revokeStorageAuthTokens(revokeReq).execute();
            // For an HTTP failure with an error body, the raw JSON is read once with string() and
            // included in the exception message.
            if (!resp.isSuccessful() && resp.errorBody() != null) {
                final String errJson = resp.errorBody().string();
                logger.debug("Error while revoking cloud scanning tokens for usernames: {}, {}", usernames, errJson);
                throw new ScanCloudException("Errors: " + errJson);
            }
            // A failure without an error body also ends here as empty and throws; a successful
            // body may still hold per-provider errors, so callers should check isSuccess.
            return responseBody(resp)
                    .orElseThrow(() -> new ScanCloudException("Error while revoking cloud scanning tokens for usernames: " + usernames));
        } catch (IOException e) {
            throw new ScanCloudException("Failed to revoke cloud scanning tokens for usernames: " + usernames, e);
        }
    }

}
