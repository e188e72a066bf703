/*
 * Serves JSON and file endpoints under /internal/adminui for the admin web UI: application license
 * details, external device status, a zipped diagnostics download and Google Cloud Print setup
 * actions. Each endpoint first runs the admin-UI security check on the injected request and
 * response, and the Cloud Print endpoints then also assert the options-section access right on the
 * visit. Request-scoped objects come from JAX-RS context injection, while the license, config,
 * system, device and session managers are fetched by bean name from the Spring web application
 * context on every use. Printer publish and unpublish run in a new transaction with the session
 * user temporarily switched to the visit's user.
 */
package biz.brarorex.pcng.webservices.rest;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.GoogleCloudPrintManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.SessionManager;
import biz.brarorex.pcng.service.SystemManager;
import com.papercut.server.lang.service.TransactionHelper;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.PlatformInfo;
import biz.brarorex.pcng.util.SuccessAndMessageResponse;
import biz.brarorex.pcng.util.tuple.Pair;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.WebEngine;
import biz.brarorex.pcng.web.util.WebUtils;
import biz.brarorex.pcng.webservices.rest.adminui.ApplicationLicenseViewModel;

import com.google.common.collect.Maps;

import java.io.FileInputStream;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.Resource;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Resource
@Path(AdminUIResource.PATH)
public class AdminUIResource {

    public static final String PATH = "/internal/adminui";
    private static final Logger LOGGER = LoggerFactory.getLogger(AdminUIResource.class);

    @Context
    private ServletContext _servletContext;

    @Context
    private HttpServletRequest _httpRequest;

    @Context
    private HttpServletResponse _httpResponse;

    @Context
    private TransactionHelper _transactionHelper;

    @Context
    private Visit _visit;

    @Context
    private ApplicationLogManager _appLogManager;

