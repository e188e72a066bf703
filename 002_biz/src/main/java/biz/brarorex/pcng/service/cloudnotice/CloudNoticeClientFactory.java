/*
 * Builds CloudNoticeClient proxies on the shared ClientFactory setup. It passes no extra
 * interceptors, so the logging interceptor is the only one the clients get.
 */
package biz.brarorex.pcng.service.cloudnotice;

import biz.brarorex.pcng.service.cloud.ClientFactory;

import java.net.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates client connections to the CloudServices Notices API.
 */
public class CloudNoticeClientFactory extends ClientFactory<CloudNoticeClient> {
	private static final Logger logger = LoggerFactory.getLogger(CloudNoticeClientFactory.class);

	/**
	 * @param proxy to use for network connections
	 */
	public CloudNoticeClientFactory(Proxy proxy, boolean useTls) {
		super(proxy, useTls);
	}

	@Override
	public CloudNoticeClient create(String baseUrl, boolean trustAllCerts, boolean disableProxy) {
		logger.debug("Creating Cloud Notice client for {}", baseUrl);
		// No protocols are passed, so the HTTP client is not limited to particular protocols. Each
		// call builds a new OkHttp client and a new Retrofit instance.
		return retrofit(baseUrl, trustAllCerts, disableProxy).create(CloudNoticeClient.class);
	}
}
