/*
 * Authenticates a swiped card number and picks the next screen from the result. It has no page of
 * its own: its page name comes from the start controller and setup does nothing. The ID and
 * username login controllers call processRequest directly when a form carries cardNo. Success
 * opens a login session and goes to the login message screen. Statuses that need more input store
 * the card number in the device session as the tentative card number and hand over to the PIN, PIN
 * association or card association controller. Each failure goes to the shared message screen,
 * returning to the start controller.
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

public class LoginSwipeCardController extends BaseController {

    /**
     * Message keys looked up per request through Messages.getString; each failure case below maps
     * to one of them.
     */
    private static final String MSG_NO_NUMBER_MESSAGE = "LoginSwipeCardController.no-number";

    private static final String MSG_AUTH_FAILED_MESSAGE = "LoginSwipeCardController.invalid-card";

    private static final String MSG_USER_DISABLED_MESSAGE = "LoginSwipeCardController.printing-disabled";

    private static final String MSG_ACCESS_DENIED_MESSAGE = "LoginSwipeCardController.access-denied";

    private static final Logger logger = LoggerFactory.getLogger(LoginSwipeCardController.class);

    @Override
    public String getPageName() {
        // Borrows the start controller's page, as this controller has none of its own.
        return ControllerStore.getInstance().getStartController().getPageName();
    }

    @Override
    public BaseController processRequest(final HttpServletRequest request, final HttpServletResponse aResponse) {
        final SharpDeviceSession deviceSession = getDeviceSession(request);
        final ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
        BaseController target = null;
        final String swipeCardNumber = request.getParameter("cardNo");
        // Blank covers a missing parameter, an empty value and whitespace only. No API call is
        // made, and after the message the user goes back to the start controller.
        if (StringUtils.isBlank(swipeCardNumber)) {
            logger.debug("swipe card authentication: no card number");
            final MessageController messageController = getControllerStore().getMessageController();
            messageController.setupMessage(request, Messages.getString(request, MSG_NO_NUMBER_MESSAGE),
                    ControllerStore.getInstance().getStartController());
            target = messageController;

        } else {
            // No PIN is read at this step, so null is sent in its place.
            final CardIDAuthResponse authResponse =
                    api.authenticateUserWithCard(deviceSession.getSystemDeviceId(), swipeCardNumber, null);
            if (authResponse.getStatus() instanceof GeneralAuthStatus) {
                // Each listed GeneralAuthStatus has its own message key. Any constant not listed
                // falls to default, whose text is built from the status description rather than
                // from a key.
                switch ((GeneralAuthStatus) authResponse.getStatus()) {
                    case SUCCESS:
                        logger.debug("swipe card authentication (no pin): success");
                        // Same success handling as the PIN and ID paths: the session is created
                        // first, then the count of jobs released automatically at login is stored.
                        getSharpManager().createLoginSession(deviceSession, authResponse.getUserName(),
                                authResponse.isObtainCredentials());
                        target = getControllerStore().getLoginMessageController();
                        deviceSession.setNumberHeldJobsAtLogin(authResponse.getAutoReleasedJobs());
                        break;
                    case USER_DISABLED:
                        logger.debug("swipe card authentication (no pin): user disabled");
                        final MessageController messageController4 = getControllerStore().getMessageController();
                        messageController4.setupMessage(request,
                                Messages.getString(request, MSG_USER_DISABLED_MESSAGE),
                                ControllerStore.getInstance().getStartController());
                        target = messageController4;
                        break;
                    case ACCESS_DENIED:
                        logger.debug("swipe card authentication (no pin): access denied");
                        final MessageController messageController3 = getControllerStore().getMessageController();
                        messageController3.setupMessage(request,
                                Messages.getString(request, MSG_ACCESS_DENIED_MESSAGE),
                                ControllerStore.getInstance().getStartController());
                        target = messageController3;
                        break;
                    // A plain failure shows the invalid-card message, the same text used for
                    // unrecognised results below.
                    case FAILED:
                        logger.debug("swipe card authentication (no pin): failed");
                        final MessageController messageController5 = getControllerStore().getMessageController();
                        messageController5.setupMessage(request, Messages.getString(request, MSG_AUTH_FAILED_MESSAGE),
                                ControllerStore.getInstance().getStartController());
                        target = messageController5;
                        break;
                    default:
                        final MessageController messageController2 = getControllerStore().getMessageController();
                        messageController2.setupMessage(request, "Login failed - " + authResponse.getStatus()
                                .getDescription(), ControllerStore.getInstance().getStartController());
                        target = messageController2;
                        break;
                }
            } else if (authResponse.getStatus() instanceof CardIDAuthResponse.CardIDAuthStatus) {
                switch ((CardIDAuthResponse.CardIDAuthStatus) authResponse.getStatus()) {
                    case PIN_REQUIRED:
                        logger.debug("swipe card authentication: pin required");
                        // Only the card number is kept. LoginSwipeCardPinController reads it back
                        // from the session and sends it with the PIN the user enters.
                        deviceSession.setTentativeCardNo(swipeCardNumber);
                        target = getControllerStore().getLoginSwipeCardPinController();
                        break;
                    case NEW_PIN_REQUIRED:
                        logger.debug("swipe card authentication: new pin required");
                        // Set explicitly because the ID login path sets this flag true before it
                        // goes to the same PIN association controller. Without this, a value left
                        // from an earlier ID attempt in the same session would mark this card as
                        // an ID.
                        deviceSession.setIsIdNotCard(false);
                        deviceSession.setTentativeCardNo(swipeCardNumber);
                        target = getControllerStore().getPinAssociationController();
                        break;
                    case UNKNOWN_CARD_REQUEST_ASSOCIATION:
                        logger.debug("swipe card authentication : unknown card id - associate with an account ");
                        // An unrecognised card that may be associated keeps its number for the
                        // card association controller.
                        deviceSession.setTentativeCardNo(swipeCardNumber);
                        target = getControllerStore().getCardAssociationController();
                        break;
                    default:
                        // An unlisted card status gets the invalid-card message and returns to the
                        // start controller.
                        logger.debug("swipe card authentication (no pin): unknown authentication return code");
                        final MessageController messageController6 = getControllerStore().getMessageController();
                        messageController6.setupMessage(request, Messages.getString(request, MSG_AUTH_FAILED_MESSAGE),
                                ControllerStore.getInstance().getStartController());
                        target = messageController6;
                        break;
                }
            } else {
                // A status outside both enum families is treated like an unlisted card status.
                logger.debug("swipe card authentication (no pin): unknown authentication return code");
                final MessageController messageController6 = getControllerStore().getMessageController();
                messageController6.setupMessage(request, Messages.getString(request, MSG_AUTH_FAILED_MESSAGE),
                        ControllerStore.getInstance().getStartController());
                target = messageController6;

            }
        }

        return target;
    }

    @Override
    public BaseController setup(final HttpServletRequest aRequest, final HttpServletResponse aResponse) {
        // Nothing to prepare here; all the work happens in processRequest.
        return null;
    }

}
