/*
 * Drives the short account list page, which AccountSelectionController chooses when the user has
 * at most two shared accounts. setup puts the PIN and personal flags and the user's full shared
 * account list into request attributes, then keeps this page. processRequest maps the submitted
 * button to the next controller. A chosen account id is checked against the same list before it
 * becomes the login's selected shared account, so an id not in that list is rejected with a
 * message.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpLoginSession;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountSelectionShortListController extends BaseController {
    private static final Log logger = LogFactory
            .getLog(AccountSelectionShortListController.class);

    private static final String MSG_INVALID_ACCOUNT = "AccountSelectionShortListController.invalid-account";

    @Override
    public String getPageName() {
        return "accountselectionshortlist.jsp";
    }

    @Override
    public BaseController processRequest(HttpServletRequest request,
            HttpServletResponse response) {
        // Logout wins over every other parameter and returns to the index page.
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
        // Buttons are checked in the order pin, personal, account id, and the first one present
        // decides the target.
        if (pin != null) {
            target = getControllerStore()
                    .getAccountSelectionEnterPinController();
        } else if (personal != null) {
            loginSession.setSelectedSharedAccountId(null);
            target = getControllerStore().getEnableDeviceController();
        } else if (StringUtils.isNotEmpty(accountIdString)
                && StringUtils.isNumeric(accountIdString)) {
            // isNumeric accepts only digits, so an id such as "42" parses to 42, while "-1" or
            // "4a" fail the check and fall through to the index page.
            long accountId = Long.parseLong(accountIdString);

            // Look up the account among the user's shared accounts to find
            // its name
            ExtDeviceIntegrationAPI.SharedAccount parentAccount = findUserSharedAccount(
                    getExtDevicesIntegrationAPI(), loginSession, accountId);

            // Null means the id is not among the user's shared accounts. The message then returns
            // to AccountSelectionController, which re-runs its routing from the current options.
            if (parentAccount != null) {
                loginSession.setSelectedSharedAccountId(accountId);
                loginSession.setSelectedSharedAccountName(parentAccount
                        .getAccountFullName());
                target = getControllerStore().getEnableDeviceController();
            } else {
                // account not valid
                String msg = SharpMessageTranslator
                        .xlateStringUsingRequest(request, MSG_INVALID_ACCOUNT);
                MessageController mc = getControllerStore()
                        .getMessageController();
                mc.setupMessage(request, msg,
                        getControllerStore().getAccountSelectionController());
                target = mc;
            }
        } else {
            logger.debug("Unexpected request");
            target = getControllerStore().getIndexController();
        }

        return target;
    }

    /**
     * Fetches the user's shared accounts with the same arguments setup uses and scans them in
     * order, returning the first entry whose id equals accountId. Long.valueOf boxes the id so
     * that equals compares values. Null entries are skipped, and a null list or no match returns
     * null.
     */
    private ExtDeviceIntegrationAPI.SharedAccount findUserSharedAccount(
            ExtDeviceIntegrationAPI api, SharpLoginSession loginSession,
            long accountId) {
        List<ExtDeviceIntegrationAPI.SharedAccount> accounts = api.getUserSharedAccounts(
                loginSession.getAuthenticatedUser(), false, 0, -1);
        if (accounts != null) {
            for (ExtDeviceIntegrationAPI.SharedAccount account : accounts) {
                if (account != null
                        && Long.valueOf(accountId).equals(account.getAccountId())) {
                    return account;
                }
            }
        }
        return null;
    }

    @Override
    public BaseController setup(HttpServletRequest request,
            HttpServletResponse response) {
        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
        SharpDeviceSession deviceSession = getDeviceSession(request);
        SharpLoginSession loginSession = deviceSession.getCurrentLogin();

        ExtDeviceIntegrationAPI.AccountSelectionOptions accountSelectionOptions = api
                .getUserAccountSelectionOptions(loginSession
                        .getAuthenticatedUser());

        if (accountSelectionOptions.isChargeSharedAccountWithCode()) {
            request.setAttribute("show_pin", true);
        }
        if (accountSelectionOptions.isChargePersonal()) {
            request.setAttribute("show_personal", true);
        }

        // Uses the same arguments as findUserSharedAccount, so the ids offered on the page come
        // from the list that processRequest checks against.
        List<ExtDeviceIntegrationAPI.SharedAccount> allAccounts = api.getUserSharedAccounts(
                loginSession.getAuthenticatedUser(), false, 0, -1);
        request.setAttribute("all_accounts", allAccounts);

        return null; /* stay */
    }

}
