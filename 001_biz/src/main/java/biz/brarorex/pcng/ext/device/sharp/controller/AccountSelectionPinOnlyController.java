/*
 * Handles the screen for users who can only enter an account code, with a possible
 * personal-account choice. setup skips the screen entirely when the personal account is not
 * allowed and sends the user straight to code entry, since entering a code is then the only
 * choice. processRequest handles logout, the pin button and the personal button; any other request
 * goes back to the index controller.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpLoginSession;

import com.papercut.server.lang.ext.device.AccountSelectionOptions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountSelectionPinOnlyController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(AccountSelectionPinOnlyController.class);

    @Override
    public String getPageName() {
        return "accountselectionpinonly.jsp";
    }

    @Override
    public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {
        if (request.getParameter("logout") != null) {
            performLogout(request);
            return getControllerStore().getIndexController();
        }

        String pin = request.getParameter("pin");
        String personal = request.getParameter("personal");

        BaseController target = null;
        // The pin button only moves to the code entry page; the code itself is read and checked
        // there.
        if (pin != null) {
            target = getControllerStore().getAccountSelectionEnterPinController();
        } else if (personal != null) {
            SharpDeviceSession deviceSession = getDeviceSession(request);
            // Clearing the selected shared account id chooses the personal account.
            deviceSession.getCurrentLogin().setSelectedSharedAccountId(null);
            target = getControllerStore().getEnableDeviceController();
        } else {
            // Any other submit is logged at debug level and starts over from the index.
            logger.debug("Unexpected request");
            target = getControllerStore().getIndexController();
        }

        return target;
    }

    @Override
    public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
        SharpDeviceSession deviceSession = getDeviceSession(request);
        SharpLoginSession loginSession = deviceSession.getCurrentLogin();

        AccountSelectionOptions accountSelectionOptions = api.getUserAccountSelectionOptions(loginSession.getAuthenticatedUser(),
                deviceSession.getSystemDeviceId());

        BaseController target = null;
        // Returning the PIN entry controller from setup moves there at once; when the personal
        // account is allowed, target stays null and this page is shown.
        if (!accountSelectionOptions.isPersonalAccountAllowed()) {
            target = getControllerStore().getAccountSelectionEnterPinController();
        }

        return target;
    }

}
