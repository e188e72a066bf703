package biz.brarorex.pcng.delivery.cloud;

import biz.brarorex.pcng.util.TrustAllSSLSocketFactory;

import java.net.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/**
 * Factory for generating OkHttp clients required for cloud service interactions.
 */
public class CloudHttpClientFactory {
    private static final int HTTP_CONNECT_TIMEOUT = 5;
    private static final int HTTP_READ_TIMEOUT = 10; // Seconds

    /**
     * Create an OkHttp httpClientBuilder, pre-configured with the provided settings.
     *
     * @param proxy         Proxy configuration or Proxy.NO_PROXY
     * @param useTls        If true, the TLS version will be more stringently checked.
     * @param trustEveryone If true, self-signed or expired certificates will be accepted
     * @param protocols     The list of allowed protocols.
     * @return The configured OkHttp httpClientBuilder
     */
    public static OkHttpClient.Builder clientBuilder(final Proxy proxy,
                                                     final boolean useTls,
                                                     final boolean trustEveryone,
                                                     final List<Protocol> protocols) {
        final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(HTTP_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(HTTP_READ_TIMEOUT, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .proxy(proxy);

        // An empty list keeps OkHttp's default protocols
        if (!protocols.isEmpty()) {
            clientBuilder.protocols(protocols);
        }

        if (trustEveryone) {
            clientBuilder.sslSocketFactory(TrustAllSSLSocketFactory.getDefault(),
                    TrustAllSSLSocketFactory.getTrustAllTrustManager());
            clientBuilder.hostnameVerifier((hostname, session) -> true);
        }

        if (useTls) {
            clientBuilder.connectionSpecs(Collections.singletonList(tlsConnectionSpec()));
        }

        return clientBuilder;
    }

    /**
     * As above; with disableProxy set, the client connects directly and the given proxy is not
     * used.
     */
    public static OkHttpClient.Builder clientBuilder(final Proxy proxy,
                                                     final boolean useTls,
                                                     final boolean trustEveryone,
                                                     final boolean disableProxy,
                                                     final List<Protocol> protocols) {
        return clientBuilder(disableProxy ? Proxy.NO_PROXY : proxy, useTls, trustEveryone, protocols);
    }

    private static ConnectionSpec tlsConnectionSpec() {
        return new ConnectionSpec.Builder(ConnectionSpec.RESTRICTED_TLS).build();
    }
}
