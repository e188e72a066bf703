/*
 * Logs a user in with an ID number and an optional PIN. processRequest sends the entered values to
 * the integration API and acts on the returned status. Success creates a login session and moves
 * to copy-or-print. A required new PIN stores the ID and moves to PIN association. Any other
 * status shows its description and returns to this screen. setup only sets request flags that tell
 * the page whether to mask the ID and whether to show the PIN field.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.CardIDAuthResponse;
import com.papercut.server.lang.ext.device.GeneralAuthStatus;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginIdPinController extends BaseController {
 private static final Logger logger = LoggerFactory.getLogger(LoginIdPinController.class);

 public LoginIdPinController() {
  super();
 }

 @Override
 public String getPageName() {
  return "loginidpin.jsp";
 }

 @Override
 public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {
  if (request.getParameter("back") != null) {
   return getControllerStore().getIndexController();
  }

  String idNumber = request.getParameter("id");
  String pinNo = request.getParameter("pin");
  ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
  SharpDeviceSession deviceSession = getDeviceSession(request);

  // The id and pin parameters are passed as received, so an absent parameter is passed as null.
  CardIDAuthResponse car = api.authenticateUserWithID(deviceSession.getSystemDeviceId(), idNumber, pinNo);

  BaseController target = null;

  if (car.getStatus().equals(GeneralAuthStatus.SUCCESS)) {
   getSharpManager().createLoginSession(deviceSession, car.getUserName());
   target = getControllerStore().getCopyOrPrintController();
   // Both the success and new-PIN outcomes record the auto-released job count on the device
   // session.
   deviceSession.setNumberHeldJobsAtLogin(car.getAutoReleasedJobs());
  } else if (car.getStatus().equals(CardIDAuthResponse.CardIDAuthStatus.NEW_PIN_REQUIRED)) {
   logger.debug("ID authentication: new pin required");
   // The entered ID is stored as the tentative card number and flagged as an ID, not a card, for
   // the PIN association step.
   deviceSession.setIsIdNotCard(true);
   deviceSession.setTentativeCardNo(idNumber);
   target = getControllerStore().getPinAssociationController();
   deviceSession.setNumberHeldJobsAtLogin(car.getAutoReleasedJobs());
  } else {
   // In this case we are dealing with an error - just present it.
   MessageController mc = getControllerStore().getMessageController();
   // This controller is passed as the controller to return to, so the message leads back to the
   // ID/PIN screen for another attempt.
   mc.setupMessage(request, car.getStatus().getDescription(), this);
   target = mc;
  }

  return target;
 }

 @Override
 public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
  SharpDeviceSession session = getDeviceSession(request);
  ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
  AuthenticationOptions authenticationOptions = api.getAuthenticationOptions(session.getSystemDeviceId());

  if (authenticationOptions.isMaskIdNumber()) {
   request.setAttribute("mask_id", Boolean.TRUE);
  }

  // The PIN field is flagged only when the options require a PIN for ID login. Without the flag,
  // processRequest receives no pin value.
  if (authenticationOptions.isPinRequiredForId()) {
   request.setAttribute("show_pin", Boolean.TRUE);
  }

  // Continue as usual: process template, display as in processRequest.
  return null;
 }

}
