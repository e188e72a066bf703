/*
 * Calls the scan cloud service for listing storage providers, creating jobs, uploading files,
 * deleting stored authorisations and revoking tokens. Each call runs a Retrofit Call on the
 * calling thread and reads the body through responseBody, which treats a non-2xx status and a
 * missing body alike. Uploading takes three ordered steps. startUpload obtains an upload URL and
 * file ID, CloudResumableUploader sends the data to that URL, and completeUpload reports the file
 * ID back for the job.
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

/**
 * Makes synchronous calls through the regional client. Failures are logged and either thrown as
 * ScanCloudException or, for listing, absorbed.
 */
public class ScanCloudService {

  private static final Logger logger = LoggerFactory.getLogger(ScanCloudService.class);

  private final CloudResumableUploader cloudResumableUploader;

  private final RegionalScanCloudClient client;

  private final ApplicationLogManager applicationLogManager;

  public ScanCloudService(RegionalScanCloudClient client, CloudResumableUploader cloudResumableUploader,
                          ApplicationLogManager applicationLogManager) {
    this.client = client;
    this.applicationLogManager = applicationLogManager;
    this.cloudResumableUploader = cloudResumableUploader;
  }

  /**
   * Returns an empty list on three paths: a non-2xx status, a 2xx response with no body, and an
   * IOException. The first two are logged with the status code and the error body text.
   */
  public List<CloudStorageProvider> getCloudStorageProvider() {

    try {
      Response<List<CloudStorageProvider>> response = client.getCloudStorageProviders()
          .execute();
      return responseBody(response)
          .orElseGet(() -> {
            logger.error("Failed to retrieve cloud storage provider, response status {}, message {}", response.code(), response.message());
            applicationLogManager.logError(ScanCloudService.class, "ScanCloudService.list-storage-provider-failed-with-http-code",
                    new String[]{String.valueOf(response.code()), errorText(response)});
            return Collections.emptyList();
          });
    } catch (IOException e) {
      logger.error("Failed to retrieve cloud storage provider", e);
      applicationLogManager.logError(ScanCloudService.class, "ScanCloudService.list-storage-provider-failed",
              new String[]{e.getMessage()});
    }

    // Reached only after the IOException branch, since the try block returns on every other path.
    return Collections.emptyList();
  }

  public CreateJobResponse createJob(ScanCloudJob job) throws ScanCloudException {
    logger.info("Creating scan job: {}", job);
    try {
      Response<CreateJobResponse> response = client.createJob(job)
          .execute();
      // A non-2xx status or an empty body becomes the exception built by createJobFailed, which
      // logs the whole Response object.
      return responseBody(response).orElseThrow(() -> createJobFailed(response));
    } catch (IOException e) {
      throw new ScanCloudException("Failed to create scan cloud job", e);
    }
  }

  /**
   * The response status is not checked, so only a transport IOException makes this throw. The
   * request names product mf, the providers in CloudStorageProvider.SUPPORTED_META_FILES, and the
   * given users.
   */
  public void deleteAuth(List<String> userNames) throws ScanCloudException {
    StorageProviderAuthRequest req = new StorageProviderAuthRequest(
        "mf", CloudStorageProvider.SUPPORTED_META_FILES.stream().toList(), userNames
    );

    try {
      client.deleteAuth(req).execute();
    } catch (IOException e) {
      throw new ScanCloudException("Failed to delete user auth", e);
    }
  }

  private ScanCloudException createJobFailed(Response<CreateJobResponse> response) {
    logger.error("Create job failed: {}", response);
    return new ScanCloudException("Failed to create scan cloud job, response status: " + response.code() + ", message: " + response.message());
  }

  private StartUploadResponse startUpload(ScanCloudFile file) throws ScanCloudException {
    StartUploadRequest uploadReq = new StartUploadRequest(file.getDestFileName(), null);
    try {
      logger.debug("Starting upload of file (Cloud Job ID={}) to cloud", file.getJobID());
      Response<StartUploadResponse> response = client
          .startUpload(file.getJobID(), uploadReq).execute();

      return responseBody(response)
              .orElseThrow(() -> startUploadFailed(file.getJobID(), response));

    } catch (IOException e) {
      // Upload start and complete failures are recorded under CloudResumableUploader's class and
      // message keys rather than this service's.
      applicationLogManager.logError(CloudResumableUploader.class, "CloudResumableUploader.upload-failed",
              new String[]{e.getMessage()});
      throw new ScanCloudException("Failed to start upload for file (Cloud Job ID="+ file.getJobID() + ")", e);
    }
  }

