/*
 * Serves the JSON, text and zip endpoints behind the admin web UI: license and support details,
 * cloud notices, device status, diagnostic file download, Universal Print enabling, device
 * auto-setup tasks and home-directory delivery tests. Most endpoints begin with
 * validateSecurityAndConfigure, which runs the admin UI security check with the logged-in
 * requirement switched on; the diagnostic download runs the check with it off and then asserts an
 * access right itself. Service beans come from two places: some are injected fields, and the
 * others are fetched from the Spring web application context through the servlet context on every
 * call. The license endpoint builds its result inside a transaction, and print-option enabling
 * runs under the visit's user as the session user.
 */
package biz.brarorex.pcng.webservices.rest.resources;

import biz.brarorex.pcng.delivery.DeliveryUtils;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ExternalUrlManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.LicenseWarningsUtil;
import biz.brarorex.pcng.service.SessionManager;
import biz.brarorex.pcng.service.SsoManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.cloudnotice.CloudNotice;
import biz.brarorex.pcng.service.cloudnotice.CloudNoticeFetcher;
import biz.brarorex.pcng.service.cloudnotice.HtmlRenderedCloudNotice;
import biz.brarorex.pcng.service.cloudnotice.MarkdownToHtmlRenderer;
import biz.brarorex.pcng.service.device.autosetup.DeviceAutoSetupManager;
import biz.brarorex.pcng.service.device.autosetup.Status;
import biz.brarorex.pcng.service.device.autosetup.StatusEnum;
import biz.brarorex.pcng.service.device.autosetup.sharp.SharpAutoSetupParams;
import biz.brarorex.pcng.service.diagnostics.DiagnosticFileGenerator;
import biz.brarorex.pcng.service.impl.SupportInfo;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;
import biz.brarorex.pcng.service.universalprint.UniversalPrintManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.PlatformInfo;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.util.WebUtils;
import biz.brarorex.pcng.webservices.rest.model.ApplicationLicenceWarning;
import biz.brarorex.pcng.webservices.rest.model.ApplicationLicense;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.papercut.server.lang.service.SystemDefaultLocaleManager;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.annotation.Resource;
import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * REST resource for the admin UI pages
 */
@Resource
@Path(AdminUIResource.PATH)
public class AdminUIResource {
    private static final Logger logger = LoggerFactory.getLogger(AdminUIResource.class);

    /**
     * The relative path to this resource from the REST or application root path.
     */
    public static final String PATH = "/internal/adminui";
    
    /**
     * Used twice: as the logged error text and as the plain-text body of the 403 that
     * fetchDiagnosticFiles returns when demo mode is on.
     */
    public static final String DEMO_MODE_DIAGNOSTIC_ZIP_FILE_DOWNLOAD_ERROR = "The diagnostic zip file cannot be fetched in demo mode.";

    /**
     * Only the getXxx lookup helpers at the end of the class read this, to locate the Spring web
     * application context.
     */
    @Inject
    private ServletContext servletContext;

    @Inject
    private HttpServletRequest httpRequest;

    @Inject
    private HttpServletResponse httpResponse;

    @Inject
    private TransactionHelper transactionHelper;

    /**
     * The admin UI visit of the caller; it supplies the user name for the diagnostic download log
     * entry and for withCurrentSessionUser, and getVisit marks it as possibly null.
     */
    @Inject
    private Visit visit;

    @Inject
    private ApplicationLogManager appLogManager;

    @Inject
    private UniversalPrintManager universalPrintManager;

    @Inject
    private ExternalUrlManager externalUrlManager;

    @Inject
    private UserManager userManager;
    
    @Inject
    private CloudNoticeFetcher cloudNoticeFetcher;

    @Inject
    private MarkdownToHtmlRenderer markdownToHtmlRenderer;

    @Inject
    private DiagnosticFileGenerator diagnosticFileGenerator;

