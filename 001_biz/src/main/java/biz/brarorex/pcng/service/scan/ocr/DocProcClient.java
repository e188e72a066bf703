/*
 * Retrofit declaration of the document-processing HTTP API. Each method returns an unexecuted
 * Call, which the caller must run synchronously or asynchronously.
 */
package biz.brarorex.pcng.service.scan.ocr;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface DocProcClient {

    @POST("/api/v1/ocr-job")
    Call<CreateDocProcJobResponse> createJob(@Body CreateDocProcJobRequest request);

    @GET("/api/v1/ocr-job/{jobID}")
    Call<DocProcJob> getJob(@Path(value = "jobID") String jobId);

    /**
     * The status path uses the /api-b prefix, unlike the /api prefix of the job endpoints.
     */
    @GET("/api-b/v1/status")
    Call<DocProcServerStatusResponse> getStatus();

    @POST("/api/v1/ocr-job/{jobID}/complete-upload")
    Call<ResponseBody> completeUpload(@Path("jobID") String jobId);

    @POST("/api/v1/ocr-job/{jobID}/complete-download")
    Call<ResponseBody> completeDownload(@Path("jobID") String jobId);
}
