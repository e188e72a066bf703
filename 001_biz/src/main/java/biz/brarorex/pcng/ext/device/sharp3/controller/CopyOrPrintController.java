/*
 * Acts only as a routing step after login. Its setup reads the device functions and the manager
 * settings for the session, then returns whichever controller should run next. It has no page of
 * its own and does nothing in processRequest, so the front servlet can only reach it when another
 * controller returns it in a setup chain.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;

import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.release.HeldPrintJobsSummary;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chooses the next screen after login: account selection, print release or the home screen.
 */
public class CopyOrPrintController extends BaseController {
	
	private static final Logger logger = LoggerFactory.getLogger(CopyOrPrintController.class);

	/**
	 * A null page name never matches a URL target, and if this were the last controller in a
	 * chain, the servlet would dispatch nothing.
	 */
	@Override
	public String getPageName() {
		return null;
	}

	@Override
	public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {
		
		return null;
	}

	@Override
	public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
	        SharpDeviceSession session = getDeviceSession(request);
	        Set<ExtDeviceFunction> functions = getExtDevicesIntegrationAPI().getDeviceFunctions(session.getSystemDeviceId());
	        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
	        boolean deviceFunctionsLogin = getSharpManager().isDeviceFunctionsOnLogin(session);
	        boolean homeScreenMandatory = getSharpManager().isHomeScreenMandatory(session);
	        boolean printReleaseEnabled = functions.contains(ExtDeviceFunction.RELEASE);
	        String username = session.getCurrentLogin() != null ? session.getCurrentLogin().getAuthenticatedUser() : null;
	        // A held-job count of -1 at login means auto release is off. Any other value,
	        // including 0, counts as enabled.
	        boolean autoReleaseEnabled = (session.getNumberHeldJobsAtLogin() != -1);
	        
	        if(logger.isDebugEnabled()) {
	            logger.debug("deviceFunctionsLogin = {}, homeScreenMandatory = {}, autoRelease = {}, functions.size() = {}, functions.contains(RELEASE) = {}, functions = {}",
	                         deviceFunctionsLogin, homeScreenMandatory, autoReleaseEnabled, functions.size(), printReleaseEnabled, functions);
	        }
	        
	        // The checks run in a fixed order and the first match wins. For example, suppose
	        // functions are not required on login, the home screen is not mandatory, there is no
	        // integrated scanning, the count is -1, skipping empty release is on and the user has
	        // no held jobs. That case falls through to account selection.
	        if (deviceFunctionsLogin) {
	        	// When device functions require login, we send direct to account selection.
	            return getControllerStore().getAccountSelectionController();
	        } else if (homeScreenMandatory || session.hasIntegratedScanning(request, getSharpManager(), getExtDevicesIntegrationAPI())) {
	            return getControllerStore().getHomeController();
	        } else if (autoReleaseEnabled) {
	            return getControllerStore().getAccountSelectionController();
	        } else {
	            // The held-jobs lookup is made only when the skip setting is on. Otherwise the
	            // choice depends only on whether RELEASE is among the device functions.
	            if (getSharpManager().isSkipPrintReleaseWhenNoJobsEnabled(session)) {
	                // We need to check if the user has any jobs.
	                HeldPrintJobsSummary heldPrintJobsSummary = api.getHeldPrintJobsSummary(session.getSystemDeviceId(),
	                        session.getCurrentLogin().getAuthenticatedUser());
	                if (!heldPrintJobsSummary.hasJobs()) {
	                    logger.debug("No print jobs and we have the skip print release screen setting enabled");
	                    return getControllerStore().getAccountSelectionController();
	                }
	            }
	            // If RELEASE is among the device functions the user goes to the print job list,
	            // otherwise to the home screen.
	            return printReleaseEnabled ? getControllerStore().getPrintJobListController() : getControllerStore().getHomeController();
	        }
	    }

}
