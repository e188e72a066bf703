/*
 * Shows the scan completion page and, when asked, returns the device to its top-level screen.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanCompleteController extends BaseController {
    private static final Logger logger = LoggerFactory
            .getLogger(ScanCompleteController.class);

    public static final String PAGE_NAME = "scanComplete.jsp";

    @Override
    public String getPageName() {
        return PAGE_NAME;
    }

    @Override
    public BaseController processRequest(HttpServletRequest req,
            HttpServletResponse res) {

        // With a native parameter, the top-level screen is shown for this UI session. The same
        // page is returned either way.
        if (req.getParameter("native") != null) {
            showTopLevelScreen(getDeviceSession(req),
                    req.getParameter("UISessionId"), logger);
        }

        return this;
    }

    @Override
    public BaseController setup(HttpServletRequest req, HttpServletResponse res) {
        logger.debug("Setting up scan completion page.");

        // The home attribute, with an empty value, is set only in the scan app workflow.
        if (getDeviceSession(req).isScanAppWorkflow()) {
            req.setAttribute("home", "");
        }
        return null;
    }
}
