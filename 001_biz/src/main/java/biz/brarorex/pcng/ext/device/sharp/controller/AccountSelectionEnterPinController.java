/*
 * Handles the account code submitted on the PIN entry page and resolves it to a shared account to
 * charge. The code is first looked up as a full code, which may name a sub-account directly; a
 * non-parent account found that way is selected if it is enabled. Otherwise the code is looked up
 * as a parent code. A parent with no sub-accounts is selected itself. A parent with sub-accounts
 * has its code saved in the device session as the tentative parent PIN, and the user moves to the
 * sub-account code screen. Failures go through showError, which leads back to this page.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpLoginSession;

import com.papercut.server.lang.ext.device.SharedAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class AccountSelectionEnterPinController extends BaseController {

    private static final String MSG_INVALID_PIN = "AccountSelectionEnterPinController.invalid-pin";
    private static final String MSG_DISABLED_BY_ADMIN = "AccountSelectionEnterPinController.disabled-admin";

    @Override
    public String getPageName() {
        return "accountselectionenterpin.jsp";
    }

    @Override
    public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {

        // A submit without the id_ok parameter, such as a cancel, goes back to the routing
        // controller, which works out the selection screen again.
        if ((request.getParameter("id_ok")) == null) {
            return getControllerStore().getAccountSelectionController();
        }

        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
        SharpDeviceSession deviceSession = getDeviceSession(request);
        SharpLoginSession loginSession = deviceSession.getCurrentLogin();

        String pin = request.getParameter("pin");

        // A missing, empty or whitespace-only code is rejected before any lookup is made.
        if (StringUtils.isBlank(pin)) {
            return showError(request, MSG_INVALID_PIN);
        }

        // WARNING: Keep in mind that the ID (i.e. code) entry might be either a parent or a sub account
        // code.

        SharedAccount account = api.getSharedAccountByFullCode(deviceSession.getSystemDeviceId(),
                loginSession.getAuthenticatedUser(), pin);
        // A parent account found by its full code is not selected here; it falls through to the
        // parent-code lookup below.
        if (account != null && !account.isParentAccount()) {
            // Sub-account found, select it (if enabled).

            if (account.isEnabled()) {
                loginSession.setSelectedSharedAccountId(account.getAccountId());
                loginSession.setSelectedSharedAccountName(account.getAccountFullName());
                return getControllerStore().getEnableDeviceController();
            }
            return showError(request, MSG_DISABLED_BY_ADMIN);
        }

        SharedAccount parentAccount = api.getSharedAccountByCode(deviceSession.getSystemDeviceId(),
                loginSession.getAuthenticatedUser(), pin, null);

        if (parentAccount != null) {

            // No sub-account, so parent will suffice (if enabled).
            if (parentAccount.getSubAccountCount() <= 0) {
                // This is reached only when the parent's sub-account count is zero or less, so the
                // parent itself is charged.
                if (parentAccount.isEnabled()) {
                    loginSession.setSelectedSharedAccountId(parentAccount.getAccountId());
                    loginSession.setSelectedSharedAccountName(parentAccount.getAccountFullName());
                    return getControllerStore().getEnableDeviceController();
                }
                return showError(request, MSG_DISABLED_BY_ADMIN);
            }

            // Parent account found, ask for the sub-account code
            deviceSession.setTentativeParentPin(pin);
            // The sub-PIN screen reads the saved parent code back from the device session, so the
            // code must be stored before this transition.
            return getControllerStore().getAccountSelectionEnterSubPinController();
        }

        // Incorrect PIN
        return showError(request, MSG_INVALID_PIN);
    }

    /**
     * Translates the message key using the request, then sets up the shared message controller to
     * return to this PIN entry page, and hands back that message controller as the next target.
     */
    private BaseController showError(HttpServletRequest request, String key) {
        String msg = SharpMessageTranslator.xlateStringUsingRequest(request, key);
        MessageController mc = getControllerStore().getMessageController();
        mc.setupMessage(request, msg, getControllerStore().getAccountSelectionEnterPinController());
        return mc;
    }

    @Override
    public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
        // Nothing is prepared before the page is shown; returning null stays on this page.
        return null;
    }
}
