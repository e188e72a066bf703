/*
 * Asks the user for a username and password to cache for this device, or skips ahead when none are
 * needed or some are already stored. Every successful path ends at the copy-or-print controller.
 * setup looks up stored credentials for the authenticated user and copies them onto the login
 * session. processRequest validates typed credentials through the integration API, keeps them on
 * the login session on success, and shows a success or failure message.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpLoginSession;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheCredentialsController extends BaseController {

  private static final Logger logger = LoggerFactory.getLogger(CacheCredentialsController.class);

  @Override
  public String getPageName() {
    return "cacheCredentials.jsp";
  }

  @Override
  public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {
    // A "skip" parameter with any value bypasses caching.
    if (request.getParameter("skip") != null) {
      logger.debug("skipping entering credentials");
      return getControllerStore().getCopyOrPrintController();
    }

    String username = request.getParameter("username");
    String password = request.getParameter("password");

    SharpDeviceSession deviceSession = getDeviceSession(request);

    // The success message is set up before the credentials are checked and points on to
    // copy-or-print; it is only returned if the API accepts them.
    MessageController messageController = getControllerStore().getMessageController();
    messageController.setupMessage(
        request,
        Messages.getString(request, "CacheCredentialsController.success"),
        getControllerStore().getCopyOrPrintController());
    // A null password means no credentials were posted; that case ends with a logged error and a
    // null result.
    if (password != null) {
      boolean success =
          getExtDevicesIntegrationAPI()
              .cacheUserCredentials(deviceSession.getSystemDeviceId(), username, password);
      if (success) {
        SharpLoginSession login = deviceSession.getCurrentLogin();
        login.setCachedCredentials(username, password);

        logger.debug(
            "{} Success: Passing to nextController = {}",
            getPageName(),
            messageController.getPageName());
        return messageController;
      }

      // On failure a message controller from the store shows the invalid message and returns to
      // this page so the user can retry.
      MessageController failController = getControllerStore().getMessageController();

      failController.setupMessage(
          request, Messages.getString(request, "CacheCredentialsController.invalid"), this);

      logger.debug(
          "{} Failure: Passing to failController = {}", getPageName(), failController.getPageName());
      return failController;
    }

    logger.error("Unexpected state - credentials not provided");
    return null;
  }

  @Override
  public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
    SharpDeviceSession session = getDeviceSession(request);

    SharpLoginSession login = session.getCurrentLogin();
    logger.debug("loginSession={}", login);
    // Credentials are sought only when a login exists and is flagged to obtain them; otherwise the
    // page is skipped.
    if (login != null && login.isObtainCredentials()) {
      String[] credentials =
          getExtDevicesIntegrationAPI()
              .getCachedUserCredentials(
                  session.getSystemDeviceId(), session.getCurrentLogin().getAuthenticatedUser());
      if (credentials == null) {
        logger.debug("no valid stored credentials, ask for credentials");
      } else {
        logger.debug("using stored credentials. User: {}", credentials[0]);
        // Index 0 of the stored array is used as the username and index 1 as the password.
        login.setCachedCredentials(credentials[0], credentials[1]);
        return getControllerStore().getCopyOrPrintController();
      }
    } else {
      return getControllerStore().getCopyOrPrintController();
    }

    // Null renders the credentials page because no stored credentials were found.
    return null;
  }
}
