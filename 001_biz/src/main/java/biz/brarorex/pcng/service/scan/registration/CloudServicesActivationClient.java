/*
 * Retrofit interface for the registration endpoint: a multipart POST of the CRN, install ID and an
 * optional licence part, asking for a JSON reply that maps to the API key payload.
 */
package biz.brarorex.pcng.service.scan.registration;

import javax.annotation.Nullable;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface CloudServicesActivationClient {

    @Multipart
    @Headers("Accept: application/json")
    @POST("/api/v1/registration")
    Call<CloudServicesActivationPayload> activate(@Part("crn") String crn,
                                                  @Part("pcInstallID") String installID,
                                                  @Part @Nullable MultipartBody.Part licenseFile);


}
