/*
 * Serves JSON and plain-text endpoints that a Sharp device's browser UI calls to record its screen
 * size and to fetch the logged-in user's held print jobs and selectable shared accounts, one page
 * at a time. Each endpoint first resolves the device session from the current request through
 * ControllerUtils. The list and lookup endpoints also require a current login, whose authenticated
 * user name goes to the integration API bean taken from the Spring web context. The list endpoints
 * pre-fill their response with empty defaults, so a missing session, a missing login or an
 * exception during the lookup still yields a well-formed reply.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.AccountSelectionOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.HeldPrintJob;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.SharedAccount;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.util.ListUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.DateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Root path of the resource; the PATH constant below repeats the same string for code that needs
 * it as a value.
 */
@Path("/internal/device/sharp_osa3")
public class JSONResource {

    private static final Log logger = LogFactory.getLog(JSONResource.class);

    public static final String PATH = "/internal/device/sharp_osa3";

    /**
     * Both fields are injected by JAX-RS. The request is what ControllerUtils uses to find the
     * device session, and the servlet context is where the Spring application context is looked
     * up.
     */
    @Context
    private ServletContext _servletContext;

    @Context
    private HttpServletRequest _httpRequest;

    /**
     * Stores both query values on the device session. A parameter that is absent arrives as the -1
     * default and is stored unchanged. Nothing is returned either way, so the caller cannot tell
     * whether a session was found.
     */
    @GET
    @Path("/setscreendimensions")
    public void setScreenDimensions(
            @QueryParam("width") @DefaultValue("-1") int screenWidth,
            @QueryParam("height") @DefaultValue("-1") int screenHeight,
            @QueryParam("DeviceId") String deviceId) {

        logger.debug("> screenwidth=" + screenWidth + ",screenheight=" + screenHeight);
        SharpDeviceSession deviceSession = ControllerUtils.getDeviceSession(_httpRequest, _servletContext);
        if (deviceSession == null) {
            logger.debug("Cannot set screen dimensions because device does not exist.");
            return;
        }
        deviceSession.setScreenWidth(screenWidth);
        deviceSession.setScreenHeight(screenHeight);
    }

    /**
     * Like setscreendimensions but updates only the height, leaving the stored width as it was.
     */
    @GET
    @Path("/setscreenheight")
    public void setScreenHeight(
            @QueryParam("height") @DefaultValue("-1") int screenHeight,
            @QueryParam("DeviceId") String deviceId) {

        logger.debug("> screenheight=" + screenHeight);
        SharpDeviceSession deviceSession = ControllerUtils.getDeviceSession(_httpRequest, _servletContext);
        if (deviceSession == null) {
            logger.debug("Cannot set screen height because device does not exist.");
            return;
        }
        deviceSession.setScreenHeight(screenHeight);
    }

