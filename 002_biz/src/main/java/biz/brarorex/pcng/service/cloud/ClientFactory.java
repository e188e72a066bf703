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
 * Base class for Cloud Services HTTP client factories, providing common
 * base configuration, in particular proxy setup.
 */
public abstract class ClientFactory<T> {
	protected static final Logger logger = LoggerFactory.getLogger(ClientFactory.class);

	/**
	 * Placeholder base URL used to build a client when the requested base URL
	 * cannot be used.
	 */
	private static final String DUMMY_BASE_URL = "https://localhost";

	private final Proxy proxy;
	private final boolean useTls;

	/**
	 * Interceptors defined for this Cloud Services client. A logging
	 * interceptor is always appended.
	 */
	private final List<? extends Interceptor> interceptors;

	/**
	 * A negative value keeps the read timeout chosen by CloudHttpClientFactory. Zero or more
	 * overrides it in createHttpClient.
	 */
	private int readTimeoutSeconds = -1;

	/**
	 * @param proxy to use for network connections
	 */
	public ClientFactory(Proxy proxy, boolean useTls,
	                     Interceptor... interceptors) {
		this.proxy = proxy;
		// The logging interceptor is appended after the caller's interceptors, so it sees requests
		// after they have run, including any Authorization header they set.
		this.interceptors = interceptorsWithLogging(interceptors);
		this.useTls = useTls;
	}

	/**
	 * @param trustAllCerts if true then accept untrusted (e.g. self-signed) certificates for TLS
	 * @param disableProxy  if true then don't use the configured proxy
	 */
	public abstract T create(String baseUrl, boolean trustAllCerts, boolean disableProxy);

	/**
	 * Only affects clients built after this call. Clients already built keep their timeout.
	 */
	protected void setReadTimeoutSeconds(int seconds) {
		this.readTimeoutSeconds = seconds;
	}

	/**
	 * The protocols parameter is optional. Specifying none means all protocols are supported.
	 *
	 * @param  trustAllCerts if true then accept untrusted (e.g. self-signed) certificates for TLS
	 * @param  disableProxy  if true then don't use the configured proxy
	 */
	protected synchronized Retrofit retrofit(String baseUrl,
	                                         boolean trustAllCerts,
	                                         boolean disableProxy,
	                                         Protocol... protocols) {
		// Each call builds a new OkHttpClient and Retrofit instance. An empty protocols array is
		// logged as ALL and passed on as an empty list.
		logger.debug("Building a Cloud Services client with base URL: {}, proxy: {}, protocols: {}",
				baseUrl, proxy.toString(), protocols.length == 0 ? "ALL" : protocols);
		logger.debug("Using interceptors: {}", interceptors);
		OkHttpClient client = createHttpClient(trustAllCerts, disableProxy, protocols);
		return retrofit(baseUrl, client);
	}

	public OkHttpClient createHttpClient(boolean trustAllCerts,
	                                     boolean disableProxy,
	                                     Protocol... protocols) {
		OkHttpClient.Builder httpClient = CloudHttpClientFactory.clientBuilder(proxy, useTls, trustAllCerts, disableProxy, Arrays.asList(protocols));
		// The default of -1 skips this and leaves the builder's timeout as it is.
		if (readTimeoutSeconds >= 0) {
			logger.debug("Overriding default socket read timeout with {} seconds", readTimeoutSeconds);
			httpClient.readTimeout(readTimeoutSeconds, TimeUnit.SECONDS);
		}
		// Interceptors run in list order, so the logging interceptor always runs last.
		interceptors.forEach(httpClient::addInterceptor);
		return httpClient.build();
	}

	private Retrofit retrofit(String baseUrl, OkHttpClient client) {
		Retrofit.Builder retrofitBuilder = createRetrofitBuilder();
		try {
			logger.debug("Set up client: connectTimeout={}, readTimeout={}, proxy={}, connectionSpecs={}",
					client.connectTimeoutMillis(),
					client.readTimeoutMillis(),
					proxy,
					client.connectionSpecs());
			return retrofitBuilder
					.baseUrl(baseUrl)
					.client(client)
					.build();
		} catch (Exception e) {
			// Fall back to a client with a placeholder base URL
			logger.error("failed to create Retrofit client for base URL {}, building dummy client",
					baseUrl, e);
			// Reached when Retrofit rejects baseUrl, for example when it is null or not an http or
			// https URL. The result still has the Jackson converter.
			return retrofitBuilder.baseUrl(DUMMY_BASE_URL).build();
		}
	}

	private static Retrofit.Builder createRetrofitBuilder() {
		return new Retrofit.Builder()
				.addConverterFactory(JacksonConverterFactory.create());
	}

	private static List<? extends Interceptor> interceptorsWithLogging(Interceptor... interceptors) {
		List<Interceptor> res = new ArrayList<>(Arrays.asList(interceptors));
		res.add(createLoggingInterceptor());
		return res;
	}

	private static HttpLoggingInterceptor createLoggingInterceptor() {
		// Output goes to this class's logger at debug level, so it shows only when debug is
		// enabled.
		HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(logger::debug);
		// Redaction only matters if the level is raised to HEADERS or BODY. BASIC logs request and
		// response lines without headers.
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
