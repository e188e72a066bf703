/*
 * Wraps the scan cloud client from RegionalClient and takes its base URL from the configuration
 * key system.scan.cloud.api-url, following later changes to that key. Each method only builds an
 * unexecuted Retrofit Call from getClient(), and the caller must execute it.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.service.ConfigManager;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Path;

public class RegionalScanCloudClient extends RegionalClient<ScanCloudClient> {
  RegionalScanCloudClient(ScanCloudClientFactory clientFactory, ConfigManager configManager) {
    super(clientFactory, getBaseUrl(configManager));

    // Without this observer, the base URL would keep the value read during construction after the
    // key changes.
    configManager.addConfigUpdateObserver("system.scan.cloud.api-url", (cm, key) -> {
      setBaseUrl(getBaseUrl(cm));
    }, false);
  }

  private static String getBaseUrl(ConfigManager configManager) {
    return configManager.getString("system.scan.cloud.api-url");
  }

  Call<List<CloudStorageProvider>> getCloudStorageProviders() {
    return getClient().getCloudStorageProviders();
  }

  Call<CreateJobResponse> createJob(@Body ScanCloudJob job) {
    return getClient().createJob(job);
  }

  Call<StartUploadResponse> startUpload(@Path("jobID") String jobID, @Body StartUploadRequest uploadRequest) {
    return getClient().startUpload(jobID, uploadRequest);
  }

  Call<ResponseBody> completeUpload(@Path("jobID") String jobID, @Body UploadCompleteRequest request) {
    return getClient().completeUpload(jobID, request);
  }

  Call<RevokeUserCloudScanningTokensResponse> revokeStorageAuthTokens(@Body RevokeUserCloudScanningTokensRequest request) {
    return getClient().revokeTokens(request);
  }

  Call<ResponseBody> deleteAuth(@Body StorageProviderAuthRequest request) {
    return getClient().deleteAuth(request);
  }
}
