/*
 * Shows a one-off message page and remembers where to go after it. setupMessage puts the title and
 * text into request attributes and stores the return controller in the device session, and the
 * caller then returns this controller as its target. When the message page is submitted,
 * processRequest takes the stored controller, clears it and returns it, falling back to the index
 * controller when none was stored.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageController extends BaseController {
    private static final Log logger = LogFactory.getLog(MessageController.class);

    @Override
    public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {
        SharpDeviceSession session = getDeviceSession(request);
        BaseController returnPage = session.getMessageReturnPage();

        if (returnPage == null) {
            returnPage = getControllerStore().getIndexController();
        }

        // The return page is cleared after it is read, so a later submission of this page with no
        // new setupMessage falls back to the index controller instead of reusing an old target.
        session.setMessageReturnPage(null);

        logger.debug("Returning to page" + returnPage.getPageURL());

        return returnPage;
    }

    @Override
    public String getPageName() {
        return "message.jsp";
    }

    @Override
    public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
        return null;
    }

    public void setupMessage(HttpServletRequest request, String message, BaseController returnPage) {
        // The two-argument form always uses an empty title.
        setupMessage(request, "", message, returnPage);
    }

    public void setupMessage(HttpServletRequest request, String title, String message, BaseController returnPage) {
        if (logger.isDebugEnabled()) {
            // A null return page is logged as the start page, which matches the fallback to the
            // index controller in processRequest.
            if (returnPage == null) {
                logger.debug("Setting up message to return start page. Msg: " + message);
            } else {
                logger.debug("Setting up message to return to page: " + returnPage.getClass().getSimpleName() + ". Msg: " + message);
            }
        }

        request.setAttribute("message_title", title);
        request.setAttribute("message_text", message);
        getDeviceSession(request).setMessageReturnPage(returnPage);
    }
}
