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
 * This class is called when the user wishes to log in through username and password.
 * 
 */
@Path("/device/{device:fx|dell}/ui/{device_id}/loginusername")
public class LoginUsername extends BaseHandler {
  private static final Logger logger = LoggerFactory.getLogger(LoginUsername.class);

  /**
   * shows the page where the user enters their network credentials.
   * 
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
    return withDevice(deviceId, (xeroxManager, deviceSession, model) -> safeGet(xeroxManager, deviceSession, model,
        fromSelection));
  }

  private Response safeGet(FujiXeroxManager xeroxManager, DeviceSession deviceSession, RequestModel request,
      String fromSelection) {
    logger.debug("> loginusername");

    // Any previous login is cleared before the credentials page is shown.
    deviceSession.clearLogin();

    String custom = deviceSession.getLookAndFeel()
        .getCustomMessages()
        .get("welcome");

    AuthenticationOptions authOptions = deviceSession.getAuthenticationOptions();

    if (authOptions.isAllowLoginByCard()) {
      request.put("swipeCard", "");
    }

    // The custom welcome is shown only on first entry. A blank value or "DEFAULT" (any case)
    // selects the built-in prompt, which mentions swiping only when card login is allowed.
    if (!StringUtils.isBlank(custom) && !"DEFAULT".equalsIgnoreCase(custom) && fromSelection == null) {
      request.put("message", custom);
    }
    else {
      request.put("message", Message
          .getString(!authOptions.isAllowLoginByCard() ? "LoginProfile.usernamePasswordPrompt"
              : "LoginProfile.swipeOrUsernamePasswordPrompt"));
    }

    return getRequestDispatcher("loginUsername.jsp", request);
  }
}
