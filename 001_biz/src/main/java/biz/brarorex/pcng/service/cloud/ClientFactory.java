/*
 * Builds Retrofit REST clients for subclasses, which return their concrete client type from
 * create. Each OkHttp client comes from CloudHttpClientFactory with this factory's fixed proxy and
 * TLS flag. It also gets an optional read-timeout override, the caller's interceptors and a
 * request logger that redacts headers. Retrofit then wraps that client with a Jackson converter
 * and the given base URL. If Retrofit rejects the base URL, a client with a placeholder URL is
 * returned instead of throwing.
 */
package biz.brarorex.pcng.service.cloud;

import biz.brarorex.pcng.delivery.cloud.CloudHttpClientFactory;

import com.google.common.base.MoreObjects;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Service for creating Retrofit REST client instances.
 */
public abstract class ClientFactory<T> {

    protected static final Logger logger = LoggerFactory.getLogger(ClientFactory.class);
    private static final String DUMMY_BASE_URL = "https://localhost";

    private final Proxy proxy;
    private final boolean useTls;
    /**
     * The caller's interceptors in their given order, with the logging interceptor always last.
     */
    private final List<? extends Interceptor> interceptors;
    /**
     * -1 keeps the builder's default read timeout; any value from zero up overrides it.
     */
    private int readTimeoutSeconds = -1;

    public ClientFactory(Proxy proxy, boolean useTls, Interceptor... interceptors) {
        this.proxy = proxy;
        this.interceptors = interceptorsWithLogging(interceptors);
        this.useTls = useTls;
    }

    public abstract T create(String baseUrl, boolean trustAllCerts, boolean disableProxy);

    /**
     * Read in createHttpClient, so it affects only clients built after the call.
     */
    protected void setReadTimeoutSeconds(int seconds) {
        this.readTimeoutSeconds = seconds;
    }

    /**
     * An empty protocols array is logged as ALL and passed on as an empty list.
     */
    protected synchronized Retrofit retrofit(String baseUrl, boolean trustAllCerts, boolean disableProxy, Protocol... protocols) {
        logger.debug(
                "Building a Cloud Services client with base URL: {}, proxy: {}, protocols: {}",
                baseUrl,
                proxy.toString(),
                protocols.length == 0 ? "ALL" : protocols
        );
        logger.debug("Using interceptors: {}", interceptors);

        OkHttpClient client = createHttpClient(trustAllCerts, disableProxy, protocols);
        return retrofit(baseUrl, client);
    }

    public OkHttpClient createHttpClient(boolean trustAllCerts, boolean disableProxy, Protocol... protocols) {
        OkHttpClient.Builder httpClient = CloudHttpClientFactory.clientBuilder(proxy, useTls, trustAllCerts, disableProxy, Arrays.asList(protocols));
        // Zero passes this check and is applied as given, which OkHttp treats as no read timeout.
        if (readTimeoutSeconds >= 0) {
            logger.debug("Overriding default socket read timeout with {} seconds", readTimeoutSeconds);
            httpClient.readTimeout(readTimeoutSeconds, TimeUnit.SECONDS);
        }
        // Added in list order, so the logging interceptor runs last and sees each request after
        // the caller's interceptors have changed it.
        interceptors.forEach(httpClient::addInterceptor);
        return httpClient.build();
    }

    private Retrofit retrofit(String baseUrl, OkHttpClient client) {
        Retrofit.Builder retrofitBuilder = createRetrofitBuilder();
        return buildRetrofit(retrofitBuilder, baseUrl, client);
    }

    private Retrofit retrofit(String baseUrl, OkHttpClient client, JacksonConverterFactory factory) {
        Retrofit.Builder retrofitBuilder = createRetrofitBuilder(factory);
        return buildRetrofit(retrofitBuilder, baseUrl, client);
    }

    private Retrofit buildRetrofit(Retrofit.Builder retrofitBuilder, String baseUrl, OkHttpClient client) {
        try {
            logger.debug(
                    "Set up client: connectTimeout={}, readTimeout={}, proxy={}, connectionSpecs={}",
                    client.connectTimeoutMillis(),
                    client.readTimeoutMillis(),
                    proxy,
                    client.connectionSpecs()
            );
            return retrofitBuilder.baseUrl(baseUrl).client(client).build();
        } catch (Exception e) {
            // Fall back to a client with a dummy base URL
            logger.error("failed to create Retrofit client for base URL {}, building dummy client", baseUrl, e);
            // This fallback builder gets no client, so Retrofit uses its own default OkHttp client
            // rather than the configured one.
            return retrofitBuilder.baseUrl(DUMMY_BASE_URL).build();
        }
    }

    private static Retrofit.Builder createRetrofitBuilder() {
        return new Retrofit.Builder().addConverterFactory(JacksonConverterFactory.create());
    }

    private static Retrofit.Builder createRetrofitBuilder(JacksonConverterFactory factory) {
        return new Retrofit.Builder().addConverterFactory(factory);
    }

    private static List<? extends Interceptor> interceptorsWithLogging(Interceptor... interceptors) {
        // Copied into an ArrayList because Arrays.asList is fixed-size and would reject the add
        // below.
        List<Interceptor> res = new ArrayList<>(Arrays.asList(interceptors));
        res.add(createLoggingInterceptor());
        return res;
    }

    private static HttpLoggingInterceptor createLoggingInterceptor() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(logger::debug);
        // The Authorization header value is masked in log output. BASIC level logs only request
        // and response lines, without headers or bodies.
        interceptor.redactHeader("Authorization");
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return interceptor;
    }

    @Override
    public String toString() {
        // Interceptors and the read timeout are left out of the string.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("proxy", proxy)
                .add("useTls", useTls)
                .toString();
    }
}
