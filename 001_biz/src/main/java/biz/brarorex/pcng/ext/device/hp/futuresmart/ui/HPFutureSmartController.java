/*
 * Serves the pages and JSON endpoints under "ui" that a device uses to pick a charging account and
 * to list, release and cancel held print jobs. Each handler first asks the HP service manager for
 * the user session on the given device. It returns 401 when no user is logged in, or when a
 * username passed in the request differs from the session user. Data from the ExtDeviceAPI bean is
 * reshaped into JSP models or JSON maps. Times, page counts and messages use the device session's
 * locale, falling back to the HTTP request's locale. Collaborators are fetched from the Spring web
 * context on each call.
 */
package biz.brarorex.pcng.ext.device.hp.futuresmart.ui;

import biz.brarorex.pcng.ext.device.hp.HPServiceManager;
import biz.brarorex.pcng.ext.device.hp.ServiceException;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.util.WebUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.HeldPrintJob;
import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.lang.ext.device.JobReleaseStatus;
import com.papercut.server.lang.ext.device.SharedAccount;
import com.papercut.server.lang.ext.device.UserDetails;

import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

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
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.glassfish.jersey.server.mvc.Viewable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Path("ui")
public class HPFutureSmartController
{
    private static final Logger logger = LoggerFactory.getLogger(HPFutureSmartController.class);
    /**
     * Resource bundle keys starting with this prefix are the only ones exported by messages.js,
     * and they are exported with the prefix removed.
     */
    private static final String PAGE_MESSAGES_PREFIX = "page.";
    /**
     * Sent as the body of 401 page responses, so the window showing the page is closed instead of
     * showing an error.
     */
    private static final String ENTITY_CLOSE_WINDOW = "<script type=\"text/javascript\">window.close();</script>";

    /**
     * Used only to locate the Spring web application context that every collaborator getter reads
     * from.
     */
    @Inject
    private ServletContext _servletContext;

    /**
     * Supplies the fallback locale when the device session's locale can't be read.
     */
    @Inject
    private HttpServletRequest _httpRequest;

    /**
     * Lets the same screen be reached by GET with deviceId in the query string; all the work
     * happens in the POST handler.
     */
    @GET
    @Produces(MediaType.TEXT_HTML)
    @Path("select-account")
    public Response getAccountSelectionScreenUsingGet(@QueryParam(value = "deviceId") final long deviceId)
    {
        return getAccountSelectionScreen(deviceId);
    }

