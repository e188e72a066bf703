package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpLoginSession;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountSelectionController extends BaseController {
    private static final Log logger = LogFactory
            .getLog(AccountSelectionController.class);

    /**
     * More than this many shared accounts gets the long list with search. For example, 3 accounts
     * goes to the long list, while 0, 1 or 2 go to the short list.
     */
    private static final int MAX_ACCOUNTS_FOR_SHORT_LIST = 2;

    /**
     * This controller has no page of its own. Its setup always hands over to another controller.
     */
    @Override
    public String getPageName() {
        return null;
    }

    @Override
    public BaseController processRequest(HttpServletRequest request,
            HttpServletResponse response) {
        return null;
    }

    /**
     * Picks the first account-selection screen from the user's options. The checks run in a fixed
     * order: auto-charge to a shared account, then choose from a list, then code entry, then
     * personal. The first one that matches wins.
     */
    @Override
    public BaseController setup(HttpServletRequest request,
            HttpServletResponse response) {

        ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
        SharpDeviceSession deviceSession = getDeviceSession(request);
        SharpLoginSession loginSession = deviceSession.getCurrentLogin();

        logger.debug("setup(" + request + ")");
        logger.debug("deviceSession=" + deviceSession);
        logger.debug("loginSession=" + loginSession);

        ExtDeviceIntegrationAPI.AccountSelectionOptions accountSelectionOptions = api
                .getUserAccountSelectionOptions(loginSession
                        .getAuthenticatedUser());

        // Choose the appropriate UI option depending on the
        // AccountSelectionOptions
        BaseController nextTarget = null;
        // A configured auto-charge account skips every selection screen. Both its id and its name
        // are stored before the device is enabled.
        if (accountSelectionOptions.getAutoChargeToSharedAccount() != null) {
            // DIRECT:<(sharedaccount)> : same as clicking shared account
            // icon, goto enable device
            loginSession.setSelectedSharedAccountId(accountSelectionOptions
                    .getAutoChargeToSharedAccount().getAccountId());
            loginSession.setSelectedSharedAccountName(accountSelectionOptions
                    .getAutoChargeToSharedAccount().getAccountFullName());
            nextTarget = getControllerStore().getEnableDeviceController();
        } else if (accountSelectionOptions.isChargeSharedAccountFromList()) {
            // CHOOSEFROMLIST

            // Use account count to decide if a short list or longer options
            // are given
            List<ExtDeviceIntegrationAPI.SharedAccount> accounts = api.getUserSharedAccounts(
                    loginSession.getAuthenticatedUser(), false, 0, -1/*
                                                                      * Doesn't
                                                                      * matter -
                                                                      * we just
                                                                      * care
                                                                      * about
                                                                      * List.size
                                                                      * ()
                                                                      */);

            // Only the size of this list is used here, so the paging arguments passed above do not
            // affect the choice of screen.
            if (accounts.size() > MAX_ACCOUNTS_FOR_SHORT_LIST) {
                // long list (which offers the search function)
                nextTarget = getControllerStore()
                        .getAccountSelectionLongListController();
            } else {
                // short list of accounts
                nextTarget = getControllerStore()
                        .getAccountSelectionShortListController();
            }
        } else if (accountSelectionOptions.isChargeSharedAccountWithCode()) {
            // CODEONLY:<(sharedaccount)>
            // allow entering of code, but may not charge to personal

            // Note an extra shared account can be given here and is ignored,
            // we
            // always present a combined PIN/Personal screen (PIN Only)-

            nextTarget = getControllerStore()
                    .getAccountSelectionPinOnlyController();
        } else if (accountSelectionOptions.isChargePersonal()) {
            // PERSONALONLY / TRUSTED : goto enable device.
            loginSession.setSelectedSharedAccountId(null);
            // A null shared account id means the session charges the personal account.
            nextTarget = getControllerStore().getEnableDeviceController();
        } else {
            // Don't expect to ever get here(!) - if we do, just charge to
            // personal account
            logger.error("Unexpected account selection options");
            // Unknown option combinations fall back to personal charging, so the user is never
            // left without a target.
            loginSession.setSelectedSharedAccountId(null);
            nextTarget = getControllerStore().getEnableDeviceController();
        }

        return nextTarget;
    }

}
