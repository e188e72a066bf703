/*
 * Links a card number to a user after checking that user's username and password through the
 * extension API, then shows a result message. The form POST goes through withDevice to safeGet,
 * which puts a message and a target into the request model and forwards to message.jsp.
 */
package biz.brarorex.pcng.ext.device.fx.controller;

import biz.brarorex.pcng.ext.device.fx.DeviceSession;
import biz.brarorex.pcng.ext.device.fx.FujiXeroxManager;

import com.papercut.server.lang.ext.device.AuthResponse;
import com.papercut.server.lang.ext.device.GeneralAuthStatus;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/device/{device:fx|dell}/ui/{device_id}/associatecard")
public class AssociateCard extends BaseHandler {

  private static final Logger logger = LoggerFactory.getLogger(AssociateCard.class);

  @POST
  @Consumes("application/x-www-form-urlencoded")
  @Produces("text/html")
  public Response doGet(@PathParam("device_id") final long deviceId,
                        @FormParam("username") final String username,
                        @FormParam("password") final String password,
                        @FormParam("cardNo") final String cardNo) {
    return withDevice(deviceId, (xm, ds, model) -> safeGet(xm, ds, model, username, password, cardNo));
  }

  private Response safeGet(final FujiXeroxManager xeroxManager,
                           final DeviceSession deviceSession,
                           final RequestModel request,
                           String username,
                           final String password,
                           String cardNo) {
    logger.debug("> associatecard");

    // The username and card number are logged at debug level, but the password is not.
    logger.debug("-- username={}", username);
    logger.debug("-- cardNo={}", cardNo);

    AuthResponse associationResult = xeroxManager.getExtDevAPI().associateCardNoWithUserWithUsernamePassword(
            deviceSession.getDeviceId(),
            username,
            password,
            cardNo);
    logger.debug("card association result: {}", associationResult);
    // Calling equals on the SUCCESS constant sends a null status into the error branch. Every
    // status other than success shows the same invalid-authentication message.
    if (GeneralAuthStatus.SUCCESS.equals(associationResult.getStatus())) {
      logger.debug("card association ok");
      request.put("message", Message.getString("LoginProfile.cardAssociated"));
      request.put("target", "start");
    } else {
      logger.debug("card association error");
      request.put("message", Message.getString("LoginProfile.invalidAuth"));
      // Both outcomes use the same target, "start"; only the message differs.
      request.put("target", "start");
    }
    return getRequestDispatcher("message.jsp", request);
  }
}
