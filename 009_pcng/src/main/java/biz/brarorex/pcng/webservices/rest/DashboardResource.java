/*
 * Serves JSON data for the admin dashboard through six GET endpoints: recent activity logs,
 * printer status, environmental totals, license details, a daily pages chart and a list of system
 * statistics. Every endpoint first calls validateSecurityAndConfigure, which answers 403 unless
 * the request's web engine has a visit logged in as Admin. On success it stores the engine's
 * locale as a request attribute, and getRequestLocale reads that attribute back for all number,
 * date and message formatting. Service beans are looked up by name from the Spring web application
 * context on each use. Results are plain maps and lists, mostly built with jsonObj from
 * alternating keys and values.
 */
package biz.brarorex.pcng.webservices.rest;

import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterStatusEnum;
import biz.brarorex.pcng.domain.RefundRequestFilter;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.TonerInformation;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.RecentActivityLogManager;
import biz.brarorex.pcng.service.RefundManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.impl.RollingStatsUtils;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.WebEngine;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Implementation of internal rest functions for dashboard as REST resource.
 */
@Path(DashboardResource.PATH)
public class DashboardResource {

	private static final Log logger = LogFactory.getLog(DashboardResource.class);
	public static final String PATH = "/internal/dashboard";

	/**
	 * Injected per request by the JAX-RS runtime; used only to find the Spring web application
	 * context in the bean getters.
	 */
	@Context
	private ServletContext _servletContext;

	/**
	 * Supplies the remote address for denial logs and carries the "dashboard-locale" attribute
	 * from validateSecurityAndConfigure to getRequestLocale.
	 */
	@Context
	private HttpServletRequest _httpRequest;

	@Context
	private HttpServletResponse _httpResponse;

	/**
	 * Handle request to get recent activity logs
	 * 
	 * @param afterTime
	 *            optional time to select logs after; or a value of zero or less to select the latest logs
	 * @return the logs and the time up to which they include logs
	 */
	@GET
	@Produces("application/json")
	@SuppressWarnings("unused")
	@Path("/current_activity")
	public Map<String, Object> getCurrentActivity(
	//
	@QueryParam("afterTime") @DefaultValue("-1") long afterTime
	//
	) {
		// Must run first: it rejects non-admin callers and sets the locale that fmtDateTime and
		// msg use below.
		validateSecurityAndConfigure();

		// Taken before the query, so a log added while the query runs is dated after the time
		// returned when no logs are found.
		Date beforeLogRetrieval = new Date();

		List<RecentActivityLogManager.Log> logs;
		// The default of -1, or any value up to zero, selects the latest logs; a positive value is
		// read as epoch milliseconds.
		if (afterTime <= 0) {
			logs = getRecentActivityLogMgr().getLogs();
		} else {
			logs = getRecentActivityLogMgr().getLogsAfter(new Date(afterTime));
		}

		Date includesLogsUntil = null;

		List<Map<String, Object>> jsonLogs = Lists.newArrayListWithCapacity(logs.size());
		for (RecentActivityLogManager.Log log : logs) {

			// Any level other than Error or Warning is reported as INFO.
			String levelStr;
			switch (log.getLevel()) {
			case Error:
				levelStr = "ERROR";
				break;
			case Warning:
				levelStr = "WARN";
				break;
			default:
				levelStr = "INFO";
				break;
			}

			jsonLogs.add(jsonObj("date", fmtDateTime(log.getDate()), "level", levelStr, "text",
					appendSpacesIfRequired(log.getMessage())));

			// Keeps the newest date seen rather than relying on list order, so the client can send
			// it back as afterTime on its next poll.
			if (includesLogsUntil == null || log.getDate().after(includesLogsUntil)) {
				includesLogsUntil = log.getDate();
			}
		}

		// With no logs the cursor falls back to the retrieval start time, so it still moves
		// forward.
		if (includesLogsUntil == null) {
			includesLogsUntil = beforeLogRetrieval;
		}

		Map<String, Object> r = Maps.newHashMap();
		r.put("includesLogsUntil", includesLogsUntil.getTime());
		r.put("logs", jsonLogs);
		return r;
	}

