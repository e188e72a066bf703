/*
 * Base for pages with a single text field. Subclasses supply the caption, the next and fail
 * controllers, an optional minimum length and a completion hook. processRequest routes the
 * submitted "id_text_1" value: back, cancel or a null next controller go to the index. OK with
 * text that is too short shows a message that returns to this page. Otherwise the result of
 * onCompletion picks the next controller or the fail controller.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic class for a text field.
 */
public abstract class TextFieldController extends BaseController {
	private static final Logger logger = LoggerFactory.getLogger(TextFieldController.class);

	/**
	 * Default constructor
	 */
	public TextFieldController() {
	}

	protected abstract String getCaption(HttpServletRequest request);

	/**
	 * The default of 0 lets any non-blank text pass the length check.
	 */
	protected int getMinLength() {
		return 0;
	}

	/**
	 * This is called on every processRequest, even before the buttons are checked. Returning null
	 * sends the user to the index.
	 */
	protected abstract BaseController getNextController(HttpServletRequest request, SharpDeviceSession deviceSession);

	protected abstract BaseController getFailController(HttpServletRequest request, SharpDeviceSession deviceSession);

	/**
	 * By default every value is accepted. Returning false routes to getFailController.
	 */
	protected boolean onCompletion(HttpServletRequest request, String text, SharpDeviceSession deviceSession) {
		return true;
	}

	@Override
	public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {

		String text = request.getParameter("id_text_1");
		String caption = getCaption(request);
		SharpDeviceSession deviceSession = getDeviceSession(request);
		// The next controller is obtained before the back and cancel check, so getNextController
		// runs even when the user backs out.
		BaseController nextController = getNextController(request, deviceSession);
		int minLength = getMinLength();

		// first check if back or cancel was selected - if it was - bail out
		if ((request.getParameter("back") != null) || (request.getParameter("id_cancel") != null) || (nextController == null)) {
			return getControllerStore().getIndexController();
		}

		if (request.getParameter("id_ok") != null) {
			// Blank text fails even when the minimum is 0. For example, with minLength 4, "abc"
			// gives "<caption> must have at least 4 characters.", and "   " fails as blank.
			if (StringUtils.isBlank(text) || text.length() < minLength) {
				MessageController mc = getControllerStore().getMessageController();
				// This message is built in English here and is not passed through
				// SharpMessageTranslator.
				mc.setupMessage(request, caption + " must have at least " + minLength + " characters.", this);
				return mc;
			}

			if (onCompletion(request, text, deviceSession)) {
				logger.debug("{} Success: Passing to nextController = {}", getPageName(), nextController.getPageName());
				return nextController;
			} else {
				// getPageName is called on the returned controller for logging, so
				// getFailController must not return null.
				BaseController failController = getFailController(request, deviceSession);
				logger.debug("{} Failure: Passing to failController = {}", getPageName(), failController.getPageName());
				return failController;

			}
		} else {
			// One of the buttons should have been chosen!
			logger.error("Impossible state");

		}

		// Do nothing
		return null;
	}

	/**
	 * Does nothing
	 * 
	 */
	@Override
	public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
		// No request attributes are prepared for this page.
		return null;
	}
}
