/*
 * Runs the first step of setting a new PIN. onCompletion saves the entered text as the tentative
 * PIN on the session, then returns whether ExtDeviceUtils.checkPinValidity accepts it.
 * getNextController moves on to PinAssociationConfirmController, which reads that tentative PIN
 * back for comparison. getFailController shows an invalid-PIN message that returns to the start
 * controller.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import jakarta.servlet.http.HttpServletRequest;

public class PinAssociationController extends TextFieldController {

	private static final String MSG_NEW_PIN = "PinAssociationController.new-pin";
	private static final String MSG_INVALID_PIN = "PinAssociationController.invalid-pin";

	@Override
	public String getPageName() {
		return "pin_association.jsp";
	}

	@Override
	public String getCaption(HttpServletRequest request) {
		return SharpMessageTranslator.xlateStringUsingRequest(request, MSG_NEW_PIN);
	}

	@Override
	protected int getMinLength() {
		return 1;
	}

	@Override
	protected BaseController getNextController(HttpServletRequest request, SharpDeviceSession deviceSession) {
		return getControllerStore().getPinAssociationConfirmController();
	}

	@Override
	protected BaseController getFailController(HttpServletRequest request, SharpDeviceSession deviceSession) {
		MessageController mc = getControllerStore().getMessageController();
		// A rejected PIN leads back to the start controller, so the whole swipe and PIN flow has
		// to begin again.
		mc.setupMessage(request, SharpMessageTranslator.xlateStringUsingRequest(request, MSG_INVALID_PIN), getControllerStore()
				.getStartController());
		return mc;
	}

	@Override
	protected boolean onCompletion(HttpServletRequest request, String text, SharpDeviceSession deviceSession) {
		CardPinValidity validity = ExtDeviceUtils.checkPinValidity(text);
		// The PIN is saved before its validity is used, so even a rejected entry replaces any
		// earlier tentative PIN.
		deviceSession.setTentativePin(text);
		return validity.isValid();
	}
}
