/*
 * Declares the Grows HTTP endpoints as a Retrofit interface, which GrowsClientFactory turns into a
 * client bound to the configured base URL. Each method returns an unexecuted Call, so the caller
 * decides how to run it and must check the response status and body.
 */
package biz.brarorex.pcng.service.grows;

import com.papercut.server.lang.grows.GrowsIconInfoResponse;

import javax.annotation.Nullable;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface GrowsClient {

  /**
   * Multipart form variant of the connect request; Retrofit leaves a null license part out of the
   * request.
   */
  @Headers("Accept: application/json")
  @Multipart
  @POST("/api/customer/connect/pmots/v1")
  Call<GrowsConnectionResponse> postConnectRequest(
      @Part("crn") String crn,
      @Part("pcInstallID") String pcInstallID,
      @Part @Nullable MultipartBody.Part license);

  /**
   * Same endpoint as the multipart overload, but the payload is serialized as the whole request
   * body.
   */
  @Headers("Accept: application/json")
  @POST("/api/customer/connect/pmots/v1")
  Call<GrowsConnectionResponse> postConnectRequest(@Body GrowsConnectPayload payload);

  /**
   * The token is sent verbatim as the Authorization header, so any scheme prefix must already be
   * in it.
   */
  @Headers("Accept: application/json")
  @PUT("/api/usage/v1")
  Call<Void> reportUsage(@Header("Authorization") String token, @Body GrowsReportPayload reportPayload);

  @Headers("Accept: application/json")
  @GET("/api/admin-token")
  Call<GrowsConnectionResponse> getAdminToken(@Header("Authorization") String token);

  @Headers("Accept: application/json")
  @GET("/api/device/forest-positive-by-crn/{crn}/{language}")
  Call<GrowsIconInfoResponse> getGrowsIconInfo(@Header("Authorization") String token, @Path("crn") String crn, @Path("language") String language);
}
