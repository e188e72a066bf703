/*
 * Decides, without showing a page of its own, which account selection screen a logged-in user goes
 * to next. setup fetches the user's account selection options for this device and checks them in a
 * fixed order: an auto-charged shared account, choosing from a list, entering an account code,
 * then the personal account. The first match wins. When an auto-charged account exists it is
 * stored in the login session and the user goes straight to the enable-device controller, even if
 * other options are also on. setup returns the chosen controller for the caller to move to.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountSelectionController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(AccountSelectionController.class);

    @Override
    public String getPageName() {
        // This controller only routes, so it has no template and processRequest does nothing; all
        // the work happens in setup.
        return null;
    }

    @Override
    public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {
        return null;
    }

    /**
     * Threshold between the two list screens: more than 2 accounts goes to the long list, while 0,
     * 1 or 2 go to the short list.
     */
    private static final int MAX_ACCOUNTS_FOR_SHORT_LIST = 2;

    @Override
    public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
        SharpDeviceSession deviceSession = getDeviceSession(request);
        SharpLoginSession loginSession = deviceSession.getCurrentLogin();

        logger.debug("setup({})", request);
        logger.debug("deviceSession={}", deviceSession);
        logger.debug("loginSession={}", loginSession);

        AccountSelectionOptions accountSelectionOptions = api.getUserAccountSelectionOptions(loginSession.getAuthenticatedUser(),
                deviceSession.getSystemDeviceId());

        BaseController nextTarget = null;

        if (accountSelectionOptions.getAutoChargedSharedAccount() != null) {

            // Automatically use this account.
            loginSession.setSelectedSharedAccountId(accountSelectionOptions.getAutoChargedSharedAccount().getAccountId());
            // Both the id and the full name are stored, so later screens have the name without
            // another lookup.
            loginSession.setSelectedSharedAccountName(accountSelectionOptions.getAutoChargedSharedAccount().getAccountFullName());

            // Go to next screen
            nextTarget = getControllerStore().getEnableDeviceController();
        } else if (accountSelectionOptions.isSharedAccountFromListAllowed()) {
            // Select from the full list.

            List<SharedAccount> accounts = api.getUserSharedAccounts(deviceSession.getSystemDeviceId(), loginSession.getAuthenticatedUser(),
                    false, 0, -1);
            // Example: 3 accounts gives 3 > 2, so the long list is used; exactly 2 stays on the
            // short list. The list is fetched here only to be counted.
            if (accounts.size() > MAX_ACCOUNTS_FOR_SHORT_LIST) {
                // Long list.
                nextTarget = getControllerStore().getAccountSelectionLongListController();

            } else {
                // Short list.
                nextTarget = getControllerStore().getAccountSelectionShortListController();
            }

        } else if (accountSelectionOptions.isSharedAccountWithCodeAllowed()) {

            // Otherwise, enter PIN only
            nextTarget = getControllerStore().getAccountSelectionPinOnlyController();
        } else if (accountSelectionOptions.isPersonalAccountAllowed()) {
            // A null selected shared account id is how the personal account is chosen; the other
            // controllers use the same convention.
            loginSession.setSelectedSharedAccountId(null);
            nextTarget = getControllerStore().getEnableDeviceController();
        } else {
            // No option matched. This is logged as an error, and the user still goes on with the
            // personal account, the same outcome as the branch above.
            logger.error("Unexpected account selection options");
            loginSession.setSelectedSharedAccountId(null);
            nextTarget = getControllerStore().getEnableDeviceController();
        }

        return nextTarget;
    }

}
