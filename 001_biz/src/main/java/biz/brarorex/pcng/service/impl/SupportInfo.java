/*
 * Downloads support info JSON from an external URL built from the license and caches it in the
 * config store with the fetch time and the order number taken from the URL. hasCachedSupportInfo
 * accepts the cache only for the current order, or an override order, and only within 7 days.
 * getEmailSupport reads supportEmail from that cache or falls back to the application's built-in
 * support email. fetchSupportInfo must run first for the cache to exist.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ExternalUrlManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.ApplicationInfo;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("supportInfo")
public class SupportInfo {
    private static final Logger logger = LoggerFactory.getLogger(SupportInfo.class);

    private final LicenseManager licenseManager;
    private final ExternalUrlManager externalUrlManager;
    private final ConfigManager configManager;

    @Autowired
    public SupportInfo(final LicenseManager licenseManager,
                       final ExternalUrlManager externalUrlManager,
                       final ConfigManager configManager) {
        this.licenseManager = licenseManager;
        this.externalUrlManager = externalUrlManager;
        this.configManager = configManager;
    }

    /**
     * A blank URL skips the request, the client is closed in a finally block, and any Throwable is
     * logged rather than thrown.
     */
    @Transactional
    public void fetchSupportInfo() {
        try {
            logger.debug("Try fetch support info");

            final LicenseManager.License license = licenseManager.getLicenceWithoutChecks();
            final String httpsURL =
                externalUrlManager.getUrl(ExternalUrlManager.URLType.SupportInfo, true, license);

            if (StringUtils.isNotBlank(httpsURL)) {
                final Client client = ClientBuilder.newClient();
                try {
                    if(!loadSupportInfo(client, httpsURL)) {
                        logger.debug("Fetch support info over HTTPS failed, will not attempt over HTTP");
                    }
                } finally {
                    client.close();
                }
            }
        } catch (Throwable t) {
            logger.error("Error fetching support info: {}", t.getMessage(), t);
        }
    }

    /**
     * Returns true whenever the request completes, whatever the status, and false on an exception
     * unless it is an UnknownHostException.
     */
    private boolean loadSupportInfo(final Client client, final String url) {
        try {
            logger.debug("Get support info: {}", url);
            String orderNo = "";
            // Takes the order-ref query value, e.g. "...?order-ref=123&x=y" gives "123"; without
            // it the result is fetched but not cached.
            final Pattern pattern = Pattern.compile("order-ref=([^&]+)");
            final Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                orderNo = matcher.group(1);
            }

            final WebTarget webTarget = client.target(url);
            final Response response = webTarget.request().get();

            if (response.getStatus() == 200) {
                // parse json
                final String dataStr = response.readEntity(String.class);
                logger.debug("Support info: {}", dataStr);

                final ObjectMapper mapper = new ObjectMapper();
                // The parsed map is discarded; the call only rejects a non-JSON body, which throws
                // into the catch so nothing is cached.
                mapper.readValue(dataStr, HashMap.class);
                if (StringUtils.isBlank(orderNo)) {
                    logger.debug("No order number, don't cache result");
                } else {
                    // Body, fetch time and order number are written together, since
                    // hasCachedSupportInfo checks all three.
                    configManager.setLongString("support-info.cached", dataStr);
                    configManager.setLong("support-info.cached-time", System.currentTimeMillis());
                    configManager.setString("support-info.cached-order-no", orderNo);
                }
            } else {
                logger.debug("Retrieving support info returned status code: {}", response.getStatus());
                response.close();
            }

            return true;
        } catch (Exception e) {
            logger.debug("Unable to retrieve support info. Error: {}, URL: {}", e.getMessage(), url);
            // an unresolvable host is not reported as a failure
            return e instanceof UnknownHostException;
        }
    }

    public boolean hasCachedSupportInfo(LicenseManager.License license) {
        // Cached support info is usable if:
        // 1. The cached info exists and is less than a week old.
        // 2. The current order number matches the cached order number.
        final String orderNo = configManager.getString("support-info.cached-order-no");
        if (orderNo.isEmpty()) {
            logger.debug("No cached support info.");
            return false;
        }

        final String orderNoOverride = configManager.getString("support-info.order-no-override");
        // A non-blank override order number takes precedence over the license's order reference.
        final String currentOrder = StringUtils.isBlank(orderNoOverride) ? license.getOrderReference() : orderNoOverride;

        if (!orderNo.equals(currentOrder)) {
            logger.warn("Cached support info is for different order number. Don't use");
            return false;
        }

        final long updated = configManager.getLong("support-info.cached-time");
        // E.g. a cache fetched 8 days ago fails this check and is treated as absent.
        if (updated + TimeUnit.DAYS.toMillis(7) < System.currentTimeMillis()) {
            logger.warn("No cached support info. Cache older than 7 days old.");
            return false;
        }

        logger.debug("We have valid cached support info. Order: {}, Fetched: {}.", orderNo, new Date(updated));
        return true;
    }

    public String getCachedSupportInfoJSON() {
        final String info = configManager.getLongString("support-info.cached","");
        logger.debug("Cached support info: {}", info);
        return info;
    }

    /**
     * Returns null when the cache is empty, is not valid JSON or has no supportEmail entry.
     */
    private String getCachedEmailSupport() {
        final String info = configManager.getLongString("support-info.cached","");
        if (StringUtils.isEmpty(info)) {
            return null;
        }

        final ObjectMapper mapper = new ObjectMapper();
        try {
            final HashMap values = mapper.readValue(info, HashMap.class);
            return (String)values.get("supportEmail");
        } catch (IOException e) {
            logger.error("failed in parsing support info json", e);
        }
        return null;
    }

    public String getEmailSupport() {
        // The cached email is used only if the cache is valid for the current order and the value
        // is not empty.
        if (hasCachedSupportInfo(licenseManager.getLicence())) {
            String emailSupport = getCachedEmailSupport();

            if (StringUtils.isNotEmpty(emailSupport)) {
                return emailSupport;
            }
        }
        return ApplicationInfo.getInstance().getSupportEmail();
    }
}
