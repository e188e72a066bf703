/*
 * Shared message screen. Other controllers call setupMessage to put a title and text in the
 * request and store the controller to return to in the device session, then return this
 * controller. When the user submits message.jsp, processRequest reads that stored controller,
 * falls back to the index controller when none is set, and clears it.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(MessageController.class);

    @Override
    public BaseController processRequest(final HttpServletRequest aRequest, final HttpServletResponse aResponse) {
        final SharpDeviceSession session = getDeviceSession(aRequest);
        // The return page lives in the device session across requests and is cast back to a
        // controller here.
        BaseController returnPage = (BaseController) session.getMessageReturnPage();
        if (returnPage == null) {
            returnPage = getControllerStore().getIndexController();
        }

        // Cleared once read, so the session holds no return page after the message is dismissed.
        session.setMessageReturnPage(null);

        logger.debug("Returning to page: {}, URL: {}", returnPage, returnPage.getPageURL());

        return returnPage;
    }

    @Override
    public String getPageName() {
        return "message.jsp";
    }

    @Override
    public BaseController setup(final HttpServletRequest aRequest, final HttpServletResponse aResponse) {
        return null;
    }

    public void setupMessage(final HttpServletRequest aRequest, final String message, final BaseController returnPage) {
        // The title defaults to an empty string.
        setupMessage(aRequest, "", message, returnPage);
    }

    public void setupMessage(final HttpServletRequest aRequest, final String message, final boolean showLogout,
            final BaseController returnPage) {
        setupMessage(aRequest, message, returnPage);
        if (showLogout) {
            // showLogout is set, with an empty value, only when requested.
            aRequest.setAttribute("showLogout", "");
        }
    }

    public void setupMessage(final HttpServletRequest aRequest, final String aTitle, final String message,
            final BaseController returnPage) {
        // The guard skips the getSimpleName call when debug logging is off.
        if (logger.isDebugEnabled()) {
            if (returnPage == null) {
                logger.debug("Setting up message to return start page. Msg: {}", message);
            } else {
                logger.debug("Setting up message to return to page: {}. Msg: {}",
                        returnPage.getClass().getSimpleName(), message);
            }
        }
        aRequest.setAttribute("title", aTitle);
        aRequest.setAttribute("message", message);
        // A null return page is stored as is, and processRequest then falls back to the index
        // controller.
        getDeviceSession(aRequest).setMessageReturnPage(returnPage);
    }
}