    @POST
    @Produces(MediaType.TEXT_HTML)
    @Path("select-account")
    public Response getAccountSelectionScreen(@FormParam(value = "deviceId") final long deviceId)
    {
        // The version string is built as major.minor.buildID; for example, 22, 1 and 4 give
        // "22.1.4".
        final ApplicationInfo ai = getApplicationInfo();
        final String version = ai.getMajorVersion() + "." + ai.getMinorVersion() + "." + ai.getBuildID();

        final String username = getCurrentUsernameOnDevice(deviceId);

        // The device session must have a user; otherwise the page answers 401 with the
        // window-closing script.
        if (username == null) {
            logger.error("[HP FutureSmart] Access to account selection screen with no user logged in, denying.");
            return getUnauthorizedResponse();
        }

        // Get the currently selected account
        final Long selectedAccount = getCurrentAccountSelectedOnDevice(deviceId);

        final UserDetails ud = getExtDeviceAPI().getUserDetails(deviceId, username);
        if (ud == null) {
            logger.error("[HP FutureSmart] User not found: {}", username);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        // The balance is shown only when the user may charge their personal account.
        final boolean showUserBalance = ud.getAccountSelectionOptions().isPersonalAccountAllowed();
        final String userBalanceFormatted = getCreditUtilities().formatBalance(ud.getBalance(), null);

        final AccountSelectionOptions aso = getExtDeviceAPI().getUserAccountSelectionOptions(username, deviceId);

        // Absent config falls back to "N", so PINs are hidden unless the server setting is "Y" in
        // any letter case.
        final boolean accountPINsVisible = getExtDeviceAPI().getServerConfig("account.pin-is-visible", "N")
                .equalsIgnoreCase("Y");

        // Include the default shared account (if any) as a JSON string
        final SharedAccount defaultSharedAccount = aso.getDefaultSharedAccount();
        final StringWriter sw = new StringWriter();
        // The model always gets a JSON text: "null" when there is no default account, or when
        // serialising its map fails.
        if (defaultSharedAccount == null) {
            sw.write("null");
        } else {
            try {
                new ObjectMapper().writeValue(sw, transformSharedAccountToResponseFormat(defaultSharedAccount));
            } catch (Exception e) {
                sw.write("null");
            }
        }
        final String defaultSharedAccountJSONString = sw.toString();

        final Map<String, Object> model = Maps.newHashMap();
        // Normally the version; when the pcng.dev-debug system property is set, the current
        // millisecond time is used, so the tag changes on every request.
        model.put("assetTag",
                System.getProperty("pcng.dev-debug") == null ? version : Long.valueOf(System.currentTimeMillis()));
        // Values that are strings from the request or the application are passed through the
        // single-quoted JavaScript string escaper before going into the model.
        model.put("deviceId", WebUtils.escapeForSingleQuotedJSString(String.valueOf(deviceId)));
        model.put("username", WebUtils.escapeForSingleQuotedJSString(username));
        model.put("applicationName", WebUtils.escapeForSingleQuotedJSString(getApplicationInfo().getApplicationName()));
        model.put("version", version);
        model.put("showUserBalance", showUserBalance);
        model.put("userBalanceFormatted", userBalanceFormatted);
        model.put("canChargePersonalAccount", aso.isPersonalAccountAllowed());
        model.put("canChargeSharedAccountFromList", aso.isSharedAccountFromListAllowed());
        model.put("canChargeSharedAccountWithPIN", aso.isSharedAccountWithCodeAllowed());
        model.put("accountPINsVisible", accountPINsVisible);
        model.put("defaultSharedAccount", defaultSharedAccountJSONString);
        model.put("selectedAccount", selectedAccount);

        logger.debug(
                "[HP FutureSmart] Displaying account selection screen for user {} on device /{}. Selected account: #{}",
                username, deviceId, selectedAccount);

        return Response.ok(new Viewable("/select-account.jsp", model)).build();
    }

    /**
     * GET form of the print release screen, delegating to the POST handler with the query
     * deviceId.
     */
    @GET
    @Produces(MediaType.TEXT_HTML)
    @Path("print-release")
    public Response getPrintReleaseScreenUsingGet(@QueryParam(value = "deviceId") final long deviceId)
    {
        return getPrintReleaseScreen(deviceId);
    }

    @POST
    @Produces(MediaType.TEXT_HTML)
    @Path("print-release")
    public Response getPrintReleaseScreen(@FormParam(value = "deviceId") final long deviceId)
    {

        final ApplicationInfo ai = getApplicationInfo();
        final String version = ai.getMajorVersion() + "." + ai.getMinorVersion() + "." + ai.getBuildID();

        final String username = getCurrentUsernameOnDevice(deviceId);

        if (username == null) {
            logger.error("[HP FutureSmart] Access to print release screen with no user logged in, denying.");
            return getUnauthorizedResponse();
        }

        final UserDetails ud = getExtDeviceAPI().getUserDetails(deviceId, username);
        if (ud == null) {
            logger.error("[HP FutureSmart] User not found: {}", username);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        final String userBalanceFormatted = getCreditUtilities().formatBalance(ud.getBalance(), null);

        // The balance shows only for personal-only users; for example, personal allowed but
        // shared-from-list also allowed gives false.
        final boolean showUserBalance = ud.getAccountSelectionOptions().isPersonalAccountAllowed()
                && !(ud.getAccountSelectionOptions().isSharedAccountWithCodeAllowed()
                        || ud.getAccountSelectionOptions().isSharedAccountFromListAllowed());

        final Map<String, Object> model = Maps.newHashMap();
        model.put("assetTag",
                System.getProperty("pcng.dev-debug") == null ? version : Long.valueOf(System.currentTimeMillis()));
        model.put("deviceId", WebUtils.escapeForSingleQuotedJSString(String.valueOf(deviceId)));
        model.put("username", WebUtils.escapeForSingleQuotedJSString(username));
        model.put("applicationName", WebUtils.escapeForSingleQuotedJSString(getApplicationInfo().getApplicationName()));
        model.put("version", version);
        model.put("showUserBalance", showUserBalance);
        model.put("userBalanceFormatted", userBalanceFormatted);

        logger.debug("[HP FutureSmart] Displaying print release screen for user {} on device /{}", username, deviceId);

        return Response.ok(new Viewable("/print-release.jsp", model)).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("api/held-print-jobs")
    public Response getHeldPrintJobs(@QueryParam(value = "deviceId") final long deviceId,
            @QueryParam(value = "username") final String username)
    {
        // The username in the query must equal the device session's user, and a missing username
        // never matches.
        if (!isCurrentUserOnDevice(deviceId, username)) {
            logger.error("[HP FutureSmart] Held print job list requested for user {} not logged in on device /{}",
                    username, deviceId);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // A holder object is used because the lambda below can't assign a local variable; the
        // request locale stays unless the device callback replaces it.
        final AtomicReference<Locale> userLocale = new AtomicReference<>(_httpRequest.getLocale());
        try {
            getHPServiceManager().withDevice(deviceId, device ->
            {
                userLocale.set(device.getDeviceUserSession().getUserLocale());
            });
        } catch (ServiceException se) {
            logger.error("[HP FutureSmart] unable to determine locale for user", se);
        }

        // Device setting for the most jobs to list; NumberUtils.toInt returns 1000 when it is
        // absent or not an integer.
        final int displayLimit = NumberUtils.toInt(
                getExtDeviceAPI().getDeviceConfig(deviceId, "ext-device.hp.print-release.display.limit"),
                1000);
        // Fetches from offset 0 up to the display limit.
        final List<HeldPrintJob> inJobs = getExtDeviceAPI().getHeldPrintJobs(deviceId, username, 0, displayLimit);
        final List<Map<String, Object>> outJobs = Lists.newArrayListWithCapacity(inJobs.size());
        for (final HeldPrintJob inJob : inJobs) {
            final Date inJobTime = inJob.getTime();
            final String formattedTime;
            // Jobs from today show only hours and minutes, and older jobs show the date.
            if (DateTimeUtils.isToday(inJobTime)) {
                formattedTime = Formatter.formatTimeHM(inJobTime, userLocale.get());
            } else {
                formattedTime = Formatter.formatStandardDate(inJobTime, userLocale.get());
            }
            final String formattedPages;
            // Exactly one page uses the singular message; any other count, including 0, goes
            // through the plural "job-pages" pattern with the count formatted for the locale.
            if (inJob.getTotalPages() == 1) {
                formattedPages = getMessage(userLocale.get(), "job-pages-singular");
            } else {
                formattedPages = format(userLocale.get(), "job-pages",
                        Formatter.formatInteger(inJob.getTotalPages(), userLocale.get()));
            }

            final Map<String, Object> outJob = Maps.newHashMapWithExpectedSize(4);
            // The job event id is the value the client sends back in jobIds[] to release or
            // cancel.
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

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("api/held-print-jobs/release")
    public Response releaseHeldPrintJobs(@FormParam(value = "deviceId") final long deviceId,
            @FormParam(value = "username") final String username, @FormParam(value = "jobIds[]") final List<String> jobIds)
    {
        if (!isCurrentUserOnDevice(deviceId, username)) {
            logger.error("[HP FutureSmart] Job release requested for user {} not logged in on device /{}",
                    username, deviceId);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        final AtomicReference<Locale> userLocale = new AtomicReference<>(_httpRequest.getLocale());
        try {
            getHPServiceManager().withDevice(deviceId, device ->
            {
                userLocale.set(device.getDeviceUserSession().getUserLocale());
            });
        } catch (ServiceException se) {
            logger.error("[HP FutureSmart] unable to determine locale for user", se);
        }

        // The session user check above is the only guard here; which ids actually get released is
        // decided by releaseHeldPrintEvents.
        final JobReleaseResponse releaseResult = getExtDeviceAPI().releaseHeldPrintEvents(deviceId, username, jobIds);

        final Map<String, Object> response = Maps.newHashMap();
        final JobReleaseStatus status = releaseResult.status;
        response.put("status", status.name());
        // Only a failed status gets a localized text, looked up as
        // "HPFutureSmartController.ReleaseStatusCode." followed by the enum name.
        if (status != JobReleaseStatus.SUCCESS) {
            response.put("statusMessage", getMessage(userLocale.get(), "ReleaseStatusCode." + status.name()));
        }
        response.put("numJobsReleased", releaseResult.jobsReleased);
        return Response.ok(response).build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("api/held-print-jobs/cancel")
    public Response cancelHeldPrintJobs(@FormParam(value = "deviceId") final long deviceId,
            @FormParam(value = "jobIds[]") final List<String> jobIds)
    {
        // The user is taken from the device session, not from the request, so there is no username
        // parameter to compare.
        final String username = getCurrentUsernameOnDevice(deviceId);
        if (username == null) {
            logger.error("[HP FutureSmart] Job cancel requested with no user logged in on device /{}", deviceId);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // Only the jobs of the user logged in on the device can be cancelled (a limit of 0 lists them all).
        final List<String> userJobIds = Lists.newArrayList();
        for (final HeldPrintJob job : getExtDeviceAPI().getHeldPrintJobs(deviceId, username, 0, 0)) {
            userJobIds.add(job.getJobEventId());
        }
        // Requested ids that are not among the session user's held jobs are skipped silently, and
        // the response is 200 either way.
        for (final String jobId : jobIds) {
            if (userJobIds.contains(jobId)) {
                getExtDeviceAPI().cancelHeldPrintEvent(jobId);
            }
        }
        return Response.ok().build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("api/shared-accounts")
    public Response findSharedAccounts(@QueryParam(value = "deviceId") final long deviceId,
            @QueryParam(value = "username") final String username, @QueryParam(value = "search") final String search)
    {
        if (!isCurrentUserOnDevice(deviceId, username)) {
            logger.error("[HP FutureSmart] Shared account search requested for user {} not logged in on device /{}",
                    username, deviceId);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Caps both the full list and name search results at 1000 accounts.
        final int maxResults = 1000;
        List<Map<String, Object>> result = Lists.newArrayList();
        AccountSelectionOptions aso = getExtDeviceAPI().getUserAccountSelectionOptions(username, deviceId);

        // A blank search returns the user's whole shared account list, and only when picking from
        // a list is allowed.
        if (StringUtils.isBlank(search)) {
            if (aso.isSharedAccountFromListAllowed()) {
                List<SharedAccount> accounts = getExtDeviceAPI().getUserSharedAccounts(deviceId, username, false, 0,
                        maxResults);
                result.addAll(transformSharedAccountsToResponseFormat(accounts));
            }
        } else {
            // PIN search
            if (aso.isSharedAccountWithCodeAllowed()) {
                // The search text is first treated as a full account code.
                SharedAccount accountByPIN = getExtDeviceAPI().getSharedAccountByFullCode(deviceId, username, search);
                if (accountByPIN != null) {
                    result.addAll(transformSharedAccountsToResponseFormat(Lists.newArrayList(accountByPIN)));
                }
            }
            // Name Search
            if (result.isEmpty() && aso.isSharedAccountFromListAllowed()) {
                List<SharedAccount> accounts = getExtDeviceAPI().searchUserSharedAccountsByName(deviceId, username,
                        false, search, false, 0, maxResults);
                result.addAll(transformSharedAccountsToResponseFormat(accounts));
            }
        }

        return Response.ok(result).build();
    }

    @POST
    @Path("api/select-account")
    public Response selectAccount(@FormParam(value = "deviceId") final long deviceId,
            @FormParam(value = "username") final String username, @FormParam(value = "accountId") final Long accountId)
    {
        if (!isCurrentUserOnDevice(deviceId, username)) {
            logger.error("[HP FutureSmart] Account selection requested for user {} not logged in on device /{}",
                    username, deviceId);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        logger.debug(
                "[HP FutureSmart] User {} selecting account #{} on device /{}",
                username, accountId, deviceId);

        try {
            // Failures from the device service turn into a 500 with no body.
            getHPServiceManager().withDevice(deviceId, device ->
            {
                device.selectAccount(accountId);
            });
        } catch (ServiceException se) {
            logger.error("[HP FutureSmart] unable to select account #{}. Device: /{}", accountId, deviceId, se);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        return Response.ok().build();
    }

    @GET
    @Path("messages.js")
    @Produces("text/javascript")
    public String getPageMessages(@QueryParam(value = "deviceId") @DefaultValue("-1") final long deviceId)
    {

        // Try to determine the locale from device.
        AtomicReference<Locale> userLocale = new AtomicReference<>(_httpRequest.getLocale());
        try {
            getHPServiceManager().withDevice(deviceId, device ->
            {
                userLocale.set(device.getDeviceUserSession().getUserLocale());
            });
        } catch (ServiceException se) {
            logger.error("[HP FutureSmart] unable to determine locale for user", se);
        }

        final StringBuilder response = new StringBuilder();
        // The output is a JavaScript assignment, e.g.
        // window.messages={title:'Release',\r\ncancel:'Cancel'};.
        response.append("window.messages={");

        // load the page messages for the given locale
        final ResourceBundle messages = Messages.loadBundle(this.getClass(), userLocale.get());
        final Enumeration<String> keys = messages.getKeys();
        while (keys.hasMoreElements()) {
            final String key = keys.nextElement();
            // only include messages for the page
            if (!key.startsWith(PAGE_MESSAGES_PREFIX)) {
                continue;
            }

            // append a comma if this not the first entry
            if (response.length() > 17) {
                response.append(",\r\n");
            }

            // knock off the page prefix
            final String subKey = key.substring(PAGE_MESSAGES_PREFIX.length());
            final String escapedMessage = WebUtils.escapeForSingleQuotedJSString(messages.getString(key));

            response.append(subKey).append(":'").append(escapedMessage).append("'");
        }
        response.append("};");
        return response.toString();
    }

    /**
     * Null input yields an empty list, and disabled accounts are dropped, so the output can be
     * shorter than the input.
     */
    private static List<Map<String, Object>> transformSharedAccountsToResponseFormat(final List<SharedAccount> accounts)
    {
        if (accounts == null) {
            return Collections.emptyList();
        }

        final List<Map<String, Object>> response = Lists.newArrayList();
        for (final SharedAccount account : accounts) {
            if (!account.isEnabled()) {
                continue; // not valid if disabled
            }
            response.add(transformSharedAccountToResponseFormat(account));
        }
        return response;
    }

    /**
     * Builds the JSON map for one account; when there is no sub-account name or code, the parent's
     * value moves into the main field and the parent field becomes "".
     */
    private static Map<String, Object> transformSharedAccountToResponseFormat(final SharedAccount account) {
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

        final Map<String, Object> m = Maps.newHashMap();
        m.put("id", account.getAccountId());
        m.put("name", name);
        m.put("parentName", parentName);
        // Top-level accounts are truncated by their own name. Sub-accounts use "parent\sub", e.g.
        // "Marketing\Design", cut to 45 characters by SharedAccount.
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
     * Returns null when the device service throws or the session has no username; the error is
     * only logged.
     */
    @CheckForNull
    private String getCurrentUsernameOnDevice(final long deviceId)
    {
        final AtomicReference<String> username = new AtomicReference<>();

        try {
            getHPServiceManager().withDevice(deviceId, device ->
            {
                username.set(device.getDeviceUserSession().getUsername());
            });
        } catch (ServiceException se) {
            logger.error("[HP FutureSmart] unable to retrieve the currently logged in user for device /{}", deviceId,
                    se);
        }
        return username.get();
    }

    /**
     * False when nobody is logged in or when the given username is null or differs, compared
     * case-sensitively.
     */
    private boolean isCurrentUserOnDevice(final long deviceId, @Nullable final String username)
    {
        final String currentUsername = getCurrentUsernameOnDevice(deviceId);
        return currentUsername != null && currentUsername.equals(username);
    }

    /**
     * Null when no shared account is selected or the device service fails.
     */
    private Long getCurrentAccountSelectedOnDevice(final long deviceId)
    {
        final AtomicReference<Long> accountId = new AtomicReference<>();

        try {
            getHPServiceManager().withDevice(deviceId, device ->
            {
                accountId.set(device.getDeviceUserSession().getSelectedSharedAccountId());
            });
        } catch (ServiceException se) {
            logger.error("[HP FutureSmart] unable to retrieve the currently selected account for device /{}", deviceId,
                    se);
        }
        return accountId.get();
    }

    /**
     * A 401 whose body is the window-closing script, used by the two HTML screens.
     */
    protected static Response getUnauthorizedResponse()
    {
        return Response.status(Response.Status.UNAUTHORIZED).entity(ENTITY_CLOSE_WINDOW).build();
    }

    /**
     * Same as format but with no placeholder arguments.
     */
    protected String getMessage(final Locale locale, final String key)
    {
        return format(locale, key, (String[]) null);
    }

    protected String format(final Locale locale, final String key, @Nullable final String... args)
    {
        // Every key is looked up under the "HPFutureSmartController." prefix; for example,
        // "job-pages" becomes "HPFutureSmartController.job-pages".
        return Messages.getString(HPFutureSmartController.class, locale, "HPFutureSmartController." + key, args);
    }

    /**
     * Resolved again on each call from the injected servlet context; the bean getters below all
     * depend on it.
     */
    protected WebApplicationContext getContext()
    {
        return WebApplicationContextUtils.getWebApplicationContext(_servletContext);
    }

    protected ApplicationInfo getApplicationInfo()
    {
        return ApplicationInfo.getInstance();
    }

    /**
     * Beans are looked up by name and cast, so a rename in the Spring config breaks these at
     * runtime.
     */
    protected CreditUtilities getCreditUtilities()
    {
        return (CreditUtilities) getContext().getBean("creditUtilities");
    }

    protected ExtDeviceAPI getExtDeviceAPI()
    {
        // Looked up by type rather than by name.
        return getContext().getBean(ExtDeviceAPI.class);
    }

    protected HPServiceManager getHPServiceManager()
    {
        return (HPServiceManager) getContext().getBean("hpServiceManager");
    }

    protected ConfigManager getConfigManager()
    {
        return (ConfigManager) getContext().getBean("configManager");
    }
}
