/*
 * Releases one held job, named by jobId, for the logged-in user at one device and shows the result
 * on message.jsp. It follows the release-all flow: an optional busy confirmation, then a release
 * call whose status picks the message, with printrelease as the next target.
 */
package biz.brarorex.pcng.ext.device.fx.controller;

import biz.brarorex.pcng.ext.device.fx.DeviceSession;
import biz.brarorex.pcng.ext.device.fx.FujiXeroxManager;

import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.lang.ext.device.JobReleaseStatus;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/device/{device:fx|dell}/ui/{device_id}/releasejob")
public class ReleaseJob extends BaseHandler {
    private static final Logger logger = LoggerFactory.getLogger(ReleaseJob.class);

    @GET
    @Produces("text/html")
    public Response doGet(@PathParam("device_id") final long deviceId, @QueryParam("jobId") final String jobId, @QueryParam("busyok") @Nullable final String busyOk) {
        return withDevice(deviceId, (xm, ds, model) -> safeGet(xm, ds, model, jobId, busyOk));
    }

    private Response safeGet(final FujiXeroxManager xeroxManager, final DeviceSession deviceSession, RequestModel request, final String jobId, @Nullable final String busyOk) {
        logger.debug("> releasejob");
        logger.debug("> -- jobId={}", jobId);

        // The release is made for the session's user, not for any user named in the request.
        String username = getLoggedInUsername(deviceSession, true);

        // ask for confirmation to release job while printing
        logger.debug("-- busyok={}", busyOk);
        // Shown only when the device is set to warn, is printing right now and no busyok parameter
        // arrived; any busyok value, even an empty one, goes straight to the release.
        if (deviceSession.isShowBusyOnRelease() && deviceSession.isBusyPrinting() && busyOk == null) {
            // jobId is passed through to the busy page so that a confirmation can refer to the
            // same job.
            request.put("jobId", jobId);
            request.put("target", "releasejob");
            request.put("message", deviceSession.getLookAndFeel().getCustomMessages().get("busy-on-release"));
            return getRequestDispatcher("releaseBusy.jsp", request);
        }

        JobReleaseResponse releaseResponse = xeroxManager.getExtDevAPI().releaseHeldPrintEvent(deviceSession.getDeviceId(), username, jobId);
        JobReleaseStatus status = releaseResponse.status;
        logger.debug("-- status={}", status);

        if (JobReleaseStatus.SUCCESS.equals(status)) {
            // Unlike release all, success has one fixed message with no job count.
            request.put("message", Message.getString("ReleaseProfile.jobQueued"));

            // Back off for a bit
            request.put("timer", 3000);
        } else if (JobReleaseStatus.NO_CREDIT.equals(status)) {
            request.put("message", Message.getString("ReleaseProfile.releaseNoCredit"));
        } else if (JobReleaseStatus.QUEUE_IN_ERROR.equals(status) || JobReleaseStatus.FILTER_RESTRICTION.equals(status)) {
            // A non-blank server displayMessage is shown as is; otherwise the generic release
            // error text is followed by a space and the status name.
            request.put("message", StringUtils.isNotBlank(releaseResponse.displayMessage) ?
                    releaseResponse.displayMessage : Message.getString("ReleaseProfile.releaseError") + " " + status);
        } else {
            // All remaining statuses follow the same rule as the branch above.
            String message = releaseResponse.displayMessage;

            if( StringUtils.isBlank(message)) {
                message = Message.getString("ReleaseProfile.releaseError") + " " + status;
            }

            request.put("message", message);
        }

        // Every outcome, success or failure, names printrelease as the next target.
        request.put("target", "printrelease");
        return getRequestDispatcher("message.jsp", request);
    }
}
