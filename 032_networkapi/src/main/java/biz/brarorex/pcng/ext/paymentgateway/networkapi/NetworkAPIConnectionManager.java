/*
 * Sends JSON requests to the payment gateway's HTTPS endpoint and turns the JSON replies into
 * NetworkAPIResponse objects. The constructor reads host, port and timeout once from the
 * NetworkAPIPlugin singleton and then builds a single OkHttpClient that every later sendRequest
 * call reuses. The client's TLS trust accepts a server chain if the JVM default trust store
 * accepts it, and otherwise checks it against keystore.jks in the extension home. An interceptor
 * puts the PG-Access-Token header on each outgoing call. sendRequest returns null for every
 * failure, so callers treat null as "no usable answer".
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
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkAPIConnectionManager {

  private static final Logger logger =
      LoggerFactory.getLogger(NetworkAPIConnectionManager.class);
  /**
   * Built once per manager. Host, port and timeout are copied in the constructor, so later config
   * changes only take effect in a new manager.
   */
  private OkHttpClient client;
  private String host;
  private int port;
  private int timeout;
  private ObjectMapper objectMapper;

  public NetworkAPIConnectionManager() {
    host = NetworkAPIPlugin.getInstance().getHost();
    port = NetworkAPIPlugin.getInstance().getPort();
    timeout = NetworkAPIPlugin.getInstance().getTimeout();
    // the client uses the timeout, so it is built once the timeout is known
    client = buildHttpClient();
    objectMapper = new ObjectMapper();
  }

  /**
   * Returns null when serialization fails, the status is not 2xx, the body is empty, or an
   * IOException is thrown. Jackson's JsonProcessingException extends IOException, so a reply that
   * is not valid JSON also reaches the catch below.
   */
  public NetworkAPIResponse sendRequest(NetworkAPIRequest apiRequest) {
    String url = buildURL(apiRequest.getRequestType().toApiEndpoint());
    RequestBody body;
    try {
      // The body is the whole NetworkAPIRequest as Jackson serializes it.
      body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
          objectMapper.writeValueAsString(apiRequest));
    } catch (JsonProcessingException e) {
      logger.error("Error processing JSON");
      return null;
    }
    okhttp3.Request.Builder request = new okhttp3.Request.Builder().url(url);
    request.post(body);

    // try-with-resources closes the response and frees its connection. The body string must
    // therefore be read inside this block.
    try (Response response = client.newCall(request.build()).execute()) {
      // A non-2xx status skips both branches and returns null without any log entry.
      if (response.isSuccessful()) {
        String responseJSON = response.body().string();
        if (!responseJSON.isEmpty()) {
          NetworkAPIResponse newResponse = objectMapper.readValue(responseJSON,
              NetworkAPIResponse.class);
          return newResponse;
        } else {
          logger.error("Response body is empty");
          return null;
        }
      }
    } catch (IOException e) {
      logger.error("Error while sending request: " + e);
      EventLog.getInstance().logEvent("Error while sending request: " + e);
    }
    return null;
  }

  private String buildURL(String endpoint) {
    HttpUrl.Builder httpUrlBuilder = new HttpUrl.Builder()
        .scheme("https").host(host)
        .port(port)
        .addPathSegment(endpoint);
    return httpUrlBuilder.build().toString();
  }

  private OkHttpClient buildHttpClient() {
    OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

    // If the keystore is missing or fails to load, the catch only logs the error. The client then
    // keeps OkHttp's default TLS setup, but the timeouts and the token interceptor are still
    // applied.
    try (FileInputStream localKeyStore = new FileInputStream(ServerConfig.getInstance().
        getExtensionHome() + "/keystore.jks");) {
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
          TrustManagerFactory.getDefaultAlgorithm());
      // Initialising with a null KeyStore loads the JVM's default trust store.
      trustManagerFactory.init((KeyStore) null);
      X509TrustManager defaultTrustManager = getX509TrustManager(
          trustManagerFactory.getTrustManagers());

      KeyStore customTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      customTrustStore.load(localKeyStore, "default".toCharArray());
      // Re-initialising the same factory replaces its trust managers, so the default manager must
      // be taken out before this line.
      trustManagerFactory.init(customTrustStore);
      X509TrustManager localTrustManager = getX509TrustManager(trustManagerFactory.
          getTrustManagers());

      // Chains rejected by the default store are retried against the local store. If both reject a
      // chain, the local store's exception is thrown. Accepted issuers and client checks use only
      // the default store.
      X509TrustManager customTrustManager = new X509TrustManager() {
        @Override
        public X509Certificate[] getAcceptedIssuers() {
          return defaultTrustManager.getAcceptedIssuers();
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
          try {
            defaultTrustManager.checkServerTrusted(chain, authType);
          } catch (CertificateException e) {
            localTrustManager.checkServerTrusted(chain, authType);
          }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
          defaultTrustManager.checkClientTrusted(chain, authType);
        }
      };

      SSLContext sslContext = SSLContext.getInstance("TLS");
      // No key managers are given, so no client certificate is offered. A null SecureRandom
      // selects the default source.
      sslContext.init(null, new TrustManager[]{customTrustManager}, null);
      SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
      httpClient.sslSocketFactory(sslSocketFactory, customTrustManager);

    } catch (IOException | CertificateException | NoSuchAlgorithmException
             | KeyStoreException | KeyManagementException e) {
      logger.error("Error verifying certificate", e);
    }
    // One value serves both limits in seconds. For example, a timeout of 30 allows 30 s to connect
    // and 30 s between reads.
    httpClient.readTimeout(timeout, TimeUnit.SECONDS)
        .connectTimeout(timeout, TimeUnit.SECONDS);
    // Runs on each call. headers(...) replaces the request's whole header set with just the token
    // header. The secret is read on every call, so a changed secret applies without rebuilding the
    // client.
    httpClient.addInterceptor((Interceptor.Chain chain) -> {
      Request original = chain.request();
      Headers headers = new Headers.Builder()
          .add("PG-Access-Token", NetworkAPIPlugin.getInstance().getSharedSecret()).build();
      Request request = original.newBuilder().headers(headers).build();
      return chain.proceed(request);
    });

    return httpClient.build();
  }

  /**
   * Returns the first X509TrustManager in the array, or null if it has none.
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
