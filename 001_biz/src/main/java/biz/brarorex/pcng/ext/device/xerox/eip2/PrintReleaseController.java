/*
 * Serves the print-release app of a Xerox EIP device UI over JAX-RS. It provides an XML
 * description and a size-matched PNG icon for the device's app list, an HTML page rendered from
 * printRelease.jsp, and JSON-posted actions that list, release or cancel a user's held print jobs.
 * Each job action first checks, through the device's login session in the base class, that the
 * posted username is the one logged in on that device. Held-job lists are returned as hand-built
 * XML holding one page of jobs, the total job count and an error message, so single-event release
 * and cancel can answer with a refreshed list.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.ext.device.xerox.convauth.ConvAuthSession;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Maps;
import com.papercut.server.lang.ext.device.HeldPrintJob;
import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.lang.ext.device.JobReleaseStatus;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/device/xerox/eip2/ui/release/")
public final class PrintReleaseController extends XeroxEip2BaseController {

    private static final Logger logger = LoggerFactory.getLogger(PrintReleaseController.class);

    /**
     * Joined with the size from getIconSize to form the file name, e.g. "printrelease48.png".
     */
    private static final String PRINT_RELEASE_ICON_NAME = "printrelease";

    /**
     * getDescription returns the label and description of the print release app for the device UI
     *
     * @param deviceId deviceid for the device, used to look up its config and the user locale
     * @return xml stream
     */
    @GET
    @Produces("text/xml")
    @Path("{deviceid}/description")
    public Response getDescription(@PathParam("deviceid") long deviceId) {
        Locale userLocale = getUserLocale(deviceId);
        StringBuilder sb = createXmlStringBuilder();
        String printReleaseAppLabel = getExtDeviceIntegrationAPI().getDeviceConfig(deviceId,
                "ext-device.xerox.release-app-label");
        // A blank label or the literal "DEFAULT" in the device config falls back to the localized
        // label from the message bundle.
        if (StringUtils.isBlank(printReleaseAppLabel) || "DEFAULT".equals(printReleaseAppLabel)) {
            printReleaseAppLabel = Messages.getString(this.getClass(), userLocale, "ReleaseProfile.label");
        }

        sb.append("<displayText>\n");
        writeElementString(sb, "label", printReleaseAppLabel);
        writeElementString(sb, "description", Messages.getString(this.getClass(), userLocale, "ReleaseProfile.description"));
        sb.append("</displayText>");
        String descXml = sb.toString();
        return Response.ok(descXml).build();
    }

    @GET
    @Produces("image/png")
    @Path("icon")
    public Response getIcon() {
        // Example: a size header of "100x120" gives size 96, so this serves
        // ROOT_PATH/img/printrelease96.png.
        String filename = PRINT_RELEASE_ICON_NAME + getIconSize() + ".png";
        String filepath = ROOT_PATH + "/img/" + filename;
        return Response.ok(_servletContext.getResourceAsStream(filepath)).header("Content-Disposition", "attachment; filename=" + filename)
                .build();
    }

    @GET
    @Produces( {"text/html"})
    @Path("{deviceid}")
    public Response getPrintReleaseScreen(@PathParam("deviceid") long deviceId) {
        final ApplicationInfo ai = getApplicationInfo();
        // Version shown on the page as major.minor.build.
        final String version = ai.getMajorVersion() + "." + ai.getMinorVersion() + "." + ai.getBuildID();
        Locale userLocale = getUserLocale(deviceId);
        boolean showAccountSelection = false;
        ConvAuthSession session = getSession(deviceId);
        // Without a session the account-selection step stays hidden.
        if (session != null) {
            // check if can show the account selection
            String selectAccountOnLoginStr = getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, "ext-device.xerox.select-account-on-login");
            String selectAccountEnabledStr = getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, "ext-device.xerox.select-account");
            // Both config values must start with "Y" in any case, and the session must not already
            // hold a shared account; a missing config value fails startsWithIgnoreCase and so
            // hides the step.
            showAccountSelection = StringUtils.startsWithIgnoreCase(selectAccountOnLoginStr, "Y") && StringUtils.startsWithIgnoreCase(selectAccountEnabledStr,
                    "Y") && !session.isSharedAccountIdSet();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("getPrintReleaseScreen - " + session);
        }

        String showCostStr = getExtDeviceIntegrationAPI().getDeviceConfig(deviceId, "ext-device.xerox.release-show-cost");
        // Cost is shown unless the setting starts with "N", so a missing or blank setting shows
        // it.
        final boolean showCost = !StringUtils.startsWithIgnoreCase(showCostStr, "N");
        // Passed to the page as skipPrintRelease so it can react to the release-all-on-login
        // setting for the current user.
        boolean skipPrintRelease = getExtDeviceIntegrationAPI().isReleaseAllOnLoginEnabled(deviceId, getUsername(deviceId));

        Map<String, Object> model = Maps.newHashMap();
        model.put("headerKey", "JobListPrompt.header");
        model.put("rootpath", ROOT_PATH);
        model.put("basepath", ROOT_PATH + "/ui/release/" + deviceId);
        model.put("logopath", getLogoPath());
        model.put("deviceId", String.valueOf(deviceId));
        // Username and application name are escaped for single-quoted JavaScript strings because
        // the page places them inside script.
        model.put("username", WebUtils.escapeForSingleQuotedJSString(getUsername(deviceId)));
        model.put("applicationName", WebUtils.escapeForSingleQuotedJSString(getApplicationInfo().getApplicationName()));
        model.put("version", version);
        model.put("showCost", showCost);
        model.put("showAccountSelection", showAccountSelection);
        model.put("smallScreen", getIsSmallScreen());
        model.put("lang", userLocale.getLanguage());
        model.put("skipPrintRelease", skipPrintRelease);

        // The no-cache headers and an Expires date in the past keep the device browser from
        // reusing a page built for a previous user.
        return Response.ok(new Viewable("/printRelease.jsp", model))
                .header("Cache-Control", "no-cache, no-store")
                .header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT")
                .build();
    }

    /**
     * JSON body shared by the job actions: username and eventId start as empty strings and start
     * and count as 0 when the body omits them.
     */
    public static class RequestData {
        public String username = "";
        public String eventId = "";
        public int start;
        public int count;
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML})
    @Path("{deviceid}/heldjobs")
    public Response getHeldJobs(@PathParam("deviceid") long deviceId, RequestData req, @DefaultValue("") @QueryParam("reason") String reason) {
        if (logger.isDebugEnabled()) {
            logger.debug("heldjobs: reason: " + reason + ", user: " + req.username + ", start: " + req.start + ", count: " + req.count);
        }

        String jobxml;
        // A username that does not match the completed login on this device gets an empty list
        // with totalJobs 0 rather than an error; the reason parameter is only logged.
        if (isUserLoggedIn(deviceId, req.username)) {
            jobxml = buildHeldJobXml(deviceId, req.username, req.start, req.count, "");
        } else {
            jobxml = createXmlStringBuilder().append("<heldJobs totalJobs=\"0\" errormsg=\"\"></heldJobs>").toString();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("getHeldJobs: jobxml=" + jobxml);
        }
        return Response.ok(jobxml)
                .header("Cache-Control", "no-cache, no-store")
                .header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT")
                .build();
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.TEXT_HTML})
    @Path("{deviceid}/releaseAll")
    public Response releaseAll(@PathParam("deviceid") long deviceId, RequestData req) {
        String errormsg = "";
        // Releases every held job of the user; the response body is the localized HTML error text,
        // or empty when the release succeeds or no release was attempted.
        if (isUserLoggedIn(deviceId, req.username)) {
            JobReleaseResponse response = getExtDeviceIntegrationAPI().releaseAllHeldPrints(deviceId, req.username);
            JobReleaseStatus status = response.status;
            errormsg = getReleaseErrorMessage(status, deviceId);
        }

        return Response.ok(errormsg).build();
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML})
    @Path("{deviceid}/releaseEvent")
    public Response releaseEvent(@PathParam("deviceid") long deviceId, RequestData req) {
        logger.debug("releaseSelected event=" + req.eventId + ", username=" + req.username);
        String errormsg = "";
        if (isUserLoggedIn(deviceId, req.username)) {
            JobReleaseResponse response = getExtDeviceIntegrationAPI().releaseHeldPrintEvent(deviceId, req.username, req.eventId);
            JobReleaseStatus status = response.status;
            errormsg = getReleaseErrorMessage(status, deviceId);
        } else {
            logger.debug("Jobs not released - username " + req.username + " is not logged in");
        }
        // The list is built after the release attempt so it reflects the jobs still held, and
        // carries the release error text in its errormsg attribute.
        String jobxml = buildHeldJobXml(deviceId, req.username, req.start, req.count, errormsg);

        return Response.ok(jobxml)
                .header("Cache-Control", "no-cache, no-store")
                .header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT")
                .build();
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_XML})
    @Path("{deviceid}/cancelEvent")
    public Response cancelEvent(@PathParam("deviceid") long deviceId, RequestData req) {
        logger.debug("cancelSelected event=" + req.eventId);
        // Cancels only when the user is logged in and the eventId matches one of that user's held
        // jobs from the -1, -1 query, so an eventId belonging to another user's job is not
        // cancelled.
        if (isUserLoggedIn(deviceId, req.username) && getExtDeviceIntegrationAPI().getHeldPrintJobs(deviceId, req.username, -1, -1)
                .stream().anyMatch(job -> job.getJobEventId().equals(req.eventId))) {
            getExtDeviceIntegrationAPI().cancelHeldPrintEvent(req.eventId);
        }
        String jobxml = buildHeldJobXml(deviceId, req.username, req.start, req.count, "");
        return Response.ok(jobxml)
                .header("Cache-Control", "no-cache, no-store")
                .header("Expires", "Thu, 01 Jan 1970 00:00:00 GMT")
                .build();
    }

    /**
     * Turns a release status into localized HTML text for the user's language: NO_CREDIT and
     * NO_POTENTIAL_REDIRECT_QUEUES get their own messages, any other non-success status gets the
     * generic failure text, and SUCCESS yields an empty string.
     */
    private String getReleaseErrorMessage(JobReleaseStatus status, long deviceId) {
        if (status != JobReleaseStatus.SUCCESS) {
            logger.debug("Jobs not released on device " + deviceId + ", status: " + status);
            String lang = getUserLocale(deviceId).getLanguage();
            switch (status) {
                case SUCCESS:
                    break;
                case NO_CREDIT:
                    return Message.getHtmlString("ReleaseStatus.noCredit", lang, null);
                case NO_POTENTIAL_REDIRECT_QUEUES:
                    return Message.getHtmlString("ReleaseStatus.noRedirectQueues", lang, null);
                default:
                    return Message.getHtmlString("ReleaseStatus.failed", lang, null);
            }
        }
        return "";
    }

    private String buildHeldJobXml(long deviceId, String username, int start, int count, String errormsg) {
        // The total comes from the -1, -1 query while the written jobs come from the start/count
        // query, so the client receives one page plus the full count for paging.
        int totalJobs = getExtDeviceIntegrationAPI().getHeldPrintJobs(deviceId, username, -1, -1).size();
        Locale userLocale = getUserLocale(deviceId);
        List<HeldPrintJob> jobs = getExtDeviceIntegrationAPI().getHeldPrintJobs(deviceId, username, start, count);
        StringBuilder sb = createXmlStringBuilder();
        // Element values below are XML-escaped by writeElementString; the totalJobs and errormsg
        // attributes are concatenated in directly.
        sb.append("<heldJobs totalJobs=\"" + Integer.toString(totalJobs) + "\" errormsg=\"" + errormsg + "\">");
        for (HeldPrintJob job : jobs) {
            String formattedTime;
            Date jobTime = job.getTime();
            // Jobs from today show only hours and minutes; older jobs show a standard date, both
            // formatted for the user's locale.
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
            writeElementString(sb, "formattedJobCost", job.getFormattedJobCost());
            sb.append("</job>");
        }

        sb.append("</heldJobs>");
        String jobxml = sb.toString();
        return jobxml;
    }
}
