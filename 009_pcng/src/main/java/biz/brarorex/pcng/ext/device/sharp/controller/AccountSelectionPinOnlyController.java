/*
 * Handles the case where a shared account can only be charged by entering its code, which
 * AccountSelectionController chooses when code charging is allowed and no automatic or list option
 * applies. setup redirects straight to the enter-PIN page when personal charging is not allowed.
 * Otherwise it returns null, and this page offers a choice between entering a PIN and charging the
 * personal account, which processRequest turns into the next controller.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpLoginSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountSelectionPinOnlyController extends BaseController {
    private static final Log logger = LogFactory
            .getLog(AccountSelectionPinOnlyController.class);

    @Override
    public String getPageName() {
        return "accountselectionpinonly.jsp";
    }

    @Override
    public BaseController processRequest(HttpServletRequest request,
            HttpServletResponse response) {

        // Logout takes precedence over the pin and personal buttons.
        if (request.getParameter("logout") != null) {
            performLogout(request);
            return getControllerStore().getIndexController();
        }

        String pin = request.getParameter("pin");
        String personal = request.getParameter("personal");

        BaseController target = null;
        if (pin != null) {
            target = getControllerStore()
                    .getAccountSelectionEnterPinController();
        } else if (personal != null) {
            SharpDeviceSession deviceSession = getDeviceSession(request);
            deviceSession.getCurrentLogin().setSelectedSharedAccountId(null);
            target = getControllerStore().getEnableDeviceController();
        } else {
            // A request with neither pin nor personal is logged at debug level and sent to the
            // index page.
            logger.debug("Unexpected request");
            target = getControllerStore().getIndexController();
        }

        return target;
    }

    @Override
    public BaseController setup(HttpServletRequest request,
            HttpServletResponse response) {
        // This is a redirection point - we take the current accountSelectionOptions
        // and direct to approprite page:
        
        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
        SharpDeviceSession deviceSession = getDeviceSession(request);
        SharpLoginSession loginSession = deviceSession.getCurrentLogin();

        ExtDeviceIntegrationAPI.AccountSelectionOptions accountSelectionOptions = api
                .getUserAccountSelectionOptions(loginSession
                        .getAuthenticatedUser());
        
        BaseController target = null;

        // With charge-personal false, the user has only the code option, so the choice page is
        // skipped. With it true, the target stays null and this page is shown.
        if (!accountSelectionOptions.isChargePersonal()) {
            // if personal is allowed, we use the combined PIN page, otherwise, the PIN
            // Only page shows (it simply accepts the PIN Only)
            target = getControllerStore().getAccountSelectionEnterPinController();
        }
        
        return target;
        
    }

}