    /**
     * Returns one page of the current user's held jobs as jobs, page and pages, where page is
     * zero-based and clamped into range. The full list is fetched once just to count it, then
     * fetched again with an offset and limit for the chosen page.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/releasejoblist")
    public Map<String, Object> getReleaseJobList(
            @QueryParam("page") @DefaultValue("-1") int requestedPage,
            @QueryParam("pageSize") @DefaultValue("-1") int pageSize,
            @QueryParam("UISessionId") String sessionId,
            @QueryParam("DeviceId") String deviceId) {

        logger.debug("> releasejoblist");

        final Map<String, Object> response = Maps.newHashMap();

        // Defaults returned when there is no session or login, or when the lookup throws: jobs is
        // the number 0 rather than a list, and page is 1 although successful replies count pages
        // from zero.
        response.put("jobs", Integer.valueOf(0));
        response.put("page", Integer.valueOf(1));
        response.put("pages", Integer.valueOf(0));

        final SharpDeviceSession deviceSession = ControllerUtils.getDeviceSession(_httpRequest, _servletContext);
        if ((deviceSession != null) && (deviceSession.getCurrentLogin() != null)) {
            try {
                final String username = deviceSession.getCurrentLogin().getAuthenticatedUser();

                // Get total job count
                final int pages = (getExtDeviceIntegrationAPI().
                        getHeldPrintJobs(deviceSession.getSystemDeviceId(), username, -1, -1).size() - 1) / pageSize + 1;
                // The pages value above is a ceiling division that never drops below one: with 12
                // held jobs and pageSize 5, (12-1)/5+1 = 3, and with no jobs (0-1)/5 truncates to
                // 0, giving 1. A requested page of 7 becomes min(2, 7) = 2 and a negative one
                // becomes 0.
                final int page = Math.min(pages - 1, Math.max(0, requestedPage));

                logger.debug("-- pageSize=" + pageSize + ",pages=" + pages + ",page=" + page);

                // Fetches just the chosen page, at offset page * pageSize with limit pageSize; for
                // page 2 of size 5 that is offset 10, limit 5.
                final List<HeldPrintJob> pageJobs =
                        getExtDeviceIntegrationAPI()
                                .getHeldPrintJobs(
                                        deviceSession.getSystemDeviceId(), username,
                                        page * pageSize, pageSize);

                List<Map<String, String>> jsonJobList = Lists.newArrayListWithCapacity(pageJobs.size());
                for (int i = 0; i < pageJobs.size(); i++) {
                    HeldPrintJob job = pageJobs.get(i);
                    Map<String, String> jsonJob = Maps.newHashMap();

                    // The template holds only the document placeholder, so the chained
                    // replacements leave just the document name. The user, pages, time, cost and
                    // client replacements find nothing to replace unless the template gains those
                    // tokens.
                    final String template = "%document%";

                    String summary =
                            StringUtils.replace(
                                    StringUtils.replace(
                                            StringUtils.replace(
                                                    StringUtils.replace(
                                                            StringUtils.replace(
                                                                    StringUtils
                                                                            .replace(
                                                                                    template,
                                                                                    "%document%",
                                                                                    job.getDocumentName()),
                                                                    "%user%",
                                                                    job.getPrintedByUser()),
                                                            "%pages%",
                                                            String.valueOf(job.getTotalPages())),
                                                    "%time%",
                                                    DateFormat.getTimeInstance(DateFormat.SHORT)
                                                            .format(job.getTime())),
                                            "%cost%", job.getFormattedJobCost()), "%client%",
                                    job.getClientMachine());
                    // abbreviate cuts any text longer than 40 characters to 37 characters plus
                    // three dots. documentName is cut to 15 the same way, while the other fields
                    // go out in full.
                    jsonJob.put("summary", StringUtils.abbreviate(summary, 40));
                    jsonJob.put("pages", String.valueOf(job.getTotalPages()));
                    jsonJob.put("clientMachine", job.getClientMachine());
                    jsonJob.put("documentName", StringUtils.abbreviate(job.getDocumentName(), 15));
                    jsonJob.put("formattedCost", job.getFormattedJobCost());
                    jsonJob.put("printedByUser", job.getPrintedByUser());
                    jsonJob.put("printJobId", job.getJobEventId());
                    // Formatted with the short time style in the JVM's default locale, the same
                    // locale the summary's time token would use.
                    jsonJob.put("time",
                            DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
                                    .format(job.getTime()));

                    jsonJobList.add(jsonJob);
                }
                // Results are written only after every job has been converted, so an exception
                // partway through leaves the default response untouched.
                response.put("jobs", jsonJobList);
                response.put("page", page);
                response.put("pages", pages);

            } catch (Exception ex) {
                // The error is logged and swallowed; the caller still receives the defaults.
                logger.error(ex, ex);
            }
        } else {
            logger.debug("Cannot return print job list because device or login does not exist. Device: " + deviceSession);
        }
        return response;
    }



    /**
     * Returns one page of shared accounts as accounts, page and pages. A null searchtext browses
     * every account the user may charge to, an empty one yields no accounts, and any other text
     * searches by name. When personal charging is allowed, a null entry at the top of page 0
     * stands for the personal account.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/accountlist")
    public Map<String, Object> getAccountList(
            @QueryParam("searchtext") String searchText,
            @QueryParam("page") @DefaultValue("-1") int requestedPage,
            @QueryParam("pageSize") @DefaultValue("-1") int pageSize,
            @QueryParam("UISessionId") String sessionId,
            @QueryParam("DeviceId") String deviceId) {

        logger.debug("> accountlist");
        logger.debug("-- pageSize=" + pageSize + ",searchtext=" + searchText);

        final Map<String, Object> response = Maps.newHashMap();
        response.put("accounts", Integer.valueOf(0));
        response.put("page", Integer.valueOf(1));
        response.put("pages", Integer.valueOf(0));

        final SharpDeviceSession deviceSession = ControllerUtils.getDeviceSession(_httpRequest, _servletContext);
        if ((deviceSession != null) && (deviceSession.getCurrentLogin() != null)) {
            // Updates the session's activity while holding the session's monitor, before the
            // account lookups whose duration is logged below.
            synchronized (deviceSession) {
                deviceSession.updateActivity();
            }

            long startTime = System.currentTimeMillis();
            try {
                int pages;
                int page;

                String username = deviceSession.getCurrentLogin().getAuthenticatedUser();
                AccountSelectionOptions acctSelOpt =
                        getExtDeviceIntegrationAPI().getUserAccountSelectionOptions(username);

                // Null elements in this list mark the personal account entry and are carried
                // through to the JSON output.
                List<SharedAccount> pageAccounts = Lists.newArrayListWithCapacity(pageSize);
                if (searchText == null) {
                    if (acctSelOpt.isChargePersonal()) {
                        final List<SharedAccount> allAccounts;
                        if (acctSelOpt.isChargeSharedAccountFromList()) {
                            allAccounts = getExtDeviceIntegrationAPI().
                                    getUserSharedAccounts(username, false, -1, -1);
                        } else {
                            // Personal charging without list selection leaves only the personal
                            // entry: pages works out to 1, and page 0 holds a single null.
                            allAccounts = Collections.emptyList();
                        }
                        // add personal account entry
                        pages = (allAccounts.size() - 1 + 1) / pageSize + 1;
                        // The personal entry counts as one extra item, hence size - 1 + 1. With 9
                        // shared accounts and pageSize 5, pages = 9/5 + 1 = 2.
                        page = Math.min(pages - 1, Math.max(0, requestedPage));

                        // Page 0 holds the personal entry plus pageSize - 1 accounts, and later
                        // pages step back one place to allow for it. With pageSize 5, page 0 shows
                        // null and accounts 0 to 3, and page 1 starts at offset 1*5-1 = 4 and
                        // shows accounts 4 to 8.
                        if (page == 0) {
                            pageAccounts.add(null); // indicate personal account entry
                            // shift list by one to make place for personal account entry
                            pageAccounts.addAll(
                                    ListUtils.applyOffsetAndLimit(allAccounts, page * pageSize, pageSize - 1));
                        } else {
                            pageAccounts.addAll(
                                    ListUtils.applyOffsetAndLimit(allAccounts, page * pageSize - 1, pageSize));
                        }

                    } else {
                        if (acctSelOpt.isChargeSharedAccountFromList()) {
                            // no personal entry

                            List<SharedAccount> allAccounts = getExtDeviceIntegrationAPI().
                                    getUserSharedAccounts(username, false, -1, -1);

                            // Plain ceiling division with no personal entry, keeping the same
                            // minimum of one page as the job list.
                            pages = (allAccounts.size() - 1) / pageSize + 1;
                            page = Math.min(pages - 1, Math.max(0, requestedPage));

                            pageAccounts.addAll(
                                    ListUtils.applyOffsetAndLimit(allAccounts, page * pageSize, pageSize));
                        } else {
                            // The user may charge neither personally nor from a list, so the reply
                            // carries an empty account list and zero pages.
                            pages = 0;
                            page = 0;
                        }
                    }
                } else if ("".equals(searchText)) {
                    // An empty search string returns no accounts rather than the full list; only
                    // null means browse.
                    pages = 0;
                    page = 0;
                } else {
                    // A name search is run only when the user may pick shared accounts from a
                    // list, and its results are paged the same way as browsing.
                    if (acctSelOpt.isChargeSharedAccountFromList()) {
                        // search
                        List<SharedAccount> allAccounts = getExtDeviceIntegrationAPI().searchUserSharedAccountsByName(
                                username, false, searchText, false, -1, -1);

                        pages = (allAccounts.size() - 1) / pageSize + 1;
                        page = Math.min(pages - 1, Math.max(0, requestedPage));

                        pageAccounts.addAll(
                                ListUtils.applyOffsetAndLimit(allAccounts, page * pageSize, pageSize));
                    } else {
                        pages = 0;
                        page = 0;
                    }
                }

                List<Map<String, Object>> jsonAccountList =
                        Lists.newArrayListWithCapacity(pageAccounts.size());
                for (int i = 0; i < pageAccounts.size(); i++) {
                    if (pageAccounts.get(i) == null) {
                        // personal account entry
                        jsonAccountList.add(null); // indicate to JS client that's a personal entry
                    } else {
                        // Each shared account becomes enabled, its id as a string, and its full
                        // name truncated to 100 characters.
                        SharedAccount account = pageAccounts.get(i);
                        Map<String, Object> jsonAccount = Maps.newHashMap();
                        jsonAccount.put("enabled", account.isEnabled());
                        jsonAccount.put("sharedAccountId", String.valueOf(account.getAccountId()));
                        jsonAccount.put("fullAccountName", account.getTruncatedAccountFullName(100));
                        jsonAccountList.add(jsonAccount);
                    }
                }

                logger.debug("-- list size=" + jsonAccountList.size() + ",pages=" + pages + ",page=" + page);
                logger.debug("Call duration=" + (System.currentTimeMillis() - startTime) / 1000.0 + " seconds");

                // Written only after the whole page is built, so an exception anywhere above
                // leaves the defaults in place.
                response.put("accounts", jsonAccountList);
                response.put("page", page);
                response.put("pages", pages);
            } catch (Exception ex) {
                logger.error(ex, ex);
            }
        } else {
            logger.debug("Cannot return account list because device or login does not exist. Device: " + deviceSession);
        }
        return response;

    }

    /**
     * Resolves a full account code to the account id as plain text. Returns the empty string when
     * the account is not found or is disabled, when the lookup throws, and when there is no
     * session or login, so the client only has to test for empty.
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/accountbycode")
    public String getAccountByCode(
            @QueryParam("code") String code,
            @QueryParam("UISessionId") String sessionId,
            @QueryParam("DeviceId") String deviceId) {

        logger.debug("> accountbycode");

        final SharpDeviceSession deviceSession = ControllerUtils.getDeviceSession(_httpRequest, _servletContext);
        if ((deviceSession != null) && (deviceSession.getCurrentLogin() != null)) {
            try {
                String username = deviceSession.getCurrentLogin().getAuthenticatedUser();
                SharedAccount account = getExtDeviceIntegrationAPI().getSharedAccountByFullCode(username, code);
                if ((account == null) || !account.isEnabled()) {
                    return "";
                }

                logger.debug("-- account=" + account);
                return String.valueOf(account.getAccountId());
            } catch (Exception ex) {
                logger.error(ex, ex);
            }
        } else {
            logger.debug("Cannot return account by code because device or login does not exist. Device: " + deviceSession);
        }
        return "";
    }

    /**
     * Looks up the integration API by bean name in the Spring web application context on every
     * call; nothing is cached in the resource.
     */
    private ExtDeviceIntegrationAPI getExtDeviceIntegrationAPI() {
        final WebApplicationContext ctx = WebApplicationContextUtils
                .getWebApplicationContext(_servletContext);
        return (ExtDeviceIntegrationAPI) ctx.getBean("extDeviceIntegrationAPI");
    }

}
