/*
 * Sends payment-gateway API calls as JSON POSTs over HTTPS and wraps the replies. Each manager
 * reads host, port and timeout from the plugin singleton once, when it is constructed, and builds
 * its own OkHttp client. That client accepts a server chain trusted either by the platform
 * defaults or by a local keystore, and an interceptor attaches the shared-secret header to every
 * call. sendRequest builds the URL from the request type and the body from Jackson, then hands the
 * raw reply to NetworkAPIResponse.
 */
package biz.brarorex.pcng.ext.paymentgateway.networkapi;

import biz.brarorex.pcng.ext.paymentgateway.EventLog;
import biz.brarorex.pcng.server.ServerConfig;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkAPIConnectionManager {

    private static final Logger logger = LoggerFactory.getLogger(NetworkAPIConnectionManager.class);

    private OkHttpClient client;
    private String host;
    private int port;
    /**
     * Seconds, applied to both connect and read; it is unboxed from the plugin's Integer, so an
     * unset timeout throws NullPointerException in the constructor.
     */
    private int timeout; 
    private ObjectMapper objectMapper;

    public NetworkAPIConnectionManager() {
        // The timeout must be known before the client is built
        this.timeout = NetworkAPIPlugin.getInstance().getTimeout();
        // Create a new client for each connection manager
        this.client = buildHttpClient();
        // Read once here; an unset port likewise fails on unboxing, a case getIsConfigured
        // rejects.
        this.host = NetworkAPIPlugin.getInstance().getHost();
        this.port = NetworkAPIPlugin.getInstance().getPort();
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Returns null on a body serialization failure and on any IOException from the call or from
     * reading the reply, so callers must null-check. A non-2xx status is not a failure here; the
     * response's getValidResponse judges it.
     */
    public NetworkAPIResponse sendRequest(NetworkAPIRequest apiRequest) {
        RequestBody body;

        String url = buildURL(apiRequest.getRequestType().toApiEndpoint());

        try {
            body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), objectMapper.writeValueAsString(apiRequest));
        } catch (JsonProcessingException e) {
            logger.error("Error processing JSON");
            return null;
        }

        Request.Builder request = new Request.Builder().url(url);

        request.post(body);

        // The try-with-resources closes the response as soon as the constructor returns, so the
        // body must be consumed inside it. Its parse errors are IOExceptions and end in the catch
        // below.
        try (Response response = client.newCall(request.build()).execute()) {
            return new NetworkAPIResponse(response);
        } catch (IOException e) {
            logger.error("Error while sending request: " + e);
            EventLog.getInstance().logEvent("Error while sending request: " + e);
            return null;
        }
    }

    /**
     * addPathSegment encodes the endpoint as one segment: endpoint "topup" on port 8443 gives the
     * path /topup on host:8443. A slash inside the endpoint would be percent-encoded, and port 443
     * is left out of the string.
     */
    private String buildURL(String endpoint) {
        HttpUrl.Builder httpUrlBuilder = new HttpUrl.Builder()
                                                .scheme("https")
                                                .host(this.host)
                                                .port(this.port).addPathSegment(endpoint);

        return httpUrlBuilder.build().toString();
    }

    private OkHttpClient buildHttpClient() {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        // If the keystore file or any trust step fails, the error is logged and the client keeps
        // OkHttp's default TLS setup; the timeouts and the header interceptor still apply.
        try (FileInputStream localKeyStore = new FileInputStream(ServerConfig.getInstance().getExtensionHome() + "/keystore.jks")) {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());

            // A null keystore selects the platform's default trust anchors. The same factory is
            // re-initialised with the local store below, so each getTrustManagers call must follow
            // its own init.
            trustManagerFactory.init((KeyStore) null);

            final X509TrustManager defaultTrustManager = getX509TrustManager(trustManagerFactory.getTrustManagers());

            KeyStore customTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            customTrustStore.load(localKeyStore, "default".toCharArray());

            trustManagerFactory.init(customTrustStore);

            final X509TrustManager localTrustManager = getX509TrustManager(trustManagerFactory.getTrustManagers());

            // Server chains are checked against the platform defaults first, and the local
            // keystore only when that throws; the local manager's exception is what the handshake
            // sees. Issuers and client checks use the default manager alone.
            final X509TrustManager customTrustManager = new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTrustManager.getAcceptedIssuers();
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        defaultTrustManager.checkServerTrusted(chain, authType);
                    } catch (CertificateException ce) {
                        localTrustManager.checkServerTrusted(chain, authType);
                    }
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    defaultTrustManager.checkClientTrusted(chain, authType);
                }
            };

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{customTrustManager}, null);
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            httpClient.sslSocketFactory(sslSocketFactory, customTrustManager);
        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException
                | KeyManagementException e) {
            logger.error("Error verifying certificate", e);
        }

        httpClient.readTimeout(this.timeout, TimeUnit.SECONDS)
                .connectTimeout(this.timeout, TimeUnit.SECONDS);

        // Add interceptor for every request with credentials for the Access-Token.
        httpClient.addInterceptor(chain -> {
            Request original = chain.request();

            Headers headers = new Headers.Builder().add("PG-Access-Token", NetworkAPIPlugin.getInstance().getSharedSecret())
                    .build();
            Request request = original.newBuilder().headers(headers).build();

            return chain.proceed(request);
        });

        return httpClient.build();
    }

    /**
     * Returns the first X509TrustManager in the array, or null when there is none.
     */
    private X509TrustManager getX509TrustManager(TrustManager[] trustManagers) {
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        return null;
    }
}
