/*
 * Serves the admin web UI's internal JSON and file endpoints under /internal/adminui: licence and
 * support info, cloud notices rendered to HTML, device status, the diagnostics zip, enabling
 * Universal Print, device auto-setup tasks and a home-directory delivery test. Every endpoint
 * first runs WebUtils' admin-UI security check, which also configures the request, before touching
 * any service. Collaborators arrive three ways: JAX-RS @Context injection, Jersey @InjectParam,
 * and Spring beans looked up from the servlet context on each call by the private getters. The
 * user's locale is read from the "locale" request attribute rather than passed in.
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
import biz.brarorex.pcng.service.subscriptions.SubscriptionsGatewayConnectivityMonitor;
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
import com.sun.jersey.api.core.InjectParam;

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
import javax.annotation.Resource;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.util.HtmlUtils;

@Resource
@Path(AdminUIResource.PATH)
public class AdminUIResource {
    /**
     * Logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(AdminUIResource.class);

    /**
     * Also used to build the relative cached-support-info link in getAppLicense, so changing it
     * changes that URL as well.
     */
    public static final String PATH = "/internal/adminui";
    /**
     * Used both as the error log text and as the plain-text body of the 403 returned in demo mode.
     */
    public static final String DEMO_MODE_DIAGNOSTIC_ZIP_FILE_DOWNLOAD_ERROR = "The diagnostic zip file cannot be fetched in demo mode.";

    @Context
    private ServletContext servletContext;

    @Context
    private HttpServletRequest httpRequest;

    @Context
    private HttpServletResponse httpResponse;

    @Context
    private TransactionHelper transactionHelper;

    @Context
    private Visit visit;

    @Context
    private ApplicationLogManager appLogManager;

    @InjectParam
    private UniversalPrintManager universalPrintManager;

    @Context
    private ExternalUrlManager externalUrlManager;

    @Context
    private UserManager userManager;

    @Context
    private CloudNoticeFetcher cloudNoticeFetcher;

    @Context
    private MarkdownToHtmlRenderer markdownToHtmlRenderer;

    @InjectParam
    private SubscriptionsGatewayConnectivityMonitor subscriptionsGatewayConnectivityMonitor;

    @InjectParam
    private DiagnosticFileGenerator diagnosticFileGenerator;

    @InjectParam
    private SystemDefaultLocaleManager systemDefaultLocaleManager;

    /**
     * The support-info URL is chosen three ways: cached info plus prefetch=true gives "", cached
     * info without prefetch gives "/rpc/api/rest/internal/adminui/cached-support-info", and no
     * cached info gives the external SupportInfo URL.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/applicationlicense")
    public ApplicationLicense getAppLicense(
            @QueryParam("prefetch") @DefaultValue("false") boolean prefetch) {
        validateSecurityAndConfigure();
        logger.debug("Get support/license info: prefetch={}", prefetch);
        // The licence read, support-info check and warning computation all run in the one
        // transaction, and the lambda's ApplicationLicense becomes the JSON response.
        return getTransactionHelper().runInTransaction(() -> {
            // Reads the licence without checks so that an invalid or expired licence can still be
            // shown with its warnings.
            final LicenseManager.License license = getLicenseManager().getLicenceWithoutChecks();

            final String supportInfoUrl;
            if (getSupportInfo().hasCachedSupportInfo(license)) {
                supportInfoUrl =
                        prefetch ? "" : ("/rpc/api/rest" + PATH + "/cached-support-info");
            } else{
                supportInfoUrl = externalUrlManager.getUrl(ExternalUrlManager.URLType.SupportInfo, true);
            }
            logger.debug("Support info URL: {}", supportInfoUrl);

            // Warnings depend on the same licence object read above, so they describe the licence
            // returned in this response.
            final List<ApplicationLicenceWarning> warnings = getApplicationLicenceWarnings(license);

            return new ApplicationLicense(ApplicationInfo.getInstance(), license, getConfigManager(), ServerConfig.getInstance(),
                                          PlatformInfo.getPlatformInfo(), supportInfoUrl, warnings);
        });
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/notices")
    public List<HtmlRenderedCloudNotice> getCloudNotices() {
        // Notices are fetched for this build's brand and full version, the caller's locale and the
        // fixed argument "global".
        this.validateSecurityAndConfigure();
        final ApplicationInfo appInfo = ApplicationInfo.getInstance();
        final List<CloudNotice> notices = this.cloudNoticeFetcher.fetch(appInfo.getApplicationBrand(),
                                                                        appInfo.getVersionWithBuildMetadata(),
                                                                        getUserLocale(),
                                                                        "global"
        );

        // Each notice is wrapped with the shared renderer, giving HTML in place of Markdown, and
        // an empty fetch result yields an empty JSON array.
        return notices.stream()
                      .map(cloudNotice -> new HtmlRenderedCloudNotice(cloudNotice, this.markdownToHtmlRenderer))
                      .collect(Collectors.toList());
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/cached-support-info")
    public String getCachedSupportInfoJSON(
            @QueryParam("callback") @DefaultValue("") String jsonpCallback) {
        validateSecurityAndConfigure();
        String info = getSupportInfo().getCachedSupportInfoJSON();
        // JSONP support: an empty callback returns the raw JSON; callback "cb" returns "cb(" +
        // json + ");", with the callback name HTML-escaped first.
        return jsonpCallback.isEmpty() ? info : HtmlUtils.htmlEscape(jsonpCallback) + "(" + info + ");";
    }

    /**
     * Fetches the status of a particular device.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/device/{deviceId}/status")
    public Map<String, Object> getDeviceStatus(@PathParam("deviceId") long deviceId) {
        // The response always has the keys text, lastUpdated, warning and remoteLogging, so the
        // client can read them without checking which branch ran.
        validateSecurityAndConfigure();
        final Map<String, Object> r = Maps.newHashMapWithExpectedSize(3);
        final ExtDeviceStatus status = getExtDeviceManager().getDeviceStatus(deviceId);
        if (status == null) {
            r.put("text", "No device with ID: " + deviceId);
            // For an unknown device lastUpdated is raw epoch milliseconds (a number), while a
            // known device gets a locale-formatted date string.
            r.put("lastUpdated", System.currentTimeMillis());
            r.put("warning", "");
            r.put("remoteLogging", false);
        } else {
            // The locale comes from the request attribute, as in getUserLocale, and is used for
            // both the status text and the date format.
            final Locale locale = (Locale) httpRequest.getAttribute("locale");
            r.put("text", status.getDisplayStringWithDetails(locale, "\n"));
            r.put("lastUpdated", Formatter.formatStandardDateTime(
                new Date(status.getStatusUpdateTime()), locale));
            r.put("warning", status.getWarningDescription());
            r.put("remoteLogging", status.isRemoteLogging());
        }
        return r;
    }

    @GET
    @Produces("application/zip")
    @Path("/diagnostic-files")
    public Response fetchDiagnosticFiles(@QueryParam("jettyDiagnostics") @DefaultValue("false") Boolean jettyDiagnostics) {
        // Passes false where the other endpoints pass true, and then checks
        // CanAccessOptionsSection itself.
        WebUtils.validateAdminUISecurityAndConfigureRequest(httpRequest, httpResponse, false);
        Visit visit = getVisit();
        WebUtils.assertAccessRights(visit, AccessRight.CanAccessOptionsSection);

        // In demo mode the request ends with a 403 and a logged message, and no zip is generated.
        if (getConfigManager().getBoolean("demo.enabled", false)) {
            logger.error(DEMO_MODE_DIAGNOSTIC_ZIP_FILE_DOWNLOAD_ERROR);
            return Response.status(Response.Status.FORBIDDEN).entity(DEMO_MODE_DIAGNOSTIC_ZIP_FILE_DOWNLOAD_ERROR).type("text/plain").build();
        }

        final DiagnosticFileGenerator.DiagnosticFileStream diagResponse;
        try {
            // Any exception while building the zip ends the request with a plain-text 500 with no
            // body, after logging the cause.
            diagResponse = diagnosticFileGenerator.getZippedDiagnosticFilesStream(jettyDiagnostics);
        } catch (Exception ex) {
            logger.error("Unable to fetch diagnostic zip file.", ex);
            return Response.serverError().type("text/plain").build();
        }

        // The audit entry is written only after the zip stream was obtained, so failed or
        // demo-mode attempts are never logged as downloads.
        appLogManager.logInfo(getClass(), "AdminUIResource.diagnostic-download", visit.getUserName());

        // Cookie that lets the client side detect that the file download has started.
        final NewCookie fdCookie =
            new NewCookie(new Cookie("fileDownload", "true", "/", null));

        // The generator's file name becomes the attachment name, and the stream is handed to the
        // response to be written out.
        return Response.ok(diagResponse.getStream())
                .header("content-disposition", WebUtils.contentDispositionAttachmentValue(diagResponse.getName()))
                .cookie(fdCookie).build();
    }

    /**
     * Enables a print option, needs admin rights
     */
    @POST
    @Path("/{option}/enable")
    public void enablePrintOption(@PathParam("option") final String option) {
        // Requires both a valid admin session and the Universal Print access right before anything
        // changes.
        validateSecurityAndConfigure();
        WebUtils.assertAccessRights(getVisit(), AccessRight.CanAccessUniversalPrintSection);
        withCurrentSessionUser(() -> {
            // Only the option "up" (any case) does anything; any other value is silently accepted,
            // and the void method yields an empty success response.
            if (org.apache.commons.lang.StringUtils.equalsIgnoreCase("up", option)) {
                // Runs under the visit's user as session user, so the change is attributed to the
                // admin who made it.
                universalPrintManager.setEnabled(true);
            }
            return null;
        });
    }

    @POST
    @Path("/device/auto-setup/begin-task")
    @Produces(MediaType.APPLICATION_JSON)
    public Response invokeDeviceAutoSetup(
        @FormParam("deviceType") String deviceType,
        @FormParam("deviceName") String deviceName,
        @FormParam("hostNameIp") String hostNameIp,
        @FormParam("hostedOn") String hostedOn,
        @FormParam("adminAccountName") String adminAccountName,
        @FormParam("adminAccountPassword") String adminAccountPassword,
        @FormParam("showReleaseAppIcon") boolean showReleaseAppIcon,
        @FormParam("showScanAppIcon") boolean showScanAppIcon,
        @FormParam("showHomeAppIcon") boolean showHomeAppIcon) {
        validateSecurityAndConfigure();
        // The password is left out of this debug line; only the name, host and admin account are
        // logged.
        logger.debug("invokeDeviceAutoSetup: deviceName: {}, hostNameIp: {}, adminAccountName: {}", deviceName, hostNameIp, adminAccountName);
        // Argument order differs from the form order: hostedOn comes after the password, so a
        // reordering here swaps values silently.
        SharpAutoSetupParams params = new SharpAutoSetupParams(
            deviceType,
            deviceName, hostNameIp, adminAccountName, adminAccountPassword, hostedOn,
            showReleaseAppIcon, showScanAppIcon, showHomeAppIcon);
        try {
            String taskId = getDeviceAutoSetupManager().beginAutoSetupTask(params);
            logger.debug("Result was {}", taskId);
            // On success the body is the bare task id as plain text; the client polls task-status
            // with it.
            return Response.ok(taskId).type(MediaType.TEXT_PLAIN_TYPE).build();
        } catch (Exception e) {
            // Any failure to start, including bad parameters, becomes a 400 whose plain-text body
            // is the exception message.
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN_TYPE).build();
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/device/auto-setup/task-status")
    public Response getAutoSetupTaskMsgs(@FormParam("taskId") String taskId) {
        validateSecurityAndConfigure();
        final Map<String, Object> json = Maps.newHashMap();
        logger.debug("getAutoSetupTaskMsgs: taskId {}", taskId);
        try {
            Status setupStatus = getDeviceAutoSetupManager().getStatus(taskId);
            // isTaskActive is true only while the status is INITIALIZING; SUCCESS and ERROR both
            // report it as false.
            json.put("isTaskActive", setupStatus.getValue() == StatusEnum.INITIALIZING);
            json.put("statusMessages", setupStatus.getMessages());
            json.put("status", setupStatus.getValue());
            // SUCCESS adds deviceId and ERROR adds errorMessage and resolution in the user's
            // locale; any other status returns only the three common keys.
            if (setupStatus.getValue() == StatusEnum.SUCCESS) {
                // setup is done, return the ID of the new device
                json.put("deviceId", setupStatus.getDeviceId());
            } else if (setupStatus.getValue() == StatusEnum.ERROR) {
                json.put("errorMessage", setupStatus.getLocalizedError(getUserLocale()));
                json.put("resolution", setupStatus.getLocalizedErrorResolution(getUserLocale()));
            }
            logger.debug("Response - taskId {}: {}", taskId, json);
            final Response.Status httpStatus = Response.Status.OK;
            return Response.status(httpStatus).entity(json).build();
        } catch (Exception e) {
            logger.error("Unexpected Exception: {}", e.toString());
            // Any exception, for example from getStatus with an unknown task id, returns a bare
            // 400 and logs only the exception's text, not its stack.
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    @POST
    @Path("/user/test-home-dir")
    @Produces(MediaType.APPLICATION_JSON)
    public Response testHomeDir(@FormParam("path") final String path) {
        validateSecurityAndConfigure();
        // the path value arrives URL-encoded
        String decodedPath = URLDecoder.decode(path, StandardCharsets.UTF_8);
        // 200 when DeliveryUtils.testDelivery accepts the decoded path, otherwise 403; a "+" in
        // the path decodes to a space, and "%5C" to a backslash.
        return DeliveryUtils.testDelivery(decodedPath) ?
            Response.ok().build() :
            Response.status(Response.Status.FORBIDDEN).build();
    }

    private Locale getUserLocale() {
        // Returns null when no "locale" attribute was set on the request.
        return (Locale) getHttpServletRequest().getAttribute("locale");

    }

    /**
     * Validate if current session is a valid admin and also configure the request.
     */
    private void validateSecurityAndConfigure() {
        // The true flag is passed by every endpoint here except fetchDiagnosticFiles, which passes
        // false.
        WebUtils.validateAdminUISecurityAndConfigureRequest(httpRequest, httpResponse, true);
    }

    /**
     * Sets the {@link SessionManager} session user before running the supplied runnable then
     * restores after. The user of the session is set to the current visit's user.
     */
    @Nullable
    private <T> T withCurrentSessionUser(TransactionHelper.InTxnRunnable<T> runnable) {
        // Holds the previous session user, possibly null, so the finally block can restore it.
        String name = null;
        try {
            name = getSessionManager().getSessionUser();
            // Visit may be null when doing admin tasks without web ui
            Preconditions.checkState(getVisit() != null, "Web UI expected to be used to access this resource");
            getSessionManager().setSessionUser(getVisit().getUserName());
            return runnable.run();
        } finally {
            // Always restores the prior user, even if the runnable throws, so the override never
            // leaks past this call.
            getSessionManager().setSessionUser(name);
        }
    }

    /**
     * These protected getters let subclasses supply the request, transaction helper and visit in
     * place of the injected fields.
     */
    protected HttpServletRequest getHttpServletRequest() {
        return httpRequest;
    }

    protected TransactionHelper getTransactionHelper() {
        return transactionHelper;
    }

    @Nullable
    protected Visit getVisit() {
        return visit;
    }

    private ExtDeviceManager getExtDeviceManager() {
        // Each of these getters looks the bean up from the servlet context's Spring context on
        // every call; nothing is cached in a field.
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return (ExtDeviceManager) ctx.getBean("extDeviceManager", ExtDeviceManager.class);
    }

    private LicenseManager getLicenseManager() {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return (LicenseManager) ctx.getBean("licenseManager", LicenseManager.class);
    }

    private ConfigManager getConfigManager() {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return (ConfigManager) ctx.getBean("configManager", ConfigManager.class);
    }

    private SupportInfo getSupportInfo() {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return (SupportInfo) ctx.getBean("supportInfo", SupportInfo.class);
    }

    private SessionManager getSessionManager() {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return (SessionManager) ctx.getBean("sessionManager", SessionManager.class);
    }

    private DeviceAutoSetupManager getDeviceAutoSetupManager() {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return (DeviceAutoSetupManager) ctx.getBean("deviceAutoSetupManager", DeviceAutoSetupManager.class);
    }

    private SubscriptionsStateManager getSubscriptionsStateManager() {
        WebApplicationContext ctx =
            WebApplicationContextUtils.getWebApplicationContext(servletContext);
        return (SubscriptionsStateManager) ctx.getBean("subscriptionsStateManager",
                                                       SubscriptionsStateManager.class);
    }

    private List<ApplicationLicenceWarning> getApplicationLicenceWarnings(final LicenseManager.License license) {
        // Maps every URLType to whether externalUrlManager has a URL for it, so the warning code
        // knows which links it may offer.
        final Map<ExternalUrlManager.URLType, Boolean> urlAvailability =
            Stream.of(ExternalUrlManager.URLType.values())
                .collect(Collectors.toMap(Function.identity(), externalUrlManager::hasUrl));

        return LicenseWarningsUtil
            .getLicenceWarnings(license, getSubscriptionsStateManager().getState(),
                                systemDefaultLocaleManager.getDefaultLocale(),
                                () -> userManager.countUsersWithAccount(null), urlAvailability);
    }
}
