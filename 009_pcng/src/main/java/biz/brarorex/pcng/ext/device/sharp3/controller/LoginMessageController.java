/*
 * Shows an optional login message after authentication, then hands on to the automatic release of
 * jobs. The message comes from the device's login-text setting. When there is none, setup skips
 * this page by returning the auto-release controller straight away. Once the message has been
 * shown, processRequest returns that same controller.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Displays the login message screen.
 */
public class LoginMessageController extends BaseController {

  private static final Log logger = LogFactory.getLog(LoginMessageController.class);

  @Override
  public BaseController processRequest(HttpServletRequest request,
      HttpServletResponse response) {
    return getControllerStore().getAutoReleaseController();
  }

  @Override
  public String getPageName() {
    return "loginMessage.jsp";
  }

  @Override
  public BaseController setup(HttpServletRequest request,
      HttpServletResponse response) {
    final SharpDeviceSession session = getDeviceSession(request);
    final String msg = getExtDevicesIntegrationAPI().getDeviceMessage(session
        .getSystemDeviceId(), "login-text", "");
    // A blank value and the literal NONE both mean there is no message to show.
    if (StringUtils.isNotBlank(msg) && !"NONE".equals(msg)) {
      logger.debug("login message:" + msg);
      request.setAttribute("message", msg);
      return null;
    } else {
      // no login message, go straight on to auto release
      return getControllerStore().getAutoReleaseController();
    }
  }
}
