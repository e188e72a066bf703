/*
 * Handles the held-print release page. setup decides whether the page can be shown at all and
 * which optional buttons it gets, and processRequest acts on the button pressed. Release-all,
 * cancel, and release of chosen jobs all call the integration API for the session's device and
 * authenticated user. Their results are shown through the MessageController. Chosen jobs arrive as
 * comma-separated ids in a request parameter.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.Utils;

import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.HeldPrintJob;
import com.papercut.server.lang.ext.device.JobReleaseResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintJobListController extends BaseController {
      private static final Logger logger = LoggerFactory.getLogger(PrintJobListController.class);

      // messages
      private static final String MSG_JOBS_DELETED = "PrintJobListController.jobs-deleted";
      private static final String MSG_ERROR_DELETING = "PrintJobListController.error-deleting";

      @Override
      public String getPageName() {
            return "printRelease.jsp";
      }

      @Override
      public BaseController processRequest(HttpServletRequest req, HttpServletResponse res) {
            // Unsupported browsers get a message page before any session or API work is done.
            if (!ControllerUtils.isBrowserSupported(req)) {
                  return ControllerUtils.getUnsupportedBrowserMessageController(req);
            }

            ExtDeviceIntegrationAPI extDeviceIntegrationAPI = getExtDevicesIntegrationAPI();
            SharpDeviceSession dSession = getDeviceSession(req);

            MessageController mc = getControllerStore().getMessageController();
            BaseController targetController = null;

            // Parameters are tested in this order, so if several are present only the first match
            // acts.
            if (req.getParameter("release_all") != null) {
                  JobReleaseResponse jrr = extDeviceIntegrationAPI.releaseAllHeldPrints(dSession.getSystemDeviceId(),
                              dSession.getCurrentLogin().getAuthenticatedUser());
                  // The message text is built from the release response, and the message then
                  // returns to this page.
                  mc.setupMessage(req, Utils.getReleaseResponseMessage(req, jrr), this);
                  targetController = mc;
            } else if (req.getParameter("cancel_job") != null) {
                  try {
                        // Splits on commas without trimming. '12,34' gives "12" and "34", while
                        // '12, 34' gives " 34", which would have to match a held job id exactly.
                        List<String> jobIds = Arrays.asList(req.getParameter("cancel_job").split(","));
                        // Only jobs of the user's held list at this device are cancelled; any other id
                        // lands in the catch below and the user sees the cancelling error.
                        if (!extDeviceIntegrationAPI.getHeldPrintJobs(dSession.getSystemDeviceId(),
                                    dSession.getCurrentLogin().getAuthenticatedUser(), 0, -1).stream()
                                    .map(HeldPrintJob::getJobEventId).toList().containsAll(jobIds)) {
                              throw new IllegalArgumentException("Held print job not found for user: " + jobIds);
                        }
                        // Reached only when every id is in the held list. A repeated id such as
                        // '12,12' also passes, because containsAll checks membership only.
                        extDeviceIntegrationAPI.cancelHeldPrintEvents(jobIds);
                        // After cancelling, the message leads to the print job list controller so
                        // the list is built again.
                        mc.setupMessage(req, Messages.getString(req, MSG_JOBS_DELETED),
                                    getControllerStore().getPrintJobListController());
                  } catch (Exception e) {
                        logger.error("Unable to cancel one or more jobs", e);
                        mc.setupMessage(req, Messages.getString(req, MSG_ERROR_DELETING), this);
                  }
                  targetController = mc;
            } else if (req.getParameter("print_job") != null) {
                  // The ids in print_job are split on commas and passed to the API together with
                  // the device and the authenticated user.
                  JobReleaseResponse jrr = extDeviceIntegrationAPI.releaseHeldPrintEvents(dSession.getSystemDeviceId(),
                              dSession.getCurrentLogin().getAuthenticatedUser(),
                              Arrays.asList(req.getParameter("print_job").split(",")));
                  mc.setupMessage(req, Utils.getReleaseResponseMessage(req, jrr), this);
                  targetController = mc;
            } else if (req.getParameter("device_functions") != null) {
                  // The top-level screen is shown only for a login that has it activated.
                  // Otherwise, including when there is no login, the user goes to account
                  // selection.
                  if (dSession.getCurrentLogin() != null && dSession.getCurrentLogin().isTopScreenActivated()) {
                        showTopLevelScreen(getDeviceSession(req), req.getParameter("UISessionId"), logger);
                        targetController = this;
                  } else {
                        targetController = getControllerStore().getAccountSelectionController();
                  }
            } else {
                  logger.error("Unexpected request");
                  // With no known parameter, the error is logged and the list page is shown again.
                  targetController = getControllerStore().getPrintJobListController();
            }
            return targetController;
      }

      @Override
      public BaseController setup(HttpServletRequest req, HttpServletResponse res) {
            ExtDeviceIntegrationAPI extDeviceIntegrationAPI = getExtDevicesIntegrationAPI();
            SharpDeviceSession dSession = getDeviceSession(req);
            Set<ExtDeviceFunction> deviceFunctions = extDeviceIntegrationAPI
                        .getDeviceFunctions(dSession.getSystemDeviceId());
            // Without the RELEASE function, the whole page is replaced by a disabled message.
            if (!deviceFunctions.contains(ExtDeviceFunction.RELEASE)) {
                  // print release functionality disabled
                  MessageController mc = getControllerStore().getMessageController();
                  mc.setupMessage(req, Messages.getString(req, "PrintReleaseDisabled.message"), true, null);
                  return mc;
            } else {
                  // Both attributes below are given empty values, so the page learns only whether
                  // each one is set.
                  if (getSharpManager().isAllowReleaseAll(dSession)) {
                        req.setAttribute("release_all", "");
                  }
                  // device_functions is set when the device has no integrated scanning, or when
                  // the home button is not to be shown. The second argument to isDisplayHomeButton
                  // is whether the login has the top screen activated, and it is false when there
                  // is no login.
                  if (!dSession.hasIntegratedScanning(req, getSharpManager(), getExtDevicesIntegrationAPI()) 
                              || !getSharpManager().isDisplayHomeButton(
                              dSession,
                              (dSession.getCurrentLogin() != null && dSession.getCurrentLogin()
                          .isTopScreenActivated()))) {    
                        req.setAttribute("device_functions", "");
                  }
            }

            return null;
      }
}
