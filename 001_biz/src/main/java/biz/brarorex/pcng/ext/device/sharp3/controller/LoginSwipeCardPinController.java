/*
 * Second step of card login: asks for the PIN of a card already swiped and checks card and PIN
 * together. The card number comes from the device session, where LoginSwipeCardController stored
 * it before sending the user here, so that step must have run first. Success opens the login
 * session and moves to the login message screen. Known refusals show a message and return to the
 * index. A missing PIN or an unrecognised result shows a message that returns to this PIN screen,
 * so the user can try again.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import com.papercut.server.lang.ext.device.CardIDAuthResponse;
import com.papercut.server.lang.ext.device.GeneralAuthStatus;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginSwipeCardPinController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(LoginSwipeCardPinController.class);

    /**
     * Keys resolved through Messages.getString; the invalid-card key serves both failed checks and
     * unrecognised results.
     */
    private static final String MSG_NO_PIN_MESSAGE = "LoginSwipeCardPinController.no-pin";

    private static final String MSG_AUTH_FAILED_MESSAGE = "LoginSwipeCardPinController.invalid-card";

    private static final String MSG_USER_DISABLED_MESSAGE = "LoginSwipeCardPinController.account-disabled";

    private static final String MSG_ACCESS_DENIED_MESSAGE = "LoginSwipeCardPinController.access-denied";

    @Override
    public String getPageName() {
        return "enterPin.jsp";
    }

    @Override
    public BaseController processRequest(final HttpServletRequest aRequest, final HttpServletResponse aResponse) {
        BaseController target;

        // Back abandons the PIN step without calling the API, and the tentative card number is
        // left in the session.
        if (aRequest.getParameter("back") != null) {
            logger.debug("swipe card pin input cancelled");
            target = getControllerStore().getIndexController();
        } else {
            final String swipeCardPinNumber = aRequest.getParameter("pin");
            // With a blank PIN no API call is made, and the message returns to this controller, so
            // the PIN page is shown again instead of the index.
            if (StringUtils.isBlank(swipeCardPinNumber)) {
                logger.debug("swipe card authentication (w/ pin): no PIN number");
                final MessageController messageController = getControllerStore().getMessageController();
                messageController.setupMessage(aRequest, Messages.getString(aRequest, MSG_NO_PIN_MESSAGE), this);
                target = messageController;
            } else {
                final SharpDeviceSession deviceSession = getDeviceSession(aRequest);
                final ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();

                // Pairs the tentative card number stored in the session with the PIN just entered;
                // the card number is never read from this request.
                final CardIDAuthResponse authResponse = api.authenticateUserWithCard(deviceSession.getSystemDeviceId(),
                        deviceSession.getTentativeCardNo(), swipeCardPinNumber);

                target = null;

                if (authResponse.getStatus() instanceof GeneralAuthStatus) {
                    // Refusals here return to the index controller rather than this page, so after
                    // a wrong PIN the user starts over from the index.
                    switch ((GeneralAuthStatus) authResponse.getStatus()) {
                        case SUCCESS:
                            logger.debug("swipe card authentication (w/ pin): success");
                            // Same success sequence as the other login paths: session first, then
                            // the auto-released job count.
                            getSharpManager().createLoginSession(deviceSession, authResponse.getUserName(),
                                    authResponse.isObtainCredentials());
                            target = getControllerStore().getLoginMessageController();
                            deviceSession.setNumberHeldJobsAtLogin(authResponse.getAutoReleasedJobs());
                            break;
                        case USER_DISABLED: {
                            logger.debug("swipe card authentication (w/ pin): user disabled");
                            final MessageController messageController = getControllerStore().getMessageController();
                            messageController.setupMessage(aRequest,
                                    Messages.getString(aRequest, MSG_USER_DISABLED_MESSAGE),
                                    getControllerStore().getIndexController());
                            target = messageController;
                        }
                            break;
                        case ACCESS_DENIED: {
                            logger.debug("swipe card authentication (w/ pin): access denied");
                            final MessageController messageController = getControllerStore().getMessageController();
                            messageController.setupMessage(aRequest,
                                    Messages.getString(aRequest, MSG_ACCESS_DENIED_MESSAGE),
                                    getControllerStore().getIndexController());
                            target = messageController;
                        }
                            break;
                        case FAILED: {
                            logger.debug("swipe card authentication (w/ pin): failed");

                            final MessageController messageController = getControllerStore().getMessageController();
                            messageController.setupMessage(aRequest,
                                    Messages.getString(aRequest, MSG_AUTH_FAILED_MESSAGE),
                                    getControllerStore().getIndexController());
                            target = messageController;
                        }
                            break;
                        // Statuses without a case get a message built from the status description,
                        // returning to the index.
                        default:
                            final MessageController messageController1 = getControllerStore().getMessageController();
                            messageController1.setupMessage(aRequest, "Login failed - " + authResponse.getStatus()
                                    .getDescription(), getControllerStore().getIndexController());
                            target = messageController1;
                            break;
                    }
                } else if (authResponse.getStatus() instanceof CardIDAuthResponse.CardIDAuthStatus) {
                    switch ((CardIDAuthResponse.CardIDAuthStatus) authResponse.getStatus()) {
                        case PIN_REQUIRED:
                            break;
                        case NEW_PIN_REQUIRED:
                            break;
                        default:
                            // An unlisted card status returns to this controller, so the PIN page
                            // is offered again.
                            logger.debug("swipe card authentication (w/ pin): unknown authentication return code");
                            final MessageController messageController3 = getControllerStore().getMessageController();
                            messageController3.setupMessage(aRequest,
                                    Messages.getString(aRequest, MSG_AUTH_FAILED_MESSAGE), this);
                            target = messageController3;
                            break;
                    }
                } else {
                    // A status of neither family is handled like an unlisted card status and also
                    // returns here.
                    logger.debug("swipe card authentication (w/ pin): unknown authentication return code");

                    final MessageController messageController3 = getControllerStore().getMessageController();
                    messageController3.setupMessage(aRequest, Messages.getString(aRequest, MSG_AUTH_FAILED_MESSAGE),
                            this);
                    target = messageController3;
                }
            }
        }
        return target;
    }

    @Override
    public BaseController setup(final HttpServletRequest aRequest, final HttpServletResponse aResponse) {
        // Only the PIN field style is set, taken from the device session's PIN number-pad setting,
        // the same rule the ID login screen uses for its PIN field.
        aRequest.setAttribute("pinInputStyle",
                getSharpManager().isLoginPinNumberPad(getDeviceSession(aRequest)) ? "istyle='4'" : "istyle='10'");

        return null;
    }
}