    @Context
    private GoogleCloudPrintManager _googleCloudPrintManager;

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/applicationlicense")
    public ApplicationLicenseViewModel test() {
        // The security check runs before any data is read, so a rejected request never reaches the
        // license or config managers.
        validateSecurityAndConfigure();
        return new ApplicationLicenseViewModel(ApplicationInfo.getInstance(), getLicenseManager().getLicence(), getConfigManager(),
                ServerConfig.getInstance(), PlatformInfo.getPlatformInfo());
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/device/{deviceId}/status")
    public Map<String, Object> getDeviceStatus(@PathParam("deviceId") long deviceId) {
        validateSecurityAndConfigure();
        // The map always gets exactly the two keys text and lastUpdated, hence the expected size
        // of 2.
        Map<String, Object> r = Maps.newHashMapWithExpectedSize(2);
        ExtDeviceStatus status = getExtDeviceManager().getDeviceStatus(deviceId);
        // The two branches give lastUpdated different types: for an unknown device, say ID 42,
        // text is "No device with ID: 42" and lastUpdated is the current epoch millisecond count
        // as a number, while a known device gets a date string formatted in the request's locale.
        if (status == null) {
            r.put("text", "No device with ID: " + String.valueOf(deviceId));
            r.put("lastUpdated", System.currentTimeMillis());
        } else {
            // The locale is read from the request attribute "locale", not from the request's
            // getLocale(); it may be null if nothing set that attribute.
            Locale locale = (Locale)_httpRequest.getAttribute("locale");
            r.put("text", status.getDisplayStringWithDetails(locale, "\n"));
            r.put("lastUpdated", Formatter.formatStandardDateTime(new Date(status.getStatusUpdateTime()), locale));
        }
        return r;
    }

    @GET
    @Produces({"application/zip"})
    @Path("/diagnostic-files")
    public Response fetchDiagnosticFiles() {
        validateSecurityAndConfigure();
        Pair<String, FileInputStream> diagResponse;
        try {
            // Any exception from building the zip is logged by message only and turned into a bare
            // 500 response with no body.
            diagResponse = getSystemManager().getZippedDiagnosticFiles();
        } catch (Exception e)
        {
            LOGGER.error("Unable to fetch diagnostic zip file: {}", e.getMessage());
            return Response.serverError().build();
        }

        // The user name for the audit entry comes from the visit held by the Tapestry engine on
        // this request, not from the injected _visit field.
        WebEngine engine = WebUtils.getTapestryEngineFromRequest(_httpRequest);
        Visit visit = (Visit)engine.getVisit();
        getAppLogManager().logInfo(getClass(), "AdminUIResource.diagnostic-download",
                new String[]{visit.getUserName()});
        // The cookie fileDownload=true is set with path "/", so pages anywhere on the site can see
        // it alongside the zip response.
        NewCookie fdCookie = new NewCookie(new Cookie("fileDownload", "true", "/", null));
        // The body is the file stream from the pair's second element, and the pair's first element
        // becomes the attachment file name in the content-disposition header.
        return Response
                .ok(diagResponse.get1())
                .header("content-disposition", "attachment; filename = " + diagResponse.get0())
                .cookie(fdCookie)
                .build();
    }

    @POST
    @Path("/gcp/enable")
    public void gcpEnable() {
        validateSecurityAndConfigure();
        WebUtils.assertAccessRights(getVisit(), AccessRight.CanAccessOptionsSection);

        // Unlike publish and unpublish, enabling is not wrapped in runInNewTransaction;
        // withCurrentSessionUser calls run() directly, so only the session-user switch applies
        // here.
        withCurrentSessionUser(new TransactionHelper.InTxnRunnable<Void>() {
            @Override
            @Nullable
            public Void run() {
                getGoogleCloudPrintManager().setEnabled(true);
                return null;
            }
        });
    }

    @GET
    @Path("/gcp/status")
    @Produces({MediaType.APPLICATION_JSON})
    public Map<String, Object> getGcpStatusDetails() {
        validateSecurityAndConfigure();
        WebUtils.assertAccessRights(getVisit(), AccessRight.CanAccessOptionsSection);
        // Each value comes from a separate manager or config call, so the figures are read one
        // after another rather than as one snapshot.
        int publishedPrinterCount = getGoogleCloudPrintManager().getPublishedPrinterCount();
        boolean gcpJobSeen = getConfigManager().getBoolean("gcp.job-seen");
        boolean setupComplete = getConfigManager().getBoolean("gcp.setup-complete");
        String authorizedEmail = getGoogleCloudPrintManager().getAuthorizedEmailAddress();
        int jobsReceivedCount = getGoogleCloudPrintManager().getJobsReceivedCount();

        // A linked map keeps insertion order, so the JSON keys appear in the order they are put
        // below.
        Map<String, Object> details = Maps.newLinkedHashMap();
        GoogleCloudPrintManager.GcpManagerStatus status = getGoogleCloudPrintManager().getStatus();
        details.put("status", status);
        // statusText uses the request's getLocale(), while the raw status enum is also returned
        // for the client to test against.
        details.put("statusText", status.getLocalizedName(_httpRequest.getLocale()));
        // authorizedEmail is left out of the JSON entirely when no address is held, rather than
        // sent as null.
        if (authorizedEmail != null) {
            details.put("authorizedEmail", authorizedEmail);
        }
        details.put("publishedPrinterCount", publishedPrinterCount);
        details.put("gcpJobSeen", gcpJobSeen);
        details.put("jobsReceivedCount", jobsReceivedCount);
        details.put("setupComplete", setupComplete);
        return details;
    }

    @POST
    @Path("/gcp/authorize")
    @Produces({MediaType.APPLICATION_JSON})
    public Response gcpAuthorize(@FormParam("authCode") final String authCode) {
        validateSecurityAndConfigure();
        WebUtils.assertAccessRights(getVisit(), AccessRight.CanAccessOptionsSection);
        SuccessAndMessageResponse response = getGoogleCloudPrintManager().authorize(authCode);
        // Success returns an empty 200; failure returns 500 with a single errorMessage field
        // localized to the request's locale.
        if (response.isSuccess()) {
            return Response.ok().build();
        } else {
            Map<String, String> entity = Maps.newLinkedHashMap();
            entity.put("errorMessage", response.getLocalizedMessage(_httpRequest.getLocale()));
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(entity).build();
        }
    }

    @POST
    @Path("/gcp/publish-printer")
    @Produces({MediaType.APPLICATION_JSON})
    public Response gcpPublishPrinter(@FormParam("printerId") final long printerId) {
        validateSecurityAndConfigure();
        WebUtils.assertAccessRights(getVisit(), AccessRight.CanAccessOptionsSection);
        // The manager call runs inside a new transaction and, within it, under the visit's user as
        // session user; the inner result is passed out through both runnables unchanged.
        GoogleCloudPrintManager.RegisterPrinterResult result = getTransactionHelper().runInNewTransaction(
                new TransactionHelper.InTxnRunnable<GoogleCloudPrintManager.RegisterPrinterResult>() {
                    @Override
                    @Nullable
                    public GoogleCloudPrintManager.RegisterPrinterResult run() {
                        return withCurrentSessionUser(new TransactionHelper.InTxnRunnable<GoogleCloudPrintManager.RegisterPrinterResult>() {
                            @Override
                            @Nullable
                            public GoogleCloudPrintManager.RegisterPrinterResult run() {
                                GoogleCloudPrintManager.RegisterPrinterResult result = getGoogleCloudPrintManager().publishOrUpdatePrinter(printerId);
                                return result;
                            }
                        });
                    }
                });
        Map<String, Object> json = Maps.newHashMap();
        // A null result, for example when the transaction helper or manager yields nothing for
        // this printer ID, is reported as 404 with no body.
        if (result == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        Response.Status status;
        // On success the JSON holds only gcpPrinterId; on any other status it holds the enum name
        // under error and its description in the user's locale under errorMessage, with a 500.
        if (result.getStatus() == GoogleCloudPrintManager.RegisterPrinterResult.Status.SUCCESS) {
            status = Response.Status.OK;
            json.put("gcpPrinterId", result.getGcpPrinterId());
        } else {
            status = Response.Status.INTERNAL_SERVER_ERROR;
            json.put("error", result.getStatus().name());
            json.put("errorMessage", result.getStatus().getLocalizedDescription(getUserLocale()));
        }
        return Response.status(status).entity(json).build();
    }

    @POST
    @Path("/gcp/unpublish-printer")
    @Produces({MediaType.APPLICATION_JSON})
    public Response gcpUnpublishPrinter(final @FormParam("printerId") long printerId) {
        validateSecurityAndConfigure();
        WebUtils.assertAccessRights(getVisit(), AccessRight.CanAccessOptionsSection);
        // Same transaction and session-user nesting as publishing, but calling unpublishPrinter.
        GoogleCloudPrintManager.RegisterPrinterResult result = getTransactionHelper().runInNewTransaction(
                new TransactionHelper.InTxnRunnable<GoogleCloudPrintManager.RegisterPrinterResult>() {
                    @Override
                    @Nullable
                    public GoogleCloudPrintManager.RegisterPrinterResult run() {
                        return withCurrentSessionUser(new TransactionHelper.InTxnRunnable<GoogleCloudPrintManager.RegisterPrinterResult>() {
                            @Override
                            @Nullable
                            public GoogleCloudPrintManager.RegisterPrinterResult run() {
                                GoogleCloudPrintManager.RegisterPrinterResult result = getGoogleCloudPrintManager().unpublishPrinter(printerId);
                                return result;
                            }
                        });
                    }
                });
        Map<String, Object> json = Maps.newHashMap();
        if (result == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Success returns an empty 200, so the json map is only filled for failures.
        if (result.getStatus() == GoogleCloudPrintManager.RegisterPrinterResult.Status.SUCCESS) {
            return Response.ok().build();
        }

        json.put("error", result.getStatus().name());
        json.put("errorMessage", result.getStatus().getLocalizedDescription(getUserLocale()));
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(json).build();
    }

    @POST
    @Path("/gcp/dismiss-setup")
    public void gcpDismissSetup() {
        validateSecurityAndConfigure();
        WebUtils.assertAccessRights(getVisit(), AccessRight.CanAccessOptionsSection);
        // Only marks setup complete; the enabled flag and authorization are not touched here.
        getGoogleCloudPrintManager().setSetupComplete(true);
    }

    /**
     * Reads the same "locale" request attribute as getDeviceStatus, so it can be null when that
     * attribute is unset.
     */
    private Locale getUserLocale() {
        return (Locale)getHttpServletRequest().getAttribute("locale");
    }

    private void validateSecurityAndConfigure()
    {
        WebUtils.validateAdminUISecurityAndConfigureRequest(_httpRequest, _httpResponse);
    }

    /**
     * Runs the given task with the session user set to the visit's user, restoring the previous session user afterwards.
     */
    private <T> T withCurrentSessionUser(TransactionHelper.InTxnRunnable<T> runnable) {
        // name starts as null so that, if reading the current session user throws, the finally
        // block resets the session user to null.
        String name = null;
        try {
            name = getSessionManager().getSessionUser();
            // getVisit() can return null, and the user name is read from it here without a check.
            getSessionManager().setSessionUser(getVisit().getUserName());
            return runnable.run();
        } finally {
            // Restoring in finally puts back the previous user even when the runnable throws, so a
            // nested or later call sees the original session user.
            getSessionManager().setSessionUser(name);
        }
    }

    protected HttpServletRequest getHttpServletRequest() {
        return _httpRequest;
    }

    protected TransactionHelper getTransactionHelper() {
        return _transactionHelper;
    }

    @CheckForNull
    protected Visit getVisit() {
        return _visit;
    }

    protected ApplicationLogManager getAppLogManager() {
        return _appLogManager;
    }

    protected GoogleCloudPrintManager getGoogleCloudPrintManager() {
        return _googleCloudPrintManager;
    }
        
    private ExtDeviceManager getExtDeviceManager()
    {
        // The Spring context is looked up from the servlet context on every call, so each getter
        // returns whatever bean is currently registered under the given name.
        WebApplicationContext ctx = WebApplicationContextUtils.<WebApplicationContext>
                getWebApplicationContext(_servletContext);
        // The bean name must match the Spring configuration; a missing name or a bean of another
        // type fails at runtime here.
        return (ExtDeviceManager) ctx.getBean("extDeviceManager");
    }
    
    private SystemManager getSystemManager()
    {
        WebApplicationContext ctx = WebApplicationContextUtils.<WebApplicationContext>
                getWebApplicationContext(_servletContext);
        return (SystemManager) ctx.getBean("systemManager");
    }

    private LicenseManager getLicenseManager() {
        WebApplicationContext ctx = WebApplicationContextUtils.<WebApplicationContext>
                getWebApplicationContext(_servletContext);
        return (LicenseManager) ctx.getBean("licenseManager");
    }

    private ConfigManager getConfigManager() {
        WebApplicationContext ctx = WebApplicationContextUtils.<WebApplicationContext>
                getWebApplicationContext(_servletContext);
        // getGcpStatusDetails calls this twice, so it does two context lookups for the same bean.
        return (ConfigManager) ctx.getBean("configManager");
    }

    private SessionManager getSessionManager() {
        WebApplicationContext ctx = WebApplicationContextUtils.<WebApplicationContext>
                getWebApplicationContext(_servletContext);
        // withCurrentSessionUser calls this three times per run, once each to read, set and
        // restore the session user.
        return (SessionManager) ctx.getBean("sessionManager");
    }
}
