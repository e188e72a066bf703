/*
 * Coordinates the Grows integration. It decides from configuration and the license whether
 * reporting is on, connects through GrowsConnection to get an access token, and refreshes that
 * token when less than an hour remains. It sends usage summaries for the current and previous
 * month, and builds the admin login URL. Per-locale icon info is served from an in-memory cache,
 * with fresh data fetched on a short-lived worker thread behind a static lock and waited on with a
 * timeout. Successful fetches, client errors and other failures each get their own cache lifetime.
 * initGrowsConnection sets both the shouldReport flag and the connection's token, and the
 * reporting, login-URL and icon paths all check these before making API calls.
 */
package biz.brarorex.pcng.service.grows;

import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsConfig;
import biz.brarorex.pcng.util.DateTimeUtils;

import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.papercut.server.lang.grows.GrowsIconInfoResponse;

import java.io.IOException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GrowsManager {

    private static final Logger logger = LoggerFactory.getLogger(GrowsManager.class);
    /**
     * Static, so it is shared by every instance; used with tryLock, so at most one icon fetch runs
     * at a time and other callers never block on it.
     */
    private static final ReentrantLock growsIconFetchLock = new ReentrantLock();

    private final ConfigManager configManager;
    private final LicenseManager licenseManager;
    private final ApplicationLogManager applicationLogManager;
    private final UsageLogManager usageLogManager;
    private final GrowsConnection growsConnection;
    private final SubscriptionsConfig subscriptionsConfig;

    /**
     * Keyed by locale. Freshness is judged by each entry's own expiredAt, while the cache's write
     * expiry (duration plus a 30-minute buffer) only evicts old entries; for example, 86400 + 1800
     * = 88200 seconds by default.
     */
    private final Cache<Locale, GrowsIconInfoResponse> growsIconCache;
    private final int defaultGrowsIconErrorCacheDurationInSeconds = 60 * 60;
    private final int defaultGrowsIconCacheDurationInSeconds = 24 * 60 * 60;
    private final int defaultGrowsIconFetchTimoutInMillis = 5000;
    private final int growsIconCacheHardCleanBufferInSeconds = 30 * 60;

    private int growsIconErrorCacheDurationInSeconds;
    private int growsIconCacheDurationInSeconds;
    private int growsIconFetchTimeoutInMillis;

    private boolean shouldReport = false;


    @Autowired
    public GrowsManager(
            ConfigManager configManager,
            ApplicationLogManager applicationLogManager,
            LicenseManager licenseManager,
            UsageLogManager usageLogManager,
            GrowsConnection growsConnection,
            SubscriptionsConfig subscriptionsConfig
    ) {
        this.configManager = configManager;
        this.licenseManager = licenseManager;
        this.applicationLogManager = applicationLogManager;
        this.usageLogManager = usageLogManager;
        this.growsConnection = growsConnection;
        this.subscriptionsConfig = subscriptionsConfig;

        // A config value of 0 selects the default, so for example an unset fetch timeout becomes
        // 5000 ms; the two cache durations follow the same rule below.
        growsIconFetchTimeoutInMillis = configManager.getInteger("system.grows.icon-fetch-timeout-millis");
        if (growsIconFetchTimeoutInMillis == 0) {
            growsIconFetchTimeoutInMillis = defaultGrowsIconFetchTimoutInMillis;
        }

        growsIconErrorCacheDurationInSeconds = configManager.getInteger("system.grows.icon-error-cache-seconds");
        if (growsIconErrorCacheDurationInSeconds == 0) {
            growsIconErrorCacheDurationInSeconds = defaultGrowsIconErrorCacheDurationInSeconds;
        }

        growsIconCacheDurationInSeconds = configManager.getInteger("system.grows.icon-cache-seconds");
        if (growsIconCacheDurationInSeconds == 0) {
            growsIconCacheDurationInSeconds = defaultGrowsIconCacheDurationInSeconds;
        }

        // Built only after the duration above is resolved, because the write expiry depends on it.
        growsIconCache = CacheBuilder.newBuilder()
                .expireAfterWrite(growsIconCacheDurationInSeconds + growsIconCacheHardCleanBufferInSeconds, TimeUnit.SECONDS)
                .build();
    }

    public boolean isConnected() {
        return growsConnection.isConnected();
    }

    public boolean getShouldReport() {
        // Needs both the flag set by the last initGrowsConnection and the live config setting, so
        // turning the setting off stops reports without reconnecting.
        return shouldReport && configManager.getBoolean("system.grows.enable-reporting");
    }

    public int getTreesPurchased() {
        LicenseManager.License license = licenseManager.getLicence();
        return license.getExtraValue("extra-grows-trees-planted", 0);
    }

    @Nullable
    public String getLoginURL() {
        final String adminURLTemplate = "%s/api/admin-login?token=%s";

        if (!growsConnection.isConnected()) {
            logger.warn("cannot get Grows loginURL as not connected");
            return null;
        }

        String adminToken = null;

        // Starts as true so that a token with more than an hour left proceeds without a refresh.
        boolean refreshed = true;

        if (accessTokenDueForUpdate()) {
            logger.debug("Access token is expiring. Getting a new one to ensure continued service");
            refreshed = refreshAccessToken();
        }

        if (!refreshed) {
            logger.error("getLoginURL - Should get new access token but failed. API calls NOT made. Grows adminToken remains blank");
            return null;
        }

        try {
            // Transport failures are only logged here; the blank-token check below then returns
            // null.
            adminToken = growsConnection.getAdminToken();
        } catch (IOException ex) {
            logger.error("failed to get admin token: {}", ex.getMessage());
        }

        if (Strings.isNullOrEmpty(adminToken)) {
            logger.error("Grows adminToken is blank");
            return null;
        }

        return String.format(adminURLTemplate, GrowsClientFactory.getGrowsURL(configManager), adminToken);
    }

    /**
     * Synchronized because it resets and sets shouldReport and replaces the connection's token,
     * and it can be reached from the report, login-URL and icon paths.
     */
    public synchronized boolean initGrowsConnection() {

        logger.debug("PaperCut Grows: initGrowsConnection");

        // Cleared first so that any failed config, license or CRN check below leaves reporting
        // off.
        shouldReport = false;

        if (!configManager.getBoolean("system.grows.enable-reporting")) {
            logger.info("PaperCut Grows reporting is disabled");
            return false;
        }

        LicenseManager.License license = licenseManager.getLicence();

        int trees = license.getExtraValue("extra-grows-trees-planted", 0);
        if (trees == 0) {
            logger.debug("not licensed for PaperCut Grows");
            return false;
        }

        String crn = license.getCustomerReferenceNo();
        if (Strings.isNullOrEmpty(crn)) {
            logger.debug("crn  not available from license");
            return false;
        }

        String installID = subscriptionsConfig.getInstallId();

        // Set before connecting, so reporting stays enabled when connect fails and the next
        // reportUpdate tries to connect again.
        shouldReport = true;

        try {
            growsConnection.connect(crn, installID);

            logger.info("Successfully connected to PaperCut Grows");
            applicationLogManager.logInfo(getClass(), "GrowsManager.connected");

        } catch (IOException ex) {
            logger.error("Failed to connect to Grows Service: {}", ex.getMessage());
            applicationLogManager.logError(getClass(), "GrowsManager.error-connecting", ex.getMessage());
        }

        // Reads the token state rather than the outcome of this call, so a token from an earlier
        // successful connect still counts.
        return growsConnection.isConnected();
    }

    @Transactional(readOnly = true)
    public void reportUpdate() {

        if (!getShouldReport()) {
            logger.debug("PaperCut Grows: not reporting");
            return;
        }

        logger.debug("PaperCut Grows: reportUpdate");

        // Reconnects when no token is held or when it expires within the hour; if both attempts
        // fail, no report is sent.
        if (!growsConnection.isConnected() || accessTokenDueForUpdate()) {
            logger.debug("PaperCut Grows: attempting to connect or refresh connection");
            if (!refreshAccessToken()) {
                logger.error("reportUpdate - Should get new access token but failed. API calls not made.");
                return;
            }
        }

        GrowsReportPayload report = createUsageReport();

        try {
            growsConnection.sendUsageReport(report);

            logger.info("Successfully sent usage report to PaperCut Grows");

        } catch (IOException e) {
            logger.error("Failed to send PaperCut Grows usage report: {}", e.getMessage());
            applicationLogManager.logError(getClass(), "GrowsManager.error-sending", e.getMessage());
        }
    }

    /**
     * Calls initGrowsConnection at most twice: after a first failure attempts becomes 1, which is
     * less than 2, so it loops once more; a second failure makes it 2 and the loop stops.
     */
    protected boolean refreshAccessToken() {
        /*
         * Try to get a new access token a few times before bailing
         */

        int attempts = 0;
        boolean updated;
        do {
            updated = initGrowsConnection();
        } while (!updated && ++attempts < 2);

        logger.debug("Refreshing access token, attempts: {}, updated: {}", attempts + 1, updated);
        return updated;
    }

    protected boolean accessTokenDueForUpdate() {
        // True when fewer than 3600 seconds remain, including an already expired token or the
        // initial 0. For example, an expiry 1800 seconds away gives 1800 < 3600, so it is due.
        return (growsConnection.getAccessTokenExpiryTime() - Instant.now().getEpochSecond()) < 60 * 60;
    }

    @Nullable
    public GrowsIconInfoResponse getGrowsIconInfo(Locale locale) {
        logger.debug("Getting PaperCut Grows icon for: {}", locale.toString());
        if (!isConnected()) {
            logger.debug("PaperCut Grows is not connected, return null");
            return null;
        }
        logger.debug("Grows connection is connected, getting Grows Icon data");

        boolean shouldFetch = false;

        ZonedDateTime now = ZonedDateTime.now();

        GrowsIconInfoResponse cachedIconInfo = growsIconCache.getIfPresent(locale);

        // Entries older than their expiredAt trigger a fetch; fresh entries skip straight to the
        // final return.
        if (cachedIconInfo == null || now.isAfter(cachedIconInfo.getExpiredAt())) {
            logger.debug("No Grows Icon Info found in cache or the cached item is expired.");
            shouldFetch = true;
        }

        logger.debug("Fetching Grows Icon strategy, shouldFetch: {}", shouldFetch);
        if (shouldFetch) {
            boolean refreshed = true;

            if (accessTokenDueForUpdate()) {
                refreshed = refreshAccessToken();
            }

            if (!refreshed) {
                logger.error("getGrowsIconInfo - Should get new access token but failed. API calls NOT made");
                return null;
            }

            // A new single-thread executor per fetch; shutdown right after submit lets its thread
            // end when the task finishes, even if the caller stops waiting.
            ExecutorService executor = Executors.newSingleThreadExecutor();

            // The lambda needs an effectively final copy; it is also the value returned when this
            // task cannot take the lock or when fetching fails with a 1xx-3xx code.
            final GrowsIconInfoResponse finalCachedIconInfo = cachedIconInfo;
            Future<GrowsIconInfoResponse> fetchTask = executor.submit(() -> {
                logger.debug("Fetching Grows Icon task started.");
                GrowsIconInfoResponse fetchedIconInfo = finalCachedIconInfo;
                boolean shouldUpdateCache = false;
                /**
                 * Acquire one lock to ensure only 1 fetch request runs at a time.
                 */

                if (growsIconFetchLock.tryLock()) {
                    logger.info("Fetching Grows Icon task acquired the lock and start fetching the data.");

                    try {
                        fetchedIconInfo = growsConnection.getGrowsIconInfo(
                                locale,
                                licenseManager.getLicence().getCustomerReferenceNo()
                        );

                        // A null body is turned into a RuntimeException, which is not a
                        // ConnectionException, so it takes the generic error branch below.
                        if (fetchedIconInfo == null) {
                            throw new RuntimeException("The returned Grows Icon Info response was null.");
                        }

                        logger.debug("Grows Icon info returned {}", fetchedIconInfo);

                        // Success lifetime counts from the response's createdAt; for example,
                        // created at 10:00 with the default 86400 seconds, it expires at 10:00 the
                        // next day.
                        ZonedDateTime expiredAt = DateTimeUtils.addSeconds(
                                fetchedIconInfo.getCreatedAt(),
                                growsIconCacheDurationInSeconds
                        );
                        fetchedIconInfo.setExpiredAt(expiredAt);

                        logger.debug("Set expiration at for the succeed Grows Icon Info response to: {}", expiredAt);

                        logger.debug("Add Grows Icon success response to cache store");
                        /**
                         * Set this flag to TRUE will refresh the cache item and cached item will always have
                         * createdAt updated.
                         */
                        shouldUpdateCache = true;
                    } catch (Exception ex) {
                        logger.error("Got an exception when fetching PaperCut Grows Icon for {}", locale, ex);

                        GrowsConnection.ConnectionException connectionException = ex instanceof GrowsConnection.ConnectionException ? (GrowsConnection.ConnectionException) ex : null;


                        // Only 4xx codes cache an empty response for the full success duration, so
                        // repeated client errors are not re-requested until it expires. Codes
                        // below 400 change nothing and return the previous value, while 5xx and
                        // non-numeric codes fall to the else branch.
                        if (connectionException != null && connectionException.getResponseCode() < 500) {

                            if (connectionException.getResponseCode() >= 400) {
                                logger.debug("Got 400 range connection exception when fetching PaperCut Grows Icon for {}, code: {}", locale, connectionException.getResponseCode());
                                fetchedIconInfo = new GrowsIconInfoResponse(null, null);
                                logger.debug("Got 400 range error when fetching PaperCut Grows Icon for {}, code: {}", locale, connectionException.getResponseCode());
                                /**
                                 * Add to cache with longer expiration time to meet the expectation:
                                 * If this stored, it should always be returned even it will be marked as invalid.
                                 */
                                ZonedDateTime expiredAt = DateTimeUtils.addSeconds(fetchedIconInfo.getCreatedAt(), growsIconCacheDurationInSeconds);
                                fetchedIconInfo.setExpiredAt(expiredAt);
                                shouldUpdateCache = true;
                            }
                        } else {
                            if (connectionException != null) {
                                logger.error("Got unexpected connection exception when fetching PaperCut Grows Icon for {}, code: {}", locale, connectionException.getResponseCode());
                            }
                            /**
                             * If we got any other exceptions, we'd like to know directly and cache shot error response in fixed time.
                             * Note: If what we got is the refresh action, we'd like to keep using the old one and avoid having frequent requests.
                             */
                            if (finalCachedIconInfo == null || !finalCachedIconInfo.isValid()) {
                                fetchedIconInfo = new GrowsIconInfoResponse(null, null);
                                ZonedDateTime expiredAt = DateTimeUtils.addSeconds(
                                        fetchedIconInfo.getCreatedAt(),
                                        growsIconErrorCacheDurationInSeconds
                                );
                                fetchedIconInfo.setExpiredAt(expiredAt);
                                logger.debug("Set expiredAt for the failed Grows Icon Info response to: {}", expiredAt);
                                logger.warn("Add Grows Icon error response to cache with short expiration time");
                                /**
                                 * Set this flag to TRUE will refresh the cache item and cached item will always have
                                 * createdAt updated.
                                 */

                                shouldUpdateCache = true;
                            } else {
                                fetchedIconInfo = finalCachedIconInfo;
                                ZonedDateTime expiredAt = DateTimeUtils.addSeconds(ZonedDateTime.now(), growsIconErrorCacheDurationInSeconds);
                                fetchedIconInfo.setExpiredAt(expiredAt);
                                shouldUpdateCache = true;
                            }
                        }
                    } finally {
                        logger.info("Fetching Grows Icon completed.");
                        // Runs whether the fetch succeeded or failed, so the cache is updated
                        // before the lock is released, and the unlock happens only in the branch
                        // that took the lock.
                        if (shouldUpdateCache) {
                            logger.debug("Refresh the cached item");
                            growsIconCache.put(locale, fetchedIconInfo);
                        }
                        growsIconFetchLock.unlock();
                    }
                } else {
                    logger.info("Other thread is fetching the Grows Icon info. Return immediately.");
                }

                return fetchedIconInfo;
            });
            // Let the worker thread end once the submitted task is done
            executor.shutdown();

            try {
                // Waits at most the configured timeout (5000 ms by default). On timeout or any
                // failure the caller gets the earlier cached value, possibly null, while a
                // still-running task may update the cache later.
                GrowsIconInfoResponse growsIconInfoResponse = fetchTask.get(growsIconFetchTimeoutInMillis, TimeUnit.MILLISECONDS);
                logger.debug("Grows Icon Info fetched. {}", growsIconInfoResponse);
                return growsIconInfoResponse;
            } catch (TimeoutException e) {
                logger.error("Took too long to wait the response of the grows icon request. Return but leave the fetching thread keep running.");
                return cachedIconInfo;
            } catch (Exception e) {
                logger.error("Got unexpected exception when executing the Grows Icon fetching task", e);
                return cachedIconInfo;
            }
        }

        return cachedIconInfo;
    }

    /**
     * Every call sends two summaries, the current month up to now and the whole previous month, so
     * the previous month is resent on each report.
     */
    private GrowsReportPayload createUsageReport() {

        GrowsReportPayload report = new GrowsReportPayload();

        // Passed to each printer row so the report can convert sheet counts into trees.
        double sheetsPerTree = configManager.getDouble("environment.sheets-per-tree");

        // send report for the current month
        Date now = new Date();
        Date currentMonthStart = DateTimeUtils.getFirstDayOfMonth(now);

        GrowsReport usage = getUsage(currentMonthStart, now, sheetsPerTree);
        report.addReport(usage);

        // send report for the last month
        Date lastMonthStart = DateTimeUtils.getStartOfLastMonth(now);
        Date lastMonthEnd = DateTimeUtils.getLastSecondOfLastMonth(now);

        usage = getUsage(lastMonthStart, lastMonthEnd, sheetsPerTree);
        report.addReport(usage);

        return report;
    }

    private GrowsReport getUsage(Date start, Date end, double sheetsPerTree) {

        // Limits the query to this date range and to usage that produced paper.
        PrinterUsageLogFilter filter = new PrinterUsageLogFilter();
        filter.setMinDate(start);
        filter.setMaxDate(end);
        filter.setProducedPaper(true);

        List<Object[]> usage = usageLogManager.getPrintUsageSummaryForPaperCutGrows(filter);

        GrowsReport result = new GrowsReport(start);

        try {
            // If decoding a row throws, the error is logged and the report keeps the printers
            // added before that row.
            usage.forEach(u -> result.addPrinter(u, sheetsPerTree));
        } catch (Exception e) {
            logger.error("failed to decode grows query: {}", e.getMessage());
        }

        return result;
    }

}