  /**
   * Logs and builds the exception but does not throw it; orElseThrow in startUpload does the
   * throwing.
   */
  private ScanCloudException startUploadFailed(String jobID, Response<StartUploadResponse> response) {
    logger.error("Job {} upload failed: {}", jobID, response);
    applicationLogManager.logError(CloudResumableUploader.class, "CloudResumableUploader.upload-failed-with-http-code",
            new String[]{String.valueOf(response.code()), errorText(response)});

    return new ScanCloudException("Failed to Start Upload, response status " + response.code() + ", message " + response.message());
  }

  /**
   * Failures are logged and thrown, so upload() fails when completion fails.
   */
  private void completeUpload(String jobID, String fileID) throws ScanCloudException {
    UploadCompleteRequest completeRequest  = new UploadCompleteRequest(fileID);

    try {
      logger.debug("Completing upload of file (Job ID={}) to cloud", jobID);
      Response<ResponseBody> response = client.completeUpload(jobID, completeRequest).execute();

      // The body is not read on success; only the status decides the outcome.
      if (!response.isSuccessful()) {
        completeUploadFailed(jobID, response);
        throw new ScanCloudException("Failed to Complete Upload, response status " + response.code() + ", message " + response.message());
      }
    } catch (IOException e) {
      logger.error("Failed to complete upload of file (Job ID={})", jobID, e);
        applicationLogManager.logError(CloudResumableUploader.class, "CloudResumableUploader.upload-failed",
              new String[]{e.getMessage()});
      throw new ScanCloudException("Failed to complete upload for file (Cloud Job ID=" + jobID + ")", e);
    }
  }

  private void completeUploadFailed(String jobID,  Response<ResponseBody> response) {
    logger.error("Job {} failed to complete upload: {}", jobID, response);
      applicationLogManager.logError(CloudResumableUploader.class, "CloudResumableUploader.upload-failed-with-http-code",
                new String[]{String.valueOf(response.code()), errorText(response)});
  }

  /**
   * The upload URL and file ID from startUpload feed both the transfer and completeUpload. A
   * failure in startUpload therefore stops before any data is sent, and completeUpload runs only
   * after the uploader returns normally.
   */
  public void upload(ScanCloudFile file) throws ScanCloudException {
    StartUploadResponse startUploadResponse = startUpload(file);
    cloudResumableUploader.upload(file, startUploadResponse.getUploadURL());

    completeUpload(file.getJobID(), startUploadResponse.getFileID());
  }

  /**
   * Gives the body only for a 2xx status. Otherwise, or when the body is null, the Optional is
   * empty, so callers cannot tell these two cases apart.
   */
  private static <T> Optional<T> responseBody(Response<T> response) {
    if(response.isSuccessful()) {
      return Optional.ofNullable(response.body());
    }

    return Optional.empty();
  }

  /**
   * Returns the literal text null when there is no error body, or the exception message if reading
   * fails. Reading consumes the body, and each failure path here calls this only once per
   * response.
   */
  private static String errorText(Response<?> response) {
    ResponseBody errorBody = response.errorBody();
    if (errorBody == null) {
      return "null";
    }
    try {
      return errorBody.string();
    } catch (IOException e) {
      return e.getMessage();
    }
  }

  public RevokeUserCloudScanningTokensResponse revokeStorageAuths(List<String> usernames) throws ScanCloudException {
    RevokeUserCloudScanningTokensRequest revokeReq = new RevokeUserCloudScanningTokensRequest(usernames);

    try {
      logger.debug("Revoking cloud scanning tokens for usernames: {}", usernames);
      Response<RevokeUserCloudScanningTokensResponse> resp = client.revokeStorageAuthTokens(revokeReq).execute();

      // Any non-2xx status, server errors included, throws before the body is examined. A 2xx
      // response with no body then throws the second exception, which names the usernames.
      if (resp.code() >= 500 || !resp.isSuccessful()) {
        logger.error("Scan to cloud service unreachable for user token revocation. Code: {}", resp.code());
        throw new ScanCloudException("Service unreachable for user token revocation.");
      }

      return responseBody(resp).orElseThrow(() -> new ScanCloudException("Error while revoking cloud scanning tokens for usernames: " + usernames));
    } catch (IOException e) {
      throw new ScanCloudException("Failed to revoke cloud scanning tokens for usernames: " + usernames, e);
    }
  }
}
