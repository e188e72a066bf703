/*
 * Handles the posted form that sets a user's new PIN, where the user is identified by either an ID
 * number or a card number. The outcome is shown on message.jsp with start as the next target. The
 * two PIN entries must match before any server call is made.
 */
package biz.brarorex.pcng.ext.device.fx.controller;

import biz.brarorex.pcng.ext.device.fx.DeviceSession;
import biz.brarorex.pcng.ext.device.fx.FujiXeroxManager;

import com.papercut.server.lang.ext.device.SetPINResponse;

import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/device/{device:fx|dell}/ui/{device_id}/setpin")
public class SetPin extends BaseHandler {
    private static final Logger logger = LoggerFactory.getLogger(SetPin.class);

    @POST
    @Produces("text/html")
    public Response doGet(@PathParam("device_id") final long deviceId, @FormParam("idNumber") final String idNumber,
                          @FormParam("cardNo") final String cardNo, @FormParam("pin1") final String pin1,
                          @FormParam("pin2") final String pin2) {
        return withDevice(deviceId, (xm, ds, model) -> safeGet(xm, ds, model, idNumber, cardNo, pin1, pin2));
    }

    private Response safeGet(final FujiXeroxManager xeroxManager, final DeviceSession deviceSession,
                             final RequestModel request, final String idNumber, final String cardNo,
                             final String pin1, final String pin2) {
        logger.debug("> setpin");

        logger.debug("-- idNumber={}", idNumber);
        logger.debug("-- cardNo={}", cardNo);

        // A mismatch shows the error without any server call.
        if (!pin1.equals(pin2)) {
            // make sure pin numbers match
            logger.debug("new pin mismatch");
            request.put("message", Message.getString("LoginProfile.pinMismatch"));
        } else {
            SetPINResponse setPinResult;

            // The ID number takes priority: cardNo is used only when idNumber is absent, and only
            // the card path passes the device id.
            if (idNumber != null) {
                setPinResult = xeroxManager.getExtDevAPI().resetUserIDPin(idNumber, pin1);
            } else {
                setPinResult = xeroxManager.getExtDevAPI().resetUserCardPin(deviceSession.getDeviceId(), cardNo, pin1);
            }

            logger.debug("-- result={}", setPinResult);

            if (setPinResult.isSuccess()) {
                logger.debug("set pin ok");
                request.put("message", Message.getString("LoginProfile.newPinOk"));
            } else {
                logger.debug("set pin error");
                // On failure the server's own error text is shown, not a localized message key.
                request.put("message", setPinResult.getErrorMessage());
            }
        }
        // Set for both the mismatch and the server result, so every outcome leads to start.
        request.put("target", "start");

        return getRequestDispatcher("message.jsp", request);
    }
}
