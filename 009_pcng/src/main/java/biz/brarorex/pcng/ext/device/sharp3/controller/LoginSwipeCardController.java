/*
 * Authenticates a swiped card number and chooses the controller that follows. It has no page of
 * its own and nothing to set up; LoginIdPinController calls its processRequest directly when a
 * card number arrives. The API returns either a general status (success, disabled, denied or
 * failed) or a card-specific one asking for a PIN, a new PIN or a card association, and each maps
 * to a next screen. Failures are shown through the message controller and then return to the start
 * screen.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.CardIDAuthResponse;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.GeneralAuthStatus;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoginSwipeCardController extends BaseController{
  /**
   * Message keys resolved per request through Messages.getString, one for each failure outcome
   * shown to the user.
   */
  private static final String MSG_NO_NUMBER_MESSAGE =
      "LoginSwipeCardController.no-number";
  private static final String MSG_AUTH_FAILED_MESSAGE =
      "LoginSwipeCardController.invalid-card";
  private static final String MSG_USER_DISABLED_MESSAGE =
      "LoginSwipeCardController.printing-disabled";
  private static final String MSG_ACCESS_DENIED_MESSAGE =
    "LoginSwipeCardController.access-denied";
  private static final Log logger = LogFactory
      .getLog(LoginSwipeCardController.class);

  @Override
  public String getPageName() {
    return null;
  }

  @Override
  public BaseController processRequest(HttpServletRequest request,
      HttpServletResponse response) {
    SharpDeviceSession deviceSession = getDeviceSession(request);
    ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
    final String swipeCardNumber = request.getParameter("cardNo");

    // A missing or blank number is rejected before the API is called.
    if (StringUtils.isBlank(swipeCardNumber)) {
      logger.debug("swipe card authentication: no card number");
      MessageController mc = getControllerStore().getMessageController();
      mc.setupMessage(request, Messages.getString(request,
          MSG_NO_NUMBER_MESSAGE),
          ControllerStore.getInstance().getStartController());
      return mc;
    }

    // The first attempt passes a null PIN; a PIN_REQUIRED status then sends the user on to enter
    // one.
    CardIDAuthResponse car = api.authenticateUserWithCard(deviceSession
        .getSystemDeviceId(), swipeCardNumber, null);

    BaseController target = null;
    if (car.getStatus() instanceof GeneralAuthStatus) {

      switch ((GeneralAuthStatus) car.getStatus()) {
      // As on the ID path, success creates the login session, moves on to the login message screen
      // and records the auto-released job count on the session.
      case SUCCESS:
        logger.debug("swipe card authentication (no pin): success");
        getSharpManager().createLoginSession(deviceSession,
            car.getUserName());
        target = getControllerStore().getLoginMessageController();

        deviceSession.setNumberHeldJobsAtLogin(
            car.getAutoReleasedJobs());
        break;

      case USER_DISABLED:
        logger.debug("swipe card authentication (no pin): user disabled");
        MessageController mc = getControllerStore().getMessageController();
        mc.setupMessage(request, Messages.getString(request,
            MSG_USER_DISABLED_MESSAGE),
            ControllerStore.getInstance().getStartController());
        target = mc;
        break;

      case ACCESS_DENIED:
        logger.debug("swipe card authentication (no pin): access denied");
        mc = getControllerStore().getMessageController();
        mc.setupMessage(request, Messages.getString(request,
            MSG_ACCESS_DENIED_MESSAGE),
            ControllerStore.getInstance().getStartController());
        target = mc;
        break;
        
      case FAILED:
        logger.debug("swipe card authentication (no pin): failed");
        mc = getControllerStore().getMessageController();
        mc.setupMessage(request, Messages.getString(request,
            MSG_AUTH_FAILED_MESSAGE),
            ControllerStore.getInstance().getStartController());
        target = mc;
        break;

      default:
        break;

      }

    } else if (car.getStatus() instanceof 
        CardIDAuthResponse.CardIDAuthStatus) {

      switch ((CardIDAuthResponse.CardIDAuthStatus) car.getStatus()) {

      // The card number is kept on the session for the PIN entry controller that follows.
      case PIN_REQUIRED:
        logger.debug("swipe card authentication: pin required");
        deviceSession.setTentativeCardNo(swipeCardNumber);
        target = getControllerStore().getLoginSwipeCardPinController();
        break;

      // Setting the flag to false marks the tentative number as a card, the counterpart of the ID
      // path setting it to true.
      case NEW_PIN_REQUIRED:
        logger.debug("swipe card authentication: new pin required");
        deviceSession.setIsIdNotCard(false);
        deviceSession.setTentativeCardNo(swipeCardNumber); 
        target = getControllerStore().getPinAssociationController();
        break;
        
      // An unrecognized card is kept on the session so the association screen can link it to an
      // account.
      case UNKNOWN_CARD_REQUEST_ASSOCIATION:
        logger.debug("swipe card authentication : unknown card id - associate with an account ");
        deviceSession.setTentativeCardNo(swipeCardNumber); 
        
        target = getControllerStore().getCardAssociationController();
        
        break;  
        
      // Unknown card-specific statuses, like a status of any other type below, are reported as an
      // invalid card.
      default:
        logger.debug("swipe card authentication (no pin): unknown " +
            "authentication return code");
        MessageController mc = getControllerStore().getMessageController();
        mc.setupMessage(request, Messages.getString(request,
            MSG_AUTH_FAILED_MESSAGE),
            ControllerStore.getInstance().getStartController());
        target = mc;
        break;

      }
    } else {
      logger.debug("swipe card authentication (no pin): unknown " +
          "authentication return code");
      MessageController mc = getControllerStore().getMessageController();
      mc.setupMessage(request, Messages.getString(request,
          MSG_AUTH_FAILED_MESSAGE),
          ControllerStore.getInstance().getStartController());
      target = mc;
    }
    return target;
  }

  /**
   * Nothing to prepare, since this controller renders no page.
   */
  @Override
  public BaseController setup(HttpServletRequest request,
      HttpServletResponse response) {
    return null;
  }

}
