package biz.brarorex.pcng.ext.device.fx.controller;

import biz.brarorex.pcng.ext.device.fx.DeviceSession;
import biz.brarorex.pcng.ext.device.fx.FujiXeroxManager;

import com.papercut.server.lang.ext.device.AuthResponse;
import com.papercut.server.lang.ext.device.CardIDAuthResponse;
import com.papercut.server.lang.ext.device.GeneralAuthStatus;
import com.papercut.server.lang.ext.device.HeldPrintJob;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is called when the user attempts to log in with their card number or username and
 * password.
 * 
 * 
 */
@Path("/device/{device:fx|dell}/ui/{device_id}/login")
public class Login extends BaseHandler {
  private static final Logger logger = LoggerFactory.getLogger(Login.class);

  /**
   * called when swiping card
   * 
   * @param deviceId
   *          the device id
   * @param cardNo
   *          the card number that has been read from the card swipe
   * @return The dispatcher.
   */
  @GET
  @Produces("text/html")
  public Response doGet(@PathParam("device_id") long deviceId, @QueryParam("cardNo") final String cardNo) {
    // A swipe sends only the card number. Every other credential is null, so only the card branch
    // or the invalid-auth fallback can apply.
    return withDevice(deviceId, (xm, ds, model) -> safeGet(xm, ds, model, null, cardNo, null, null, null, null));
  }

  /**
   * called when attempting to login by a different means then swiping the card (auto-login, login
   * with username and password, or login with ID #).
   * 
   * @param deviceId
   *          the device id
   * @param autoLogin
   *          non-null to log in automatically as the configured auto-login user.
   * @param cardNo
   *          the card number that has been read from the card swipe
   * @param pin
   *          a pin entered by the user, if they have been prompted for one.
   * @param username
   *          the username that the user has entered if they are logging in with username and
   *          password
   * @param password
   *          the password the user has entered if they are logging in with username and password
   * @param idNumber
   *          the ID number entered by the user if they are logging in via the user ID #
   * @return The dispatcher.
   */
  @POST
  @Consumes("application/x-www-form-urlencoded")
  @Produces("text/html")
  public Response doGet(@PathParam("device_id") long deviceId,
      @FormParam("autoLogin") final String autoLogin,
      @FormParam("cardNo") final String cardNo, @FormParam("pin") final String pin,
      @FormParam("username") final String username,
      @FormParam("password") final String password, @FormParam("idNumber") final String idNumber) {
    return withDevice(deviceId,
        (xeroxManager, deviceSession, model) -> safeGet(xeroxManager, deviceSession, model, autoLogin, cardNo, pin,
            username, password, idNumber));
  }

