/*
 * Runs the second step of setting a new PIN. onCompletion checks the confirmation against the
 * tentative PIN saved by PinAssociationController. It then sets that PIN for the tentative card
 * number or user ID and logs in with it, returning true only when both steps succeed. The text it
 * stores on the session as the pin association error message is what getFailController shows.
 * getNextController shows a fixed success message that leads to copy-or-print.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import com.papercut.server.lang.ext.device.CardIDAuthResponse;
import com.papercut.server.lang.ext.device.GeneralAuthStatus;
import com.papercut.server.lang.ext.device.SetPINResponse;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * A TextFieldController for inputting pin confirmation.
 */
public class PinAssociationConfirmController extends TextFieldController {

	private static final Logger logger = LoggerFactory.getLogger(PinAssociationConfirmController.class);

	private static final String MSG_CONFIRM_PIN = "PinAssociationConfirmController.confirm-pin";
	private static final String MSG_PIN2_BLANK = "PinAssociationConfirmController.pin2-blank";
	private static final String MSG_PINS_MISMATCH = "PinAssociationConfirmController.pins-mismatch";
	private static final String MSG_PIN_REJECTED = "PinAssociationConfirmController.pin-rejected";
	/**
	 * Keys for the caption and for each outcome message built in onCompletion.
	 */
	private static final String MSG_PIN_ACCEPTED = "PinAssociationConfirmController.pin-accepted";

	@Override
	public String getPageName() {
		return "pin_association_confirm.jsp";
	}

	@Override
	public String getCaption(HttpServletRequest request) {
		return SharpMessageTranslator.xlateStringUsingRequest(request, MSG_CONFIRM_PIN);
	}

	@Override
	protected int getMinLength() {
		return 1;
	}

	@Override
	protected BaseController getNextController(HttpServletRequest request, SharpDeviceSession deviceSession) {
		MessageController mc = getControllerStore().getMessageController();
		// The success message ignores the stored text and, once OK is pressed, goes straight to
		// copy-or-print since the user is already logged in.
		mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, "PinAssociationConfirmController.success"),
				getControllerStore().getCopyOrPrintController());
		return mc;
	}

	@Override
	protected BaseController getFailController(HttpServletRequest request, SharpDeviceSession deviceSession) {
		MessageController mc = getControllerStore().getMessageController();
		// The message comes from the session, so it must already have been stored by onCompletion;
		// a failed attempt goes back to the start controller, not to PIN entry.
		String errorMessage = deviceSession.getPinAssociationErrorMesssage();
		mc.setupMessage(request, errorMessage, getControllerStore().getStartController());
		return mc;
	}

	@Override
	protected boolean onCompletion(HttpServletRequest request, String text, SharpDeviceSession deviceSession) {

		String swipeCardNumber = deviceSession.getTentativeCardNo();
		String tentativePin = deviceSession.getTentativePin();
		long deviceId = deviceSession.getSystemDeviceId();
		// Chooses between the ID and card API calls for both setting the PIN and logging in.
		boolean isIdNotCard = deviceSession.getIsIdNotCard();
		String errorMessage = "";
		ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
		boolean ok = false;

		// A blank first PIN is only logged: errorMessage stays empty and ok stays false, so the
		// fail screen shows an empty message.
		if (StringUtils.isBlank(tentativePin)) {
			logger.error("First PIN blank. This is not possible!");
		} else if (StringUtils.isBlank(text)) {
			errorMessage = SharpMessageTranslator.xlateStringUsingRequest(request, MSG_PIN2_BLANK);
		} else if (!text.equals(tentativePin)) {
			errorMessage = SharpMessageTranslator.xlateStringUsingRequest(request, MSG_PINS_MISMATCH);
		} else {
			SetPINResponse setResult;
			if (isIdNotCard) {
				setResult = api.resetUserIDPin(swipeCardNumber, text);
			} else {
				/* ID associated with a card */
				setResult = api.resetUserCardPin(deviceId, swipeCardNumber, text);
			}
			logger.debug("onCompletion reset:{}: {}", setResult.isSuccess(), setResult.getErrorMessage());

			if (!setResult.isSuccess()) {
				// The server's error text is stored untranslated, unlike the other messages here.
				errorMessage = setResult.getErrorMessage();
			} else {
				// Once the PIN is set, logging in with it confirms that it works, and only that
				// login creates the session.
				CardIDAuthResponse result;
				if (isIdNotCard) {
					result = api.authenticateUserWithID(deviceId, swipeCardNumber, text);
				} else {
					result = api.authenticateUserWithCard(deviceId, swipeCardNumber, text);
				}

				logger.debug("onCompletion authenticate:{}", result.getStatus());
				if (result.getStatus() != GeneralAuthStatus.SUCCESS) {
					errorMessage = SharpMessageTranslator.xlateStringUsingRequest(request, MSG_PIN_REJECTED);
				} else {
					// On success the stored text is the accepted message, although
					// getNextController shows its own success text instead.
					errorMessage = SharpMessageTranslator.xlateStringUsingRequest(request, MSG_PIN_ACCEPTED);
					logger.debug("onCompletion, user = '{}'", result.getUserName());
					getSharpManager().createLoginSession(deviceSession, result.getUserName());
					deviceSession.setNumberHeldJobsAtLogin(result.getAutoReleasedJobs());
					ok = true;
				}
			}
		}
		logger.debug("onCompletion ok = {}", ok);
		// Stored on every path, so text from an earlier attempt is always replaced.
		deviceSession.setPinAssociationErrorMesssage(errorMessage);
		return ok;
	}
}
