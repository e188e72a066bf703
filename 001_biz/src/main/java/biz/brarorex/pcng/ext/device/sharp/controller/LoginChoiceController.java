/*
 * Chooses how a user logs in on the device. setup skips the choice screen in three cases:
 * auto-login is configured, card login is the start mode and the user has not backed out of it, or
 * exactly one login method is allowed. Otherwise setup flags each allowed method on the request
 * for the page. processRequest maps the pressed button to the matching login controller. The back
 * button returns to the index page and records the press on the device session.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import com.papercut.server.lang.ext.device.AuthenticationOptions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for login choice.
 */
public class LoginChoiceController extends BaseController {
 private static final Logger logger = LoggerFactory.getLogger(LoginChoiceController.class);

 public LoginChoiceController() {
  super();
 }

 @Override
 public String getPageName() {
  return "loginchoice.jsp";
 }

 @Override
 public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {
  SharpDeviceSession deviceSession = getDeviceSession(request);
  if (request.getParameter("back") != null) {
   IndexController ic = getControllerStore().getIndexController();
   deviceSession.setLoginChoiceBackButtonPressed(true);
   return ic;
  }

  // The flag is cleared on every request that is not a back press, so a back press stays recorded
  // only until the user picks a method.
  deviceSession.setLoginChoiceBackButtonPressed(false);

  BaseController target = null;

  // When several button parameters are present, the first one wins, in the order id/pin,
  // username/password, swipe card. With none present, the target stays null.
  if (request.getParameter("idpin") != null) {
   logger.debug("authentication method: id/pin");
   target = getControllerStore().getLoginIdPinController();
  } else if (request.getParameter("userpass") != null) {
   logger.debug("authentication method: username/password");
   target = getControllerStore().getLoginUserPassController();
  } else if (request.getParameter("swipecard") != null) {
   logger.debug("authentication method: swipe card");
   target = getControllerStore().getLoginSwipeCardController();
  }

  return target;
 }

 @Override
 public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
  ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
  SharpDeviceSession deviceSession = getDeviceSession(request);
  AuthenticationOptions authenticationOptions = api.getAuthenticationOptions(deviceSession.getSystemDeviceId());

  boolean startWithCard = ControllerUtils.isStartWithCard(request, getServletContext());
  boolean cardLoginBackButtonPressed = deviceSession.getCardLoginBackButtonPressed();
  // Card login comes first only when the start-with-card setting is on and the back button on the
  // card screen has not been pressed.
  boolean doCardSwipeLogin = startWithCard && !cardLoginBackButtonPressed;

  BaseController target = null;

  // Auto-login takes priority over every other option. A login session is created for the
  // configured user name, and the user goes straight to copy-or-print.
  if (StringUtils.isNotBlank(authenticationOptions.getAutoLoginUserName())) {
   // If auto-login has been enabled, just keep going!
   getSharpManager().createLoginSession(deviceSession, authenticationOptions.getAutoLoginUserName());
   target = getControllerStore().getCopyOrPrintController();
  } else if (doCardSwipeLogin) {
   // Start with card login unless the user backed out of it.
   target = getControllerStore().getLoginSwipeCardController();
  } else {

   // Each allowed method overwrites directTarget, which is used only when exactly one method is
   // allowed. For example, card only leads straight to the swipe-card screen. Two or more methods
   // leave target null, so the choice page itself is shown.
   int countOptions = 0;
   BaseController directTarget = null;
   if (authenticationOptions.isAllowLoginByUsernamePassword()) {
    directTarget = getControllerStore().getLoginUserPassController();
    request.setAttribute("show_userpass", Boolean.TRUE);
    countOptions++;
   }
   if (authenticationOptions.isAllowLoginById()) {
    directTarget = getControllerStore().getLoginIdPinController();
    request.setAttribute("show_idpin", Boolean.TRUE);
    countOptions++;
   }
   if (authenticationOptions.isAllowLoginByCard()) {
    directTarget = getControllerStore().getLoginSwipeCardController();
    request.setAttribute("show_swipecard", Boolean.TRUE);
    countOptions++;
   }
   if (countOptions == 1) {
    target = directTarget;
   }
  }
  return target;
 }
}
