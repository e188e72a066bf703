/*
 * Serves the JSON behind the admin dashboard's gadgets: recent activity logs, printer status,
 * environmental and eraser savings, licence and subscription state, daily page counts and a list
 * of system statistics. Every public endpoint first calls validateSecurityAndConfigure, which sets
 * no-cache headers, answers 403 unless the request belongs to a logged-in admin web session, and
 * stores that session's locale as a request attribute. The formatting helpers (fmtInt, msg,
 * fmtDateTime and others) read that attribute through getRequestLocale, so the check must run
 * before any text is built. Some services are injected, while others are looked up by bean name
 * from the Spring web context on each call. Printer status and system statistics are gathered
 * inside transactions run by TransactionHelper.
 */
package biz.brarorex.pcng.webservices.rest.resources;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterStatusEnum;
import biz.brarorex.pcng.domain.RefundRequestFilter;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.subscriptions.EntitlementsSummary;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.RecentActivityLogManager;
import biz.brarorex.pcng.service.RefundManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.grows.GrowsManager;
import biz.brarorex.pcng.service.impl.RollingStatsUtils;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.WebEngine;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.papercut.server.lang.TonerInformation;
import com.papercut.server.lang.ext.device.EraserDevicesModel;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Path(DashboardResource.PATH)
public class DashboardResource {

    private static final Logger logger = LoggerFactory.getLogger(DashboardResource.class);

    /**
     * Base path for the endpoints below, each of which adds its own sub-path.
     */
    public static final String PATH = "/internal/dashboard";

    /**
     * Used only to find the Spring web application context, from which the bean-name lookups at
     * the end of the class are made.
     */
    @Inject
    private ServletContext servletContext;

    /**
     * Besides supplying the remote address for denial logs, the request carries the
     * "dashboard-locale" attribute from the security check to every formatting helper.
     */
    @Inject
    private HttpServletRequest httpRequest;

    @Inject
    private HttpServletResponse httpResponse;

    @Inject
    private ApplicationLogManager applicationLogManager;

    @Inject
    private CreditUtilities creditUtilities;

    @Inject
    private EraserDevicesModel eraserDevicesModel;

    @Inject
    private TransactionHelper transactionHelper;

    @Inject
    private ConfigManager configManager;

    @Inject
    private PrinterManager printerManager;

    @Inject
    private ReleaseStationManager releaseStationManager;

    @Inject
    private LicenseManager licenseManager;

