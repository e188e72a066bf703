package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One-off message page. The OK button leads to the page stored on the device session by
 * setupMessage.
 */
public class MessageController extends BaseController {

	private static final Logger logger = LoggerFactory.getLogger(MessageController.class);

	@Override
	public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {

		SharpDeviceSession session = getDeviceSession(request);
		// A null return page means the index page.
		BaseController returnPage = (BaseController) session.getMessageReturnPage();

		if (returnPage == null) {
			returnPage = getControllerStore().getIndexController();
		}

		// The return page is used once. Clearing it stops a later message without its own return
		// page from reusing this one.
		session.setMessageReturnPage(null);
		logger.debug("Returning to page{}", returnPage.getPageURL());
		return returnPage;
	}

	@Override
	public String getPageName() {
		return "message.jsp";
	}

	@Override
	public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
		/* Do nothing */
		return null;
	}

	/**
	 * Convenience method for populating in information to the scree
	 * 
	 * @param message
	 *            the message
	 * @param returnPage
	 *            where the OK button takes us.
	 */
	public void setupMessage(HttpServletRequest request, String message, BaseController returnPage) {
		// No title is shown; an empty string is passed.
		setupMessage(request, "", message, returnPage);
	}

	/**
	 * Convenience method for populating in information to the scree
	 * 
	 * @param title
	 *            top level header
	 * @param message
	 *            the message
	 * @param returnPage
	 *            where the OK button takes us.
	 */
	public void setupMessage(HttpServletRequest request, String title, String message, BaseController returnPage) {
		if (logger.isDebugEnabled()) {
			if (returnPage == null) {
				logger.debug("Setting up message to return start page. Msg: {}", message);
			} else {
				logger.debug("Setting up message to return to page: {}. Msg: {}", returnPage.getClass().getSimpleName(),
						message);
			}
		}
		request.setAttribute("message_title", title);
		request.setAttribute("message_text", message);
		// The session holds one return page. A second setupMessage before OK replaces the first.
		getDeviceSession(request).setMessageReturnPage(returnPage);
	}
}
