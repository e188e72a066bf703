package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpLoginSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Handles a typed account code. A full code for a leaf account selects it directly. A parent code
 * either selects a parent with no sub-accounts or asks for a sub-PIN.
 */
public class AccountSelectionEnterPinController extends BaseController {
    private static final String MSG_INVALID_PIN = "AccountSelectionEnterPinController.invalid-pin";
    private static final String MSG_DISABLED_BY_ADMIN = "AccountSelectionEnterPinController.disabled-admin";

    @Override
    public String getPageName() {
        return "accountselectionenterpin.jsp";
    }

    @Override
    public BaseController processRequest(HttpServletRequest request,
            HttpServletResponse response) {
        if (request.getParameter("id_ok") == null) {
            // OK not pressed (maybe user pressed cancel($x$)) - go back to
            // account selection controller
            return getControllerStore().getAccountSelectionController();
        }

        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
        SharpDeviceSession deviceSession = getDeviceSession(request);
        SharpLoginSession loginSession = deviceSession.getCurrentLogin();

        String pin = request.getParameter("pin");
        // A null, empty or whitespace-only PIN never reaches the API.
        if (StringUtils.isBlank(pin)) {
            // invalid input ...
            return showError(request, MSG_INVALID_PIN);
        }

        // The full-code lookup comes first because it is the only one that names a leaf account on
        // its own. The code lookup below is given a null sub-PIN.
        ExtDeviceIntegrationAPI.SharedAccount account = api
                .getSharedAccountByFullCode(loginSession.getAuthenticatedUser(),
                        pin);

        // Parent accounts found by full code fall through to the code lookup, so their sub-account
        // count can be checked.
        if ((account != null) && (!account.isParentAccount())) {
            // Special treatment for leaf accounts - you can type the full code
            // of the leaf account - we process that here:
            if (account.isEnabled()) {
                loginSession.setSelectedSharedAccountId(account.getAccountId());
                loginSession.setSelectedSharedAccountName(account
                        .getAccountFullName());
                return getControllerStore().getEnableDeviceController();
            } else {
                // Account is disabled, so can't select it.
                return showError(request, MSG_DISABLED_BY_ADMIN);
            }
        }

        // Other case:
        // leaf account PIN or Parent account PIN can be given here - since that
        // doesn't
        // give us enough to uniquely identify an account, we get the account
        // by code - this also covers the case above
        ExtDeviceIntegrationAPI.SharedAccount parentAccount = api
                .getSharedAccountByCode(loginSession.getAuthenticatedUser(),
                        pin, null);

        if (parentAccount != null) {
            // A count of zero or less counts as having no sub-accounts, so the parent itself is
            // selected.
            if (parentAccount.getSubAccountCount() <= 0) {
                if (parentAccount.isEnabled()) {
                    // This is a ROOT parent with no sub
                    // accounts, **OR** its a ROOT parent + a leaf account pin
                    // was entered
                    loginSession.setSelectedSharedAccountId(parentAccount
                            .getAccountId());
                    loginSession.setSelectedSharedAccountName(parentAccount
                            .getAccountFullName());
                    return getControllerStore().getEnableDeviceController();
                } else {
                    // Account is disabled, so can't select it.
                    return showError(request, MSG_DISABLED_BY_ADMIN);
                }
            } else {
                // Parent account with sub-accounts - enter sub pin to continue
                deviceSession.setTentativeParentPin(pin);
                return getControllerStore()
                        .getAccountSelectionEnterSubPinController();
            }
        }

        // PIN didn't validate, invalid pin
        return showError(request, MSG_INVALID_PIN);

    }

    /**
     * Shows the translated message, then returns to this PIN page, so the user can try again.
     */
    private BaseController showError(HttpServletRequest request, String key) {
        String msg = SharpMessageTranslator.xlateStringUsingRequest(request,
                key);

        MessageController mc = getControllerStore().getMessageController();
        mc.setupMessage(request, msg,
                getControllerStore().getAccountSelectionEnterPinController());

        return mc;
    }

    @Override
    public BaseController setup(HttpServletRequest request,
            HttpServletResponse response) {
        return null;
    }

}
