/*
 * Runs the home menu screen. processRequest first rejects unsupported browsers, then handles the
 * home buttons, which log out top-screen-activated logins. Otherwise it routes a menu choice to
 * account selection, the held print job list or the release-all action. setup decides which icons
 * appear and counts them, and jumps straight to account selection when only one is available.
 * Otherwise it publishes the user's name and a held-job status line. The ScanAppToHome flag set
 * here after a logout is read and cleared by IndexController on its next request.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.Utils;

import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.lang.ext.device.release.HeldPrintJobsSummary;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(HomeController.class);

    public static final String PAGE_NAME = "home.jsp";

    /**
     * These names are read as request parameters in processRequest and set as request attributes
     * in setup.
     */
    public static final String SCANNING = "scanning";
    private static final String USE_DEVICE = "use_device";
    private static final String PRINT_RELEASE = "print_release";
    private static final String RELEASE_ALL = "release_all";

    @Override
    public BaseController processRequest(final HttpServletRequest request, final HttpServletResponse response) {
        // The browser check comes before any session access, so unsupported browsers never touch
        // the device session.
        if (!ControllerUtils.isBrowserSupported(request)) {
            return ControllerUtils.getUnsupportedBrowserMessageController(request);
        } else if (request.getParameter("home") != null || request.getParameter("homeApp") != null) {
            SharpDeviceSession session = getDeviceSession(request);
            // Only a top-screen-activated login is logged out from home; any other login simply
            // gets this page again.
            if (session.getCurrentLogin() != null && session.getCurrentLogin().isTopScreenActivated()) {
                // If login is top screen activated log user out from home screen
                if (logout(session, logger)) {
                    // Output page shown by device when user logs out
                    session.setScanAppToHome(true);
                    // After a successful logout the flag tells IndexController to rebuild the
                    // login session and show home. The homeApp button gets the message controller,
                    // the home button gets null.
                    return (request.getParameter("homeApp") != null) ? getControllerStore().getMessageController() : null;
                } else {
                    // A failed logout means scan jobs are still running; the message offers the
                    // scan actions screen as the next step.
                    MessageController mc = getControllerStore().getMessageController();
                    mc.setupMessage(request, Messages.getString(request, "ScanApp.JobsInProgressHome"),
                            getControllerStore().getScanActionsController());
                    return mc;
                }
            }
            return this;
        } else {
            // Parameters are checked in this order and the first one present wins.
            if (request.getParameter(USE_DEVICE) != null) {
                // Using the device clears the scan workflow flag, and choosing scanning sets it;
                // both then go through account selection with showHome set.
                getDeviceSession(request).setScanAppWorkflow(false);
                request.setAttribute("showHome", "true");
                return getControllerStore().getAccountSelectionController();
            } else if (request.getParameter(PRINT_RELEASE) != null) {
                return getControllerStore().getPrintJobListController();
            } else if (request.getParameter(SCANNING) != null) {
                SharpDeviceSession session = getDeviceSession(request);
                session.setScanAppWorkflow(true);
                // Any detailed scan action left from an earlier scan is cleared so the new scan
                // starts without one.
                session.setDetailedScanAction(null);
                request.setAttribute("showHome", "true");
                return getControllerStore().getAccountSelectionController();
            } else if (request.getParameter(RELEASE_ALL) != null) {
                SharpDeviceSession session = getDeviceSession(request);
                // The release result is turned into a message, and after the message the user
                // comes back to this controller.
                JobReleaseResponse releaseResponse = getExtDevicesIntegrationAPI().releaseAllHeldPrints(
                        session.getSystemDeviceId(), session.getCurrentLogin().getAuthenticatedUser());
                MessageController mc = getControllerStore().getMessageController();
                mc.setupMessage(request, Utils.getReleaseResponseMessage(request, releaseResponse), this);
                return mc;
            }
        }

        // If no blocking menu item is invoked
        return getControllerStore().getHomeController();
    }

    @Override
    public String getPageName() {
        return PAGE_NAME;
    }

    @Override
    public BaseController setup(HttpServletRequest request, HttpServletResponse response) {

        logger.debug("Setting up home page.");

        SharpDeviceSession session = getDeviceSession(request);
        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();

        Set<ExtDeviceFunction> functions = api.getDeviceFunctions(session.getSystemDeviceId());

        // iconCount counts only the three menu icons; the 10-inch status and release-all
        // attributes below don't add to it.
        int iconCount = 0;

        // Set attribute to display user status on 10inch devices
        if (session.is10inch()) {
            request.setAttribute("display_status", "");
            if (getSharpManager().isAllowReleaseAll(session)) {
                request.setAttribute("release_all", "");
            }
        }

        request.setAttribute(USE_DEVICE, "");
        iconCount++;

        // The release icon needs the RELEASE function and a held-job count at login of exactly -1;
        // any other stored count hides it.
        if (functions.contains(ExtDeviceFunction.RELEASE) && session.getNumberHeldJobsAtLogin() == -1) {
            request.setAttribute(PRINT_RELEASE, "");
            iconCount++;
        }

        if (session.hasIntegratedScanning(request, getSharpManager(), getExtDevicesIntegrationAPI())) {
            request.setAttribute(SCANNING, "");
            iconCount++;
        }

        // If there is only one icon available go directly to the account
        // selection screen
        if (iconCount == 1) {
            return getControllerStore().getAccountSelectionController();
        }

        // The full name is preferred; a blank full name falls back to the login name.
        String userName = api.getBasicUserDetails(session.getCurrentLogin().getAuthenticatedUser()).getFullName();
        if (StringUtils.isBlank(userName)) {
            // if we couldn't find full name. Try with username.
            userName = session.getCurrentLogin().getAuthenticatedUser();
        }

        request.setAttribute("user_name", userName);

        // This relies on the PRINT_RELEASE attribute set earlier in this same method, so it must
        // stay after the icon checks.
        if (request.getAttribute(PRINT_RELEASE) == null) {
            request.setAttribute("status_message", Messages.getHtmlString(request, "Home.welcome"));
        } else {
            HeldPrintJobsSummary heldPrintJobsSummary = api.getHeldPrintJobsSummary(
                    session.getSystemDeviceId(), session.getCurrentLogin().getAuthenticatedUser());

            // With held jobs, the page gets the job count and the total page count to fill into
            // the status message.
            if (heldPrintJobsSummary.hasJobs()) {

                request.setAttribute("status_jobs", String.valueOf(heldPrintJobsSummary.getJobCount()));
                request.setAttribute("status_message", Messages.getHtmlString(request, "Home.statusJobs"));
                int pages = heldPrintJobsSummary.getTotalPages();
                request.setAttribute("status_pages", String.valueOf(pages));
            } else {
                request.setAttribute("status_message",
                        Messages.getHtmlString(request, "PrintJobListController.no-jobs"));
            }
        }

        // The count is passed as a string, and the page can lay out 2 or 3 icons with it.
        request.setAttribute("icon_count", String.valueOf(iconCount));

        return null;
    }
}
