/*
 * Handles the device UI root URL. processRequest answers server pings with a dummy dispatch and
 * rejects unsupported browsers. For a real browser, it logs out a top-screen-activated login,
 * resumes the home screen after a logout made from HomeController, or fully logs out and shows the
 * start screen. setup always hands over to the start controller.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(IndexController.class);

    public static final String PAGE_NAME = "index.jsp";

    /**
     * Return the visible URL for this page
     */
    @Override
    public String getPageURL() {
        // This is the path the device sees for this page, rather than the JSP name.
        return "/device/sharp_osa3/ui/";
    }

    @Override
    public String getPageName() {
        return PAGE_NAME;
    }

    @Override
    public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {
        // A User-Agent without "NetFront" is treated as a ping from the device; a request with no
        // User-Agent goes on to the browser check.
        if (request.getHeader("User-Agent") != null && !request.getHeader("User-Agent").contains("NetFront")) {
            // Server ping from device
            logger.debug("Index page controller pinged. Responding with dummy dispatch.");
            return getControllerStore().getIndexController();
        } else if (!ControllerUtils.isBrowserSupported(request)) {
            return ControllerUtils.getUnsupportedBrowserMessageController(request);
        } else {
            SharpDeviceSession session = getDeviceSession(request);

            if (session.getCurrentLogin() != null && session.getCurrentLogin().isTopScreenActivated()) {
                // If top screen is enabled log-out user and display message
                if (logout(session, logger)) {
                    // nop
                } else {
                    // Logout fails while scan jobs are running, so the user is sent a message that
                    // leads to the scan actions screen.
                    MessageController mc = getControllerStore().getMessageController();
                    mc.setupMessage(request, Messages.getString(request, "ScanApp.JobsInProgressLogOut"),
                            getControllerStore().getScanActionsController());
                    return mc;
                }
            } else if (session.isScanAppToHome()) {
                // Redirect to home screen after logout
                session.setScanAppToHome(false);
                // The new login session reuses the previous user and obtain-credentials setting,
                // so the user returns home without logging in again.
                getSharpManager().createLoginSession(session,
                    session.getCurrentLogin().getAuthenticatedUser(),
                    session.getCurrentLogin().isObtainCredentials());
                session.setShowingStartScreen(false);
                return getControllerStore().getHomeController();
            } else {
                // The scan workflow flag is reset so the next login starts from the normal menu.
                if (session.isScanAppWorkflow()) {
                    session.setScanAppWorkflow(false);
                }

                logger.debug("Logging out device session");
                // Log out the device session
                performLogout(request);

                return getControllerStore().getStartController();
            }
            return this;
        }
    }

    @Override
    public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
        // This page has no content of its own and always hands over to the start screen.
        return getControllerStore().getStartController();
    }
}