	/*
	 * Inserts a space after every run of more than MAX_CHARS_WITHOUT_SPACE characters without whitespace, so that
	 * long words can be wrapped.
	 */
	private String appendSpacesIfRequired(String s) {
		final int MAX_CHARS_WITHOUT_SPACE = 55;

		// Strings under 55 characters cannot hold a run longer than 55, so they are returned
		// without copying.
		if (s.length() < MAX_CHARS_WITHOUT_SPACE) {
			return s;
		}

		StringBuilder sb = new StringBuilder(s.length() + 5);
		int charsSinceLastSpace = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			sb.append(c);

			// Only these four characters reset the count. For a 120-character word with no
			// whitespace, the count reaches 56 at characters 56 and 112, so a space follows each,
			// giving 122 characters.
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
				charsSinceLastSpace = 0;

			} else if (++charsSinceLastSpace > MAX_CHARS_WITHOUT_SPACE) {
				sb.append(' ');
				charsSinceLastSpace = 0;
			}
		}
		return sb.toString();
	}

	/**
	 * Lists each non-template, non-external printer as printer, code and text, puts problem
	 * printers first, then caps the list length.
	 */
	@GET
	@Produces("application/json")
	@SuppressWarnings("unused")
	@Path("/printer_status")
	public List<Map<String, Object>> getPrinterStatus() {
		validateSecurityAndConfigure();

		PrinterFilter printerFilter = new PrinterFilter();
		// The same filter that the totalPrinters count in getSystemStatus uses, so both views
		// agree on which printers exist.
		printerFilter.setIncludeTemplate(false);
		printerFilter.setExcludeExtDevices(true);

		List<Map<String, Object>> r = Lists.newArrayList();
		List<Printer> printers = getPrinterManager().findPrinters(printerFilter, "", false, -1, -1);

		for (Printer p : printers) {
			Map<String, Object> pm = Maps.newHashMap();
			pm.put("printer", p.getDisplayName());

			PrinterStatusEnum status = p.getStatus();

			String code;
			String text;
			// Only an OK printer has its toner checked; any other status becomes ERROR with the
			// status's localized name as text.
			if (status == PrinterStatusEnum.OK) {

				TonerInformation ti = p.getTonerInfo();

				// Both thresholds are read from config again for each printer in the loop.
				final double veryLowThreshold = getConfigManager().getDouble("toner.very-low-threshold");
				final double lowThreshold = getConfigManager().getDouble("toner.low-threshold");
				switch (ti.getTonerStatus(veryLowThreshold, lowThreshold)) {
				case Low:
					code = "WARN";
					// The percentage is truncated, not rounded: a lowest toner value of 0.127
					// gives (int) 12.7 = 12, shown as "12%".
					text = msg("low-toner",
							fmtInt((int) (ti.getLowestTonerValue() * 100)) + "%");
					break;
				case VeryLow:
					code = "ERROR";
					text = msg("low-toner",
							fmtInt((int) (ti.getLowestTonerValue() * 100)) + "%");
					break;
				default:
					code = "OK";
					// An absent attribute gives an empty string to parseIntStats; index 0 of the
					// stats is reported as today's count, as in getPagesPrinted.
					String s = p.getAttributes().getString("stats.rolling-day.pages", "");
					RollingStatsUtils.RollingIntStats dailyPages = RollingStatsUtils.parseIntStats(s,
							RollingStatsUtils.Period.Daily, 40);

					text = msg("pages-printed-today", fmtInt(dailyPages.getStats().get(0)));
					break;
				}
			} else {
				code = "ERROR";
				text = status.getLocalizedName(getRequestLocale());
			}

			pm.put("code", code);
			pm.put("text", text);

			r.add(pm);
		}

		// sort by priority then name.
		Collections.sort(r, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> l, Map<String, Object> r) {
				// Null maps sort ahead of non-null ones; the list built above never holds nulls.
				if (l == r) {
					return 0;
				} else if (l == null) {
					return -1;
				} else if (r == null) {
					return 1;
				} else {
					// ERROR or WARN = 1 (high),
					// OK = 2 (low)
					// When comparing, high should be "less" than low.
					int lVal = "OK".equals(l.get("code")) ? 2 : 1;
					int rVal = "OK".equals(r.get("code")) ? 2 : 1;

					// ERROR against OK gives 1 - 2 = -1, so problems come first; ERROR and WARN
					// share rank 1 and are ordered by printer name ignoring case.
					int cmp = lVal - rVal;
					if (cmp == 0) {
						cmp = String.CASE_INSENSITIVE_ORDER.compare((String) l.get("printer"),
								(String) r.get("printer"));
					}
					return cmp;
				}
			}
		});

		// Truncation follows the sort, so problem printers are kept over OK ones; default cap is
		// 500, and subList returns a view of the full list.
		int maxLength = getConfigManager().getInteger("dashboard.gadget.printer-status.max-printers", 500);
		if (r.size() > maxLength) {
			r = r.subList(0, maxLength);
		}

		return r;
	}

	@GET
	@Produces("application/json")
	@SuppressWarnings("unused")
	@Path("/enviro_stats")
	public Map<String, Object> getEnviroStats() {
		validateSecurityAndConfigure();

		Map<String, Object> r = Maps.newHashMap();

		// Total sheets from config, 0 if unset; each formatter turns the same count into a
		// different equivalent.
		int sheets = getConfigManager().getInteger("print.stats.total.sheets", 0);
		Locale locale = getRequestLocale();

		String bulbHoursString = getCreditUtilities().formatEquivalentBulbHoursShort(sheets, locale);
		String treesString = getCreditUtilities().formatTreesConsumedShort(sheets, locale);
		String gramsCO2String = getCreditUtilities().formatCO2ProducedShort(sheets, locale);

		r.put("bulbHoursFormatted", bulbHoursString);
		r.put("treesFormatted", treesString);
		r.put("gramsCO2Formatted", gramsCO2String);
		// The install date is the starting point the totals are counted from.
		r.put("sinceDateFormatted", Formatter.formatStandardDate(getConfigManager().getInstallDate(), locale));

		return r;
	}

	@GET
	@Produces("application/json")
	@SuppressWarnings("unused")
	@Path("/license_info")
	public Map<String, Object> getLicenseInfo() {
		validateSecurityAndConfigure();

		Map<String, Object> r = Maps.newHashMap();

		LicenseManager.License l = getLicenseManager().getLicence();

		int licensedUsers = l.getNumberOfLicensedUsers();
		int currentUsers = l.getNumberOfUsersInDatabase();
		Date supportExpiryDate = l.getSupportExpiryDate();

		// Stays 0 when the license has no support expiry date.
		Integer supportDaysRemaining = 0;
		if (supportExpiryDate != null) {
			supportDaysRemaining = DateTimeUtils.daysBetween(supportExpiryDate, new Date());
			r.put("supportExpiryDate", Formatter.formatStandardDate(supportExpiryDate, getRequestLocale()));
		} else {
			// Empty string rather than null keeps the key present in the JSON.
			r.put("supportExpiryDate", "");
		}

		// Also 0 when the license has no expiry date; only the empty expiryDate distinguishes that
		// case.
		Integer daysRemaining = 0;
		String expiryDate;
		if (l.getExpiryDate() != null) {
			daysRemaining = l.getDaysRemaining();
			expiryDate = Formatter.formatStandardDate(l.getExpiryDate(), getRequestLocale());
		} else {
			expiryDate = "";
		}

		r.put("licensedUsers", licensedUsers);
		r.put("currentUsers", currentUsers);
		r.put("supportDaysRemaining", supportDaysRemaining);

		r.put("daysRemaining", daysRemaining);
		r.put("expiryDate", expiryDate);

		return r;
	}

	@GET
	@Produces("application/json")
	@SuppressWarnings("unused")
	@Path("/pages_printed")
	public Map<String, Object> getPagesPrinted() {
		validateSecurityAndConfigure();

		// Midnight today in the server's time zone; each chart point is stamped with the start of
		// its day.
		Calendar date = Calendar.getInstance();
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);

		RollingStatsUtils.RollingIntStats dayPages = RollingStatsUtils.parseIntStats(
				getConfigManager().getString("print.stats.rolling-day.pages"),
				RollingStatsUtils.Period.Daily, 40);

		List<Integer> pages = dayPages.getStats();

		// At most 30 of the up to 40 daily values; index 0 is today and each later index is one
		// day earlier.
		final int POINTS = Math.min(30, pages.size());
		List<List<Object>> data = Lists.newArrayListWithCapacity(POINTS);
		for (int i = 0; i < POINTS; i++) {
			Integer value = pages.get(i);

			List<Object> point = Lists.newArrayList();
			point.add(date.getTimeInMillis());
			point.add(value);

			// Inserting at the front puts the oldest day first while the loop walks backwards.
			// With stats [5, 7, 2] the data becomes [[today-2, 2], [today-1, 7], [today, 5]].
			data.add(0, point);
			date.add(Calendar.DATE, -1);
		}

		// Three points are needed for a chart: 0 or 1 point gives 2, 2 points give 1, and 3 or
		// more give zero or less, which leaves both titles empty.
		int pointsRequired = 3 - Math.max(1, data.size());
		return jsonObj(
				"data", data,
				"noDataTitle", pointsRequired > 0 ? msg("pages-printed-no-data-title") : "",
				"noDataSubtitle", pointsRequired > 0 ? msg("pages-printed-no-data-subtitle",
						String.valueOf(pointsRequired)) : "");
	}

	@GET
	@Produces("application/json")
	@SuppressWarnings("unused")
	@Path("/system_stats")
	public List<Map<String, Object>> getSystemStatus() {
		// Returns name, value and desc entries; value is a locale-formatted string except for the
		// pending refund count.
		validateSecurityAndConfigure();

		ConfigManager cm = getConfigManager();
		PrinterManager pm = getPrinterManager();

		List<Map<String, Object>> r = Lists.newArrayList();

		Date startTime = getConfigManager().getServerStartTime();
		// Uptime since server start; formatDuration takes the absolute value, so a start time in
		// the future still formats.
		long uptimeMillis = System.currentTimeMillis() - startTime.getTime();
		r.add(jsonObj("name", "uptime", "value", formatDuration(uptimeMillis, getRequestLocale()), "desc",
				msg("uptime")));

		int totalUsers = cm.getInteger("stats.user-count");
		r.add(jsonObj("name", "totalUsers", "value", fmtInt(totalUsers), "desc", msg("total-users")));

		PrinterFilter printerFilter = new PrinterFilter();
		printerFilter.setIncludeTemplate(false);
		printerFilter.setExcludeExtDevices(true);
		r.add(jsonObj("name", "totalPrinters", "value", fmtInt(pm.countPrinters(printerFilter)), "desc",
				msg("total-printers")));

		/* Count external devices only when external device integration is enabled */
		if (cm.getBoolean("ext-device.integration-enabled", false)) {
			// A separate filter selecting only external devices, unlike the printer count above
			// which excludes them.
			PrinterFilter extDevicesFilter = new PrinterFilter();
			extDevicesFilter.setIncludeTemplate(false);
			extDevicesFilter.setExtDevicesOnly(true);
			r.add(jsonObj("name", "totalDevices", "value", fmtInt(pm.countPrinters(extDevicesFilter)), "desc",
					msg("total-devices")));
		}

		// Errors and warnings are counted over the last hour from now.
		Date hourAgo = DateUtils.addHours(new Date(), -1);
		int recentLogErrors = getAppLogManager().countLogEntries("", ApplicationLogLevelEnum.ERROR, hourAgo, null,
				null);
		r.add(jsonObj("name", "appLogRecentErrors", "value", fmtInt(recentLogErrors), "desc",
				msg("app-log-recent-errors")));

		int recentLogWarnings = getAppLogManager().countLogEntries("", ApplicationLogLevelEnum.WARNING, hourAgo, null,
				null);
		r.add(jsonObj("name", "appLogRecentWarnings", "value", fmtInt(recentLogWarnings), "desc",
				msg("app-log-recent-warnings")));

		int pages = cm.getInteger("print.stats.total.pages", 0);
		r.add(jsonObj("name", "totalPages", "value", fmtInt(pages), "desc", msg("total-pages")));

		// Pending refund requests are counted only when the feature is enabled in config.
		if (getConfigManager().getBoolean("user.refund-requests.enable")) {
			RefundRequestFilter filter = new RefundRequestFilter();
			filter.setRefundStatus(RefundStatusEnum.REFUND_REQUEST_PENDING);

			int numPendingRequests = getRefundManager().countRefundRequests(filter);

			if (numPendingRequests > 0) {
				// display at the top of the list
				r.add(0, jsonObj("name", "totalPendingRefundRequests", "value",
						Integer.valueOf(numPendingRequests), "desc", msg("total-pending-requests")));
			} else {
				// With no pending requests the entry is still shown, appended in normal order; the
				// value is an unformatted Integer.
				r.add(jsonObj("name", "totalPendingRefundRequests", "value",
						Integer.valueOf(numPendingRequests), "desc", msg("total-pending-requests")));
			}
		}

		RollingStatsUtils.RollingIntStats dayPages = RollingStatsUtils.parseIntStats(
				cm.getString("print.stats.rolling-day.pages"),
				RollingStatsUtils.Period.Daily, 40);

		// Index 0 is today's count, as in getPagesPrinted.
		int pagesToday = dayPages.getStats().get(0);
		r.add(jsonObj("name", "totalPagesToday", "value", fmtInt(pagesToday), "desc",
				msg("total-pages-today")));

		ReleaseStationManager rm = getReleaseStationManager();

		r.add(jsonObj("name", "holdReleaseJobs", "value", fmtInt(rm.getHeldJobCount()), "desc",
				msg("hold-release-jobs")));

		ClientManager clm = getClientManager();
		r.add(jsonObj("name", "activeClients", "value", fmtInt(clm.getClientSessionCount()), "desc",
				msg("active-clients")));

		return r;
	}

	private String fmtInt(int i) {
		return Formatter.formatInteger(i, getRequestLocale());
	}

	/**
	 * Shows only the time for dates on the current calendar day in the server's default time zone,
	 * else date and time, both in the request locale.
	 */
	private String fmtDateTime(Date d) {
		// format as time if today.
		if (DateUtils.isSameDay(d, new Date())) {
			return Formatter.formatStandardTime(d, getRequestLocale());
		} else {
			return Formatter.formatStandardDateTime(d, getRequestLocale());
		}
	}

	@SuppressWarnings("unused")
	private String fmtDate(Date d) {
		return Formatter.formatStandardDate(d, getRequestLocale());
	}

	/**
	 * Format a duration to text
	 * 
	 * @param millis
	 *            The duration in milliseconds
	 * @param l
	 *            The requesting locale
	 * @return The formatted text.
	 */
	private String formatDuration(long millis, Locale l) {
		// Negative durations format like positive ones.
		millis = Math.abs(millis);
		long diffInSeconds = millis / 1000;
		long diffSecs = diffInSeconds % 60;
		long diffMins = diffInSeconds / 60 % 60;
		long diffHours = diffInSeconds / 60 / 60 % 24;
		long diffDays = diffInSeconds / 60 / 60 / 24;

		StringBuilder sb = new StringBuilder();

		// Zero parts are skipped and finer parts drop out for long spans: 90061000 ms (1d 1h 1m
		// 1s) gives "1d 1h", 3661000 ms gives "1h 1m", 3600000 ms gives "1h", 59000 ms gives
		// "59s".
		if (diffDays > 0) {
			sb.append(String.valueOf(diffDays) + "d");
		}
		if (diffHours > 0) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(String.valueOf(diffHours) + "h");
		}
		// Minutes show only for durations under one day.
		if ((diffMins > 0) && (millis < 24 * 60 * 60 * 1000)) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(String.valueOf(diffMins) + "m");
		}
		// Seconds show only for durations under one hour.
		if ((diffSecs > 0) && (millis < 60 * 60 * 1000)) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(String.valueOf(diffSecs) + "s");
		}

		// Durations under one second give an empty string.
		return sb.toString();
	}

	/**
	 * Looks up "Dashboard."-prefixed keys in the request locale, passing args to the message.
	 */
	private String msg(String key, String... args) {
		return Messages.getString(this.getClass(), getRequestLocale(), "Dashboard." + key, args);
	}

	/**
	 * Pairs even positions as keys (by toString) with the value after each: jsonObj("a", 1, "b",
	 * 2) gives {a=1, b=2}. An odd count throws IllegalArgumentException, a repeated key keeps the
	 * last value, and the HashMap keeps no order.
	 */
	public Map<String, Object> jsonObj(Object... vals) {
		Preconditions.checkArgument(vals.length % 2 == 0, "Must be an even number of items.");

		Map<String, Object> r = Maps.newHashMap();
		for (int i = 0; i < vals.length / 2; i++) {
			r.put(vals[i * 2].toString(), vals[i * 2 + 1]);
		}

		return r;
	}

	public List<Object> jsonArray(Object... vals) {
		return Lists.newArrayList(vals);
	}

	private void validateSecurityAndConfigure() {
		// No-cache headers are set before any check, so they are set even when the request is then
		// denied.
		WebUtils.setNoCacheHeaders(_httpResponse);

		WebEngine engine = WebUtils.getTapestryEngineFromRequest(_httpRequest);
		// A request without a web engine has no web session and is denied.
		if (engine == null) {
			logger.debug("Denying request, no valid tapestry session: " + _httpRequest.getRemoteAddr());
			throw new WebApplicationException(javax.ws.rs.core.Response.Status.FORBIDDEN);
		}

		Visit visit = ((Visit) engine.getVisit());
		// Three outcomes: not logged in, or logged in as a non-admin, gives 403; an admin login
		// stores the locale and returns.
		if (visit != null && visit.isLoggedIn()) {
			if (visit.getLoginType() != LoginType.Admin) {
				logger.debug("Denying request, not admin login: " + _httpRequest.getRemoteAddr());
				throw new WebApplicationException(javax.ws.rs.core.Response.Status.FORBIDDEN);
			}

			// Store the locale
			Locale l = engine.getLocale();
			// The attribute lives only for this request and is read by getRequestLocale.
			_httpRequest.setAttribute("dashboard-locale", l);
		} else {
			logger.debug("Denying request, not logged in: " + _httpRequest.getRemoteAddr());
			throw new WebApplicationException(javax.ws.rs.core.Response.Status.FORBIDDEN);
		}
	}

	/**
	 * Falls back to the JVM default locale when no locale attribute was stored.
	 */
	private Locale getRequestLocale() {
		Locale l = (Locale) (_httpRequest.getAttribute("dashboard-locale"));
		if (l == null) {
			return Locale.getDefault();
		} else {
			return l;
		}
	}

	/**
	 * Each getter looks the bean up by name on every call; a bean of another type would cause a
	 * ClassCastException.
	 */
	private ClientManager getClientManager() {
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
		return ((ClientManager) ctx.getBean("clientManager"));
	}

	private ReleaseStationManager getReleaseStationManager() {
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
		return ((ReleaseStationManager) ctx.getBean("releaseStationManager"));
	}

	private ConfigManager getConfigManager() {
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
		return ((ConfigManager) ctx.getBean("configManager"));
	}

	private RefundManager getRefundManager() {
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
		return ((RefundManager) ctx.getBean("refundManager"));
	}

	private LicenseManager getLicenseManager() {
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
		return ((LicenseManager) ctx.getBean("licenseManager"));
	}

	private CreditUtilities getCreditUtilities() {
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
		return ((CreditUtilities) ctx.getBean("creditUtilities"));
	}

	private PrinterManager getPrinterManager() {
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
		return ((PrinterManager) ctx.getBean("printerManager"));
	}

	private ApplicationLogManager getAppLogManager() {
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
		return ((ApplicationLogManager) ctx.getBean("applicationLogManager"));
	}

	private RecentActivityLogManager getRecentActivityLogMgr() {
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
		return ((RecentActivityLogManager) ctx.getBean("recentActivityLogManager"));
	}
}
