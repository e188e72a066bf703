/*
 * Serves the JSON and plain-text calls the device UI makes under one internal path. These calls
 * store the screen size, page through held print jobs, page through or search shared accounts, and
 * resolve an account code to an id. Each method finds the device session from the injected request
 * and servlet context. When there is no session or no current login, it returns default values
 * instead of an error. The integration API is looked up from the Spring web application context on
 * every call.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.util.ListUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.HeldPrintJob;
import com.papercut.server.lang.ext.device.SharedAccount;

import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.text.DateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Path(JSONResource.PATH)
public class JSONResource {

    private static final Logger logger = LoggerFactory.getLogger(JSONResource.class);

    /**
     * At most this many shared accounts are fetched for a list or a search; any beyond it can't
     * appear on any page.
     */
    private static final int MAX_ACCOUNTS_LIST = 500;

    /**
     * Base path shared by all methods; each method adds its own sub-path.
     */
    public static final String PATH = "/internal/device/sharp_osa3";

    @Inject
    private ServletContext _servletContext;

    @Inject
    private HttpServletRequest _httpRequest;

    /**
     * Set the device screen dimensions
     */
    @GET
    @Path(value = "/setscreendimensions")
    public Response setScreenDimensions(
            @QueryParam("width") @DefaultValue("-1") int screenWidth,
            @QueryParam("height") @DefaultValue("-1") int screenHeight,
            @QueryParam("DeviceId") String deviceId) {
        logger.debug("> screenwidth={},screenheight={}", screenWidth, screenHeight);
        // The session is found from the injected request, so this call must come from a browser
        // that has a device session.
        SharpDeviceSession deviceSession = ControllerUtils.getDeviceSession(_httpRequest, _servletContext);
        // A missing session still answers 200 OK, so the device page sees no error.
        if (deviceSession == null) {
            logger.debug("Cannot set screen dimensions because device does not exist.");
            return Response.ok().build();
        }
        // Absent query parameters arrive as -1. The device capabilities are recomputed after each
        // dimension update.
        deviceSession.setScreenDimensions(
                ControllerUtils.getSharpManager(_servletContext),
                screenWidth, screenHeight);
        // Capabilities are refreshed through the integration API right after the new dimensions
        // are stored.
        deviceSession.setDeviceCapabilities(getExtDeviceIntegrationAPI());
        return Response.ok().build();
    }

    /**
     * Return a list of held print jobs
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(value = "/releasejoblist")
    public Map<String, Object> getReleaseJobList(
            @QueryParam("page") @DefaultValue("-1") int requestedPage,
            @QueryParam("pageSize") @DefaultValue("-1") int pageSize,
            @QueryParam("UISessionId") String sessionId,
            @QueryParam("DeviceId") String deviceId) {
        logger.debug("> releasejoblist");

        // These defaults are what the caller gets on an early return or an exception. jobs is the
        // number 0 here, and a list only on success.
        Map<String, Object> response = Maps.newHashMap();
        response.put("jobs", 0);
        response.put("page", 1);
        response.put("pages", 0);

        SharpDeviceSession deviceSession = ControllerUtils.getDeviceSession(_httpRequest, _servletContext);

        if (deviceSession != null && deviceSession.getCurrentLogin() != null) {
            try {
                // The page size is used as a divisor below, so zero or less returns the defaults.
                if (pageSize <= 0) {
                    logger.debug("Cannot return print job list for page size {}", pageSize);
                    return response;
                }

                String username = deviceSession.getCurrentLogin().getAuthenticatedUser();

                // Find pages
                int pages = (getExtDeviceIntegrationAPI().getHeldPrintJobs(
                        deviceSession.getSystemDeviceId(), username, -1, -1).size() - 1) / pageSize + 1;
                // All held jobs are fetched only to count them, with a ceiling division that
                // truncates toward zero. 25 jobs at size 10 give 24/10+1 = 3 pages, and 0 jobs
                // give -1/10+1 = 1. The requested page is clamped to 0..pages-1, so -1 becomes 0
                // and 7 becomes 2.
                int page = Math.min(pages - 1, Math.max(0, requestedPage));

                logger.debug("-- pageSize={},pages={},page={}", pageSize, pages, page);

                // Retrieve print jobs
                List<HeldPrintJob> pageJobs = getExtDeviceIntegrationAPI().getHeldPrintJobs(
                        deviceSession.getSystemDeviceId(), username, page * pageSize, pageSize);

                // Build the job list
                List<Map<String, String>> jsonJobList = Lists.newArrayListWithCapacity(pageJobs.size());
                // Only the requested window of jobs, from page*pageSize, is fetched and converted
                // into string maps.
                for (HeldPrintJob job : pageJobs) {
                    Map<String, String> jsonJob = Maps.newHashMap();
                    // The template holds only %document%, so the summary is the document name. The
                    // later replacements change it only if the name itself contains one of their
                    // placeholders.
                    String template = "%document%";
                    String summary = StringUtils.replace(
                            StringUtils.replace(
                                    StringUtils.replace(
                                            StringUtils.replace(
                                                    StringUtils.replace(
                                                            StringUtils.replace(
                                                                    template,
                                                                    "%document%",
                                                                    job.getDocumentName()),
                                                            "%user%",
                                                            job.getPrintedByUser()),
                                                    "%pages%",
                                                    String.valueOf(job.getTotalPages())),
                                            "%time%",
                                            DateFormat.getTimeInstance(DateFormat.SHORT).format(job.getTime())),
                                    "%cost%",
                                    job.getFormattedJobCost()),
                            "%client%",
                            job.getClientMachine());
                    // abbreviate counts its ellipsis in the width, so summaries never exceed 40
                    // characters and document names never exceed 15.
                    jsonJob.put("summary", StringUtils.abbreviate(summary, 40));
                    jsonJob.put("pages", String.valueOf(job.getTotalPages()));
                    jsonJob.put("clientMachine", job.getClientMachine());
                    jsonJob.put("documentName", StringUtils.abbreviate(job.getDocumentName(), 15));
                    jsonJob.put("formattedCost", job.getFormattedJobCost());
                    jsonJob.put("printedByUser", job.getPrintedByUser());
                    jsonJob.put("printJobId", job.getJobEventId());
                    // The time is formatted in the short style of the server's default locale, the
                    // same style the summary uses.
                    jsonJob.put("time", DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(job.getTime()));
                    jsonJobList.add(jsonJob);
                }
                response.put("jobs", jsonJobList);
                response.put("page", page);
                response.put("pages", pages);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
            return response;
        } else {
            logger.debug("Cannot return print job list because device or login does not exist. Device: {}", deviceSession);
        }

        return response;
    }

    /**
     * Return the full account list or a search account list
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(value = "/accountlist")
    public Map<String, Object> getAccountList(
            @QueryParam("searchtext") String searchText,
            @QueryParam("page") @DefaultValue("-1") int requestedPage,
            @QueryParam("pageSize") @DefaultValue("-1") int pageSize,
            @QueryParam("UISessionId") String sessionId,
            @QueryParam("DeviceId") String deviceId) {
        logger.debug("> accountlist");
        logger.debug("-- pageSize={},searchtext={}", pageSize, searchText);

        Map<String, Object> response = Maps.newHashMap();
        // Defaults as in the job list: accounts is the number 0 unless a list is built.
        response.put("accounts", 0);
        response.put("page", 1);
        response.put("pages", 0);

        SharpDeviceSession deviceSession = ControllerUtils.getDeviceSession(_httpRequest, _servletContext);

        if (deviceSession != null && deviceSession.getCurrentLogin() != null) {
            // Browsing accounts counts as activity on the session. The update holds the session's
            // lock so it doesn't interleave with other code that locks on the session.
            synchronized (deviceSession) {
                deviceSession.updateActivity();
            }
            // Used only for the debug log of how long the call took.
            long startTime = System.currentTimeMillis();
            try {
                if (pageSize <= 0) {
                    logger.debug("Cannot return account list for page size {}", pageSize);
                    return response;
                }

                String username = deviceSession.getCurrentLogin().getAuthenticatedUser();
                // The user's selection options decide whether the personal account and the shared
                // account list are offered.
                AccountSelectionOptions acctSelOpt = getExtDeviceIntegrationAPI().getUserAccountSelectionOptions(
                        username, deviceSession.getSystemDeviceId());

                int pages;
                int page;
                List<SharedAccount> pageAccounts = Lists.newArrayList();

                // Page 0 contains personal account if allowed
                if (searchText == null) {
                    if (acctSelOpt.isPersonalAccountAllowed()) {
                        List<SharedAccount> allAccounts = acctSelOpt.isSharedAccountFromListAllowed()
                                ? getExtDeviceIntegrationAPI().getUserSharedAccounts(
                                deviceSession.getSystemDeviceId(), username, false, 0, MAX_ACCOUNTS_LIST)
                                : Collections.emptyList();

                        // Adjust pagination for the personal account on the first page
                        pages = (allAccounts.size() - 1 + 1) / pageSize + 1;
                        // The personal account takes the first slot of page 0. With 19 shared
                        // accounts at size 10 there are 20 entries and 19/10+1 = 2 pages. Page 0
                        // holds the personal account and accounts 0..8; page 1 starts at offset
                        // 10-1 = 9 and holds accounts 9..18.
                        page = Math.min(pages - 1, Math.max(0, requestedPage));

                        if (page == 0) {
                            // On the first page retrieve one account less
                            pageAccounts.add(null); // null is the custom way to identify the personal account
                            // The null entry stands for the personal account, and only pageSize -
                            // 1 shared accounts fit beside it.
                            pageAccounts.addAll(ListUtils.applyOffsetAndLimit(allAccounts, page * pageSize, pageSize - 1));
                        } else {
                            // On other pages take into account the fact one account is missing from previous page
                            pageAccounts.addAll(ListUtils.applyOffsetAndLimit(allAccounts, page * pageSize - 1, pageSize));
                        }
                    } else if (acctSelOpt.isSharedAccountFromListAllowed()) {
                        List<SharedAccount> allAccounts = getExtDeviceIntegrationAPI().getUserSharedAccounts(
                                deviceSession.getSystemDeviceId(), username, false, 0, MAX_ACCOUNTS_LIST);

                        // Without a personal account, paging is plain ceiling division; an empty
                        // list still gives one empty page.
                        pages = (allAccounts.size() - 1) / pageSize + 1;
                        page = Math.min(pages - 1, Math.max(0, requestedPage));
                        pageAccounts.addAll(ListUtils.applyOffsetAndLimit(allAccounts, page * pageSize, pageSize));
                    } else {
                        // With neither the personal account nor the shared list allowed, no page
                        // is returned.
                        pages = 0;
                        page = 0;
                    }
                } else if (searchText.isEmpty()) {
                    // Do not return any account
                    pages = 0;
                    page = 0;
                } else if (acctSelOpt.isSharedAccountFromListAllowed()) {
                    List<SharedAccount> allAccounts = getExtDeviceIntegrationAPI().searchUserSharedAccountsByName(
                            deviceSession.getSystemDeviceId(), username, false, searchText, false, 0, MAX_ACCOUNTS_LIST);

                    pages = (allAccounts.size() - 1) / pageSize + 1;
                    page = Math.min(pages - 1, Math.max(0, requestedPage));
                    pageAccounts.addAll(ListUtils.applyOffsetAndLimit(allAccounts, page * pageSize, pageSize));
                } else {
                    pages = 0;
                    page = 0;
                }

                // Store returned accounts
                List<Map<String, Object>> jsonAccountList = Lists.newArrayListWithCapacity(pageAccounts.size());
                for (SharedAccount pageAccount : pageAccounts) {
                    // The null entry is sent as JSON null, which marks the personal account for
                    // the page.
                    if (pageAccount == null) {
                        jsonAccountList.add(null);
                    } else {
                        Map<String, Object> jsonAccount = Maps.newHashMap();
                        jsonAccount.put("enabled", pageAccount.isEnabled());
                        // The account id is sent as a string, and the name is the account's
                        // truncated full name with a limit of 100.
                        jsonAccount.put("sharedAccountId", String.valueOf(pageAccount.getAccountId()));
                        jsonAccount.put("fullAccountName", pageAccount.getTruncatedAccountFullName(100));
                        jsonAccountList.add(jsonAccount);
                    }
                }
                logger.debug("-- list size={},pages={},page={}", jsonAccountList.size(), pages, page);
                logger.debug("Call duration={} seconds", (System.currentTimeMillis() - startTime) / 1000.0);

                response.put("accounts", jsonAccountList);
                response.put("page", page);
                response.put("pages", pages);
            } catch (Exception ex) {
                // An exception is logged and the default response is returned, because results are
                // only put in after the list is built.
                logger.error(ex.getMessage(), ex);
            }
            return response;
        } else {
            logger.debug("Cannot return account list because device or login does not exist. Device: {}", deviceSession);
        }

        return response;
    }

    /**
     * Return an account by code
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path(value = "/accountbycode")
    public String getAccountByCode(
            @QueryParam("code") String code,
            @QueryParam("UISessionId") String sessionId,
            @QueryParam("DeviceId") String deviceId) {
        logger.debug("> accountbycode");

        SharpDeviceSession deviceSession = ControllerUtils.getDeviceSession(_httpRequest, _servletContext);

        // The id is returned only for an existing, enabled account. A disabled or unknown code, an
        // exception, or no login all return an empty string.
        if (deviceSession != null && deviceSession.getCurrentLogin() != null) {
            try {
                String username = deviceSession.getCurrentLogin().getAuthenticatedUser();
                SharedAccount account = getExtDeviceIntegrationAPI().getSharedAccountByFullCode(
                        deviceSession.getSystemDeviceId(), username, code);
                if (account != null && account.isEnabled()) {
                    logger.debug("-- account={}", account);
                    return String.valueOf(account.getAccountId());
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        } else {
            logger.debug("Cannot return account by code because device or login does not exist. Device: {}",
                    deviceSession);
        }

        return "";
    }

    // Helper methods

    private ExtDeviceIntegrationAPI getExtDeviceIntegrationAPI() {
        // The API bean is looked up by name on every call, using the injected servlet context.
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
        return (ExtDeviceIntegrationAPI) ctx.getBean("extDeviceIntegrationAPI");
    }
}
