package biz.brarorex.pcng.ext.device.fx.controller;

import biz.brarorex.pcng.ext.device.fx.DeviceSession;
import biz.brarorex.pcng.ext.device.fx.FujiXeroxManager;

import com.papercut.server.lang.ext.device.AuthenticationOptions;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is called when the user wishes to log in through ID #.
 * 
 */
@Path("/device/{device:fx|dell}/ui/{device_id}/loginidnumber")
public class LoginIdNumber extends BaseHandler {
  private static final Logger logger = LoggerFactory.getLogger(LoginIdNumber.class);

  /**
   * @param deviceId
   *          the device id
   * @param fromSelection
   *          non-null if returning from login options list
   * @return The dispatcher.
   */
  @GET
  @Produces("text/html")
  public Response doGet(@PathParam("device_id") long deviceId,
      @QueryParam("fromSelection") final String fromSelection) {
    return withDevice(deviceId, (xm, ds, model) -> safeGet(xm, ds, model, fromSelection));
  }

  private Response safeGet(FujiXeroxManager xeroxManager, DeviceSession deviceSession, RequestModel request,
      String fromSelection) {
    logger.debug("> loginidnumber");

    // Any previous login is cleared before the login page is shown.
    deviceSession.clearLogin();

    AuthenticationOptions authOptions = deviceSession.getAuthenticationOptions();

    if (authOptions.isPinRequiredForId()) {
      request.put("pin", ""); // if pin is not null, it will be displayed on the page
    }

    if (authOptions.isMaskIdNumber()) {
      request.put("maskId", ""); // if maskId is not null, it will be displayed on the page
    }

    if (authOptions.isAllowLoginByCard()) {
      // Like pin and maskId, this is a flag: the page checks only that the key is present.
      request.put("swipeCard", "");
    }

    // Only display custom message if not coming from login selection
    String custom = deviceSession.getLookAndFeel()
        .getCustomMessages()
        .get("welcome");

    // The custom welcome is shown only on first entry, not when returning from the options list. A
    // blank value or "DEFAULT" (any case) falls back to a built-in prompt. That prompt is one of
    // four, chosen by whether a PIN is required and whether card login is allowed.
    if (!StringUtils.isBlank(custom) && !"DEFAULT".equalsIgnoreCase(custom) && fromSelection == null) {
      request.put("message", custom);
    }
    else if (!authOptions.isAllowLoginByCard()) {
      request.put("message",
          Message.getString(authOptions.isPinRequiredForId() ? "LoginProfile.idPinPrompt" : "LoginProfile.idPrompt"));
    }
    else {
      request.put("message", Message.getString(authOptions.isPinRequiredForId() ? "LoginProfile.swipeOrIdPinPrompt"
          : "LoginProfile.swipeOrIdPrompt"));
    }

    // Choose dispatcher
    return getRequestDispatcher("loginIdNumber.jsp", request);
  }
}
