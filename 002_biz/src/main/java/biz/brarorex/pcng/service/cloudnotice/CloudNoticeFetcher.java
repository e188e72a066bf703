/*
 * Fetches notices from a configurable base URL, accepting a URL only when its host is one of the
 * listed vendor domains, or localhost when that is allowed. The constructor reads the config key
 * once and registers an observer, so later changes pass the same check. An accepted URL clears the
 * cached client, and the next fetch lazily builds a new one from the stored URL under the object's
 * lock. Every failure in fetch yields an empty list rather than an exception.
 */
package biz.brarorex.pcng.service.cloudnotice;

import biz.brarorex.pcng.service.ConfigManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public class CloudNoticeFetcher {
	private static final String DEFAULT_CLOUD_NOTICE_BASE_URL = "https://notices.vendor.example";
	private static final Logger logger = LoggerFactory.getLogger(CloudNoticeFetcher.class);

	private final CloudNoticeClientFactory cloudNoticeClientFactory;

	/**
	 * Only ever assigned a URL that passed the domain check. A rejected update leaves the previous
	 * value in place.
	 */
	@GuardedBy("this")
	private String baseAPIUrl;
	@Nullable
	@GuardedBy("this")
	private CloudNoticeClient cloudNoticeClient;

	public CloudNoticeFetcher(
			CloudNoticeClientFactory cloudNoticeClientFactory,
			ConfigManager configManager,
			boolean allowLocalhostEndpoint) {
		// Start with the config key value and then append observer to update
		setBaseAPIUrl(configManager, allowLocalhostEndpoint);
		this.cloudNoticeClientFactory = cloudNoticeClientFactory;

		// The observer rereads the key through setBaseAPIUrl, so a rejected new value keeps both
		// the old URL and the cached client.
		configManager.addConfigUpdateObserver("system.cloud.notice.api.url", (cm, key) -> {
			String newValue = configManager.getString(key);
			logger.info("Config key {} changed value to {}", key, newValue);
			setBaseAPIUrl(configManager, allowLocalhostEndpoint);
		}, false);
	}

	public List<CloudNotice> fetch(String product, String version, Locale locale, String scope) {
		Call<CloudNoticeResponse> call = getCloudNoticeClient()
				.getNotices(product, version, locale.toLanguageTag(), scope);

		try {
			Response<CloudNoticeResponse> response = call.execute();
			// On a non-2xx status, the error body, when present, replaces the status message in
			// the log, and an empty list is returned.
			if (!response.isSuccessful()) {
				String errorMessage = response.message();
				ResponseBody errorBody = response.errorBody();
				if (errorBody != null) {
					errorMessage = new String(errorBody.byteStream().readAllBytes(), StandardCharsets.UTF_8);
				}
				logger.error("Fetch cloud messages failed: HTTP status {}, body: {}. Will return empty list",
						response.code(), errorMessage);
				return Collections.emptyList();
			}

			// A successful response without a body is treated as having no notices.
			CloudNoticeResponse noticeResponse = response.body();
			if (noticeResponse == null) {
				return Collections.emptyList();
			}
			return noticeResponse.getNotices();

		} catch (IOException e) {
			// Network errors end up here, including a failure while reading the error body above.
			logger.error(String.format("Fetch cloud messages from %s. Will return empty list", baseAPIUrl), e);
			return Collections.emptyList();
		}
	}

	/**
	 * Localhost in any letter case passes only when it is allowed. Any other host must equal one
	 * of the two listed domains or end with a dot followed by one of them. For example, "api."
	 * plus the domain passes, but "x" plus the domain fails, because the dot is missing.
	 */
	private boolean isURLFromValidPaperCutDomains(String urlString, boolean allowLocalhostEndpoint) {
		try {
			URL url = new URL(urlString);
			String apiHost = url.getHost();
			if (apiHost.equalsIgnoreCase("localhost")) {
				if (!allowLocalhostEndpoint) {
					logger.info("The Cloud notice API base URL is localhost and the allowLocalhostEndpoint was set to: {}", allowLocalhostEndpoint);
					return false;
				}
				return true;
			}

			// Accept the domain itself or its subdomains only
			if (apiHost.equals("vendor.example") || apiHost.endsWith(".vendor.example")
					|| apiHost.equals("vendor-dev.example") || apiHost.endsWith(".vendor-dev.example")) {
				return true;
			}
			logger.info("The Cloud notice API base URL is not from vendor domain: {}", apiHost);
			return false;
		} catch (MalformedURLException e) {
			logger.info("The Cloud notice API base URL is malformed: " + urlString, e);
			return false;
		}
	}

	private synchronized CloudNoticeClient getCloudNoticeClient() {
		if (cloudNoticeClient == null) {
			cloudNoticeClient = cloudNoticeClientFactory.create(baseAPIUrl, false, false);
		}
		return cloudNoticeClient;
	}

	/**
	 * An unset key falls back to the default URL, and the literal DEFAULT in any letter case maps
	 * to it as well. The cached client is cleared only when a URL is accepted, so the next fetch
	 * rebuilds the client against that URL.
	 */
	private synchronized void setBaseAPIUrl(ConfigManager configManager, boolean allowLocalhostEndpoint) {
		String newUrl = configManager.getString("system.cloud.notice.api.url", DEFAULT_CLOUD_NOTICE_BASE_URL);
		if ("DEFAULT".equalsIgnoreCase(newUrl)) {
			logger.debug("The value of the config key {} is empty or has value DEFAULT. Will set it to {}",
					"system.cloud.notice.api.url", DEFAULT_CLOUD_NOTICE_BASE_URL);
			newUrl = DEFAULT_CLOUD_NOTICE_BASE_URL;
		}

		if (isURLFromValidPaperCutDomains(newUrl, allowLocalhostEndpoint)) {
			baseAPIUrl = newUrl;
			cloudNoticeClient = null;
			return;
		}
		logger.warn("Config key {} changed to a non-vendor domain: \"{}\". "
				+ "For security reasons, the original base url \"{}\" will be used instead",
				"system.cloud.notice.api.url", newUrl, baseAPIUrl);
	}
}
