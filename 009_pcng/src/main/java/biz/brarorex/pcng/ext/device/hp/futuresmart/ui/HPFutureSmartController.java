/*
 * Serves the device panel's web UI: two POST endpoints render JSP screens (account selection and
 * print release), JSON endpoints list, release and cancel held print jobs, search shared accounts
 * and set the selected account, and messages.js exposes localized page texts. Before serving data,
 * most endpoints ask the device service manager, through withDevice callbacks, who is logged in on
 * the device. They then either use that username or require it to equal the username the page
 * sends, and answer 401 otherwise. Callbacks write into AtomicReference holders, because anonymous
 * classes can only capture final locals. A failed device call leaves the holder's default, a null
 * user or the request locale. Service beans are fetched by name from the Spring context on every
 * call.
 */
package biz.brarorex.pcng.ext.device.hp.futuresmart.ui;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.AccountSelectionOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.HeldPrintJob;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.ReleaseEventStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.SharedAccount;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.UserDetails;
import biz.brarorex.pcng.ext.device.hp.HPServiceManager;
import biz.brarorex.pcng.ext.device.hp.HPServiceManager.DeviceService;
import biz.brarorex.pcng.ext.device.hp.HPServiceManager.DeviceWrapper;
import biz.brarorex.pcng.ext.device.hp.ServiceException;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sun.jersey.api.view.Viewable;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * JAX-RS creates root resources per request by default, so the injected context fields below refer
 * to the request being served.
 */
@Path("/device/hp/futuresmart/ui")
@DefaultAnnotation(Nonnull.class)
public class HPFutureSmartController {
	private static final Log logger = LogFactory.getLog(HPFutureSmartController.class);
	/**
	 * Only bundle keys starting with this prefix are exported by messages.js, with the prefix
	 * removed, so "page.title" becomes the property title.
	 */
	private static final String PAGE_MESSAGES_PREFIX = "page.";
	/**
	 * Body of the 401 from getUnauthorizedResponse, so an HTML screen opened with no logged-in
	 * user closes its own window instead of rendering.
	 */
	private static final String ENTITY_CLOSE_WINDOW = "<script type=\"text/javascript\">window.close();</script>";

	@Context
	private ServletContext _servletContext;

	/**
	 * Read only for its locale, the fallback when the device session locale cannot be fetched.
	 */
	@Context
	private HttpServletRequest _httpRequest;

