/*
 * Cancels a held print job and shows a confirmation page. The request runs through withDevice, so
 * it needs a device session and otherwise redirects to init. With a session, the jobId query value
 * is passed to the integration API's cancelHeldPrintEvent, and message.jsp is rendered.
 */
package biz.brarorex.pcng.ext.device.fx.controller;

import biz.brarorex.pcng.ext.device.fx.DeviceSession;
import biz.brarorex.pcng.ext.device.fx.FujiXeroxManager;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/device/{device:fx|dell}/ui/{device_id}/canceljob")
public class CancelJob extends BaseHandler {

    private static final Logger logger = LoggerFactory.getLogger(CancelJob.class);

    @GET
    @Produces("text/html")
    public Response doGet(@PathParam("device_id") long deviceId, @QueryParam("jobId") final String jobId) {
        // The lambda fits DeviceRunnable by capturing jobId from the query string and passing it
        // as an extra argument.
        return withDevice(deviceId, (xm, ds, model) -> safeGet(xm, ds, model, jobId));
    }

    private Response safeGet(FujiXeroxManager xeroxManager, DeviceSession deviceSession, RequestModel request, String jobId) {
        logger.debug("> canceljob");
        logger.debug("> -- jobId={}", jobId);

        // Let PaperCut know that the job was canceled
        xeroxManager.getExtDevAPI().cancelHeldPrintEvent(jobId);

        request.put("message", Message.getString("ReleaseProfile.jobCanceled"));
        // Puts the target printrelease in the model for message.jsp, next to the canceled-job
        // text.
        request.put("target", "printrelease");

        return getRequestDispatcher("message.jsp", request);
    }

}
