/*
 * Drives the account selection page and records the user's choice on the login session for the
 * account details step. setup asks the integration API for the user's options on this device. If
 * an account is auto-charged, it is stored and the page is skipped to account details. If neither
 * list nor code selection is allowed, the selection is cleared and the flow goes on to the scan
 * app or device enable. Otherwise request attributes switch on the list, search and code tabs and
 * the initial tab. processRequest stores the picked account, or clears it for a blank id, and
 * forwards to account details.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpLoginSession;
import biz.brarorex.pcng.ext.device.sharp.SharpManager;

import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.SharedAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Show account selection options.
 *
 */
public class AccountSelectionController extends BaseController {

  private static final Logger logger = LoggerFactory.getLogger(AccountSelectionController.class);

  @Override
  public String getPageName() {
    return "accountSelection.jsp";
  }

  @Override
  public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {
    SharpDeviceSession deviceSession = getDeviceSession(request);
    SharpLoginSession loginSession = deviceSession.getCurrentLogin();
    /**
     * Set selected shared account ID
     */
    String accountIdString = request.getParameter("id");
    // A missing or blank id means no shared account was picked; clearing the id makes account
    // details skip the shared-account options.
    if (StringUtils.isBlank(accountIdString)) {
      loginSession.setSelectedSharedAccountId(null);
      return getControllerStore().getAccountDetailsController();
    }

    // Only blank ids are handled above, so a non-numeric id makes Long.parseLong throw
    // NumberFormatException.
    long accountId = Long.parseLong(accountIdString);
    SharedAccount parentAccount =
        getExtDevicesIntegrationAPI().getSharedAccountById(accountId);
    // An id the API does not know re-renders the selection page and leaves the session unchanged.
    if (parentAccount == null) {
     logger.debug("parentAccount == null");
      return this;
    }

    // Both the id and the full name are stored; the id is what account details and the scan-launch
    // return page read.
    loginSession.setSelectedSharedAccountId(accountId);
    loginSession.setSelectedSharedAccountName(parentAccount.getAccountFullName());

    return getControllerStore().getAccountDetailsController();
  }

  /**
   * Check to see what account options the user has. Skips the page if no selection is needed.
   */
  @Override
  public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
    ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
    SharpDeviceSession deviceSession = getDeviceSession(request);
    SharpLoginSession loginSession = deviceSession.getCurrentLogin();

    logger.debug("setup(" + request + ")");
    logger.debug("deviceSession=" + deviceSession);
    logger.debug("loginSession=" + loginSession);

    AccountSelectionOptions accountSelectionOptions =
        api.getUserAccountSelectionOptions(
            loginSession.getAuthenticatedUser(), deviceSession.getSystemDeviceId());

    BaseController nextTarget;
    // An auto-charged account takes priority over every other option, so the user never sees the
    // list.
    if (accountSelectionOptions.getAutoChargedSharedAccount() != null) {
      loginSession.setSelectedSharedAccountId(
          accountSelectionOptions.getAutoChargedSharedAccount().getAccountId());
      loginSession.setSelectedSharedAccountName(
          accountSelectionOptions.getAutoChargedSharedAccount().getAccountFullName());
      nextTarget = getControllerStore().getAccountDetailsController();
    } else if (!(accountSelectionOptions.isSharedAccountFromListAllowed()
        || accountSelectionOptions.isSharedAccountWithCodeAllowed())) {
      // Reaching this point without personal accounts allowed means no option at all; that is only
      // logged, and the flow carries on with no shared account selected.
      if (!accountSelectionOptions.isPersonalAccountAllowed()) {
        logger.error("Unexpected account selection options");
      }

      loginSession.setSelectedSharedAccountId(null);
      if (deviceSession.isScanAppWorkflow()) {
        return launchScanApp(request, deviceSession, logger);
      } else {
        nextTarget = getControllerStore().getEnableDeviceController();
      }
    } else {
      // The list tab appears when either personal or listed shared accounts can be chosen, and the
      // search tab only for listed shared accounts.
      if (accountSelectionOptions.isPersonalAccountAllowed()
          || accountSelectionOptions.isSharedAccountFromListAllowed()) {
        request.setAttribute("list", "");
      }
      if (accountSelectionOptions.isSharedAccountFromListAllowed()) {
        request.setAttribute("search", "");
      }
      if (accountSelectionOptions.isSharedAccountWithCodeAllowed()) {
        String label =
            getSharpManager()
                .getDeviceConfig(deviceSession, SharpManager.CONFIG_ACCOUNTS_CODE_SEARCH_LABEL);
        // A configured label that is neither empty nor "DEFAULT" replaces the localized code
        // prompt.
        request.setAttribute(
            "code",
            (!StringUtils.isEmpty(label) && !"DEFAULT".equals(label))
                ? label
                : Messages.getHtmlString(request, "AccountCodePrompt.enterCode"));
      }
      // initial tab
      String initialTab =
          getSharpManager()
              .getDeviceConfig(deviceSession, "ext-device.sharp_osa.accounts-initial-tab");
      // Only the first letter counts, in any case: "Code" or "c" selects the code tab, and any
      // other value leaves default_tab unset.
      if (initialTab != null) {
        if (initialTab.toUpperCase().startsWith("L")) {
          request.setAttribute("default_tab", "list");
        } else if (initialTab.toUpperCase().startsWith("S")) {
          request.setAttribute("default_tab", "search");
        } else if (initialTab.toUpperCase().startsWith("C")) {
          request.setAttribute("default_tab", "code");
        }
      }

      /**
       * Stylesheet 3: Keyboard - Alphanumeric only.
       */
      if (getSharpManager().isDefault1ByteKeyboard(deviceSession)) {
        request.setAttribute("istyle3", "");
      }

      // Null renders accountSelection.jsp with the attributes set above.
      nextTarget = null;
    }
    return nextTarget;
  }
}
