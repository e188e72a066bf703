/*
 * Releases every held job of the logged-in user at one device and reports the outcome on
 * message.jsp. A busy confirmation page may come first; after that, the release status picks the
 * message text, and each result page names printrelease as the next target.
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

@Path("/device/{device:fx|dell}/ui/{device_id}/releaseall")
public class ReleaseAll extends BaseHandler {
    private static final Logger logger = LoggerFactory.getLogger(ReleaseAll.class);

    @GET
    @Produces("text/html")
    public Response doGet(@PathParam("device_id") final long deviceId, @QueryParam("busyok") @Nullable final String busyOk) {
        return withDevice(deviceId, (xm, ds, model) -> safeGet(xm, ds, model, busyOk));
    }

    private Response safeGet(final FujiXeroxManager xeroxManager, final DeviceSession deviceSession, RequestModel request, @Nullable final String busyOk) {
        logger.debug("> releaseall");
        String username = getLoggedInUsername(deviceSession, true);


        // ask for confirmation to release job while printing
        if (deviceSession.isShowBusyOnRelease() && deviceSession.isBusyPrinting() && busyOk == null) {
            request.put("target", "releaseall");
            request.put("message", deviceSession.getLookAndFeel().getCustomMessages().get("busy-on-release"));
            return getRequestDispatcher("releaseBusy.jsp", request);
        }


        JobReleaseResponse response = xeroxManager.getExtDevAPI().releaseAllHeldPrints(deviceSession.getDeviceId(), username);
        JobReleaseStatus status = response.status;
        logger.debug("-- status={}", status);

        if (JobReleaseStatus.SUCCESS.equals(status)) {
            int jobsReleased = response.jobsReleased;
            // Exactly one job picks the singular key; for 4 jobs the plural key is formatted with
            // "4".
            String queuedMessage = jobsReleased == 1 ? Message.getString("ReleaseProfile.allQueued1") :
                    Message.getString("ReleaseProfile.allQueued", String.valueOf(jobsReleased));

            request.put("message", queuedMessage);

            // Back off for a bit
            request.put("timer", 3000);
        } else if (JobReleaseStatus.NO_CREDIT.equals(status)) {
            request.put("message", Message.getString("ReleaseProfile.releaseAllNoCredit"));
        } else if (JobReleaseStatus.QUEUE_IN_ERROR.equals(status) || JobReleaseStatus.FILTER_RESTRICTION.equals(status)) {
            // A non-blank displayMessage from the server wins; otherwise the generic release-all
            // error text is followed by a space and the status name, e.g. "<error text>
            // QUEUE_IN_ERROR".
            request.put("message", StringUtils.isNotBlank(response.displayMessage) ?
                    response.displayMessage : Message.getString("ReleaseProfile.releaseAllError") + " " + status);
        } else {
            // Every other status is handled like the branch above: the server's message, or the
            // generic error text plus the status.
            String message = response.displayMessage;

            if( StringUtils.isBlank(message)) {
                message = Message.getString("ReleaseProfile.releaseAllError") + " " + status;
            }

            request.put("message", message);
        }

        // Set after every status branch, so success, no-credit and error messages all lead back to
        // the print release screen.
        request.put("target", "printrelease");
        return getRequestDispatcher("message.jsp", request);
    }
}
