/*
 * Runs the swipe-card login screen. setup puts an optional device-configured banner text and a
 * start-with-card flag into request attributes. processRequest reads the submitted card number,
 * authenticates it without a PIN, and picks the next controller from the result status. Statuses
 * that need more input store the card number in the device session as the tentative card, so that
 * the PIN, PIN-association or card-association controller can reuse it. Failures go to the message
 * controller with translated text that returns here. Success creates the login session and records
 * the held job count.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoginSwipeCardController extends BaseController {
    /**
     * These are translation keys, not display text; each is resolved per request through
     * SharpMessageTranslator before it is shown.
     */
    private static final String MSG_NO_NUMBER_MESSAGE   = "LoginSwipeCardController.no-number";
    private static final String MSG_AUTH_FAILED_MESSAGE = "LoginSwipeCardController.invalid-card";
    private static final String MSG_USER_DISABLED_MESSAGE = "LoginSwipeCardController.printing-disabled";
    private static final String MSG_ACCESS_DENIED_MESSAGE = "LoginSwipeCardController.access-denied";

    private static final Log logger = LogFactory.getLog(LoginSwipeCardController.class);


    @Override
    public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {
        SharpDeviceSession deviceSession = getDeviceSession(request);
        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();

        // A submission without the "id_ok" parameter is taken as a cancel and goes back to the
        // index controller.
        if (request.getParameter("id_ok") == null) {
            logger.debug("swipe card input cancelled");
            // The flag is written on both paths, so a true value left by an earlier cancel is
            // cleared as soon as OK is used.
            deviceSession.setCardLoginBackButtonPressed(true);
            IndexController ic = getControllerStore().getIndexController();
            return ic;
        } else {
            deviceSession.setCardLoginBackButtonPressed(false);
        }


        String swipeCardNumber = request.getParameter("swipecard_input");
        // isBlank catches null, empty and whitespace-only input. For example, "  " shows the
        // no-number message, whose return page is this controller, so the user can swipe again.
        if (StringUtils.isBlank(swipeCardNumber)) {
            logger.debug("swipe card authentication: no card number");
            MessageController mc = getControllerStore().getMessageController();
            mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_NO_NUMBER_MESSAGE), this);
            return mc;
        }


        // do the authentication (without a pin first)
        ExtDeviceIntegrationAPI.CardIDAuthResponse car = api.authenticateUserWithCard(deviceSession.getSystemDeviceId(),
                swipeCardNumber,
                null);

        // Every case below, including default, assigns target, so this method never returns null
        // from here.
        BaseController target = null;
        switch (car.getStatus()) {
        case SUCCESS: {
            logger.debug("swipe card authentication (no pin): success");
            // all good - move on to printing page
            getSharpManager().createLoginSession(deviceSession, car.getUserName());
            target = getControllerStore().getCopyOrPrintController();

            // The auto-released job count from the authentication response is saved in the session
            // as the number of held jobs at login.
            deviceSession.setNumberHeldJobsAtLogin(car.getAutoReleasedJobs());

            break;
        }

        case PIN_REQUIRED:
            logger.debug("swipe card authentication: pin required");
            // The card number is kept in the session because LoginSwipeCardPinController reads it
            // back with getTentativeCardNo instead of taking it from its own request.
            deviceSession.setTentativeCardNo(swipeCardNumber);
            target = getControllerStore().getLoginSwipeCardPinController();
            break;

        case NEW_PIN_REQUIRED:
            logger.debug("swipe card authentication: new pin required");
            // The IsIdNotCard flag is set to false before the tentative card number is handed to
            // the PIN association controller.
            deviceSession.setIsIdNotCard(false);
            deviceSession.setTentativeCardNo(swipeCardNumber);
            target = getControllerStore().getPinAssociationController();
            break;

        case USER_DISABLED:
            logger.debug("swipe card authentication (no pin): user disabled");
            {
                MessageController mc = getControllerStore().getMessageController();
                mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_USER_DISABLED_MESSAGE), this);
                target = mc;
            }
            break;

        case ACCESS_DENIED:
            logger.debug("swipe card authentication (no pin): access denied");
            {
                MessageController mc = getControllerStore().getMessageController();
                mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_ACCESS_DENIED_MESSAGE), this);
                target = mc;
            }
            break;

        case FAILED:
            logger.debug("swipe card authentication (no pin): failed");
            {
                MessageController mc = getControllerStore().getMessageController();
                mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_AUTH_FAILED_MESSAGE), this);
                target = mc;
            }
            break;

        case UNKNOWN_CARD_REQUEST_ASSOCIATION:
            logger.debug("swipe card authentication : unknown card id - ask swiper if s/he wishes to associated with an account ");
            // The unknown number is kept so that the yes/no association controller still has it
            // after this request ends.
            deviceSession.setTentativeCardNo(swipeCardNumber);
            target = getControllerStore().getCardAssociationYesOrNoController();
            break;

        // Any status not listed gets the same invalid-card message as FAILED.
        default:
            logger.debug("swipe card authentication (no pin): unknown authentication return code");
            MessageController mc = getControllerStore().getMessageController();
            mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_AUTH_FAILED_MESSAGE), this);
            target = mc;
            break;
        }


        return target;
    }

    @Override
    public String getPageName() {
        return "loginswipecard.jsp";
    }

    @Override
    public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
        // get start screen overide message
        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
        SharpDeviceSession deviceSession = getDeviceSession(request);
        // "DEFAULT" is passed as the fallback value and then compared case-insensitively. A blank
        // result, "DEFAULT" or "default" therefore leaves the "message" attribute unset, and only
        // other text is put on the page.
        String msg = api.getDeviceMessage(deviceSession.getSystemDeviceId(), "swipe_card_text", "DEFAULT");
        if (!StringUtils.isBlank(msg) && !("DEFAULT".equalsIgnoreCase(msg))) {
            request.setAttribute("message", msg);
        }

        boolean startWithCard = ControllerUtils.isStartWithCard(request, getServletContext());
        request.setAttribute("start-with-card", startWithCard);
        return null;
    }
}