  /**
   * Responsible for all the core "Login" operations. Called by doGet variants.
   * 
   * @param autoLogin
   *          non-null to log in automatically as the configured auto-login user.
   * @param swipedCardNo
   *          the card number that has been read from the card swipe
   * @param pin
   *          a pin entered by the user, if they have been prompted for one.
   * @param enteredUsername
   *          the username that the user has entered if they are logging in with username and
   *          password
   * @param password
   *          the password the user has entered if they are logging in with username and password
   * @param idNumber
   *          the ID number entered by the user if they are logging in via the user ID #
   * @return The dispatcher.
   */
  private Response safeGet(FujiXeroxManager xeroxManager, DeviceSession deviceSession, RequestModel request,
      String autoLogin, String swipedCardNo, String pin, String enteredUsername, String password,
      String idNumber) {
    logger.debug("> login");

    String loggedInUsername;
    Response targetPage;

    // autoLogin takes precedence over any other credential. Only its presence matters, not its
    // value, and no authentication call is made.
    if (autoLogin != null) {
      loggedInUsername = deviceSession.getAuthenticationOptions().getAutoLoginUserName();
      logger.debug("-- auto login: {}", loggedInUsername);

      targetPage = getRedirectDispatcherViaGet("loginok");
    }
    else {
      // Treat empty card strings the same as null.
      String cardNo = StringUtils.isBlank(swipedCardNo) ? null : swipedCardNo;
      AuthResponse authResult;

      // Credentials are tried in a fixed order: card, then username, then ID number. A null PIN is
      // sent as an empty string.
      if (cardNo != null) {
        // Use the authenticateUserWithCard method to identify the user.
        authResult = xeroxManager.getExtDevAPI()
            .authenticateUserWithCard(deviceSession.getDeviceId(), cardNo, (pin == null) ? "" : pin);

      }
      else if (enteredUsername != null) {

        // login by username/password has been requested
        authResult = xeroxManager.getExtDevAPI()
            .authenticateUserWithPassword(deviceSession.getDeviceId(), enteredUsername, password);

      }
      else if (idNumber != null) {

        // login by id # has been requested
        authResult = xeroxManager.getExtDevAPI()
            .authenticateUserWithID(deviceSession.getDeviceId(), idNumber, (pin == null) ? "" : pin);

      }
      else {
        // This is an unexpected case: no credentials were supplied.
        authResult = null;
      }

      logger.debug("-- login: cardNo={}, idNumber={}, username={} -> authResult={}", cardNo, idNumber,
          enteredUsername, authResult);

      // In most cases we switch over the simple-status of the result.
      if (authResult != null && authResult.getStatus() instanceof GeneralAuthStatus) {
        // getStatus can return either of two enum types, so the type is tested before switching on
        // it.
        switch ((GeneralAuthStatus) authResult.getStatus()) {
        case SUCCESS: {
          // Authentication success
          loggedInUsername = authResult.getUserName();
          logger.debug("{} logged in", loggedInUsername);

          // A positive count shows a message and then moves on to loginok. Exactly 1 uses its own
          // singular message key.
          int jobsReleased = authResult.getAutoReleasedJobs();

          if (jobsReleased > 0) { // Released some job(s)
            String queuedMessage = (jobsReleased == 1) ? Message.getString("LoginProfile.autoRelease1")
                : Message.getString("LoginProfile.autoRelease", String.valueOf(jobsReleased));

            request.put("message", queuedMessage);
            request.put("target", "loginok");
            request.put("timer", 3000);

            targetPage = getRequestDispatcher("message.jsp", request);
          }
          else if (jobsReleased == 0) {
            // Did not auto-release any jobs. Display message only if there are jobs.
            List<HeldPrintJob> heldJobs = xeroxManager.getExtDevAPI()
                .getHeldPrintJobs(_deviceId, loggedInUsername, 0, 1);

            if (heldJobs.isEmpty()) {
              // No job. Redirect to loginok.
              targetPage = getRedirectDispatcherViaGet("loginok");
            }
            else {
              // There are jobs. Display a message that the auto-release has failed.
              request.put("message",
                  Message.getString("LoginProfile.autoReleaseFailed", String.valueOf(jobsReleased)));
              request.put("target", "loginok");

              targetPage = getRequestDispatcher("message.jsp", request);
            }
          }
          else {
            // Redirect to loginok.
            targetPage = getRedirectDispatcherViaGet("loginok");
          }
        }
          break;

        case FAILED:
          // Authentication failed
          loggedInUsername = null;

          logger.debug("authentication failed");
          request.put("message", Message.getString("LoginProfile.invalidAuth"));
          request.put("target", "start");

          targetPage = getRequestDispatcher("message.jsp", request);
          break;
        case USER_DISABLED:
          // User disabled.
          loggedInUsername = null;

          logger.debug("user disabled");
          request.put("message", Message.getString("LoginProfile.userDisabled"));
          request.put("target", "start");

          targetPage = getRequestDispatcher("message.jsp", request);
          break;
        case ACCESS_DENIED:
          // The user's role does not confer access to the device.
          loggedInUsername = null;

          logger.debug("access denied");
          request.put("message", Message.getString("LoginProfile.accessDenied"));
          request.put("target", "start");

          targetPage = getRequestDispatcher("message.jsp", request);
          break;
        // No message is set here, so message.jsp is shown without one.
        default:
          loggedInUsername = null;
          // This is unexpected. Display the message page.
          targetPage = getRequestDispatcher("message.jsp", request);
        }
      }
      else if (authResult != null && authResult.getStatus() instanceof CardIDAuthResponse.CardIDAuthStatus) {
        // Figure out what needs to be done.
        switch ((CardIDAuthResponse.CardIDAuthStatus) authResult.getStatus()) {
        case PIN_REQUIRED:
          // Needs PIN
          loggedInUsername = null;

          logger.debug("pin required");

          // The card number or ID is carried to the PIN page so the resubmission reaches the same
          // branch again. If both are set, the card wins.
          if (cardNo != null) {
            request.put("cardNo", cardNo);
          }
          else if (idNumber != null) {
            request.put("idNumber", idNumber);
          }

          // pin entry required
          targetPage = getRequestDispatcher("enterPin.jsp", request);
          break;
        case NEW_PIN_REQUIRED:
          // Needs new PIN entry
          loggedInUsername = null;

          logger.debug("new pin required");

          if (cardNo != null) {
            request.put("cardNo", cardNo);
          }
          else if (idNumber != null) {
            request.put("idNumber", idNumber);
          }

          // pin entry required
          targetPage = getRequestDispatcher("newPin.jsp", request);
          break;
        case UNKNOWN_CARD_REQUEST_ASSOCIATION:
          // Needs associating unknown card
          loggedInUsername = null;

          logger.debug("card request association");

          request.put("target", "start");
          // Passed on so the association page can link this card number.
          request.put("cardNo", cardNo);

          targetPage = getRequestDispatcher("cardAssociation.jsp", request);
          break;
        case UNKNOWN_CARD_INVALID_TYPE:
          // if cardtype is not valid
          loggedInUsername = null;

          logger.debug("invalid card type");
          request.put("message", Message.getString("LoginProfile.invalidCardType"));
          request.put("target", "start");

          targetPage = getRequestDispatcher("message.jsp", request);
          break;

        default:
          loggedInUsername = null;

          logger.debug("unknown status: {}", authResult.getStatus()
              .name());
          request.put("message", Message.getString("LoginProfile.invalidAuth"));
          request.put("target", "start");

          targetPage = getRequestDispatcher("message.jsp", request);
          break;
        }
      }
      else {
        // A status of some other type, or a null result when no credentials were given. Both get
        // the invalid-auth message.
        if (authResult != null) { // unknown authentication status
          loggedInUsername = null;

          logger.debug("unknown status: {}", authResult.getStatus()
              .name());
        }
        else { // authentication failed
          loggedInUsername = null;
        }

        request.put("message", Message.getString("LoginProfile.invalidAuth"));
        request.put("target", "start");

        targetPage = getRequestDispatcher("message.jsp", request);
      }
    }

    // The session user changes only on success or auto-login. Failures leave it as it was, yet the
    // model still receives null.
    if (loggedInUsername != null) {
      deviceSession.updateLoggedInUser(loggedInUsername);
    }

    request.put("loggedInUsername", loggedInUsername);

    return targetPage;
  }
}