	/**
	 * Builds select-account.jsp: it answers 401 with the close-window script when the device
	 * reports no user, and 500 when the API has no details for that user. Strings headed for
	 * single-quoted JavaScript in the page are escaped first.
	 */
	@POST
	@Produces(MediaType.TEXT_HTML)
	@Path("select-account")
	public Response getAccountSelectionScreen(@FormParam("deviceId") final long deviceId) {
		ApplicationInfo ai = getApplicationInfo();
		// Major 1, minor 2 and build 345 give "1.2.345", which is shown as the version and usually
		// reused as the asset tag.
		final String version = ai.getMajorVersion() + "." + ai.getMinorVersion() + "." + ai.getBuildID();

		String username = getCurrentUsernameOnDevice(deviceId);
		if (username == null) {
			logger.error("[HP FutureSmart] Access to account selection screen with no user logged in, denying.");
			return getUnauthorizedResponse();
		}

		// Null when no account is selected or the device call failed; it is put into the model
		// unchanged.
		Long selectedAccount = getCurrentAccountSelectedOnDevice(deviceId);

		UserDetails ud = getExtDeviceIntegrationAPI().getUserDetails(deviceId, username);
		if (ud == null) {
			logger.error("[HP FutureSmart] User not found: " + username);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}

		// The balance shows whenever personal charging is allowed, unlike the print release
		// screen, which also requires that no shared account option is enabled.
		boolean showUserBalance = ud.getAccountSelectionOptions().isChargePersonal();
		String userBalanceFormatted = getCreditUtilities().formatBalance(ud.getBalance(), null);

		// These options are fetched by username alone, separately from ud's options, and drive the
		// canCharge flags in the model.
		AccountSelectionOptions aso = getExtDeviceIntegrationAPI().getUserAccountSelectionOptions(username);

		// Only a value of "Y", in any case, shows PINs; an unset key defaults to "N", which hides
		// them.
		boolean accountPINsVisible = getExtDeviceIntegrationAPI().getServerConfig("account.pin-is-visible", "N")
				.equalsIgnoreCase("Y");
		SharedAccount defaultSharedAccount = aso.getDefaultSharedAccount();
		// Produces a JavaScript literal for the page: JSON for the default account, or the text
		// null when there is none or serialization throws.
		StringWriter sw = new StringWriter();
		if (defaultSharedAccount == null) {
			sw.write("null");
		} else {
			try {
				new ObjectMapper().writeValue(sw, transformSharedAccountToResponseFormat(defaultSharedAccount));
			} catch (Exception e) {
				sw.write("null");
			}
		}
		String defaultSharedAccountJSONString = sw.toString();

		Map<String, Object> model = Maps.newHashMap();
		// Normally the version; when the system property pcng.dev-debug is set, the current time
		// in milliseconds, so each load gets a new tag.
		model.put("assetTag", System.getProperty("pcng.dev-debug") == null ? version : System.currentTimeMillis());
		model.put("deviceId", WebUtils.escapeForSingleQuotedJSString(String.valueOf(deviceId)));
		model.put("username", WebUtils.escapeForSingleQuotedJSString(username));
		model.put("applicationName", WebUtils.escapeForSingleQuotedJSString(getApplicationInfo().getApplicationName()));
		model.put("version", version);
		model.put("showUserBalance", showUserBalance);
		model.put("userBalanceFormatted", userBalanceFormatted);
		model.put("canChargePersonalAccount", aso.isChargePersonal());
		model.put("canChargeSharedAccountFromList", aso.isChargeSharedAccountFromList());
		model.put("canChargeSharedAccountWithPIN", aso.isChargeSharedAccountWithCode());
		model.put("accountPINsVisible", accountPINsVisible);
		model.put("defaultSharedAccount", defaultSharedAccountJSONString);
		model.put("selectedAccount", selectedAccount);

		logger.debug("[HP FutureSmart] Displaying account selection screen for user " + username + " on device /"
				+ deviceId + ". Selected account: #" + selectedAccount);
		return Response.ok(new Viewable("/select-account.jsp", model)).build();
	}

	/**
	 * Builds print-release.jsp with the same login and user checks as the account selection
	 * screen, and a smaller model.
	 */
	@POST
	@Produces(MediaType.TEXT_HTML)
	@Path("print-release")
	public Response getPrintReleaseScreen(@FormParam("deviceId") final long deviceId) {
		ApplicationInfo ai = getApplicationInfo();
		final String version = ai.getMajorVersion() + "." + ai.getMinorVersion() + "." + ai.getBuildID();

		String username = getCurrentUsernameOnDevice(deviceId);
		if (username == null) {
			logger.error("[HP FutureSmart] Access to print release screen with no user logged in, denying.");
			return getUnauthorizedResponse();
		}

		UserDetails ud = getExtDeviceIntegrationAPI().getUserDetails(deviceId, username);
		if (ud == null) {
			logger.error("[HP FutureSmart] User not found: " + username);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}

		String userBalanceFormatted = getCreditUtilities().formatBalance(ud.getBalance(), null);
		// True only for personal-only users; for example, personal allowed plus list selection
		// allowed gives false.
		boolean showUserBalance = ud.getAccountSelectionOptions().isChargePersonal()
				&& !ud.getAccountSelectionOptions().isChargeSharedAccountWithCode()
				&& !ud.getAccountSelectionOptions().isChargeSharedAccountFromList();

		Map<String, Object> model = Maps.newHashMap();
		model.put("assetTag", System.getProperty("pcng.dev-debug") == null ? version : System.currentTimeMillis());
		model.put("deviceId", WebUtils.escapeForSingleQuotedJSString(String.valueOf(deviceId)));
		model.put("username", WebUtils.escapeForSingleQuotedJSString(username));
		model.put("applicationName", WebUtils.escapeForSingleQuotedJSString(getApplicationInfo().getApplicationName()));
		model.put("version", version);
		model.put("showUserBalance", showUserBalance);
		model.put("userBalanceFormatted", userBalanceFormatted);

		logger.debug("[HP FutureSmart] Displaying print release screen for user " + username + " on device /"
				+ deviceId);
		return Response.ok(new Viewable("/print-release.jsp", model)).build();
	}