    /**
     * Returns the activity log entries after afterTime, plus includesLogsUntil, the newest entry
     * date in epoch millis. A caller can send that value back as the next afterTime to page
     * forward.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/current_activity")
    public Map<String, Object> getCurrentActivity(
            @QueryParam("afterTime") @DefaultValue("-1") final long afterTime) {
        validateSecurityAndConfigure();

        final Date includesLogsUntil;
        final List<Map<String, Object>> jsonLogs;

        Date includesLogsUntil2;
        // Taken before the logs are read. When nothing comes back, this becomes the cursor, so an
        // entry written while the read was running is not skipped by the next call.
        final Date beforeLogRetrieval = new Date();
        // A non-positive afterTime, including the default -1, is passed as an empty Optional
        // instead of an instant.
        final Optional<Instant> afterInstant = afterTime <= 0 ? Optional.empty()
                : Optional.of(Instant.ofEpochMilli(afterTime));
        final List<RecentActivityLogManager.Log> logs = getRecentActivityLogMgr().getLogsAfter(afterInstant);
        includesLogsUntil2 = null;
        jsonLogs = Lists.newArrayListWithCapacity(logs.size());
        for (final RecentActivityLogManager.Log log1 : logs) {
            final String levelStr;
            // Error maps to ERROR and Warning to WARN; every other level is reported as INFO.
            switch (log1.getLevel()) {
                case Error: {
                    levelStr = "ERROR";
                    break;
                }
                case Warning: {
                    levelStr = "WARN";
                    break;
                }
                default: {
                    levelStr = "INFO";
                    break;
                }
            }

            jsonLogs.add(jsonObj(
                    "date", fmtDateTime(log1.getDate()),
                    "level", levelStr,
                    "text", appendSpacesIfRequired(log1.getMessage())
            ));

            // Finds the latest date by comparison, not by position, so the cursor is right
            // whatever order getLogsAfter returns.
            if (includesLogsUntil2 == null || log1.getDate().after(includesLogsUntil2)) {
                includesLogsUntil2 = log1.getDate();
            }
        }

        if (includesLogsUntil2 == null) {
            includesLogsUntil2 = beforeLogRetrieval;
        }
        includesLogsUntil = includesLogsUntil2;

        final Map<String, Object> r = Maps.newHashMap();
        r.put("includesLogsUntil", includesLogsUntil.getTime());
        r.put("logs", jsonLogs);

        logger.debug("Activity logs returned: {}", jsonLogs.size());

        return r;
    }

    /**
     * Inserts a space after every run of more than 55 consecutive non-whitespace characters.
     */
    private String appendSpacesIfRequired(final String s) {
        final int MAX_CHARS_WITHOUT_SPACE = 55;

        // Any run longer than 55 needs at least 56 characters, so shorter strings are returned as
        // they are.
        if (s.length() < MAX_CHARS_WITHOUT_SPACE) {
            return s;
        }

        final StringBuilder sb = new StringBuilder(s.length() + 5);
        int charsSinceLastSpace = 0;

        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            sb.append(c);

            // Only space, tab, CR and LF reset the count. Other whitespace characters count as
            // part of a run.
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                charsSinceLastSpace = 0;
                continue;
            }