    /**
     * Chooses the support-info URL in two cases. If cached support info exists for the license,
     * prefetch=true yields an empty URL and prefetch=false yields this resource's
     * cached-support-info endpoint. If nothing is cached, the external support-info URL is
     * returned whatever prefetch says. The URL, the license warnings and the application, config,
     * server and platform details are then combined into one ApplicationLicense.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/applicationlicense")
    public ApplicationLicense getAppLicense(@QueryParam("prefetch") @DefaultValue("false") final boolean prefetch) {
        validateSecurityAndConfigure();

        logger.debug("Get support/license info: prefetch={}", prefetch);

        return transactionHelper
                .runInTransaction(
                        (TransactionHelper.InTxnRunnable<ApplicationLicense>) () -> {
                            // The license is read once and used for the cache check, the warnings
                            // and the result, so all three see the same license inside this
                            // transaction.
                            final LicenseManager.License license = getLicenseManager().getLicenceWithoutChecks();

                            String supportInfoUrl;
                            if (getSupportInfo().hasCachedSupportInfo(license)) {
                                // This is getCachedSupportInfoJSON below: PATH plus
                                // "/cached-support-info", reached under the /rpc/api/rest prefix.
                                supportInfoUrl = prefetch ? "" : "/rpc/api/rest/internal/adminui/cached-support-info";
                            } else {
                                supportInfoUrl = externalUrlManager.getUrl(ExternalUrlManager.URLType.SupportInfo,
                                        true);
                            }

                            logger.debug("Support info URL: {}", supportInfoUrl);

                            final List<ApplicationLicenceWarning> warnings = getApplicationLicenceWarnings(license);

                            return new ApplicationLicense(ApplicationInfo.getInstance(), license, getConfigManager(),
                                    ServerConfig.getInstance(), PlatformInfo.getPlatformInfo(), supportInfoUrl,
                                    warnings);
                        });
    }

    /**
     * Collects the inputs LicenseWarningsUtil needs. The map gets one entry per URLType value,
     * true when externalUrlManager has a URL for that type. The user count goes in as a supplier,
     * so it is not computed here.
     */
    private List<ApplicationLicenceWarning> getApplicationLicenceWarnings(LicenseManager.License license) {
        final Map<ExternalUrlManager.URLType, Boolean> urlAvailability = Stream.of(ExternalUrlManager.URLType.values())
                .collect(Collectors.toMap(Function.identity(), externalUrlManager::hasUrl));

        return LicenseWarningsUtil.getLicenceWarnings(license,
                getSubscriptionsStateManager().getState(),
                getSystemDefaultLocaleManager().getDefaultLocale(),
                () -> userManager.countUsersWithAccount(null),
                urlAvailability,
                getSsoManager());
    }

