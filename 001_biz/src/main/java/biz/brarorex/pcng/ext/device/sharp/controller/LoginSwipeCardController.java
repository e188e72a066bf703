/*
 * Runs the card-swipe login screen. setup fills the page with the device's own swipe prompt.
 * processRequest authenticates the entered card number and picks the next controller. A submit
 * without id_ok counts as a cancel and goes to the index, and a blank number shows a message that
 * comes back here. The server's reply is split by status type: general statuses end in a login or
 * a refusal, while card-specific ones store the number as the session's tentative card number so
 * the PIN, new-PIN or association screens can reuse it.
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

public class LoginSwipeCardController extends BaseController {

	private static final Logger logger = LoggerFactory.getLogger(LoginSwipeCardController.class);

	/**
	 * Keys handed to SharpMessageTranslator to get text in the request's language; each one backs
	 * a failure branch below.
	 */
	private static final String MSG_NO_NUMBER_MESSAGE = "LoginSwipeCardController.no-number";
	private static final String MSG_AUTH_FAILED_MESSAGE = "LoginSwipeCardController.invalid-card";
	private static final String MSG_USER_DISABLED_MESSAGE = "LoginSwipeCardController.printing-disabled";
	private static final String MSG_ACCESS_DENIED_MESSAGE = "LoginSwipeCardController.access-denied";

	@Override
	public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {

		SharpDeviceSession deviceSession = getDeviceSession(request);
		ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();

		// Only the OK button submits id_ok, so any other submit is a cancel; the back-button flag
		// is set on cancel and cleared on every other path.
		if (request.getParameter("id_ok") == null) {
			logger.debug("swipe card input cancelled");
			deviceSession.setCardLoginBackButtonPressed(true);
			return getControllerStore().getIndexController();
		}
		deviceSession.setCardLoginBackButtonPressed(false);

		String swipeCardNumber = request.getParameter("swipecard_input");
		// isBlank also rejects null and whitespace-only input such as "  ", so the server is never
		// called without a number.
		if (StringUtils.isBlank(swipeCardNumber)) {
			logger.debug("swipe card authentication: no card number");
			MessageController mc = getControllerStore().getMessageController();
			mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_NO_NUMBER_MESSAGE), this);
			return mc;
		}

		// The null third argument is the PIN: the first try uses the card number alone, and the
		// reply says whether a PIN is still needed.
		CardIDAuthResponse car = api.authenticateUserWithCard(deviceSession.getSystemDeviceId(), swipeCardNumber, null);
		BaseController target = null;
		// The status is checked by runtime type because the response may carry either a general or
		// a card-specific status; any other type falls to the generic failure at the end.
		if (car.getStatus() instanceof GeneralAuthStatus) {
			switch ((GeneralAuthStatus) car.getStatus()) {
			case SUCCESS:
				logger.debug("swipe card authentication (no pin): success");
				// The login session is created before the next controller is chosen, and the
				// auto-released job count from the reply is kept on the device session.
				getSharpManager().createLoginSession(deviceSession, car.getUserName(), car.isObtainCredentials());
				target = getControllerStore().getCopyOrPrintController();
				deviceSession.setNumberHeldJobsAtLogin(car.getAutoReleasedJobs());
				break;
			case USER_DISABLED:
				logger.debug("swipe card authentication (no pin): user disabled");
				MessageController mc1 = getControllerStore().getMessageController();
				// Each refusal returns to this controller, so OK on the message brings the user
				// back to the swipe screen.
				mc1.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_USER_DISABLED_MESSAGE), this);
				target = mc1;
				break;
			case ACCESS_DENIED:
				logger.debug("swipe card authentication (no pin): access denied");
				MessageController mc2 = getControllerStore().getMessageController();
				mc2.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_ACCESS_DENIED_MESSAGE), this);
				target = mc2;
				break;
			case FAILED:
				logger.debug("swipe card authentication (no pin): failed");
				MessageController mc3 = getControllerStore().getMessageController();
				mc3.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_AUTH_FAILED_MESSAGE), this);
				target = mc3;
				break;
			default:
				MessageController mc6 = getControllerStore().getMessageController();
				// Unlisted general statuses show the status description untranslated, after a
				// fixed English prefix.
				mc6.setupMessage(request, "Login failed - " + car.getStatus().getDescription(), this);
				target = mc6;
				break;
			}
		} else if (car.getStatus() instanceof CardIDAuthStatus) {
			switch ((CardIDAuthStatus) car.getStatus()) {
			case PIN_REQUIRED:
				logger.debug("swipe card authentication: pin required");
				// LoginSwipeCardPinController reads this number back with getTentativeCardNo,
				// because the PIN page submits only the PIN.
				deviceSession.setTentativeCardNo(swipeCardNumber);
				target = getControllerStore().getLoginSwipeCardPinController();
				break;
			case NEW_PIN_REQUIRED:
				logger.debug("swipe card authentication: new pin required");
				// Marks the new-PIN flow as card based, so PinAssociationConfirmController calls
				// resetUserCardPin and authenticateUserWithCard rather than the ID variants.
				deviceSession.setIsIdNotCard(false);
				deviceSession.setTentativeCardNo(swipeCardNumber);
				target = getControllerStore().getPinAssociationController();
				break;
			case UNKNOWN_CARD_REQUEST_ASSOCIATION:
				logger.debug("swipe card authentication : unknown card id - ask swiper if s/he wishes to"
								+ " associated with an account ");
				// The unknown number is kept so that the association screens can link it to an
				// account if the user agrees.
				deviceSession.setTentativeCardNo(swipeCardNumber);
				target = getControllerStore().getCardAssociationYesOrNoController();
				break;
			default:
				logger.debug("swipe card authentication (no pin): unknown authentication return code");
				MessageController mc5 = getControllerStore().getMessageController();
				mc5.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_AUTH_FAILED_MESSAGE), this);
				target = mc5;
				break;
			}
		} else {
			logger.debug("swipe card authentication (no pin): unknown authentication return code");
			MessageController mc4 = getControllerStore().getMessageController();
			mc4.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_AUTH_FAILED_MESSAGE), this);
			target = mc4;
		}
		return target;
	}

	@Override
	public String getPageName() {
		return "loginswipecard.jsp";
	}

	@Override
	public BaseController setup(HttpServletRequest request, HttpServletResponse response) {

		ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
		SharpDeviceSession deviceSession = getDeviceSession(request);

		// "DEFAULT" is passed as the fallback. A blank result, or one equal to it in any case,
		// means no custom text, and the message attribute is left unset.
		String message = api.getDeviceMessage(deviceSession.getSystemDeviceId(), "swipe_card_text", "DEFAULT");

		if (!StringUtils.isBlank(message) && !"DEFAULT".equalsIgnoreCase(message)) {
			request.setAttribute("message", message);
		}

		// Exposed to the page as start-with-card, as worked out by ControllerUtils from the
		// request and servlet context.
		boolean startWithCard = ControllerUtils.isStartWithCard(request, getServletContext());
		request.setAttribute("start-with-card", startWithCard);
		return null;
	}
}