            // The space goes in after the 56th character of a run. For example, 60 characters with
            // no whitespace come out as 56 characters, a space, then 4 characters, and the count
            // starts again after each inserted space.
            if (++charsSinceLastSpace > MAX_CHARS_WITHOUT_SPACE) {
                sb.append(' ');
                charsSinceLastSpace = 0;
            }
        }

        return sb.toString();
    }

    /**
     * Returns one entry per enabled, non-template printer, each with an HTML-escaped "printer"
     * name, a code (OK, WARN or ERROR) and localized text. Problems are listed first, and the list
     * holds at most the configured maximum.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/printer_status")
    public List<Map<String, Object>> getPrinterStatus() {
        final long start = System.currentTimeMillis();

        validateSecurityAndConfigure();

        final int maxToDisplay = configManager.getInteger("dashboard.gadget.printer-status.max-printers", 500);
        // With the default of 500, up to 1000 printers are read by lastUsageDate. They are mapped,
        // ordered by status and cut to 500, so a troubled printer outside the first 500 by usage
        // date can still be shown.
        final int maxToRetrieve = maxToDisplay * 2; // retrieve extras since results are re-sorted by status
        // before being limited to the number displayed.

        logger.debug("Printer Status: Max to display: {}. Max to retrieve from DB: {}", maxToDisplay, maxToRetrieve);

        // Runs in a new transaction so that the printer reads, and the toner and attribute lookups
        // inside printerToMap, share one session.
        final List<Map<String, Object>> r = transactionHelper.runInNewTransaction(() -> {
            final PrinterFilter printerFilter = new PrinterFilter();
            printerFilter.setIncludeTemplate(false);
            printerFilter.setDisabled(false);
            final List<Printer> printers = printerManager.findPrinters(printerFilter, "lastUsageDate", true, 0,
                    maxToRetrieve);
            logger.debug("Retrieved {} printers", printers.size());
            return printers.stream()
                    .map(this::printerToMap)
                    .sorted(printerStatusComparator())
                    .limit(maxToDisplay)
                    .collect(Collectors.toList());
        });

        final long stop = System.currentTimeMillis();
        logger.debug("Returning status for {} printers. Took: {} ms", r.size(), stop - start);

        return r;
    }

    /**
     * Orders entries by getCode rank (ERROR and unknown codes, then WARN, then OK) and breaks ties
     * by the escaped printer name, ignoring case. Equal maps compare as 0 and a null map sorts
     * first. The subtraction cannot overflow because ranks are only 1 to 3.
     */
    private static Comparator<Map<String, Object>> printerStatusComparator() {
        return (left, right) -> {
            if (Objects.equals(left, right)) {
                return 0;
            }

            if (left == null) {
                return -1;
            }
            if (right == null) {
                return 1;
            }

            final int lVal = getCode((String) left.get("code"));
            final int rVal = getCode((String) right.get("code"));
            int cmp = lVal - rVal;
            if (cmp == 0) {
                cmp = String.CASE_INSENSITIVE_ORDER.compare((String) left.get("printer"), (String) right.get("printer"));
            }
            return cmp;
        };
    }

    /**
     * Any code other than OK or WARN, including null, ranks 1, which is the same as ERROR.
     */
    private static int getCode(final String statusCode) {
        if ("OK".equals(statusCode)) {
            return 3;
        }
        if ("WARN".equals(statusCode)) {
            return 2;
        }
        return 1;
    }

    private Map<String, Object> printerToMap(final Printer p) {
        final Map<String, Object> pm = Maps.newHashMap();
        // The name is HTML-escaped here, so both the client and the tie-break in
        // printerStatusComparator see the escaped form.
        pm.put("printer", StringEscapeUtils.escapeHtml(p.getLocalizedDisplayName(getRequestLocale())));

        final String code;
        final String text;

        final PrinterStatusEnum status = p.getStatus();

        // Only a printer whose status is OK is checked further, for toner level. Every other
        // status becomes ERROR with that status's localized name.
        if (status == PrinterStatusEnum.OK) {
            final TonerInformation ti = p.getTonerInfo();
            final double veryLowThreshold = configManager.getDouble("toner.very-low-threshold");
            final double lowThreshold = configManager.getDouble("toner.low-threshold");
            switch (ti.getTonerStatus(veryLowThreshold, lowThreshold)) {
                case Low: {
                    code = "WARN";
                    // The lowest toner value is treated as a fraction and cut down to a whole
                    // percent. For example, 0.087 gives (int) 8.7, which is 8, shown as "8%". When
                    // there is no value, 0% is shown.
                    text = msg("low-toner", fmtInt((int) (ti.getLowestTonerValue().orElse(0.0d) * 100)) + "%");
                    break;
                }
                case VeryLow: {
                    code = "ERROR";
                    text = msg("low-toner", fmtInt((int) (ti.getLowestTonerValue().orElse(0.0d) * 100)) + "%");
                    break;
                }
                default: {
                    code = "OK";
                    // The printer's rolling daily page counts are parsed as 40 daily periods.
                    // Element 0 is taken as today's count, the same way getPagesPrinted treats it.
                    final String s = p.getAttributes().getString("stats.rolling-day.pages").orElse("");
                    final RollingStatsUtils.RollingIntStats dailyPages = RollingStatsUtils.parseIntStats(s,
                            RollingStatsUtils.Period.Daily, 40);
                    final int pageCount = dailyPages.getStats().getFirst();
                    // The ".one" suffix picks the singular message when exactly one page was
                    // printed today.
                    final String key = String.format("pages-printed-today%s", pageCount == 1 ? ".one" : "");
                    text  = msg(key, fmtInt(pageCount));
                    break;
                }
            }
        } else {
            code = "ERROR";
            text = status.getLocalizedName(getRequestLocale());
        }

        pm.put("code", code);
        pm.put("text", text);

        return pm;
    }

    /**
     * Turns the total sheet count (0 if not configured) into localized equivalents such as bulb
     * hours, trees and CO2. The raw watt-hours are included as a number, and the two grows flags
     * are sent as the strings "true" or "false".
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/enviro_stats")
    public Map<String, Object> getEnviroStats() {
        validateSecurityAndConfigure();

        final Map<String, Object> r = Maps.newHashMap();
        final int sheets = configManager.getInteger("print.stats.total.sheets", 0);

        final Locale locale = getRequestLocale();

        final String bulbHoursString = creditUtilities.formatEquivalentBulbHoursShort(sheets, locale);
        final String treesString = creditUtilities.formatTreesConsumedShort(sheets, locale);
        final String gramsCO2String = creditUtilities.formatCO2ProducedShort(sheets, locale);
        final String supermarketHoursString = creditUtilities.formatEquivalentSupermarketHours(sheets, locale);
        final String timesSquareHoursString = creditUtilities.formatEquivalentTimesSquareHours(sheets, locale);
        final String showGrows = Boolean.toString(getGrowsManager().getShouldReport());
        final String growsConnected = Boolean.toString(getGrowsManager().isConnected());

        r.put("bulbHoursFormatted", bulbHoursString);
        r.put("treesFormatted", treesString);
        r.put("gramsCO2Formatted", gramsCO2String);
        r.put("sinceDateFormatted", Formatter.formatStandardDate(configManager.getInstallDate(), locale));
        r.put("wattHours", creditUtilities.getWattHours(sheets));

        r.put("supermarketHoursFormatted", supermarketHoursString);
        r.put("timessquareHoursFormatted", timesSquareHoursString);
        r.put("showGrowsButton", showGrows);
        r.put("growsConnected", growsConnected);

        return r;
    }

    /**
     * Returns the grows login URL. It answers 503 when there is no connection and one cannot be
     * started, and 401 when no login URL comes back.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/grows_url")
    public Map<String, Object> getGrowsURL() {
        validateSecurityAndConfigure();

        // Because of short-circuit evaluation, initGrowsConnection is only tried when isConnected
        // reports no connection.
        if (!getGrowsManager().isConnected() && !getGrowsManager().initGrowsConnection()) {
            throw new WebApplicationException(Response.Status.SERVICE_UNAVAILABLE);
        }

        final String loginURL = getGrowsManager().getLoginURL();
        if (Strings.isNullOrEmpty(loginURL)) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        return jsonObj("loginURL", loginURL);
    }

    /**
     * Returns an empty map when no eraser is enabled. Otherwise it returns the erased sheet count,
     * the overall erasing effectiveness as a whole-number percentage, and a CO2 figure built from
     * the erased sheet count.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/eraser_stats")
    public Map<String, Object> getEraserStats() {
        validateSecurityAndConfigure();

        final Map<String, Object> r = Maps.newHashMap();
        final Locale locale = getRequestLocale();

        if (eraserDevicesModel.anyErasersEnabled()) {

            final long erasedSheets = eraserDevicesModel.getTotalNumberOfErasedSheets();
            // The ".one" suffix selects the singular message when exactly one sheet was erased.
            final String erasedSheetsKey = String.format("erased-sheets%s", erasedSheets == 1 ? ".one" : "");
            final String sheetsErasedString = msg(erasedSheetsKey, fmtLong(erasedSheets));
            r.put("erasedSavingsFormatted", sheetsErasedString);

            final double percentage = eraserDevicesModel.getTotalErasingEffectiveness();
            final String sheetsErasedEffectivenessString = Messages.getString(this.getClass(), locale,
                    "Dashboard.erased-effectiveness", fmtPercentage(percentage));
            r.put("totalErasingEffectiveness", sheetsErasedEffectivenessString);

            final long numErased = eraserDevicesModel.getTotalNumberOfErasedSheets();
            final String savingsStr = creditUtilities.formatCO2ProducedShort((int) numErased, locale);
            r.put("totalco2saved", savingsStr);
        }

        return r;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/license_info")
    public Map<String, Object> getLicenseInfo() {
        // Mixes value types on purpose: user counts and dates are localized strings, while the day
        // counts are raw integers the client can compare.
        validateSecurityAndConfigure();

        Map<String, Object> response = Maps.newHashMap();

        final LicenseManager.License licence = licenseManager.getLicence();
        final EntitlementsSummary summary = getSubscriptionsStateManager().getState();

        int licensedUsers = licence.getNumberOfLicensedUsers();
        int currentUsers = LicenseUtils.getNumberOfUsers(licence);
        int supportDaysRemaining;
        int daysRemaining;

        String expiryDate;
        String supportExpiryDate;

        final Date supportExpiryDate2 = licence.getSupportExpiryDate();
        // With no support expiry date, the days remaining fall back to 0 and the date to an empty
        // string, so the key is always present.
        if (supportExpiryDate2 != null) {
            // Days run from the support expiry date to now, as worked out by
            // DateTimeUtils.daysBetween.
            supportDaysRemaining = DateTimeUtils.daysBetween(supportExpiryDate2, new Date());
            supportExpiryDate = Formatter.formatStandardDate(supportExpiryDate2, getRequestLocale());
            response.put("supportExpiryDate", supportExpiryDate);
        } else {
            supportDaysRemaining = 0;
            supportExpiryDate = "";
            response.put("supportExpiryDate", supportExpiryDate);
        }

        // The licence expiry gets the same 0 and empty string fallbacks when there is no date.
        // When there is one, the licence's own getDaysRemaining is used instead of a date
        // difference.
        if (licence.getExpiryDate() != null) {
            daysRemaining = licence.getDaysRemaining();
            expiryDate = Formatter.formatStandardDate(licence.getExpiryDate(), getRequestLocale());
        } else {
            daysRemaining = 0;
            expiryDate = "";
        }

        response.put("licensedUsers", Formatter.formatInteger(licensedUsers, getRequestLocale()));
        response.put("currentUsers", Formatter.formatInteger(currentUsers, getRequestLocale()));
        response.put("supportDaysRemaining", supportDaysRemaining);
        response.put("daysRemaining", daysRemaining);
        response.put("expiryDate", expiryDate);
        response.put("devicesDaysRemaining", licence.getGracePeriodDevicesDaysRemaining());
        response.put("subscriptionNextExpiryDate",
                Formatter.formatStandardDate(summary.getNextExpiryDate(), getRequestLocale()));
        response.put("subscriptionLastExpiryDate",
                Formatter.formatStandardDate(summary.getLastExpiryDate(), getRequestLocale()));
        response.put("promotionNextExpiryDate",
                Formatter.formatStandardDate(summary.getNextPromotionExpiryDate(), getRequestLocale()));
        response.put("subscriptionDaysRemaining", summary.getNextDaysRemaining());
        response.put("promotionDaysRemaining", summary.getNextDaysRemainingForPromotion());

        return response;
    }

    /**
     * Returns up to 30 [midnight epoch millis, page count] points, oldest first, with no-data
     * title and subtitle messages when there are too few points to chart.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/pages_printed")
    public Map<String, Object> getPagesPrinted() {
        validateSecurityAndConfigure();

        // Today at local midnight. Each loop step moves this back one calendar day.
        final Calendar date = Calendar.getInstance();
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        final RollingStatsUtils.RollingIntStats dayPages = RollingStatsUtils.parseIntStats(
                configManager.getString("print.stats.rolling-day.pages"),
                RollingStatsUtils.Period.Daily, 40);

        final List<Integer> pages = dayPages.getStats();

        // Caps the points at 30 even though 40 daily periods are parsed, and uses fewer when fewer
        // counts exist.
        final int POINTS = Math.min(30, pages.size());

        final List<List<Object>> data = Lists.newArrayListWithCapacity(POINTS);
        for (int i = 0; i < POINTS; i++) {
            final Integer value = pages.get(i);

            final List<Object> point = Lists.newArrayList();
            point.add(date.getTimeInMillis());
            point.add(value);

            // Element 0 is today and later elements are earlier days, so inserting each point at
            // the front leaves the list oldest first. For example, counts [5, 7, 2] become
            // [today-2, 2], [today-1, 7], [today, 5].
            data.addFirst(point);
            date.add(Calendar.DATE, -1);
        }

        // Works out how many more points a chart needs: 0 or 1 points gives 2, 2 points gives 1,
        // and 3 or more gives zero or less, which leaves both messages empty.
        final int pointsRequired = 3 - Math.max(1, data.size());
        final String noDataSubtitleKey = String.format("pages-printed-no-data-subtitle%s", pointsRequired == 1 ? ".one" : "");

        return jsonObj("data", data,
                       "noDataTitle", pointsRequired > 0 ? msg("pages-printed-no-data-title") : "",
                       "noDataSubtitle", pointsRequired > 0 ? msg(noDataSubtitleKey, String.valueOf(pointsRequired)): "");
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/system_stats")
    public List<Map<String, Object>> getSystemStatus() {
        // Unlike getPrinterStatus, this joins a transaction through runInTransaction instead of
        // always starting a new one.
        validateSecurityAndConfigure();

        return transactionHelper.runInTransaction(this::fetchSystemStatus);
    }

    /**
     * Builds the system statistics as an ordered list of {name, value, desc} maps, with values
     * mostly formatted for the request locale. Some entries appear only when their feature setting
     * is on.
     */
    private List<Map<String, Object>> fetchSystemStatus() {
        final List<Map<String, Object>> r = Lists.newArrayList();

        final Date startTime = configManager.getServerStartTime();
        // Uptime is measured from the configured server start time to now and shown by
        // formatDuration.
        final long uptimeMillis = System.currentTimeMillis() - startTime.getTime();
        r.add(jsonObj("name", "uptime", "value", formatDuration(uptimeMillis), "desc", msg("uptime")));

        final int totalUsers = configManager.getInteger("stats.user-count");
        r.add(jsonObj("name", "totalUsers", "value", fmtInt(totalUsers), "desc", msg("total-users")));

        final PrinterFilter printerFilter = new PrinterFilter();
        printerFilter.setIncludeTemplate(false);
        r.add(jsonObj("name", "totalPrinters", "value", fmtInt(printerManager.countPrinters(printerFilter)),
                      "desc", msg("total-printers")));


        // The device count is added only when external device integration is enabled (default
        // false).
        if (configManager.getBoolean("ext-device.integration-enabled", false)) {
            final PrinterFilter printerFilter2 = new PrinterFilter();
            printerFilter2.setIncludeTemplate(false);
            r.add(jsonObj("name", "totalDevices", "value", fmtInt(printerManager.countDevices(printerFilter2)),
                    "desc", msg("total-devices")));
        }

        // Application log errors and warnings are counted from one hour before now.
        Date hourAgo = DateUtils.addHours(new Date(), -1);

        int recentLogErrors = applicationLogManager.countLogEntries("",
                ApplicationLogLevelEnum.ERROR, hourAgo, null, null);
        r.add(jsonObj("name", "appLogRecentErrors", "value", fmtInt(recentLogErrors), "desc",
                msg("app-log-recent-errors")));

        int recentLogWarnings = applicationLogManager.countLogEntries("",
                ApplicationLogLevelEnum.WARNING, hourAgo, null, null);
        r.add(jsonObj("name", "appLogRecentWarnings", "value", fmtInt(recentLogWarnings), "desc",
                msg("app-log-recent-warnings")));

        final int pages = configManager.getInteger("print.stats.total.pages", 0);
        r.add(jsonObj("name", "totalPages", "value", fmtInt(pages), "desc", msg("total-pages")));

        // When refund requests are enabled, a nonzero pending count is moved to the front of the
        // list so it shows first. A count of zero stays at its usual place, and the value stays a
        // raw integer in both cases.
        if (configManager.getBoolean("user.refund-requests.enable")) {
            final RefundRequestFilter filter = new RefundRequestFilter();
            filter.setRefundStatus(RefundStatusEnum.REFUND_REQUEST_PENDING);
            int numPendingRequests = getRefundManager().countRefundRequests(filter);
            if (numPendingRequests > 0) {
                Map<String, Object> pendingRequestReminder = jsonObj("name", "totalPendingRefundRequests",
                        "value", numPendingRequests, "desc", msg("total-pending-requests"));
                r.addFirst(pendingRequestReminder);
            } else {
                r.add(jsonObj("name", "totalPendingRefundRequests", "value", numPendingRequests,
                        "desc", msg("total-pending-requests")));
            }

        }

        RollingStatsUtils.RollingIntStats dayPages = RollingStatsUtils.parseIntStats(
                configManager.getString("print.stats.rolling-day.pages"),
                RollingStatsUtils.Period.Daily, 40);
        // Element 0 of the daily rolling page counts is taken as today, as in getPagesPrinted.
        int pages1 = dayPages.getStats().getFirst();
        r.add(jsonObj("name", "totalPagesToday", "value", fmtInt(pages1),
                      "desc", msg("total-pages-today")));

        final int heldJobCount = releaseStationManager.getHeldJobCount();
        r.add(jsonObj("name", "holdReleaseJobs", "value", fmtInt(heldJobCount),
                      "desc", msg("hold-release-jobs")));

        final ClientManager clm = getClientManager();
        r.add(jsonObj("name", "activeClients", "value", fmtInt(clm.getClientSessionCount()),
                      "desc", msg("active-clients")));

        // Email printers are counted only when email printing is enabled, as printers that have a
        // value for the "email-printing.email" attribute.
        if (configManager.getBoolean("email-printing.enabled")) {
            final PrinterFilter printerFilter3 = new PrinterFilter();
            printerFilter3.setAttribHasValue("email-printing.email", true);
            r.add(jsonObj("name", "emailPrinters",
                    "value", fmtInt(printerManager.countPrinters(printerFilter3)),
                    "desc", msg("total-email-printers")));
        }

        return r;
    }

    private String fmtInt(final int i) {
        return Formatter.formatInteger(i, getRequestLocale());
    }

    private String fmtLong(final long l) {
        return Formatter.formatLong(l, getRequestLocale());
    }

    private String fmtPercentage(final double d) {
        return Formatter.formatPercentage(d, 0, getRequestLocale());
    }

    /**
     * Dates on the same calendar day as now (in the default time zone, as DateUtils.isSameDay
     * works out) show only the time; others show date and time.
     */
    private String fmtDateTime(final Date d) {
        if (DateUtils.isSameDay(d, new Date())) {
            return Formatter.formatStandardTime(d, getRequestLocale());
        }

        return Formatter.formatStandardDateTime(d, getRequestLocale());
    }

    private String fmtDate(final Date d) {
        return Formatter.formatStandardDate(d, getRequestLocale());
    }

    /**
     * Splits the duration into days, hours, minutes and seconds, leaving out zero parts. Minutes
     * appear only under one day and seconds only under one hour. For example, 90,061,000 ms gives
     * "1d 1h", 3,725,000 ms gives "1h 2m", and anything under one second gives an empty string.
     */
    private String formatDuration(long millis) {
        // Negative durations are formatted by their size.
        millis = Math.abs(millis);
        long diffInSeconds = millis / 1000;
        long diffSecs = diffInSeconds % 60;
        long diffMins = (diffInSeconds / 60) % 60;
        long diffHours = (diffInSeconds / (60 * 60)) % 24;
        long diffDays = diffInSeconds / (60 * 60 * 24);

        final StringBuilder sb = new StringBuilder();
        if (diffDays > 0) {
            sb.append(diffDays).append("d");
        }

        if (diffHours > 0) {
            if (!sb.isEmpty()) {
                sb.append(" ");
            }

            sb.append(diffHours).append("h");
        }

        if (diffMins > 0 && millis < 24 * 60 * 60 * 1000) {
            if (!sb.isEmpty()) {
                sb.append(" ");
            }

            sb.append(diffMins).append("m");
        }

        if (diffSecs > 0 && millis < 60 * 60 * 1000) {
            if (!sb.isEmpty()) {
                sb.append(" ");
            }

            sb.append(diffSecs).append("s");
        }

        return sb.toString();
    }

    /**
     * Looks up "Dashboard." plus the key in the request locale, with args filling the message's
     * placeholders.
     */
    private String msg(final String key, final String... args) {
        return Messages.getString(this.getClass(), getRequestLocale(), "Dashboard." + key, args);
    }

    /**
     * Builds a map from alternating key and value arguments. An odd count throws
     * IllegalArgumentException, keys are turned into strings with toString, a repeated key keeps
     * its last value, and HashMap keeps no order.
     */
    private Map<String, Object> jsonObj(Object... vals) {
        Preconditions.checkArgument((vals.length % 2) == 0, "Must be an even number of items.");
        final Map<String, Object> r = Maps.newHashMap();
        for (int i = 0; i < vals.length / 2; i++) {
            r.put(vals[i * 2].toString(), vals[1 + (i * 2)]);
        }
        return r;
    }

    private void validateSecurityAndConfigure() {
        // No-cache headers are set before the checks, so even a denied response is not cached.
        WebUtils.setNoCacheHeaders(httpResponse);

        // Three separate checks each answer 403: no web engine for the request, no visit or one
        // that is not logged in, and a login that is not an admin login.
        final WebEngine engine = WebUtils.getTapestryEngineFromRequest(httpRequest);
        if (engine == null) {
            logger.debug("Denying request, no valid tapestry session: {}", httpRequest.getRemoteAddr());
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        final Visit visit = engine.getVisit();
        if (visit == null || !visit.isLoggedIn()) {
            logger.debug("Denying request, not logged in: {}", httpRequest.getRemoteAddr());
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        if (visit.getLoginType() != LoginType.Admin) {
            logger.debug("Denying request, not admin login: {}", httpRequest.getRemoteAddr());
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        // apply admin locale to request
        final Locale l = engine.getLocale();
        // This attribute is what getRequestLocale reads, so all of this request's formatting uses
        // the admin session's locale.
        httpRequest.setAttribute("dashboard-locale", l);
    }

    /**
     * Falls back to the JVM default locale when the attribute is missing, for example when a
     * helper runs before validateSecurityAndConfigure.
     */
    private Locale getRequestLocale() {
        final Locale l = (Locale) httpRequest.getAttribute("dashboard-locale"); // set in validateSecurityAndConfigure
        if (l == null) {
            return Locale.getDefault();
        }
        return l;
    }

    private SubscriptionsStateManager getSubscriptionsStateManager() {
        return (SubscriptionsStateManager) getContext().getBean("subscriptionsStateManager");
    }

    private GrowsManager getGrowsManager() {
        return (GrowsManager) getContext().getBean("growsManager");
    }

    private ClientManager getClientManager() {
        return (ClientManager) getContext().getBean("clientManager");
    }

    private RefundManager getRefundManager() {
        return (RefundManager) getContext().getBean("refundManager");
    }

    private RecentActivityLogManager getRecentActivityLogMgr() {
        return (RecentActivityLogManager) getContext().getBean("recentActivityLogManager");
    }

    /**
     * Each bean-name lookup above goes through this on every call, and casts the returned bean to
     * the expected manager type.
     */
    private WebApplicationContext getContext() {
        return WebApplicationContextUtils.getWebApplicationContext(servletContext);
    }

}