    /**
     * Fetches notices for the application brand, the version with build metadata, the caller's
     * locale and the "global" scope. Each notice is wrapped in an HtmlRenderedCloudNotice together
     * with the shared Markdown renderer. An empty fetch gives an empty list.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/notices")
    public List<HtmlRenderedCloudNotice> getCloudNotices() {
        validateSecurityAndConfigure();

        final ApplicationInfo appInfo = ApplicationInfo.getInstance();
        final List<CloudNotice> notices = cloudNoticeFetcher
                .fetch(appInfo.getApplicationBrand(), appInfo.getVersionWithBuildMetadata(), getUserLocale(), "global");

        return notices.stream()
                .map(cloudNotice -> new HtmlRenderedCloudNotice(cloudNotice, markdownToHtmlRenderer))
                .collect(Collectors.toList());
    }

    /**
     * Supports JSONP. An empty callback returns the cached JSON unchanged; a callback "cb" returns
     * "cb(<json>);". The callback is HTML-escaped before it is echoed back.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/cached-support-info")
    public String getCachedSupportInfoJSON(@QueryParam("callback") @DefaultValue("") String jsonpCallback) {
        validateSecurityAndConfigure();

        final String info = getSupportInfo().getCachedSupportInfoJSON();
        return jsonpCallback.isEmpty() ? info : HtmlUtils.htmlEscape(jsonpCallback) + "(" + info + ");";
    }

    /**
     * Always returns the same four keys: text, lastUpdated, warning and remoteLogging. For an
     * unknown ID, text names the ID, lastUpdated holds the current epoch milliseconds as a number,
     * warning is empty and remoteLogging is false. For a known device, lastUpdated is a date-time
     * string formatted for the request locale.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/device/{deviceId}/status")
    public Map<String, Object> getDeviceStatus(@PathParam("deviceId") final long deviceId) {
        validateSecurityAndConfigure();

        final Map<String, Object> r = Maps.newHashMapWithExpectedSize(3);
        final ExtDeviceStatus status = getExtDeviceManager().getDeviceStatus(deviceId);
        if (status == null) {
            r.put("text", "No device with ID: " + deviceId);
            r.put("lastUpdated", System.currentTimeMillis());
            r.put("warning", "");
            r.put("remoteLogging", false);
        } else {
            // This reads the same request attribute that getUserLocale reads, taken straight from
            // the injected request.
            final Locale locale = (Locale) httpRequest.getAttribute("locale");
            r.put("text", status.getDisplayStringWithDetails(locale, "\n"));
            // The status update time goes into a Date, so it is read as milliseconds since the
            // epoch, then formatted in the request locale.
            r.put("lastUpdated", Formatter.formatStandardDateTime(new Date(status.getStatusUpdateTime()), locale));
            r.put("warning", status.getWarningDescription());
            r.put("remoteLogging", status.isRemoteLogging());
        }
        return r;
    }

    /**
     * Checks run in a fixed order: the admin UI security check without the logged-in flag, then
     * the CanAccessOptionsSection right, then the demo-mode block. Demo mode returns 403 with a
     * text message. If the generator throws, the caller gets a 500 with no body and the details go
     * to the server log only. On success the zip stream is returned as an attachment under the
     * generator's file name.
     */
    @GET
    @Produces("application/zip")
    @Path("/diagnostic-files")
    public Response fetchDiagnosticFiles(
            @QueryParam("jettyDiagnostics") @DefaultValue("false") final Boolean jettyDiagnostics) {
        WebUtils.validateAdminUISecurityAndConfigureRequest(httpRequest, httpResponse, false);
        final Visit visit = this.getVisit();
        WebUtils.assertAccessRights(visit, AccessRight.CanAccessOptionsSection);

        if (getConfigManager().getBoolean("demo.enabled", false)) {
            logger.error(DEMO_MODE_DIAGNOSTIC_ZIP_FILE_DOWNLOAD_ERROR);
            return Response.status(Response.Status.FORBIDDEN)
                           .entity(DEMO_MODE_DIAGNOSTIC_ZIP_FILE_DOWNLOAD_ERROR)
                           .type(MediaType.TEXT_PLAIN)
                           .build();
        }

        final DiagnosticFileGenerator.DiagnosticFileStream diagResponse;
        try {
            diagResponse = diagnosticFileGenerator.getZippedDiagnosticFilesStream(jettyDiagnostics);
        } catch (Exception e) {
            logger.error("Unable to fetch diagnostic zip file.", e);
            return Response.serverError().type(MediaType.TEXT_PLAIN).build();
        }

        // The application log entry is written only after the stream has been obtained, so failed
        // or blocked attempts are not recorded as downloads.
        appLogManager.logInfo(getClass(), "AdminUIResource.diagnostic-download", new String[]{visit.getUserName()});

        // A "fileDownload=true" cookie with path "/" and no domain is sent with the zip response.
        final NewCookie fdCookie = new NewCookie(new Cookie("fileDownload", "true", "/", null));

        return Response.ok(diagResponse.getStream())
                .header("content-disposition", WebUtils.contentDispositionAttachmentValue(diagResponse.getName()))
                .cookie(fdCookie)
                .build();
    }

