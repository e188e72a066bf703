/*
 * Retrofit interface whose single GET sends its four arguments as query parameters and expects
 * JSON, which is decoded into a CloudNoticeResponse.
 */
package biz.brarorex.pcng.service.cloudnotice;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface CloudNoticeClient {
	@Headers("Accept: application/json")
	@GET("/notices")
	Call<CloudNoticeResponse> getNotices(
			@Query("product") String product,
			@Query("version") String pcVersion,
			@Query("language") String langTag,
			@Query("scope") String scope);
}
