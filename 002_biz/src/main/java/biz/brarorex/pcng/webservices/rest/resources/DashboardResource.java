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
import com.sun.jersey.api.core.InjectParam;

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

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Returns information on the server
 */
@Path("/internal/dashboard")
public class DashboardResource {

	private static final Logger logger = LoggerFactory.getLogger(DashboardResource.class);
    public static final String PATH = "/internal/dashboard";

	@Context
	private ServletContext servletContext;

	@Context
	private HttpServletRequest httpRequest;

	@Context
	private HttpServletResponse httpResponse;

	@Context
	private ApplicationLogManager applicationLogManager;

	@Context
	private CreditUtilities creditUtilities;

	@Context
	private EraserDevicesModel eraserDevicesModel;

	@Context
	private TransactionHelper transactionHelper;

	@Context
	private ConfigManager configManager;

	@Context
	private PrinterManager printerManager;

	@Context
	private ReleaseStationManager releaseStationManager;

	@Context
	private LicenseManager licenseManager;

	@InjectParam
	private SubscriptionsStateManager subscriptionsStateManager;

	@InjectParam
    private GrowsManager growsManager;
	

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/current_activity")
	public Map<String, Object> getCurrentActivity(@QueryParam("afterTime") @DefaultValue("-1") long afterTime) {

		validateSecurityAndConfigure();

		Date beforeLogRetrieval = new Date();

		// Any afterTime of zero or less, including the default -1, requests logs with no lower
		// bound.
		final List<RecentActivityLogManager.Log> logs = getRecentActivityLogMgr()
        		.getLogsAfter(afterTime <= 0 ? Optional.empty() : Optional.of(Instant.ofEpochMilli(afterTime)));

		// capture the highest date so client will request logs greater than this
        Date includesLogsUntil = null;
        List<Map<String, Object>> jsonLogs = Lists.newArrayListWithCapacity(logs.size());
        for (RecentActivityLogManager.Log log : logs) {
            String levelStr;
            switch (log.getLevel()) {
                case Error:
                    levelStr = "ERROR";
                    break;
                case Warning:
                    levelStr = "WARN";
                    break;
                // Any level other than Error or Warning is reported as INFO.
                default:
                    levelStr = "INFO";
                    break;
            }

            jsonLogs.add(jsonObj(
					"date", fmtDateTime(log.getDate()),
					"level", levelStr,
					"text", appendSpacesIfRequired(log.getMessage())
            ));

			// Tracks the newest log date rather than the last one, so the result does not depend
			// on the order getLogsAfter returns.
			if (includesLogsUntil == null || log.getDate().after(includesLogsUntil)) {
        		includesLogsUntil = log.getDate();
			}
        }

        // if we did not retrieve any logs then assume all logs upto this point in time have been retrieved
        if (includesLogsUntil == null) {
        	// The time is taken before the fetch, so a log dated during the fetch is still newer
        	// than this value and is returned on the next poll.
        	includesLogsUntil = beforeLogRetrieval;
		}

		// construct final response
		Map<String, Object> r = Maps.newHashMap();
		// Sent as epoch milliseconds, the same unit the client passes back as afterTime.
		r.put("includesLogsUntil", includesLogsUntil.getTime());
		r.put("logs", jsonLogs);

		logger.debug("Activity logs returned: {}", jsonLogs.size());
		return r;
	}
	
