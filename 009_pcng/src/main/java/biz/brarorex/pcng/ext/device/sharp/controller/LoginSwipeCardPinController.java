/*
 * Handles the second step of card login when the card needs a PIN. It reads the PIN from the
 * request, authenticates it together with the card number that LoginSwipeCardController stored as
 * the tentative card in the device session, and chooses the next controller. Cancel returns to the
 * index controller, and a blank PIN shows a message that returns here. Success creates the login
 * session and goes to the copy-or-print controller. Disabled, denied and failed results show a
 * message whose return page is the swipe card controller, so the user starts again from the card
 * step.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoginSwipeCardPinController extends BaseController {
    private static final String MSG_NO_PIN_MESSAGE = "LoginSwipeCardPinController.no-pin";
    private static final String MSG_AUTH_FAILED_MESSAGE = "LoginSwipeCardPinController.invalid-card";
    private static final String MSG_USER_DISABLED_MESSAGE = "LoginSwipeCardPinController.account-disabled";
    private static final String MSG_ACCESS_DENIED_MESSAGE = "LoginSwipeCardPinController.access-denied";


    private static final Log logger = LogFactory.getLog(LoginSwipeCardPinController.class);


    @Override
    public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {
        // Unlike the swipe card step, a cancel here does not touch the back-button flag in the
        // device session.
        if (request.getParameter("id_ok") == null) {
            logger.debug("swipe card pin input cancelled");
            IndexController ic = getControllerStore().getIndexController();
            return ic;
        }

        String swipeCardPinNumber = request.getParameter("swipecardpin_input");
        // The blank check happens before the API call, and its message returns to this controller
        // so that only the PIN has to be re-entered.
        if (StringUtils.isBlank(swipeCardPinNumber)) {
            logger.debug("swipe card authentication (w/ pin): no PIN number");
            MessageController mc = getControllerStore().getMessageController();
            mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_NO_PIN_MESSAGE), this);
            return mc;
        }


        // do the authentication WITH a pin
        SharpDeviceSession deviceSession = getDeviceSession(request);
        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
        // The card number comes from the session, not from this request. It is only present if the
        // swipe card controller stored it when it got PIN_REQUIRED.
        ExtDeviceIntegrationAPI.CardIDAuthResponse car = api.authenticateUserWithCard(deviceSession.getSystemDeviceId(),
                deviceSession.getTentativeCardNo(),
                swipeCardPinNumber);

        BaseController target = null;
        switch (car.getStatus()) {
        case SUCCESS: {
            logger.debug("swipe card authentication (w/ pin): success");
            // all good - move on to printing page
            getSharpManager().createLoginSession(deviceSession, car.getUserName());
            target = getControllerStore().getCopyOrPrintController();

            // The held job count is recorded the same way as in the no-PIN success path, so later
            // pages see the same session state whichever route was taken.
            deviceSession.setNumberHeldJobsAtLogin(car.getAutoReleasedJobs());

            break;
        }

        // Neither PIN_REQUIRED nor NEW_PIN_REQUIRED assigns target, so for these two statuses
        // processRequest returns null.
        case PIN_REQUIRED:
            // do nothing
            break;
        case NEW_PIN_REQUIRED:
            // do nothing
            break;

        // For this case and the two after it, the message returns to the swipe card controller
        // rather than to this one, so after dismissing it the user swipes the card again instead
        // of retrying the PIN.
        case USER_DISABLED:
            logger.debug("swipe card authentication (w/ pin): user disabled");
            {
                MessageController mc = getControllerStore().getMessageController();
                mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_USER_DISABLED_MESSAGE), getControllerStore()
                        .getLoginSwipeCardController());
                target = mc;
            }
            break;

        case ACCESS_DENIED:
            logger.debug("swipe card authentication (w/ pin): access denied");
            {
                MessageController mc = getControllerStore().getMessageController();
                mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_ACCESS_DENIED_MESSAGE), getControllerStore()
                        .getLoginSwipeCardController());
                target = mc;
            }
            break;

        case FAILED:
            logger.debug("swipe card authentication (w/ pin): failed");
            {
                MessageController mc = getControllerStore().getMessageController();
                mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_AUTH_FAILED_MESSAGE), getControllerStore()
                        .getLoginSwipeCardController());
                target = mc;
            }
            break;

        // For an unlisted status the message returns to this PIN controller, unlike the three
        // named failure cases above.
        default:
            logger.debug("swipe card authentication (no pin): unknown authentication return code");
            MessageController mc = getControllerStore().getMessageController();
            mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_AUTH_FAILED_MESSAGE), this);
            target = mc;
            break;
        } // switch

        return target;
    }

    @Override
    public String getPageName() {
        return "loginswipecardpin.jsp";
    }

    @Override
    public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
        return null;
    }

}