    /**
     * Only the option "up", compared case-insensitively, has an effect: it enables Universal
     * Print. Any other option passes the security and CanAccessUniversalPrintSection checks, does
     * nothing, and still gets the empty success response of a void JAX-RS method.
     */
    @POST
    @Path("/{option}/enable")
    public void enablePrintOption(@PathParam("option") String option) {
        validateSecurityAndConfigure();
        WebUtils.assertAccessRights(this.getVisit(), AccessRight.CanAccessUniversalPrintSection);

        // a function is used as an argument to ensure that the code is run in the expected session
        withCurrentSessionUser(() -> {
            if (StringUtils.equalsIgnoreCase("up", option)) {
                universalPrintManager.setEnabled(true);
            }
            return null;
        });
    }

    /**
     * Packs the form fields into SharpAutoSetupParams; note that hostedOn goes to the constructor
     * after the password. On success the new task ID is returned as plain text. Any exception
     * becomes a 400 whose plain-text body is the exception message. The debug log leaves out the
     * password.
     */
    @POST
    @Path("/device/auto-setup/begin-task")
    @Produces(MediaType.APPLICATION_JSON)
    public Response invokeDeviceAutoSetup(
            @FormParam("deviceType") final String deviceType,
            @FormParam("deviceName") final String deviceName,
            @FormParam("hostNameIp") final String hostNameIp,
            @FormParam("hostedOn") final String hostedOn,
            @FormParam("adminAccountName") final String adminAccountName,
            @FormParam("adminAccountPassword") final String adminAccountPassword,
            @FormParam("showReleaseAppIcon") final boolean showReleaseAppIcon,
            @FormParam("showScanAppIcon") final boolean showScanAppIcon,
            @FormParam("showHomeAppIcon") final boolean showHomeAppIcon) {
        validateSecurityAndConfigure();
        logger.debug("invokeDeviceAutoSetup: deviceName: {}, hostNameIp: {}, adminAccountName: {}", deviceName, hostNameIp, adminAccountName);

        SharpAutoSetupParams params =
                new SharpAutoSetupParams(deviceType, deviceName, hostNameIp, adminAccountName,
                                         adminAccountPassword, hostedOn, showReleaseAppIcon, showScanAppIcon,
                                         showHomeAppIcon);

        try {
            final String taskId = getDeviceAutoSetupManager().beginAutoSetupTask(params);
            logger.debug("Result was {}", taskId);
            return Response.ok(taskId).type(MediaType.TEXT_PLAIN_TYPE).build();
        } catch (Exception e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN_TYPE)
                    .build();
        }
    }

    /**
     * Builds the polling response for a task. isTaskActive is true only while the status is
     * INITIALIZING. SUCCESS adds deviceId, ERROR adds the error and resolution localized to the
     * caller's locale, and any other status sends only the three common keys. Any exception, for
     * example from an unknown task ID, is logged by its toString and gives a 400 with no body.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/device/auto-setup/task-status")
    public Response getAutoSetupTaskMsgs(@FormParam("taskId") final String taskId) {
        validateSecurityAndConfigure();
        final Map<String, Object> json = Maps.newHashMap();
        logger.debug("getAutoSetupTaskMsgs: taskId {}", taskId);

        try {
            Status setupStatus = getDeviceAutoSetupManager().getStatus(taskId);
            json.put("isTaskActive", setupStatus.getValue() == StatusEnum.INITIALIZING);
            json.put("statusMessages", setupStatus.getMessages());
            json.put("status", setupStatus.getValue());
            if (setupStatus.getValue() == StatusEnum.SUCCESS) {
                json.put("deviceId", setupStatus.getDeviceId());
            } else if (setupStatus.getValue() == StatusEnum.ERROR) {
                json.put("errorMessage", setupStatus.getLocalizedError(getUserLocale()));
                json.put("resolution", setupStatus.getLocalizedErrorResolution(getUserLocale()));
            }

            logger.debug("Response - taskId {}: {}", taskId, json);
            Response.Status httpStatus = Response.Status.OK;
            return Response.status(httpStatus).entity(json).build();
        } catch (Exception e) {
            logger.error("Unexpected Exception: {}", e.toString());
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    /**
     * The path arrives URL-encoded and is decoded as UTF-8 before the test, so "C%3A%2Fhome"
     * becomes "C:/home"; URLDecoder also turns '+' into a space. The result is 200 when
     * DeliveryUtils.testDelivery accepts the path and 403 otherwise.
     */
    @POST
    @Path("/user/test-home-dir")
    @Produces(MediaType.APPLICATION_JSON)
    public Response testHomeDir(@FormParam("path") final String path) {
        validateSecurityAndConfigure();

        final String decodedPath = URLDecoder.decode(path, StandardCharsets.UTF_8);
        return DeliveryUtils.testDelivery(decodedPath) ? Response.ok().build()
                                                       : Response.status(Response.Status.FORBIDDEN).build();
    }

    /**
     * Reads the "locale" request attribute, so the result is null when nothing has set it.
     */
    private Locale getUserLocale() {
        return (Locale) getHttpServletRequest().getAttribute("locale");
    }

    /**
     * Passes true so that a logged-in admin UI session is required. The diagnostic download is the
     * one endpoint that calls WebUtils with false.
     */
    private void validateSecurityAndConfigure() {
        WebUtils.validateAdminUISecurityAndConfigureRequest(httpRequest, httpResponse, true /*check is logged in*/);
    }

    /**
     * Saves the session manager's current user, sets the visit's user name, runs the callback and
     * puts the saved user back in finally, even when it was null or the callback throws. A null
     * visit fails the Preconditions check with an IllegalStateException before the callback runs;
     * the finally block still restores the previous user. Returns whatever the callback returns.
     */
    @Nullable
    private <T> T withCurrentSessionUser(final TransactionHelper.InTxnRunnable<T> runnable) {
        String name = null;
        try {
            name = getSessionManager().getSessionUser();

            Preconditions.checkState(getVisit() != null, "Web UI expected to be used to access this resource");
            getSessionManager().setSessionUser(getVisit().getUserName());

            return runnable.run();
        } finally {
            getSessionManager().setSessionUser(name);
        }
    }

    protected HttpServletRequest getHttpServletRequest() {
        return httpRequest;
    }

    protected TransactionHelper getTransactionHelper() {
        return transactionHelper;
    }

    /**
     * May return null, which withCurrentSessionUser guards against with its state check.
     */
    @Nullable
    protected Visit getVisit() {
        return visit;
    }

    /**
     * Each lookup helper here fetches the web application context and then the bean by name and
     * type on every call; nothing is cached in this resource.
     */
    private ExtDeviceManager getExtDeviceManager() {
        final WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return ctx.getBean("extDeviceManager", ExtDeviceManager.class);
    }

    private LicenseManager getLicenseManager() {
        final WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return ctx.getBean("licenseManager", LicenseManager.class);
    }

    private ConfigManager getConfigManager() {
        final WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return ctx.getBean("configManager", ConfigManager.class);
    }

    private SupportInfo getSupportInfo() {
        final WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return ctx.getBean("supportInfo", SupportInfo.class);
    }

    private SessionManager getSessionManager() {
        final WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return ctx.getBean("sessionManager", SessionManager.class);
    }

    private DeviceAutoSetupManager getDeviceAutoSetupManager() {
        final WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return ctx.getBean("deviceAutoSetupManager", DeviceAutoSetupManager.class);
    }

    private SubscriptionsStateManager getSubscriptionsStateManager() {
        final WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return ctx.getBean("subscriptionsStateManager", SubscriptionsStateManager.class);
    }

    private SsoManager getSsoManager() {
        final WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return ctx.getBean("ssoManager", SsoManager.class);
    }

    private SystemDefaultLocaleManager getSystemDefaultLocaleManager() {
        final WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return ctx.getBean("systemDefaultLocaleManager", SystemDefaultLocaleManager.class);
    }
}