    /**
     * The returned logs will be displayed on the client but for very long words CSS cannot word wrap the text
     * and in such a case the word is cut off. So to prevent text being cut off intentionally insert a space
     * after every MAX_CHARS_WITHOUT_SPACE characters.
     */
    private String appendSpacesIfRequired(String s) {
        final int MAX_CHARS_WITHOUT_SPACE = 55;
        // Strings shorter than 55 characters cannot hold an over-long run, so they are returned
        // unchanged.
        if (s.length() < MAX_CHARS_WITHOUT_SPACE) {
			return s;
		}

        // Inserts a space after every run of 56 non-whitespace characters. For example, a
        // 120-character word gets spaces after characters 56 and 112. Space, tab, CR and LF all
        // reset the run. The extra 5 characters are only an initial capacity hint.
        StringBuilder sb = new StringBuilder(s.length() + 5);
        int charsSinceLastSpace = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(c);
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                charsSinceLastSpace = 0;
            } else {
                charsSinceLastSpace++;
                // Counts from zero after each inserted space, so later breaks follow every further
                // 56 characters.
                if (charsSinceLastSpace > MAX_CHARS_WITHOUT_SPACE) {
                    sb.append(' ');
                    charsSinceLastSpace = 0;
                }
            }
        }
        return sb.toString();

	}

	/**
	 * Returns return status of each printer including it's low toner status and number of pages printed today.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
    @Path("/printer_status")
	public List<Map<String, Object>> getPrinterStatus() {

		long start = System.currentTimeMillis();
		validateSecurityAndConfigure();

		// Maximum number of printers to return. Printers will be displayed in order of priority starting with
		// those with problems first.
		int maxToDisplay = configManager.getInteger("dashboard.gadget.printer-status.max-printers", 500);

		// When fetching printers from database to return those to be displayed to client. Fetch twice the amount
		// of printers we want to display. The database is only fetched ordered by last usage date when printers are
		// ordered by priority and then printer name the following results are returned:
		//   * Return <= maxToDisplay printers
		//   * Printer with priority higher than last printer retrieved will not be returned
		//   * Printer with priority equal to last printer retrieved will be correctly sorted by name but not last usage
		//     date
		//   * Printer with priority lower than last printer retrieved may be returned if that printer has a more
		// 	   recent last usage date.
		// So the net result is that the printers with the highest alerts and their names will be returned correctly.
		// Some printers may not be included in the results which have lower priority that last printer in this list even
		// if they have a more recent last usage date. This is due to limiting the maximum number of printers retrieved.
		// This is reasonable though unless 1000's of printers are registered in the system.
		// The final condition is that the is a large number of printers all with the same number of low prints which is
		// greater than maxToDisplay. In this case the oldest printers are dropped out of the list if the maximum number of
		// printers to displayed is too low.
		int maxToRetrieve = maxToDisplay * 2;
		logger.debug("Printer Status: Max to display: {}. Max to retrieve from DB: {}", maxToDisplay, maxToRetrieve);

		// Sorting by status and the maxToDisplay cut happen in memory on the fetched rows. A
		// printer outside the first maxToRetrieve by last usage can never appear, whatever its
		// status. With the default of 500, 1000 rows are fetched.
		List<Map<String, Object>> r = (List<Map<String, Object>>) transactionHelper.runInNewTransaction(() -> {
			PrinterFilter printerFilter = new PrinterFilter();
			printerFilter.setIncludeTemplate(false);
			printerFilter.setDisabled(false);

			// List all printers ordered by last usage date
			List<Printer> printers = printerManager.findPrinters(printerFilter, "lastUsageDate", true, 0, maxToRetrieve);
			logger.debug("Retrieved {} printers", printers.size());

			return printers.stream()
					.map(this::printerToMap)
					.sorted(printerStatusComparator())
					.limit(maxToDisplay)
					.collect(Collectors.toList());
		});

		long stop = System.currentTimeMillis();
		logger.debug("Returning status for {} printers. Took: {} ms", r.size(), (stop - start));
		return r;
	}

	private static Comparator<Map<String, Object>> printerStatusComparator() {

        return (left, right) -> {
            // equal entries (including both null) compare as equal
            if (Objects.equals(left, right)) {
                return 0;
            }

            // A null entry sorts before any non-null entry.
            if (left == null) {
                return -1;
            } else if (right == null) {
                return 1;
            }

            // Lower ranks sort first, so ERROR printers lead, then WARN, then OK. Ranks are 1 to
            // 3, so the subtraction cannot overflow.
            int lVal = getCode((String) left.get("code"));
            int rVal = getCode((String) right.get("code"));
            int cmp = lVal - rVal;
            if (cmp == 0) {
                // if priority same order alphabetically by printer
                cmp = String.CASE_INSENSITIVE_ORDER.compare((String) left.get("printer"), (String) right.get("printer"));
            }

            return cmp;
        };
	}

    /**
     * Any code other than OK or WARN, including null, gets the most urgent rank.
     */
    private static int getCode(String statusCode) {
        if ("OK".equals(statusCode)) {
		    return 3;
		} else if ("WARN".equals(statusCode)) {
			return 2;
		} else {
			return 1;
		}
	}

	private Map<String, Object> printerToMap(Printer p) {
		Map<String, Object> pm = Maps.newHashMap();

		pm.put("printer", StringEscapeUtils.escapeHtml(p.getLocalizedDisplayName(getRequestLocale())));

		PrinterStatusEnum status = p.getStatus();
		String code;
		String text;
		if (status == PrinterStatusEnum.OK) {
			TonerInformation ti = p.getTonerInfo();
			double veryLowThreshold = configManager.getDouble("toner.very-low-threshold");
			double lowThreshold = configManager.getDouble("toner.low-threshold");
			switch (ti.getTonerStatus(veryLowThreshold, lowThreshold)) {
				case Low:
					code = "WARN";
					// The lowest toner level is a fraction, shown as a truncated percent: 0.087
					// gives 8%. If no level is known, the percentage shown is 0%.
					text = msg("low-toner", fmtInt((int) (ti.getLowestTonerValue().orElse(0.0d) * 100)) + "%");
					break;
				case VeryLow:
					code = "ERROR";
					text = msg("low-toner", fmtInt((int) (ti.getLowestTonerValue().orElse(0.0d) * 100)) + "%");
					break;
				default:
					code = "OK";
					String dailyPagesStr = p.getAttributes().getString("stats.rolling-day.pages").orElse("");
					RollingStatsUtils.RollingIntStats dailyPages = RollingStatsUtils.parseIntStats(dailyPagesStr, RollingStatsUtils.Period.Daily, 40);
					// Element 0 is the most recent day, which is today's page count.
					int pageCount = dailyPages.getStats().get(0);
					// The ".one" key gives the singular message when exactly one page was printed.
					String key = String.format("pages-printed-today%s", (pageCount == 1 ? ".one" : ""));
					text = msg(key, fmtInt(pageCount));
					break;
			}
		} else {
			// Any printer status other than OK is reported as ERROR, with the localized status
			// name as text.
			code = "ERROR";
			text = status.getLocalizedName(getRequestLocale());
		}
		pm.put("code", code);
		pm.put("text", text);
		return pm;
	}
	
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/enviro_stats")
	public Map<String, Object> getEnviroStats() {

		validateSecurityAndConfigure();

		Map<String, Object> r = Maps.newHashMap();
		int sheets = configManager.getInteger("print.stats.total.sheets", 0);
		Locale locale = getRequestLocale();
		String bulbHoursString = creditUtilities.formatEquivalentBulbHoursShort(sheets, locale);
		String treesString = creditUtilities.formatTreesConsumedShort(sheets, locale);
		String gramsCO2String = creditUtilities.formatCO2ProducedShort(sheets, locale);
		String supermarketHoursString = creditUtilities.formatEquivalentSupermarketHours(sheets, locale);
		String timesSquareHoursString = creditUtilities.formatEquivalentTimesSquareHours(sheets, locale);
		// Both flags are sent as the strings "true" or "false" rather than JSON booleans.
		String showGrows = Boolean.toString(growsManager.getShouldReport());
		String growsConnected = Boolean.toString(growsManager.isConnected());


		r.put("bulbHoursFormatted", bulbHoursString);
		r.put("treesFormatted", treesString);
		r.put("gramsCO2Formatted", gramsCO2String);
		r.put("sinceDateFormatted", Formatter.formatStandardDate(configManager.getInstallDate(), locale));
		r.put("wattHours", creditUtilities.getWattHours(sheets));
		r.put("supermarketHoursFormatted" , supermarketHoursString);
		r.put("timessquareHoursFormatted" , timesSquareHoursString);
		r.put("showGrowsButton" , showGrows);
		r.put("growsConnected" , growsConnected);

		return r;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/grows_url")
	public Map<String, Object> getGrowsURL() {

		validateSecurityAndConfigure();

		// Attempts a connection on demand. If it cannot be made, the response is 503.
		if (!growsManager.isConnected()) {
			if (!growsManager.initGrowsConnection()) {
				throw new WebApplicationException(Response.Status.SERVICE_UNAVAILABLE);
			}
		};

		String loginURL = growsManager.getLoginURL();

		// A null or empty login URL is reported as 401.
		if(Strings.isNullOrEmpty(loginURL)){
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		};

		return jsonObj("loginURL", loginURL);
		
		
	}




	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/eraser_stats")
	public Map<String, Object> getEraserStats() {

		validateSecurityAndConfigure();
		Map<String, Object> r = Maps.newHashMap();

		Locale locale = getRequestLocale();

		// When no eraser is enabled, the response is an empty object.
		if (eraserDevicesModel.anyErasersEnabled()) {
			long erasedSheets = eraserDevicesModel.getTotalNumberOfErasedSheets();
			// The ".one" key gives the singular message when exactly one sheet was erased.
			String erasedSheetsKey = String.format("erased-sheets%s", erasedSheets == 1 ? ".one": "");
			String sheetsErasedString = msg(erasedSheetsKey, fmtLong(erasedSheets));
			r.put("erasedSavingsFormatted", sheetsErasedString);

			double percentage = eraserDevicesModel.getTotalErasingEffectiveness();
			String sheetsErasedEffectivenessString = Messages.getString(this.getClass(), locale, "Dashboard.erased-effectiveness", fmtPercentage(percentage));
			r.put("totalErasingEffectiveness", sheetsErasedEffectivenessString);

			long numErased = eraserDevicesModel.getTotalNumberOfErasedSheets();
			String savingsStr = creditUtilities.formatCO2ProducedShort((int)numErased, locale);
			r.put("totalco2saved", savingsStr);
		}

		return r;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/license_info")
	public Map<String, Object> getLicenseInfo() {

		validateSecurityAndConfigure();
		Map<String, Object> response = Maps.newHashMap();

		LicenseManager.License licence = licenseManager.getLicence();
		EntitlementsSummary summary = subscriptionsStateManager.getState();

		int licensedUsers = licence.getNumberOfLicensedUsers();
		int currentUsers = LicenseUtils.getNumberOfUsers(licence);

		Date supportExpiryDate = licence.getSupportExpiryDate();
		// Without a support expiry date, the days remaining are 0 and the formatted date is an
		// empty string.
		int supportDaysRemaining = 0;
		if (supportExpiryDate != null) {
			supportDaysRemaining = DateTimeUtils.daysBetween(supportExpiryDate, new Date());
			response.put("supportExpiryDate", Formatter.formatStandardDate(supportExpiryDate, getRequestLocale()));
		} else {
			response.put("supportExpiryDate", "");
		}

		String expiryDate;
		// Without a licence expiry date, the days remaining are 0 and the formatted date is an
		// empty string.
		int daysRemaining = 0;
		if (licence.getExpiryDate() != null) {
			daysRemaining = licence.getDaysRemaining();
			expiryDate = Formatter.formatStandardDate(licence.getExpiryDate(), getRequestLocale());
		} else {
			expiryDate = "";
		}

		response.put("licensedUsers", Formatter.formatInteger(licensedUsers, getRequestLocale()));
		response.put("currentUsers", Formatter.formatInteger(currentUsers, getRequestLocale()));
		response.put("supportDaysRemaining", supportDaysRemaining);
		response.put("daysRemaining", daysRemaining);
		response.put("expiryDate", expiryDate);
		response.put("devicesDaysRemaining", licence.getGracePeriodDevicesDaysRemaining());

		response.put("subscriptionNextExpiryDate", Formatter.formatStandardDate(summary.getNextExpiryDate(), getRequestLocale()));
		response.put("subscriptionLastExpiryDate", Formatter.formatStandardDate(summary.getLastExpiryDate(), getRequestLocale()));
		response.put("subscriptionDaysRemaining", summary.getNextDaysRemaining());
		return response;
	}

	/**
	 * Return daily pages printed for up to the last 30 days.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/pages_printed")
	public Map<String, Object> getPagesPrinted() {
		validateSecurityAndConfigure();

		Calendar date = Calendar.getInstance();
		// Truncated to local midnight, so each point's x value is the start of its day, beginning
		// with today.
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);

		// data is stored as number of pages, one value per day, most recent first
		RollingStatsUtils.RollingIntStats dayPages = RollingStatsUtils.parseIntStats(configManager.getString("print.stats.rolling-day.pages"), RollingStatsUtils.Period.Daily, 40);
		List<Integer> pages = dayPages.getStats();
		// At most 30 points are plotted, even though up to 40 days are parsed.
		final int POINTS = Math.min(30, pages.size());
		List<List<Object>> data = Lists.newArrayListWithCapacity(POINTS);
		for (int i = 0; i < POINTS; i++) {
			Integer value = pages.get(i);
			// Each point within the graph is represented by an array [ xValue, yValue ]. In this case the xValue is
			// the epoch time in milliseconds and the yValue for the number of pages printed for that day
			List<Object> point = Lists.newArrayList();
			point.add(date.getTimeInMillis());
			point.add(value);

			// prepend to start of list so the lowest date is first in list
			data.add(0, point);
			// Calendar handles month and year boundaries when stepping back one day.
			date.add(Calendar.DAY_OF_MONTH, -1);
		}

		// create message which is displayed if fewer than 3 values recorded
		int pointsRequired = 3 - Math.max(1, data.size());
		String noDataSubtitleKey = String.format("pages-printed-no-data-subtitle%s", (pointsRequired == 1 ? ".one" : ""));

		return jsonObj(
				"data", data,
				"noDataTitle", pointsRequired > 0 ? msg("pages-printed-no-data-title") : "",
				"noDataSubtitle", (pointsRequired > 0 ? msg(noDataSubtitleKey, String.valueOf(pointsRequired)) : "")
		);
	}


	@GET
	@Produces(MediaType.APPLICATION_JSON)
    @Path("/system_stats")
	public List<Map<String, Object>> getSystemStatus() {
		validateSecurityAndConfigure();
		// All counts are read in a single transaction.
		return (List<Map<String, Object>>) transactionHelper.runInTransaction(this::fetchSystemStatus);
	}

	private List<Map<String, Object>> fetchSystemStatus() {
		List<Map<String, Object>> r = Lists.newArrayList();

		Date startTime = configManager.getServerStartTime();
		long uptimeMillis = System.currentTimeMillis() - startTime.getTime();
		r.add(jsonObj("name", "uptime", "value", formatDuration(uptimeMillis), "desc", msg("uptime")));

		int totalUsers = configManager.getInteger("stats.user-count");
		r.add(jsonObj("name", "totalUsers", "value", fmtInt(totalUsers), "desc", msg("total-users")));

		PrinterFilter printerFilter = new PrinterFilter();
		printerFilter.setIncludeTemplate(false);
		r.add(jsonObj("name", "totalPrinters", "value", fmtInt(printerManager.countPrinters(printerFilter)), "desc", msg("total-printers")));

		// Devices are counted only when device integration is enabled, and the default is off.
		if (configManager.getBoolean("ext-device.integration-enabled", false)) {
			PrinterFilter printerFilter1 = new PrinterFilter();
			printerFilter1.setIncludeTemplate(false);
			r.add(jsonObj("name", "totalDevices", "value", fmtInt(printerManager.countDevices(printerFilter1)), "desc", msg("total-devices")));
		}

		// Error and warning counts cover only the last hour.
		Date hourAgo = DateUtils.addHours(new Date(), -1);
		int recentLogErrors = applicationLogManager.countLogEntries("", ApplicationLogLevelEnum.ERROR, hourAgo, null, null);
		r.add(jsonObj("name", "appLogRecentErrors", "value", fmtInt(recentLogErrors), "desc", msg("app-log-recent-errors")));

		int recentLogWarnings = applicationLogManager.countLogEntries("", ApplicationLogLevelEnum.WARNING, hourAgo, null, null);
		r.add(jsonObj("name", "appLogRecentWarnings", "value", fmtInt(recentLogWarnings), "desc", msg("app-log-recent-warnings")));

		int pages = configManager.getInteger("print.stats.total.pages", 0);
		r.add(jsonObj("name", "totalPages", "value", fmtInt(pages), "desc", msg("total-pages")));

		if (configManager.getBoolean("user.refund-requests.enable")) {
			RefundRequestFilter filter = new RefundRequestFilter();
            filter.setRefundStatus(RefundStatusEnum.REFUND_REQUEST_PENDING);
			int numPendingRequests = getRefundManager().countRefundRequests(filter);
			if (numPendingRequests > 0) {
                // Pending refund requests are moved to the front only when there are any. The
                // value is the raw int rather than a formatted string.
                r.add(0, jsonObj("name", "totalPendingRefundRequests", "value", numPendingRequests, "desc", msg("total-pending-requests")));
            } else {
                r.add(jsonObj("name", "totalPendingRefundRequests", "value", numPendingRequests, "desc", msg("total-pending-requests")));
            }
		}

		RollingStatsUtils.RollingIntStats dayPages = RollingStatsUtils.parseIntStats(configManager.getString("print.stats.rolling-day.pages"), RollingStatsUtils.Period.Daily, 40);
		int pages1 = dayPages.getStats().get(0);
		r.add(jsonObj("name", "totalPagesToday", "value", fmtInt(pages1), "desc", msg("total-pages-today")));

		r.add(jsonObj("name", "holdReleaseJobs", "value", fmtInt(releaseStationManager.getHeldJobCount()), "desc", msg("hold-release-jobs")));
		
		ClientManager clm = getClientManager();

		r.add(jsonObj("name", "activeClients", "value", fmtInt(clm.getClientSessionCount()), "desc", msg("active-clients")));

		if (configManager.getBoolean("email-printing.enabled")) {
			PrinterFilter printerFilter1 = new PrinterFilter();
			printerFilter1.setAttribHasValue("email-printing.email", true);
			r.add(jsonObj("name", "emailPrinters", "value", fmtInt(printerManager.countPrinters(printerFilter1)), "desc", msg("total-email-printers")));
		}
		return r;
	}

	private String fmtInt(int i) {
		return Formatter.formatInteger(i, getRequestLocale());
	}

    private String fmtLong(long l) {
        return Formatter.formatLong(l, getRequestLocale());
    }

	private String fmtPercentage(double d) {
		return Formatter.formatPercentage(d, 0, getRequestLocale());
	}


	private String fmtDateTime(Date d) {
		// Logs from today show only the time. Older logs show the date and time.
		if (DateUtils.isSameDay(d, new Date())) {
			// do not include date if the log was created later today
			return Formatter.formatStandardTime(d, getRequestLocale());
		}

		return Formatter.formatStandardDateTime(d, getRequestLocale());
	}

	private String fmtDate(Date d) {
		return Formatter.formatStandardDate(d, getRequestLocale());
	}

	private String formatDuration(long millis) {
		// format milliseconds as 2d 1h 6m 34s
		millis = Math.abs(millis);
		long diffInSeconds = millis / 1000;
		final long  diffSecs = diffInSeconds % 60;
		final long  diffMins = (diffInSeconds / 60) % 60;
		final long  diffHours = (diffInSeconds / (60 * 60)) % 24;
		final long  diffDays = diffInSeconds / (60 * 60 * 24);

		StringBuilder sb = new StringBuilder();
		// Zero components are left out, so exactly 1 hour gives "1h". Anything under one second
		// gives an empty string.
		if (diffDays > 0) {
			sb.append(diffDays).append("d");
		}

		if (diffHours > 0) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(diffHours).append("h");
		}

		// if time less than 24 hours add minutes to output
		if (diffMins > 0 && millis < (24 * (60 * 60 * 1000))) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(diffMins).append("m");
		}

		// if time less than 1 hour add seconds to output
		if (diffSecs > 0 && millis < (60 * 60 * 1000)) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(diffSecs).append("s");
		}
		return sb.toString();
	}

	private String msg(String key, String... args) {
		// All keys are looked up under the "Dashboard." prefix in the request locale.
		return Messages.getString(getClass(), getRequestLocale(), "Dashboard." + key, args);
	}

	private Map<String, Object> jsonObj(Object... vals) {
		// Arguments alternate key, value. Keys go through toString, and a repeated key keeps its
		// last value. The returned HashMap keeps no order.
		Preconditions.checkArgument(vals.length % 2 == 0, "Must be an even number of items.");
		Map<String, Object> r = Maps.newHashMap();
		for (int i = 0; i < vals.length / 2; i++) {
			r.put(vals[i * 2].toString(), vals[i * 2 + 1]);
		}
		return r;
	}

	/**
	 * Must run first in every endpoint. It rejects with 403 anything but a logged-in admin web
	 * session. It also stores the session locale that getRequestLocale reads for all formatting.
	 */
	private void validateSecurityAndConfigure() {
		WebUtils.setNoCacheHeaders(httpResponse);

		WebEngine engine = WebUtils.getTapestryEngineFromRequest(httpRequest);
		// Requests without a web engine for the session are refused before the visit is examined.
		if (engine == null) {
			logger.debug("Denying request, no valid tapestry session: {}", httpRequest.getRemoteAddr());
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}

		Visit visit = engine.getVisit();
		if (visit != null && visit.isLoggedIn()) {
			if (visit.getLoginType() != LoginType.Admin) {
				logger.debug("Denying request, not admin login: " + httpRequest.getRemoteAddr());
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}

			// set dashboard global locale
			Locale l = engine.getLocale();
			// Request-scoped, so the locale applies only to this request's formatting.
			httpRequest.setAttribute("dashboard-locale", l);
			return;
		}

		logger.debug("Denying request, not logged in: {}", httpRequest.getRemoteAddr());
		throw new WebApplicationException(Response.Status.FORBIDDEN);
	}

	private Locale getRequestLocale() {
		Locale l = (Locale) httpRequest.getAttribute("dashboard-locale");
		if (l == null) {
			// Falls back to the JVM default locale when validateSecurityAndConfigure has not
			// stored one.
			return Locale.getDefault();
		}
		return l;
	}

	/**
	 * Looked up by bean name from the web application context on every call.
	 */
	private ClientManager getClientManager() {
		return (ClientManager) getContext().getBean("clientManager");
	}

	private RefundManager getRefundManager() {
		return (RefundManager) getContext().getBean("refundManager");
	}

    private RecentActivityLogManager getRecentActivityLogMgr() {
        return (RecentActivityLogManager) getContext().getBean("recentActivityLogManager");
    }

	private WebApplicationContext getContext() {
		return WebApplicationContextUtils.getWebApplicationContext(servletContext);
	}

}
