package biz.brarorex.pcng.service.scan;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit API of the scan cloud service: lists the storage providers, creates upload jobs, starts
 * and completes the upload of each file, and removes or revokes users' stored storage-provider
 * authorisations. The paths start with "/", so they resolve from the host root.
 */
public interface ScanCloudClient {

    @GET("/api/v1/storage-providers")
    Call<List<CloudStorageProvider>> getCloudStorageProviders();

    @POST("/api/v1/jobs")
    Call<CreateJobResponse> createJob(@Body ScanCloudJob job);

    @POST("/api/v1/jobs/{jobID}/start-upload")
    Call<StartUploadResponse> startUpload(@Path("jobID") String jobID, @Body StartUploadRequest uploadRequest);

    @POST("/api/v1/jobs/{jobID}/complete-upload")
    Call<ResponseBody> completeUpload(@Path("jobID") String jobID, @Body UploadCompleteRequest request);

    @POST("/api/v1/auth/revoke")
    Call<RevokeUserCloudScanningTokensResponse> revokeTokens(@Body RevokeUserCloudScanningTokensRequest request);

    @HTTP(method = "DELETE", path = "/api/v1/auth", hasBody = true)
    Call<ResponseBody> deleteAuth(@Body StorageProviderAuthRequest request);
}
