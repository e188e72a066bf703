/*
 * Retrofit interface for the registration endpoint: activate POSTs the CRN and install ID as the
 * form fields crn and pcInstallID and asks for a JSON reply.
 */
package biz.brarorex.pcng.service.scan.registration;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface CloudServicesActivationClient {

    @Headers("Accept: application/json")
    @POST("/api/v1/registration")
    @FormUrlEncoded
    Call<CloudServicesActivationPayload> activate(@Field("crn") String crn, @Field("pcInstallID") String installID);


}
