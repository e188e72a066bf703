/*
 * Serves the admin UI's internal JSON and zip endpoints: application licence details, the status
 * of one external device, and a zipped bundle of diagnostic files. Each endpoint first passes the
 * injected request and response to the WebUtils admin UI check. It then fetches the Spring beans
 * it needs by name from the web application context of the injected servlet context. The helpers
 * depend on the three injected context fields being set.
 */
package biz.brarorex.pcng.webservices.rest;

import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.SystemManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.PlatformInfo;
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

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Path(AdminUIResource.PATH)
public class AdminUIResource
{
    public static final String PATH = "/internal/adminui";

    private static final Log logger = LogFactory.getLog(AdminUIResource.class);

    @Context
    private ServletContext _servletContext;

    @Context
    private HttpServletRequest _httpRequest;

    @Context
    private HttpServletResponse _httpResponse;

    /**
     * Builds the view model from the application info singleton, the current licence, the config
     * manager, the server config singleton and the platform info, all read only after the security
     * step has run.
     */
    @GET
    @Produces("application/json")
    @Path("/applicationlicense")
    public ApplicationLicenseViewModel test()
    {
        validateSecurityAndConfigure();
        return new ApplicationLicenseViewModel(ApplicationInfo.getInstance(), getLicenseManager().getLicence(),
                getConfigManager(), ServerConfig.getInstance(), PlatformInfo.getPlatformInfo());

    }

    @GET
    @Produces("application/json")
    @Path("/device/{deviceId}/status")
    public Map<String, Object> getDeviceStatus(@PathParam("deviceId") long deviceId)
    {
        validateSecurityAndConfigure();
        Map<String, Object> r = Maps.newHashMapWithExpectedSize(2);

        // A null status means the manager has no device with this ID. For example, an unknown ID
        // 42 yields the text "No device with ID: 42" with lastUpdated as current epoch
        // milliseconds, a number, while a known device gets a formatted date string, so clients
        // must accept both types.
        ExtDeviceStatus status = getExtDeviceManager().getDeviceStatus(deviceId);
        if (status == null)
        {
            r.put("text", "No device with ID: " + deviceId);
            r.put("lastUpdated", System.currentTimeMillis());
        }
        else
        {
            // The locale comes from a request attribute named locale, not from the request
            // headers; if that attribute is absent, null is passed on to the formatting calls.
            final Locale locale = (Locale) _httpRequest.getAttribute("locale");

            r.put("text", status.getDisplayStringWithDetails(locale, "\n"));
            r.put("lastUpdated", Formatter.formatStandardDateTime(new Date(status.getStatusUpdateTime()), locale));
        }

        return r;
    }

    @GET
    @Produces("application/zip")
    @Path("/diagnostic-files")
    public Response fetchDiagnosticFiles()
    {
        WebUtils.validateAdminUISecurityAndConfigureRequest(_httpRequest, _httpResponse);

        Pair<String, FileInputStream> diagResponse;

        try
        {
            diagResponse = getSystemManager().getZippedDiagnosticFiles();
        }
        catch (Exception e)
        {
            // The failure is logged with its message only, without a stack trace, and the client
            // gets a bare 500 response.
            logger.error("Unable to fetch diagnostic zip file: " + e.getMessage());
            return Response.serverError().build();
        }

        WebEngine engine = WebUtils.getTapestryEngineFromRequest(_httpRequest);
        Visit visit = (Visit) engine.getVisit();
        // The download is recorded in the application log with the user name from the Tapestry
        // visit, only after the zip was obtained.
        getAppLogManager().logInfo(getClass(), "AdminUIResource.diagnostic-download", new String[] {visit.getUserName()});

        // The pair's first element is used as the attachment file name and its second, the stream,
        // becomes the response body.
        NewCookie fdCookie = new NewCookie(new Cookie("fileDownload", "true", "/", null));
        return Response.ok(diagResponse.get1()).header("content-disposition", "attachment; filename = " + diagResponse.get0())
                .cookie(fdCookie).build();
    }

    private void validateSecurityAndConfigure()
    {
        WebUtils.validateAdminUISecurityAndConfigureRequest(_httpRequest, _httpResponse);
    }

    /**
     * Each manager getter looks up its bean by name in the Spring context on every call, with no
     * caching, and casts it to the expected type.
     */
    private ExtDeviceManager getExtDeviceManager()
    {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
        return (ExtDeviceManager) ctx.getBean("extDeviceManager");
    }

    private SystemManager getSystemManager()
    {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
        return (SystemManager) ctx.getBean("systemManager");
    }

    private LicenseManager getLicenseManager()
    {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
        return (LicenseManager) ctx.getBean("licenseManager");
    }

    private ConfigManager getConfigManager()
    {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
        return (ConfigManager) ctx.getBean("configManager");
    }

    private ApplicationLogManager getAppLogManager()
    {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
        return (ApplicationLogManager) ctx.getBean("applicationLogManager");
    }

}
