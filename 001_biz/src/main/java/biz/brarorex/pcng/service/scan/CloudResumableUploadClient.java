package biz.brarorex.pcng.service.scan;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

/**
 * Retrofit client for resumable uploads: starts an upload session and uploads
 * file chunks to the session URI using {@code Content-Range} headers.
 */
public interface CloudResumableUploadClient {
	/**
	 * Starts a resumable session. In the Google Cloud Storage protocol the session URI comes back
	 * in the Location header.
	 */
	@Headers({"Content-Length: 0",
			"x-goog-resumable: start"})
	@POST
	Call<ResponseBody> getSessionURI(@Url String url);

	/**
	 * contentRange takes the form "bytes 0-262143/1048576" for the first 256 KiB of a 1 MiB file.
	 */
	@PUT
	Call<ResponseBody> uploadFileChunk(@Url String url,
									   @Header("Content-Length") long contentLength,
	                                   @Header("Content-Range") String contentRange,
								       @Body RequestBody file);

	@PUT
	Call<ResponseBody> uploadFileChunk(@Url String url,
									   @Header("Content-Length") long contentLength,
									   @Header("Content-Range") String contentRange);
}
