/*
 * Fetches lists of notices from a remote notices API through a client that is built only when
 * first needed, and keeps the API base URL in step with a config key. The constructor reads the
 * URL once and registers an observer that re-reads it whenever the key changes. Each accepted URL
 * drops the cached client, so the next fetch builds a new one against the new address. A rejected
 * URL leaves the previous base URL and client in place. HTTP errors, empty bodies and I/O errors
 * during a fetch are logged and turned into an empty list.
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
    /**
     * Used when the config key is absent or holds "DEFAULT" in any letter case.
     */
    private static final String DEFAULT_CLOUD_NOTICE_BASE_URL = "https://mf.cloud.papercut.com";

    private static final Logger logger = LoggerFactory.getLogger(CloudNoticeFetcher.class);

    /**
     * Builds the client and is only used by getCloudNoticeClient.
     */
    private final CloudNoticeClientFactory cloudNoticeClientFactory;

    /**
     * Holds the last accepted base URL; it stays null if the first value read at construction is
     * rejected.
     */
    @GuardedBy("this")
    private String baseAPIUrl;

    /**
     * Cached client for baseAPIUrl; null means it must be rebuilt on the next fetch, and
     * setBaseAPIUrl sets it to null after every accepted change.
     */
    @Nullable
    @GuardedBy("this")
    private CloudNoticeClient cloudNoticeClient;

    public CloudNoticeFetcher(final CloudNoticeClientFactory cloudNoticeClientFactory, final ConfigManager configManager,
            final boolean allowLocalhostEndpoint) {
        // This runs before the factory field is assigned, which works because setBaseAPIUrl only
        // touches the URL and the cached client.
        setBaseAPIUrl(configManager, allowLocalhostEndpoint);
        this.cloudNoticeClientFactory = cloudNoticeClientFactory;
        // The value is checked again on each change of the key, so a later bad value keeps the
        // earlier URL instead of replacing it.
        configManager.addConfigUpdateObserver("system.cloud.notice.api.url", (cm, key) -> {
            final String newValue = configManager.getString(key);
            logger.info("Config key {} changed value to {}", key, newValue);
            setBaseAPIUrl(configManager, allowLocalhostEndpoint);
        }, false);
    }

    /**
     * Builds the call from the current client, passing the locale as a BCP 47 tag (for example
     * Locale.CANADA_FRENCH gives "fr-CA"), and runs it synchronously on the calling thread.
     */
    public List<CloudNotice> fetch(final String product, final String version, final Locale locale, final String scope) {
        final Call<CloudNoticeResponse> call =
                getCloudNoticeClient().getNotices(product, version, locale.toLanguageTag(), scope);
        try {
            final Response<CloudNoticeResponse> response = call.execute();
            // On a non-2xx status the log prefers the server's error body, decoded as UTF-8, over
            // the status message, and an empty list is returned.
            if (!response.isSuccessful()) {
                String errorMessage = response.message();
                final ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    errorMessage = new String(errorBody.byteStream().readAllBytes(), StandardCharsets.UTF_8);
                }
                logger.error("Fetch cloud messages failed: HTTP status {}, body: {}. Will return empty list",
                        response.code(), errorMessage);
                return Collections.emptyList();
            }

            // A successful response can still have no body, for example a 204, and that is treated
            // as no notices.
            final CloudNoticeResponse noticeResponse = response.body();
            if (noticeResponse == null) {
                return Collections.emptyList();
            }

            return noticeResponse.getNotices();
        } catch (IOException e) {
            logger.error("Fetch cloud messages from {}. Will return empty list", baseAPIUrl, e);
        }
        return Collections.emptyList();
    }

    /**
     * Returns true if the URL's host is localhost (when allowed) or belongs to a PaperCut domain.
     *
     * @param urlString the URL to check
     * @param allowLocalhostEndpoint whether to allow "localhost" as a valid domain
     * @return true if the URL is valid for PaperCut, false otherwise
     */
    private boolean isURLFromValidPaperCutDomains(String urlString, boolean allowLocalhostEndpoint) {
        final URL url;
        try {
            // Only a parse failure counts as malformed; a URL with no host yields an empty host,
            // which matches neither branch below and is rejected.
            url = new URL(urlString);
            final String apiHost = url.getHost();
            if (apiHost.equalsIgnoreCase("localhost")) {
                if (!allowLocalhostEndpoint) {
                    logger.info("The Cloud notice API base URL is localhost and the allowLocalhostEndpoint was set to: {}",
                            allowLocalhostEndpoint);
                    return false;
                } else {
                    return true;
                }
            } else if (isHostOfDomain(apiHost, "papercut.com") || isHostOfDomain(apiHost, "papercut.software")) {
                return true;
            } else {
                logger.info("The Cloud notice API base URL is not from PaperCut domain: {}", apiHost);
                return false;
            }
        } catch (MalformedURLException e) {
            logger.info("The Cloud notice API base URL is malformed: {}", urlString, e);
            return false;
        }
    }

    // Matches the domain itself or any of its subdomains, but not other domains that merely end with the same text
    private static boolean isHostOfDomain(final String host, final String domain) {
        // For example, with example.com as the domain, "api.example.com" passes through the dot
        // suffix, but "notexample.com" fails because a dot must come before the domain.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Synchronized with setBaseAPIUrl, so a client is never built from one URL while another
     * thread is replacing it; the first fetch after construction or after a URL change pays for
     * building the client.
     */
    private synchronized CloudNoticeClient getCloudNoticeClient() {
        if (cloudNoticeClient == null) {
            cloudNoticeClient = cloudNoticeClientFactory.create(baseAPIUrl, false, false);
        }
        return cloudNoticeClient;
    }

    /**
     * Reads the key with the built-in default, maps the literal "DEFAULT" to that default, and
     * accepts the result only if it passes the host check.
     */
    private synchronized void setBaseAPIUrl(final ConfigManager configManager, final boolean allowLocalhostEndpoint) {
        String newUrl = configManager.getString("system.cloud.notice.api.url",
                DEFAULT_CLOUD_NOTICE_BASE_URL);
        if ("DEFAULT".equalsIgnoreCase(newUrl)) {
            logger.debug("The value of the config key {} is empty or has value DEFAULT. Will set it to {}",
                    "system.cloud.notice.api.url",
                    DEFAULT_CLOUD_NOTICE_BASE_URL);
            newUrl = DEFAULT_CLOUD_NOTICE_BASE_URL;
        }
        if (isURLFromValidPaperCutDomains(newUrl, allowLocalhostEndpoint)) {
            this.baseAPIUrl = newUrl;
            // Clearing the client here, rather than rebuilding it, leaves its construction to the
            // next fetch.
            this.cloudNoticeClient = null;
        } else {
            logger.warn("Config key {} changed to a non-PaperCut domain: \"{}\". "
                            + "For security reasons, the original base url \"{}\" will be used instead",
                    "system.cloud.notice.api.url",
                    newUrl,
                    baseAPIUrl);
        }
    }
}
