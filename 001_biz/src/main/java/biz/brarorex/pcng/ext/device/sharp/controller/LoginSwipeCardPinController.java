/*
 * Runs the PIN step after a swipe. processRequest pairs the PIN typed on this page with the card
 * number that LoginSwipeCardController saved on the device session, and authenticates the two
 * together. Success opens a login session and moves to copy-or-print. A general refusal shows a
 * message whose OK leads back to the swipe screen, so a retry starts with a fresh card. Cancel
 * goes to the index, and a blank PIN shows a message that returns here.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import com.papercut.server.lang.ext.device.CardIDAuthResponse;
import com.papercut.server.lang.ext.device.CardIDAuthResponse.CardIDAuthStatus;
import com.papercut.server.lang.ext.device.GeneralAuthStatus;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginSwipeCardPinController extends BaseController {

	private static final Logger logger = LoggerFactory.getLogger(LoginSwipeCardPinController.class);

	private static final String MSG_NO_PIN_MESSAGE = "LoginSwipeCardPinController.no-pin";
	private static final String MSG_AUTH_FAILED_MESSAGE = "LoginSwipeCardPinController.invalid-card";
	private static final String MSG_USER_DISABLED_MESSAGE = "LoginSwipeCardPinController.account-disabled";
	private static final String MSG_ACCESS_DENIED_MESSAGE = "LoginSwipeCardPinController.access-denied";

	@Override
	public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {

		// Without id_ok the submit is a cancel; unlike the swipe screen, no back-button flag is
		// recorded here.
		if (request.getParameter("id_ok") == null) {
			logger.debug("swipe card pin input cancelled");
			return getControllerStore().getIndexController();
		}

		String swipeCardPinNumber = request.getParameter("swipecardpin_input");
		// isBlank treats null, empty and whitespace-only PINs alike, and the server is not called.
		if (StringUtils.isBlank(swipeCardPinNumber)) {
			logger.debug("swipe card authentication (w/ pin): no PIN number");
			MessageController mc = getControllerStore().getMessageController();
			mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_NO_PIN_MESSAGE), this);
			return mc;
		}

		SharpDeviceSession deviceSession = getDeviceSession(request);
		ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
		// The card number is read from the session, not the request, so it must have been stored
		// by the swipe step first.
		CardIDAuthResponse car = api.authenticateUserWithCard(deviceSession.getSystemDeviceId(),
				deviceSession.getTentativeCardNo(), swipeCardPinNumber);

		BaseController target = null;
		if (car.getStatus() instanceof GeneralAuthStatus) {
			switch ((GeneralAuthStatus) car.getStatus()) {
			case SUCCESS:
				logger.debug("swipe card authentication (w/ pin): success");
				// Same success path as the swipe screen: the session is created, the auto-released
				// job count is recorded, and copy-or-print comes next.
				getSharpManager().createLoginSession(deviceSession, car.getUserName(), car.isObtainCredentials());
				target = getControllerStore().getCopyOrPrintController();
				deviceSession.setNumberHeldJobsAtLogin(car.getAutoReleasedJobs());
				break;
			case USER_DISABLED:
				logger.debug("swipe card authentication (w/ pin): user disabled");
				MessageController mc1 = getControllerStore().getMessageController();
				// These refusals return to LoginSwipeCardController rather than this one, so the
				// user swipes again instead of retyping a PIN against the same card.
				mc1.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_USER_DISABLED_MESSAGE), 
						getControllerStore().getLoginSwipeCardController());
				target = mc1;
				break;
			case ACCESS_DENIED:
				logger.debug("swipe card authentication (w/ pin): access denied");
				MessageController mc2 = getControllerStore().getMessageController();
				mc2.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_ACCESS_DENIED_MESSAGE), 
						getControllerStore().getLoginSwipeCardController());
				target = mc2;
				break;
			case FAILED:
				logger.debug("swipe card authentication (w/ pin): failed");
				MessageController mc3 = getControllerStore().getMessageController();
				mc3.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_AUTH_FAILED_MESSAGE), 
						getControllerStore().getLoginSwipeCardController());
				target = mc3;
				break;
			default:
				MessageController mc6 = getControllerStore().getMessageController();
				// Unlisted general statuses show the raw status description after a fixed English
				// prefix, and also return to the swipe screen.
				mc6.setupMessage(request, "Login failed - " + car.getStatus().getDescription(), getControllerStore()
						.getLoginSwipeCardController());
				target = mc6;
				break;
			}
		} else if (car.getStatus() instanceof CardIDAuthStatus) {
			switch ((CardIDAuthStatus) car.getStatus()) {
			case PIN_REQUIRED:
			case NEW_PIN_REQUIRED:
				;
				break;
			// Any other card-specific status shows the invalid-card text, and OK returns to this
			// PIN page with the stored card number unchanged.
			default:
				logger.debug("swipe card authentication (w/ pin): unknown authentication return code");
				MessageController mc5 = getControllerStore().getMessageController();
				mc5.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_AUTH_FAILED_MESSAGE), this);
				target = mc5;
				break;
			}
		} else {
			// A status of neither type is handled like an unknown card status and also returns
			// here.
			logger.debug("swipe card authentication (w/ pin): unknown authentication return code");
			MessageController mc4 = getControllerStore().getMessageController();
			mc4.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_AUTH_FAILED_MESSAGE), this);
			target = mc4;
		}
		return target;
	}

	@Override
	public String getPageName() {
		return "loginswipecardpin.jsp";
	}

	@Override
	public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
		/* Do nothing */
		return null;
	}
}
