/*
 * Shows all of the user's shared accounts on one screen, used when the user has at most two, and
 * handles picking one. setup sets show_pin and show_personal from the user's options and puts the
 * account list in the all_accounts request attribute. On submit, the pin and personal buttons lead
 * to code entry or the personal account, and an account_id parameter names the chosen account. The
 * id is accepted only if that account exists and is in the user's own shared account list, which
 * is fetched again at submit time. Any other id shows an error message that returns to the routing
 * controller.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpLoginSession;

import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.SharedAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountSelectionShortListController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(AccountSelectionShortListController.class);

    private static final String MSG_INVALID_ACCOUNT = "AccountSelectionShortListController.invalid-account";

    @Override
    public String getPageName() {
        return "accountselectionshortlist.jsp";
    }

    @Override
    public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {
        // Logout is checked first, so it wins over any other input in the same request.
        if (request.getParameter("logout") != null) {
            performLogout(request);
            return getControllerStore().getIndexController();
        }

        SharpDeviceSession deviceSession = getDeviceSession(request);
        SharpLoginSession loginSession = deviceSession.getCurrentLogin();

        String pin = request.getParameter("pin");
        String personal = request.getParameter("personal");
        String accountIdString = request.getParameter("account_id");

        BaseController target = null;
        // Inputs are checked in the order pin, personal, then account id; a request with none of
        // them is logged and returns to the index.
        if (pin != null) {
            target = getControllerStore().getAccountSelectionEnterPinController();
        } else if (personal != null) {
            loginSession.setSelectedSharedAccountId(null);
            target = getControllerStore().getEnableDeviceController();
        } else if (StringUtils.isNotEmpty(accountIdString) && StringUtils.isNumeric(accountIdString)) {
            long accountId = Long.parseLong(accountIdString);
            ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
            // The account is fetched here for its full name; despite the variable name, nothing
            // checks whether it is a parent account.
            SharedAccount parentAccount = api.getSharedAccountById(accountId);
            if (parentAccount != null && isUserSharedAccount(api, deviceSession, loginSession, accountId)) {
                loginSession.setSelectedSharedAccountId(accountId);
                loginSession.setSelectedSharedAccountName(parentAccount.getAccountFullName());
                target = getControllerStore().getEnableDeviceController();
            } else {
                String msg = SharpMessageTranslator.xlateStringUsingRequest(request, MSG_INVALID_ACCOUNT);
                MessageController mc = getControllerStore().getMessageController();
                // After the error, control returns to the routing controller, which works out the
                // selection screen again from the current options.
                mc.setupMessage(request, msg, getControllerStore().getAccountSelectionController());
                target = mc;
            }
        } else {
            logger.debug("Unexpected request");
            target = getControllerStore().getIndexController();
        }

        return target;
    }

    /**
     * Scans the user's shared accounts on this device for the given id, skipping null entries; a
     * null list counts as not found. The list is fetched with the same arguments setup uses, so
     * only accounts the page offers are accepted.
     */
    private boolean isUserSharedAccount(ExtDeviceIntegrationAPI api, SharpDeviceSession deviceSession,
            SharpLoginSession loginSession, long accountId) {
        List<SharedAccount> accounts = api.getUserSharedAccounts(deviceSession.getSystemDeviceId(),
                loginSession.getAuthenticatedUser(), false, 0, -1);
        if (accounts == null) {
            return false;
        }
        for (SharedAccount account : accounts) {
            if (account != null && account.getAccountId() == accountId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
        SharpDeviceSession deviceSession = getDeviceSession(request);
        SharpLoginSession loginSession = deviceSession.getCurrentLogin();

        AccountSelectionOptions accountSelectionOptions = api.getUserAccountSelectionOptions(loginSession.getAuthenticatedUser(),
                deviceSession.getSystemDeviceId());

        if (accountSelectionOptions.isSharedAccountWithCodeAllowed()) {
            request.setAttribute("show_pin", true);
        }
        if (accountSelectionOptions.isPersonalAccountAllowed()) {
            request.setAttribute("show_personal", true);
        }

        // These are the same arguments isUserSharedAccount uses, so the accounts shown here match
        // the ones accepted on submit.
        List<SharedAccount> allAccounts = api.getUserSharedAccounts(deviceSession.getSystemDeviceId(),
                loginSession.getAuthenticatedUser(), false, 0, -1);
        request.setAttribute("all_accounts", allAccounts);

        // Returning null stays on this page once the attributes are set.
        return null;
    }
}
