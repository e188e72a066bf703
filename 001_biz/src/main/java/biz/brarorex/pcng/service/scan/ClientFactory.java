package biz.brarorex.pcng.service.scan;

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
 * Template class for building a Retrofit REST client ({@link Retrofit}) that can be used
 * to communicate with the Scan Cloud Services.
 */
public abstract class ClientFactory<T> {

	protected static final Logger logger = LoggerFactory.getLogger(ClientFactory.class);

	/**
	 * Base URL used only when the real one fails to build, so a client object can still be
	 * returned.
	 */
	private static final String DUMMY_BASE_URL = "https://localhost";

	private final Proxy proxy;
	private final boolean useTls;
	private final List<? extends Interceptor> interceptors;
	/**
	 * -1 means no override: the builder's own read timeout stays in place. Any value of 0 or more
	 * replaces it.
	 */
	private int readTimeoutSeconds = -1;

	public ClientFactory(Proxy proxy, boolean useTls, Interceptor... interceptors) {
		this.proxy = proxy;
		// The logging interceptor is always appended after the caller's interceptors.
		this.interceptors = interceptorsWithLogging(interceptors);
		this.useTls = useTls;
	}

	/**
	 * called to create the client instance for the given {@code baseUrl}.
	 *
	 * @param baseUrl         the base URL for the client.
	 * @param trustAllCerts   configures the client to trust all certificates unconditionally.
	 * @return Client instance.
	 */
	public abstract T create(final String baseUrl, boolean trustAllCerts);

	/**
	 * As {@link #create(String, boolean)}, with the option to connect without the proxy. Factories
	 * whose clients may bypass the proxy override this; the others always use the proxy.
	 */
	public T create(final String baseUrl, boolean trustAllCerts, boolean disableProxy) {
		if (disableProxy) {
			logger.warn("{} cannot bypass the proxy, the proxy is used", this);
		}
		return create(baseUrl, trustAllCerts);
	}

	/**
	 * overrides the default read timeout.
	 *
	 * @param seconds time in seconds.
	 */
	protected void setReadTimeoutSeconds(int seconds) {
		this.readTimeoutSeconds = seconds;
	}

	/**
	 * Synchronized so building a client never overlaps with another build on the same factory.
	 */
	protected Retrofit retrofit(String baseUrl, boolean trustAllCerts, Protocol... protocols) {
		return retrofit(baseUrl, trustAllCerts, false, protocols);
	}

	protected synchronized Retrofit retrofit(String baseUrl, boolean trustAllCerts, boolean disableProxy, Protocol... protocols) {
		// proxy must not be null here because toString() is called on it. An empty protocol list
		// is logged as "ALL".
		logger.debug("Building a Cloud Services client with base URL: {}, proxy: {}, protocols: {}", baseUrl, proxy.toString(), (protocols.length == 0 ? "ALL" : protocols));
		logger.debug("Using interceptors: {}", interceptors);
		OkHttpClient client = createHttpClient(trustAllCerts, disableProxy, protocols);
		return retrofit(baseUrl, client);
	}

	OkHttpClient createHttpClient(final boolean trustAllCerts, Protocol... protocols) {
		return createHttpClient(trustAllCerts, false, protocols);
	}

	OkHttpClient createHttpClient(final boolean trustAllCerts, final boolean disableProxy, Protocol... protocols) {
		OkHttpClient.Builder httpClient = CloudHttpClientFactory.clientBuilder(proxy, useTls, trustAllCerts, disableProxy, Arrays.asList(protocols));

		// Setting a timeout after construction only affects clients built afterwards.
		if (readTimeoutSeconds >= 0) {
			logger.debug("Overriding default socket read timeout with {} seconds", readTimeoutSeconds);
			httpClient.readTimeout(readTimeoutSeconds, TimeUnit.SECONDS);
		}
		// OkHttp runs application interceptors in the order they are added. Logging comes last, so
		// it sees headers added by earlier interceptors, such as Authorization.
		interceptors.forEach(httpClient::addInterceptor);
		return httpClient.build();
	}

	private Retrofit retrofit(String baseUrl, OkHttpClient client) {
		Retrofit.Builder retrofitBuilder = createRetrofitBuilder();
		try {
			logger.debug("Set up client: connectTimeout={}, readTimeout={}, proxy={}, connectionSpecs={}", client.connectTimeoutMillis(), client.readTimeoutMillis(), proxy, client.connectionSpecs());
			// Retrofit.Builder.baseUrl throws on a malformed URL, for example one without an http
			// or https scheme.
			return retrofitBuilder.baseUrl(baseUrl).client(client).build();
		} catch (Exception e) {
			logger.error("failed to create Retrofit client for base URL {}, building dummy client", baseUrl, e);
			// This fallback sets no OkHttpClient, so Retrofit uses a default one without the
			// proxy, TLS settings, timeout or interceptors. The converter factory is still
			// registered.
			return retrofitBuilder.baseUrl(DUMMY_BASE_URL).build();
		}
	}

	private static Retrofit.Builder createRetrofitBuilder() {
		return new Retrofit.Builder().addConverterFactory(JacksonConverterFactory.create());
	}

	private static List<? extends Interceptor> interceptorsWithLogging(Interceptor... interceptors) {
		List<Interceptor> res = new ArrayList<>(Arrays.asList(interceptors));
		res.add(createLoggingInterceptor());
		return res;
	}

	private static HttpLoggingInterceptor createLoggingInterceptor() {
		HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(logger::debug);
		// The Authorization value is redacted in any header logging. At BASIC level headers are
		// not logged at all.
		interceptor.redactHeader("Authorization");
		interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
		return interceptor;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.omitNullValues()
				.add("proxy", proxy)
				.add("useTls", useTls)
				.toString();
	}
}
