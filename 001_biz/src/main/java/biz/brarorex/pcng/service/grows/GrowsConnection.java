/*
 * Wraps a GrowsClient, whose calls run synchronously through execute(), to talk to the Grows
 * service. connect posts the customer reference number (CRN) and install ID through the
 * Spring-proxied self, so the retry interceptor applies. It then stores the returned access token
 * and computes the token's expiry in epoch seconds. The other calls send that token as a Bearer
 * header. HTTP and service failures surface as ConnectionException, whose code is usually the HTTP
 * status but can also be a service error code or fixed text. isConnected only checks that a token
 * is held, not that it is still valid.
 */
package biz.brarorex.pcng.service.grows;

import com.google.common.base.Strings;
import com.papercut.server.lang.grows.GrowsIconInfoResponse;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.Locale;

import javax.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.retry.annotation.Retryable;

import retrofit2.Call;
import retrofit2.Response;

public class GrowsConnection {

    private static final Logger logger = LoggerFactory.getLogger(GrowsConnection.class);

    private final GrowsClient client;

    /** This bean as Spring hands it out, so calls through it pass the retry interceptor. */
    @Autowired
    @Lazy
    private GrowsConnection self;

    /**
     * Written only by connect; a null or empty value means not connected.
     */
    private String accessToken;

    /** Expiry time of the Access Token in Epoch Seconds */
    private long accessTokenExpiryTime = 0;

    public long getAccessTokenExpiryTime() {
        return accessTokenExpiryTime;
    }

    /**
     * Protected so code outside this class, for example in tests, can set the expiry that
     * GrowsManager compares against the clock.
     */
    protected void setAccessTokenExpiryTime(long accessTokenExpiryTime) {
        this.accessTokenExpiryTime = accessTokenExpiryTime;
    }

    /**
     * Carries a string code so that non-numeric service error codes and fixed texts such as "No
     * Token" fit alongside HTTP statuses.
     */
    public static class ConnectionException extends IOException {

        private static final long serialVersionUID = 2150217627142162115L;

        private final String code;
        /**
         * Not final because the int constructor may replace an empty description after the
         * delegating constructor has run.
         */
        private String desc;

        public ConnectionException(String code, String desc) {
            super(desc);
            this.code = code;
            this.desc = desc;
        }

        public ConnectionException(int code, String desc) {
            this(String.valueOf(code), desc);
            // super(desc) already got the original value, but getMessage reads this field; for
            // example, code 503 with "" gives "503: service returned an HTTP error".
            if (Strings.isNullOrEmpty(desc)) {
                this.desc = "service returned an HTTP error";
            }
        }

        /**
         * Any non-numeric code maps to 500. For example, "No Token" returns 500, which
         * GrowsManager treats as an unexpected server-side failure rather than a client error.
         */
        public int getResponseCode() {
            try {
                return Integer.parseInt(code);
            } catch (NumberFormatException nfe) {
                return 500;
            }
        }

        @Override
        public String getMessage() {
            return String.format("%s: %s", code, desc);
        }
    }

    public GrowsConnection(GrowsClient client) {
        this.client = client;
    }

    public boolean isConnected() {
        return !Strings.isNullOrEmpty(accessToken);
    }