	/**
	 * Lists held jobs only if the username parameter equals the device's logged-in user. It
	 * fetches at most 1000 jobs (offset 0, limit 1000) and maps each one to a flat map of fields
	 * for the page script.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("api/held-print-jobs")
	public Response getHeldPrintJobs(@QueryParam("deviceId") final long deviceId,
			@QueryParam("username") final String username) {
		if (!isCurrentUserOnDevice(deviceId, username)) {
			logger.error("[HP FutureSmart] Access to held print jobs for a user not logged in on device /" + deviceId
					+ ", denying.");
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		// Starts with the request's locale and is replaced by the device session's locale when
		// withDevice succeeds; on ServiceException the request locale stays.
		final AtomicReference<Locale> userLocale = new AtomicReference<Locale>(_httpRequest.getLocale());
		try {
			getHPServiceManager().withDevice(deviceId, new DeviceWrapper() {
				@Override
				public void run(DeviceService device) throws ServiceException {
					userLocale.set(device.getDeviceUserSession().getUserLocale());
				}
			});
		} catch (ServiceException se) {
			logger.error("[HP FutureSmart] unable to determine locale for user", se);
		}

		List<HeldPrintJob> inJobs = getExtDeviceIntegrationAPI().getHeldPrintJobs(deviceId, username, 0, 1000);
		List<Map<String, Object>> outJobs = Lists.newArrayListWithCapacity(inJobs.size());
		for (HeldPrintJob inJob : inJobs) {
			Date inJobTime = inJob.getTime();
			String formattedTime;
			// Jobs from today show only hours and minutes; older jobs show a date.
			if (DateTimeUtils.isToday(inJobTime)) {
				formattedTime = Formatter.formatTimeHM(inJobTime, userLocale.get());
			} else {
				formattedTime = Formatter.formatStandardDate(inJobTime, userLocale.get());
			}

			String formattedPages;
			// Exactly one page uses the singular message; otherwise the count is formatted for the
			// locale and filled into "job-pages", for example 12 pages.
			if (inJob.getTotalPages() == 1) {
				formattedPages = getMessage(userLocale.get(), "job-pages-singular");
			} else {
				formattedPages = format(userLocale.get(), "job-pages",
						Formatter.formatInteger(inJob.getTotalPages(), userLocale.get()));
			}

			Map<String, Object> outJob = Maps.newHashMapWithExpectedSize(4);
			// The id is the job event id that the release and cancel endpoints later receive back
			// as a string.
			outJob.put("id", inJob.getJobEventId());
			outJob.put("printedByUser", inJob.getPrintedByUser());
			outJob.put("formattedTime", formattedTime);
			outJob.put("pages", inJob.getTotalPages());
			outJob.put("formattedPages", formattedPages);
			outJob.put("cost", inJob.getJobCost());
			outJob.put("formattedCost", inJob.getFormattedJobCost());
			outJob.put("printerName", inJob.getPrinterName());
			outJob.put("documentName", inJob.getDocumentName());
			outJob.put("client", inJob.getClientMachine());

			outJobs.add(outJob);
		}
		return Response.ok(outJobs).build();
	}

	/**
	 * Releases the given job ids through the API for the checked user and returns a status map.
	 * The job id strings are passed on as received.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("api/held-print-jobs/release")
	public Response releaseHeldPrintJobs(@FormParam("deviceId") final long deviceId,
			@FormParam("username") String username, @FormParam("jobIds[]") List<String> jobIds) {
		if (!isCurrentUserOnDevice(deviceId, username)) {
			logger.error("[HP FutureSmart] Release of held print jobs for a user not logged in on device /"
					+ deviceId + ", denying.");
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		final AtomicReference<Locale> userLocale = new AtomicReference<Locale>(_httpRequest.getLocale());
		try {
			getHPServiceManager().withDevice(deviceId, new DeviceWrapper() {
				@Override
				public void run(DeviceService device) throws ServiceException {
					userLocale.set(device.getDeviceUserSession().getUserLocale());
				}
			});
		} catch (ServiceException se) {
			logger.error("[HP FutureSmart] unable to determine locale for user", se);
		}

		Pair<ReleaseEventStatus, Integer> result = getExtDeviceIntegrationAPI().releaseHeldPrintEvents(deviceId,
				username, jobIds);

		Map<String, Object> response = Maps.newHashMap();
		// status is always the enum name; statusMessage is added only for non-Success results,
		// from the key "ReleaseEventStatus.<name>"; numJobsReleased is the pair's second value.
		response.put("status", result.get0().name());
		if (result.get0() != ReleaseEventStatus.Success) {
			response.put("statusMessage", getMessage(userLocale.get(), "ReleaseEventStatus." + result.get0().name()));
		}
		response.put("numJobsReleased", result.get1());

		return Response.ok(response).build();
	}

	/**
	 * Takes the username from the device, not from the form, and cancels only the requested ids
	 * that are among that user's first 1000 held jobs. Other ids are skipped silently, and the
	 * reply is 200 with no body either way.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("api/held-print-jobs/cancel")
	public Response cancelHeldPrintJobs(@FormParam("deviceId") final long deviceId,
			@FormParam("jobIds[]") List<String> jobIds) {
		String username = getCurrentUsernameOnDevice(deviceId);
		if (username == null) {
			logger.error("[HP FutureSmart] Cancel of held print jobs with no user logged in on device /" + deviceId
					+ ", denying.");
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		// Ids are compared as strings: job 42 becomes "42", so a request for "042" does not match
		// it.
		List<String> userJobIds = Lists.newArrayList();
		for (HeldPrintJob job : getExtDeviceIntegrationAPI().getHeldPrintJobs(deviceId, username, 0, 1000)) {
			userJobIds.add(String.valueOf(job.getJobEventId()));
		}
		for (String jobId : jobIds) {
			if (userJobIds.contains(jobId)) {
				getExtDeviceIntegrationAPI().cancelHeldPrintEvent(jobId);
			}
		}
		return Response.ok().build();
	}

	/**
	 * A blank search returns the user's account list, if list selection is allowed. Otherwise an
	 * exact code match is tried first, if PIN charging is allowed, and a name search runs only
	 * when that gave no result. Disabled accounts are dropped when the results are transformed.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("api/shared-accounts")
	public Response findSharedAccounts(@QueryParam("deviceId") final long deviceId,
			@QueryParam("username") final String username, @QueryParam("search") final String search) {
		// Caps the name search; the blank-search list uses its own literal 1000.
		final int MAX_RESULTS = 1000;
		if (!isCurrentUserOnDevice(deviceId, username)) {
			logger.error("[HP FutureSmart] Access to shared accounts for a user not logged in on device /" + deviceId
					+ ", denying.");
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		List<Map<String, Object>> result = Lists.newArrayList();

		AccountSelectionOptions aso = getExtDeviceIntegrationAPI().getUserAccountSelectionOptions(username);

		if (StringUtils.isBlank(search)) {
			if (aso.isChargeSharedAccountFromList()) {
				List<SharedAccount> accounts = getExtDeviceIntegrationAPI().getUserSharedAccounts(username, false, 0,
						1000);
				result.addAll(transformSharedAccountsToResponseFormat(accounts));
			}
		} else {
			if (aso.isChargeSharedAccountWithCode()) {
				SharedAccount accountByPIN = getExtDeviceIntegrationAPI().getSharedAccountByFullCode(username, search);
				if (accountByPIN != null) {
					result.addAll(transformSharedAccountsToResponseFormat(Lists.newArrayList(accountByPIN)));
				}
			}

			// A code match on a disabled account yields an empty result, so in that case the name
			// search still runs.
			if (result.size() == 0) {
				if (aso.isChargeSharedAccountFromList()) {
					List<SharedAccount> accounts = getExtDeviceIntegrationAPI().searchUserSharedAccountsByName(
							username, false, search, false, 0, MAX_RESULTS);
					result.addAll(transformSharedAccountsToResponseFormat(accounts));
				}
			}
		}

		return Response.ok(result).build();
	}

	/**
	 * Sets the device session's account after the login check, returning 500 if the device call
	 * fails. A missing accountId form value arrives as null and is passed on unchanged.
	 */
	@POST
	@Path("api/select-account")
	public Response selectAccount(@FormParam("deviceId") final long deviceId,
			@FormParam("username") final String username, @FormParam("accountId") final Long accountId) {
		if (!isCurrentUserOnDevice(deviceId, username)) {
			logger.error("[HP FutureSmart] Account selection for a user not logged in on device /" + deviceId
					+ ", denying.");
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		logger.debug("[HP FutureSmart] User " + username + " selecting account #" + accountId + " on device /"
				+ deviceId);
		try {
			getHPServiceManager().withDevice(deviceId, new DeviceWrapper() {
				@Override
				public void run(DeviceService device) throws ServiceException {
					device.selectAccount(accountId);
				}
			});
		} catch (ServiceException se) {
			logger.error("[HP FutureSmart] unable to select account #" + accountId + ". Device: /" + deviceId, se);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		return Response.ok().build();
	}

	/**
	 * Returns JavaScript such as window.messages={title:'...',\r\nhint:'...'}; without any login
	 * check. An omitted deviceId becomes -1, and if that device call throws ServiceException the
	 * request locale is used.
	 */
	@GET
	@Path("messages.js")
	@Produces("text/javascript")
	@SuppressWarnings("unchecked")
	public String getPageMessages(@QueryParam("deviceId") @DefaultValue("-1") final long deviceId) {
		final AtomicReference<Locale> userLocale = new AtomicReference<Locale>(_httpRequest.getLocale());
		try {
			getHPServiceManager().withDevice(deviceId, new DeviceWrapper() {
				@Override
				public void run(DeviceService device) throws ServiceException {
					userLocale.set(device.getDeviceUserSession().getUserLocale());
				}
			});
		} catch (ServiceException se) {
			logger.error("[HP FutureSmart] unable to determine locale for user", se);
		}

		StringBuilder response = new StringBuilder();
		response.append("window.messages={");
		ResourceBundle messages = Messages.loadBundle(this.getClass(), userLocale.get());
		Enumeration<String> keys = messages.getKeys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			if (!key.startsWith(PAGE_MESSAGES_PREFIX)) {
				continue;
			}
			// 17 is the length of "window.messages={", so a separator is written only once the
			// first entry is in.
			if (response.length() > 17) {
				response.append(",\r\n");
			}
			// The sub-key is written unquoted as a property name, so it must be a valid JavaScript
			// identifier.
			String subKey = key.substring(PAGE_MESSAGES_PREFIX.length());
			String escapedMessage = WebUtils.escapeForSingleQuotedJSString(messages.getString(key));
			response.append(subKey).append(":'").append(escapedMessage).append("'");
		}
		response.append("};");
		return response.toString();
	}

	/**
	 * A null list gives an empty list; disabled accounts are skipped and the order is kept.
	 */
	private static List<Map<String, Object>> transformSharedAccountsToResponseFormat(List<SharedAccount> accounts) {
		if (accounts == null) {
			return Collections.emptyList();
		}
		List<Map<String, Object>> response = Lists.newArrayList();
		for (SharedAccount account : accounts) {
			if (!account.isEnabled()) {
				continue;
			}
			response.add(transformSharedAccountToResponseFormat(account));
		}
		return response;
	}

	/**
	 * Turns one account into a map for the page. When the sub-account name is blank, the parent
	 * takes its place and parentName becomes ""; codes are handled the same way. For example, sub
	 * "Lab" under parent "Physics" passes "Physics\Lab" for truncation, while a blank sub gives
	 * name "Physics".
	 */
	private static Map<String, Object> transformSharedAccountToResponseFormat(SharedAccount account) {
		final int TRUNCATED_NAME_LENGTH = 45;
		String name = account.getSubAccountName();
		String parentName = account.getParentAccountName();
		if (StringUtils.isBlank(name)) {
			name = parentName;
			parentName = "";
		}
		String pin = account.getSubCode();
		String parentPIN = account.getParentCode();
		if (StringUtils.isBlank(pin)) {
			pin = parentPIN;
			parentPIN = "";
		}

		Map<String, Object> m = Maps.newHashMap();
		m.put("id", account.getAccountId());
		m.put("name", name);
		m.put("parentName", parentName);
		// Tested with isNullOrEmpty, so a parent name made only of spaces is still joined to the
		// name.
		if (Strings.isNullOrEmpty(parentName)) {
			m.put("truncatedName", SharedAccount.getTruncatedAccountFullName(name, TRUNCATED_NAME_LENGTH));
		} else {
			m.put("truncatedName",
					SharedAccount.getTruncatedAccountFullName(parentName + "\\" + name, TRUNCATED_NAME_LENGTH));
		}
		m.put("pin", pin);
		m.put("parentPIN", parentPIN);
		return m;
	}

	/**
	 * Returns null when the device call fails or the session has no username; callers treat null
	 * as no user logged in.
	 */
	@CheckForNull
	private String getCurrentUsernameOnDevice(final long deviceId) {
		final AtomicReference<String> username = new AtomicReference<String>();
		try {
			getHPServiceManager().withDevice(deviceId, new DeviceWrapper() {
				@Override
				public void run(final DeviceService device) throws ServiceException {
					username.set(device.getDeviceUserSession().getUsername());
				}
			});
		} catch (ServiceException se) {
			logger.error("[HP FutureSmart] unable to retrieve the currently logged in user for device /" + deviceId, se);
		}
		return username.get();
	}

	private boolean isCurrentUserOnDevice(final long deviceId, @Nullable final String username) {
		String currentUsername = getCurrentUsernameOnDevice(deviceId);
		// A null requested username never matches, even though the device user is checked first.
		return currentUsername != null && currentUsername.equals(username);
	}

	/**
	 * Same holder pattern as the username lookup; returns null on failure.
	 */
	private Long getCurrentAccountSelectedOnDevice(final long deviceId) {
		final AtomicReference<Long> accountId = new AtomicReference<Long>();
		try {
			getHPServiceManager().withDevice(deviceId, new DeviceWrapper() {
				@Override
				public void run(final DeviceService device) throws ServiceException {
					accountId.set(device.getDeviceUserSession().getSelectedSharedAccountId());
				}
			});
		} catch (ServiceException se) {
			logger.error(
					"[HP FutureSmart] unable to retrieve the currently selected account for device /" + deviceId, se);
		}
		return accountId.get();
	}

	protected static Response getUnauthorizedResponse() {
		return Response.status(Response.Status.UNAUTHORIZED).entity(ENTITY_CLOSE_WINDOW).build();
	}

	protected String getMessage(Locale locale, String key) {
		return format(locale, key, (String[]) null);
	}

	/**
	 * Keys are prefixed with the class's simple name, so "job-pages" is looked up as
	 * "HPFutureSmartController.job-pages" in this class's bundle.
	 */
	protected String format(Locale locale, String key, @Nullable String... args) {
		return Messages.getString(HPFutureSmartController.class, locale,
				HPFutureSmartController.class.getSimpleName() + "." + key, args);
	}

	/**
	 * Every bean getter below goes through this lookup, so beans are resolved by name on each
	 * call.
	 */
	protected WebApplicationContext getContext() {
		return WebApplicationContextUtils.getWebApplicationContext(_servletContext);
	}

	protected ApplicationInfo getApplicationInfo() {
		return ApplicationInfo.getInstance();
	}

	protected CreditUtilities getCreditUtilities() {
		return (CreditUtilities) getContext().getBean("creditUtilities");
	}

	protected ExtDeviceIntegrationAPI getExtDeviceIntegrationAPI() {
		return (ExtDeviceIntegrationAPI) getContext().getBean("extDeviceIntegrationAPI");
	}

	protected HPServiceManager getHPServiceManager() {
		return (HPServiceManager) getContext().getBean("hpServiceManager");
	}

	protected ConfigManager getConfigManager() {
		return (ConfigManager) getContext().getBean("configManager");
	}
}
