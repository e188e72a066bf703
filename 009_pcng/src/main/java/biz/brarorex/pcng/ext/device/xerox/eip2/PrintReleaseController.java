/*
 * Serves the print-release app on a device's embedded web UI through JAX-RS: an XML description
 * and PNG icon for the app, the HTML release screen rendered from a JSP model, and JSON-posted
 * actions that list, release or cancel the user's held print jobs. Each release or cancel, and the
 * listing in getHeldJobs, takes effect only when the named user is logged in on that device. Job
 * lists come back as XML with a totalJobs attribute taken from a separate query. Session, locale,
 * icon size and XML helpers come from the base controller.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.xerox.convauth.ConvAuthSession;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Maps;
import com.sun.jersey.api.view.Viewable;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/device/xerox/eip2/ui/release/")
public final class PrintReleaseController extends XeroxEip2BaseController {

    private static final Log logger = LogFactory.getLog(PrintReleaseController.class);

    private static final String PRINT_RELEASE_ICON_NAME = "printrelease";

    // ----------------------------------------------------------------------------------------- getDescription
    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("{deviceid}/description")
    public Response getDescription(@PathParam("deviceid") long deviceId) {
        // The description text is localized to the device user's language and HTML-escaped before
        // it is written as element text.
        Locale userLocale = getUserLocale(deviceId);

        StringBuilder sb = createXmlStringBuilder();
        sb.append("<displayText>\n");
        writeElementString(sb, "label",
            Message.getHtmlString("ReleaseProfile.label", userLocale.getLanguage(), null));
        writeElementString(sb, "description", Message.getHtmlString("ReleaseProfile.description",
            userLocale.getLanguage(), null));
        sb.append("</displayText>");

        String descXml = sb.toString();

        return Response.ok(descXml).build();
    }

    // ----------------------------------------------------------------------------------------- getIcon
    @GET
    @Produces("image/png")
    @Path("icon")
    public Response getIcon() {
        // The file name joins the base name with the getIconSize value, so a value of 48 gives
        // printrelease48.png.
        String filename = PRINT_RELEASE_ICON_NAME + getIconSize() + ".png";
        String filepath = "/device/xerox/eip2/img/" + filename;

        // Read from the web application's resources and sent as an attachment under the same file
        // name.
        return Response.ok(_servletContext.getResourceAsStream(filepath))
            .header("Content-Disposition", "attachment; filename=" + filename).build();
    }

    // ----------------------------------------------------------------------------------------- getPrintReleaseScreen
    @GET
    @Produces(MediaType.TEXT_HTML)
    @Path("{deviceid}")
    public Response getPrintReleaseScreen(@PathParam("deviceid") long deviceId) {

        ApplicationInfo ai = getApplicationInfo();
        String version =
            ai.getMajorVersion() + "." + ai.getMinorVersion() + "." + ai.getBuildID();
        
        Locale userLocale = getUserLocale(deviceId);

        boolean showBalance = false;
        boolean showAccountSelection = false;

        // Without a session both flags stay false. Otherwise the balance shows only when the user
        // may charge a personal account, and account selection shows only when the device config
        // value is Y in any case and no shared account is set yet.
        ConvAuthSession session = getSession(deviceId);
        if (session != null) {
            showBalance = session.getAcctSelectionOptions().isChargePersonal();
            
            String selectAccountStr = getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, "ext-device.xerox.select-account-on-login");
            showAccountSelection = StringUtils.equalsIgnoreCase(selectAccountStr, "Y") && !session.isSharedAccountIdSet();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("getPrintReleaseScreen - " + session);
        }

        Map<String, Object> model = Maps.newHashMap();
        model.put("headerKey", "JobListPrompt.header");
        model.put("rootpath", "/device/xerox/eip2");
        model.put("basepath", "/device/xerox/eip2/ui/release/"  + deviceId);
        model.put("logopath", getLogoPath());
        model.put("deviceId", String.valueOf(deviceId));
        // The username and application name are escaped with WebUtils for placement inside
        // single-quoted JavaScript strings.
        model.put("username", WebUtils.escapeForSingleQuotedJSString(getUsername(deviceId)));
        model.put("applicationName", WebUtils.escapeForSingleQuotedJSString(getApplicationInfo().getApplicationName()));
        model.put("version", version);
        model.put("showUserBalance", showBalance);
        model.put("showAccountSelection", showAccountSelection);
        model.put("smallScreen", getIsSmallScreen());
        model.put("lang", userLocale.getLanguage());
        
        // The no-cache headers and an Expires date in the past stop the device browser from
        // reusing a stale screen; the XML job responses set the same headers.
        return Response.ok((Object) new Viewable("/printRelease.jsp", model))
            .header("Cache-Control", "no-cache, no-store")
            .header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT")
            .build();
    }

    // ----------------------------------------------------------------------------------------- heldJobs

    public static class RequestData {
        /**
         * JSON body shared by every POST action, with fields starting as empty strings and zero.
         * start and count page the job list, username is checked against the logged-in user, and
         * eventId names one held job.
         */
        public String username = "";
        public String eventId = "";
        public int start = 0;
        public int count = 0;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_XML)
    @Path("{deviceid}/heldjobs")
    public Response getHeldJobs(@PathParam("deviceid") long deviceId,
        RequestData req, @QueryParam("reason") @DefaultValue("") String reason) {

        // reason is used only in this debug log.
        if (logger.isDebugEnabled()) {
            logger.debug("heldjobs: reason: " + reason +
                    ", user: " + req.username + ", start: " + req.start + ", count: " + req.count);
        }

        String jobxml;
        // A user who isn't logged in on this device gets an empty list with totalJobs 0 instead of
        // an error.
        if (isUserLoggedIn(deviceId, req.username)) {
            jobxml = buildHeldJobXml(deviceId, req.username, req.start, req.count);
        } else {
            jobxml = createXmlStringBuilder().append("<heldJobs totalJobs=\"0\"></heldJobs>").toString();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("getHeldJobs: jobxml=" + jobxml);
        }

        return Response.ok(jobxml)
            .header("Cache-Control", "no-cache, no-store")
            .header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT")
            .build();
    }

    // ----------------------------------------------------------------------------------------- releaseAll
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_HTML)
    @Path("{deviceid}/releaseAll")
    public Response releaseAll(@PathParam("deviceid") long deviceId,
            RequestData req) {

        // Releases nothing when the user isn't logged in, yet still answers 200 with an empty
        // body.
        if (isUserLoggedIn(deviceId, req.username)) {
            getExtDeviceIntegrationAPI().releaseAllHeldPrints(deviceId,
                    req.username);
        }

        return Response.ok().build();
    }

    // ----------------------------------------------------------------------------------------- releaseEvent
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_XML)
    @Path("{deviceid}/releaseEvent")
    public Response releaseEvent(@PathParam("deviceid") long deviceId,
            RequestData req) {

        logger.debug("releaseSelected event=" + req.eventId);

        // Only the release depends on login; the page of jobs below is rebuilt either way, so the
        // screen can redraw.
        if (isUserLoggedIn(deviceId, req.username)) {
            getExtDeviceIntegrationAPI().releaseHeldPrintEvent(deviceId,
                    req.username, req.eventId);
        }

        String jobxml = buildHeldJobXml(deviceId, req.username, req.start, req.count);

        return Response.ok(jobxml)
            .header("Cache-Control", "no-cache, no-store")
            .header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT")
            .build();
    }
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_XML)
    @Path("{deviceid}/cancelEvent")
    public Response cancelEvent(@PathParam("deviceid") long deviceId,
            RequestData req) {

        logger.debug("cancelSelected event=" + req.eventId);

        // Cancelling also checks that the event is among this user's held jobs on this device,
        // because cancelHeldPrintEvent takes only the event id.
        if (isUserLoggedIn(deviceId, req.username) && isHeldJobOfUser(deviceId, req.username, req.eventId)) {
            getExtDeviceIntegrationAPI().cancelHeldPrintEvent(req.eventId);
        }

        String jobxml = buildHeldJobXml(deviceId, req.username, req.start, req.count);

        return Response.ok(jobxml)
                .header("Cache-Control", "no-cache, no-store")
                .header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT")
                .build();
    }
    

    /**
     * Fetches held jobs with start and count of -1, the same call buildHeldJobXml uses for
     * totalJobs, and matches event ids with StringUtils.equals, which treats two nulls as equal.
     */
    private boolean isHeldJobOfUser(long deviceId, String username, String eventId) {
        for (ExtDeviceIntegrationAPI.HeldPrintJob job : getExtDeviceIntegrationAPI()
                .getHeldPrintJobs(deviceId, username, -1, -1)) {
            if (StringUtils.equals(job.getJobEventId(), eventId)) {
                return true;
            }
        }
        return false;
    }

    // ----------------------------------------------------------------------------------------- buildHeldJobXml
    private String buildHeldJobXml(long deviceId, String username, int start, int count) {
        // totalJobs is the size of the list fetched with start and count of -1, which is separate
        // from the page fetched below with the caller's start and count.
        int totalJobs = getExtDeviceIntegrationAPI()
                .getHeldPrintJobs(deviceId, username, -1, -1).size();

        Locale userLocale = getUserLocale(deviceId);

        List<ExtDeviceIntegrationAPI.HeldPrintJob> jobs = getExtDeviceIntegrationAPI()
            .getHeldPrintJobs(deviceId, username, start, count);
        StringBuilder sb = createXmlStringBuilder();
        sb.append("<heldJobs totalJobs=\"" + Integer.toString(totalJobs) + "\">");
        for (ExtDeviceIntegrationAPI.HeldPrintJob job : jobs) {
            Date jobTime = job.getTime();
            String formattedTime;
            // Jobs from today show only the time of day and older jobs show the date, both in the
            // device user's locale.
            if (DateTimeUtils.isToday(jobTime)) {
                formattedTime = Formatter.formatTimeHM(jobTime, userLocale);
            } else {
                formattedTime = Formatter.formatStandardDate(jobTime, userLocale);
            }
            sb.append("<job>");
            writeElementString(sb, "jobEventId", job.getJobEventId());
            writeElementString(sb, "documentName", job.getDocumentName());
            writeElementString(sb, "printedByUser", job.getPrintedByUser());
            writeElementString(sb, "formattedTime", formattedTime);
            writeElementString(sb, "clientMachine", job.getClientMachine());
            writeElementString(sb, "totalPages", Integer.toString(job.getTotalPages()));
            writeElementString(sb, "formattedJobCost", job.getFormattedJobCost() );
            sb.append("</job>");
        }
        sb.append("</heldJobs>");

        String jobxml = sb.toString();

        return jobxml;
    }

}