    public void connect(String crn, String installID) throws IOException {

        logger.info("PaperCut Grows connection: CRN {}, InstallID {}", crn, installID);

        // Must go through self rather than this; a direct call skips the proxy, so the @Retryable
        // interceptor would never run.
        Response<GrowsConnectionResponse> resp = self.postConnectRequestWithRetry(crn, installID);
        GrowsConnectionResponse gcr = resp.body();
        if (resp.isSuccessful()) {
            // A 2xx response without a parsed body is still a failure; its HTTP status becomes the
            // exception code.
            if (gcr == null) {
                throw new ConnectionException(String.valueOf(resp.code()), "invalid or missing response from service");
            }

            // The service can report an error inside a successful HTTP response, so either error
            // field being present aborts before any token is stored.
            if (!Strings.isNullOrEmpty(gcr.getErrorCode()) || !Strings.isNullOrEmpty(gcr.getErrorDescription())) {
                throw new ConnectionException(gcr.getErrorCode(), gcr.getErrorDescription());
            }

            // The token and expiry are stored before the emptiness check, so an empty token leaves
            // isConnected false. If expiresIn is absent, the expiry is set to now, which makes
            // every later due-for-update check true.
            accessToken = gcr.getAccessToken();
            if (gcr.getExpiresInSeconds() != null) {
                setAccessTokenExpiryTime(Instant.now().getEpochSecond() + gcr.getExpiresInSeconds());
            } else {
                setAccessTokenExpiryTime(Instant.now().getEpochSecond());
            }

            if (Strings.isNullOrEmpty(accessToken)) {
                throw new ConnectionException("No Token", "Grows service did not provide access.");
            }
            logger.debug("Received Access Token, length {}, from Grows service.", accessToken.length());

        } else {

            // The description comes from the parsed body first, then the raw error body. If both
            // are missing it stays empty, and the int constructor then replaces it with a generic
            // message.
            String msg = "";
            if (gcr != null) {
                msg = gcr.getErrorDescription();
            } else if (resp.errorBody() != null) {
                msg = resp.errorBody().string();
            }

            throw new ConnectionException(resp.code(), msg);
        }
    }

    /**
     * Sends the connect request; a transport failure or timeout is retried by the interceptor.
     */
    @Retryable(interceptor = "growsRetryInterceptor")
    public Response<GrowsConnectionResponse> postConnectRequestWithRetry(String crn, String installID) throws IOException {
        GrowsConnectPayload payload = new GrowsConnectPayload();
        payload.crn = crn;
        payload.installId = installID;
        return client.postConnectRequest(payload).execute();
    }

    /**
     * Not retried. Any non-2xx status throws with an empty description, which the int constructor
     * turns into the generic HTTP error text.
     */
    public void sendUsageReport(GrowsReportPayload reportPayload) throws IOException {

        Call<Void> call = client.reportUsage("Bearer " + accessToken, reportPayload);
        Response<Void> resp = call.execute();
        if (!resp.isSuccessful()) {
            throw new ConnectionException(resp.code(), "");
        }
    }

    /**
     * HTTP failures and empty bodies return null after logging the status; only transport failures
     * propagate as IOException.
     */
    @Nullable
    public String getAdminToken() throws IOException {
        Call<GrowsConnectionResponse> call = client.getAdminToken("Bearer " + accessToken);
        Response<GrowsConnectionResponse> resp = call.execute();

        if (resp.isSuccessful() && resp.body() != null) {
            GrowsConnectionResponse growsConnectionResponse = resp.body();
            return growsConnectionResponse.getAccessToken();
        } else {
            logger.error("Grows getAdminToken failed with: {}", resp.code());
        }

        return null;
    }

    @Nullable
    public GrowsIconInfoResponse getGrowsIconInfo(Locale locale, String crn) throws IOException {
        Call<GrowsIconInfoResponse> call = client.getGrowsIconInfo(
                "Bearer " + accessToken,
                crn,
                locale.toString()
        );
        Response<GrowsIconInfoResponse> resp = call.execute();

        // A non-2xx status throws, carrying the status code; GrowsManager uses this code to tell
        // 4xx from other errors when deciding how long to cache the result.
        if (!resp.isSuccessful()) {
            logger.warn("Grows getGrowsIconInfo failed with: {}", resp.code());
            throw new GrowsConnection.ConnectionException(resp.code(), "");
        }

        if (resp.body() != null) {
            return resp.body();
        } else {
            logger.error("Grows getGrowsIconInfo response is null");
        }

        return null;
    }

    /**
     * Builds a multipart form body that streams the file's bytes into the sink each time it is
     * written. The file source is closed by try-with-resources, and a read failure is logged with
     * the file name, then rethrown.
     */
    private RequestBody toRequestBody(final File file) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return MultipartBody.FORM;
            }

            @Override
            public void writeTo(@NotNull BufferedSink sink) throws IOException {
                try (Source source = Okio.source(file)) {
                    sink.writeAll(source);
                } catch (IOException e) {
                    logger.warn("Failed to attach file to activation request: {}", file);
                    throw e;
                }
            }
        };
    }

}
