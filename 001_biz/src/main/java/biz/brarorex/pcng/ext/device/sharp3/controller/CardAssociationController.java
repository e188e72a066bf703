/*
 * Links a card swiped at the device to a user by asking for a username and password.
 * processRequest stores the posted username as the tentative username on the device session and
 * calls processPassword in the same request. processPassword passes the tentative username, the
 * posted password and the device session's tentative card number to the integration API. Success
 * shows a message that returns to the index controller; a rejected association shows one that
 * returns to the start controller; "back" goes straight to the index controller.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import com.papercut.server.lang.ext.device.AuthStatus;
import com.papercut.server.lang.ext.device.GeneralAuthStatus;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Associates the swiped card with a user, prompting for their username and password.
 */
public class CardAssociationController extends BaseController {

  private static final Logger logger = LoggerFactory.getLogger(CardAssociationController.class);
  private static final String MSG_USERNAME = "LoginUserPass.username";
  private static final String MIN_LENGTH_ERROR = "CardAssociationError.min-length";

  @Override
  public String getPageName() {
    return "cardAssociation.jsp";
  }

  @Override
  public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {
    // The username and password arrive in the same request, since processPassword reads the
    // password from it.
    String _userNameField = request.getParameter("username");
    String caption = Messages.getString(request, MSG_USERNAME);

    SharpDeviceSession deviceSession = getDeviceSession(request);

    final int minLength = 1;

    // "back" is checked before the username, so a back press wins even when fields were posted.
    if (request.getParameter("back") != null) {
      return getControllerStore().getIndexController();
    } else if (request.getParameter("username") != null) {
      // With minLength 1 the blank check already covers the length check; a blank username shows
      // the field caption followed by the min-length text formatted with "1", then returns here.
      if (StringUtils.isBlank(_userNameField) || _userNameField.length() < minLength) {
        String minLenError =
            Messages.getString(request, MIN_LENGTH_ERROR, String.valueOf(minLength));
        MessageController mc = getControllerStore().getMessageController();
        mc.setupMessage(request, caption + " " + minLenError, this);
        return mc;
      } else {
        String username = _userNameField;
        deviceSession.setTentativeUsername(username);
        return processPassword(request, response);
      }
    } else {
      // Reached only when neither "back" nor a username parameter was posted.
      logger.error("Impossible state");
      return null;
    }
  }

  /**
   * Process the password and associate the tentative card number with the tentative user.
   */
  public BaseController processPassword(HttpServletRequest request, HttpServletResponse response) {
    String _passwordField = request.getParameter("password");
    String caption = Messages.getString(request, "LoginUserPass.password");

    SharpDeviceSession deviceSession = getDeviceSession(request);

    // The success message is prepared up front and used only if the association returns SUCCESS.
    MessageController successController = getControllerStore().getMessageController();
    successController.setupMessage(
        request,
        Messages.getString(request, "CardAssociationPasswordController.success"),
        getControllerStore().getIndexController());

    BaseController nextController = successController;

    final int minLength = 0;

    if (request.getParameter("back") != null) {
      return getControllerStore().getIndexController();
    } else if (_passwordField != null) {
      // Blank passwords, including whitespace-only ones, are rejected and the message returns to
      // this page.
      if (StringUtils.isBlank(_passwordField) || _passwordField.length() < minLength) {
        String minLenError =
            Messages.getString(request, MIN_LENGTH_ERROR, String.valueOf(minLength));
        MessageController mc = getControllerStore().getMessageController();
        mc.setupMessage(request, caption + " " + minLenError, this);
        return mc;
      } else {
        // The card number comes from the device session, not from the request.
        AuthStatus result =
            getExtDevicesIntegrationAPI()
                .associateCardNoWithUserWithUsernamePassword(
                    deviceSession.getSystemDeviceId(),
                    deviceSession.getTentativeUsername(),
                    _passwordField,
                    deviceSession.getTentativeCardNo())
                .getStatus();

        // Only GeneralAuthStatus.SUCCESS counts; any other status shows the invalid message and
        // returns to the start controller rather than this page.
        if (result == GeneralAuthStatus.SUCCESS) {
          logger.debug(getPageName() + " Success: Passing to nextController = " + nextController.getPageName());
          return nextController;
        }

        MessageController mc = getControllerStore().getMessageController();
        mc.setupMessage(
            request,
            Messages.getString(request, "CardAssociationPasswordController.invalid"),
            getControllerStore().getStartController());

        BaseController failController = mc;
        logger.debug(getPageName() + " Failure: Passing to failController = " + failController.getPageName());
        return failController;
      }
    } else {
      logger.error("Impossible state");
      return null;
    }
  }

  /**
   * setup never forwards, so this page always renders.
   */
  @Override
  public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
    // nothing to do here.
    return null;
  }
}
