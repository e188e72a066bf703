/*
 * Base for factories that build Retrofit clients of type T: subclasses implement create and call
 * retrofit, which builds an OkHttp client from the shared proxy and TLS settings plus the
 * interceptors, then wraps it in a Retrofit instance with a Jackson converter. The interceptor
 * list is fixed at construction, with a header-redacting logging interceptor appended after the
 * caller's ones. If building the Retrofit instance throws, a client aimed at a localhost
 * placeholder URL is returned instead of an exception.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.delivery.cloud.CloudHttpClientFactory;

import com.google.common.base.MoreObjects;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public abstract class ClientFactory<T> {
    protected static final Logger logger = LoggerFactory.getLogger(ClientFactory.class);
    private static final String DUMMY_BASE_URL = "https://localhost";

    private final Proxy proxy;
    private final boolean useTls;
    /**
     * The caller's interceptors in their given order, then the logging one; the same list is
     * applied to every client this factory builds.
     */
    private final List<? extends Interceptor> interceptors;

    public ClientFactory(Proxy proxy, boolean useTls, Interceptor ... interceptors) {
        this.proxy = proxy;
        this.interceptors = interceptorsWithLogging(interceptors);
        this.useTls = useTls;
    }

    public abstract T create(String baseUrl, boolean trustAllCerts);

    /**
     * Synchronized on the factory, so concurrent create calls build their clients one at a time.
     * An empty protocols array is logged as ALL and passed on as an empty list.
     */
    protected synchronized Retrofit retrofit(String baseUrl, boolean trustAllCerts, Protocol... protocols) {
        logger.debug("Building a Cloud Services client with base URL: {}, proxy: {}, protocols: {}", baseUrl, proxy.toString(), protocols.length == 0 ? "ALL" : protocols);
        logger.debug("Using interceptors: {}", interceptors);

        final OkHttpClient client = createHttpClient(trustAllCerts, protocols);
        return retrofit(baseUrl, client);
    }

    /**
     * Builds the HTTP client with the configured proxy, TLS setting and interceptors.
     *
     * @param trustAllCerts whether to trust all certificates
     * @param protocols protocol types
     * @return built client
     */
    OkHttpClient createHttpClient(boolean trustAllCerts, Protocol... protocols) {
        final OkHttpClient.Builder httpClient = CloudHttpClientFactory.clientBuilder(proxy, useTls, trustAllCerts, Arrays.asList(protocols));
        // Added in list order; OkHttp runs application interceptors in that order, so the logging
        // interceptor sees each request after the caller's interceptors have changed it.
        interceptors.forEach(httpClient::addInterceptor);

        return httpClient.build();
    }

    private Retrofit retrofit(String baseUrl, OkHttpClient client) {
        final Retrofit.Builder retrofitBuilder = createRetrofitBuilder();

        try {
            logger.debug("Set up client: timeout={}, proxy={}, connectionSpecs={}", client.connectTimeoutMillis(), proxy, client.connectionSpecs());
            return retrofitBuilder
                    .baseUrl(baseUrl)
                    .client(client)
                    .build();

        } catch (Exception e) {
            // A base URL that Retrofit cannot parse ends up here, for example; the fallback is
            // built without the prepared OkHttp client.
            logger.error("failed to create Retrofit client for base URL {}, building dummy client", baseUrl, e);

            // Fall back to a client pointing at a dummy base URL.
            return retrofitBuilder
                    .baseUrl(DUMMY_BASE_URL)
                    .build();
        }
    }

    private static Retrofit.Builder createRetrofitBuilder() {
        return new Retrofit.Builder().addConverterFactory(JacksonConverterFactory.create());
    }

    private static List<? extends Interceptor> interceptorsWithLogging(Interceptor... interceptors) {
        final List<Interceptor> res = new ArrayList<>(Arrays.asList(interceptors));
        res.add(createLoggingInterceptor());
        return res;
    }

    private static HttpLoggingInterceptor createLoggingInterceptor() {
        final HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(logger::debug);
        // Authorization values are masked in logged headers; at BASIC level only the request and
        // response lines are logged.
        interceptor.redactHeader("Authorization");
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return interceptor;
    }

    @Override
    public String toString() {
        // Interceptors are left out of the text.
        return MoreObjects.toStringHelper(this).omitNullValues().
                add("proxy", proxy).
                add("useTls", useTls).
                toString();
    }
}
