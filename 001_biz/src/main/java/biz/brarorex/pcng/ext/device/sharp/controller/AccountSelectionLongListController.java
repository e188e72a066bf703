/*
 * Runs the selection screen used when the user has more than two shared accounts. This screen
 * offers buttons rather than listing the accounts. setup reads the user's options and sets the
 * show_pin and show_personal request attributes so that only the allowed choices appear, then
 * returns null to stay on the page. processRequest maps the button that was pressed to the next
 * controller: code entry, the personal account, the full account list, or the search page.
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

public class AccountSelectionLongListController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(AccountSelectionLongListController.class);

    @Override
    public String getPageName() {
        return "accountselectionlonglist.jsp";
    }

    @Override
    public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {

        // Logout is checked first, so it wins over any other button in the same request.
        if (request.getParameter("logout") != null) {
            performLogout(request);
            return getControllerStore().getIndexController();
        }

        SharpDeviceSession deviceSession = getDeviceSession(request);
        SharpLoginSession loginSession = deviceSession.getCurrentLogin();

        String pin = request.getParameter("pin");
        String personal = request.getParameter("personal");
        String search = request.getParameter("search");
        String list = request.getParameter("list");

        // The guard skips building the argument array when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Form input - pin: {}, personal: {}, search: {}, list: {}",
                    new Object[] { pin, personal, search, list });
        }

        BaseController target = null;
        // Buttons are checked in the order pin, personal, list, search, and only the first one
        // present counts. If none is present, target stays null.
        if (pin != null) {
            target = getControllerStore().getAccountSelectionEnterPinController();
        } else if (personal != null) {
            loginSession.setSelectedSharedAccountId(null);
            target = getControllerStore().getEnableDeviceController();
        } else if (list != null) {
            // The list button sets a null condition, which shows all accounts; the search button
            // goes to the text entry page first, which then sets the condition itself.
            getControllerStore().getListAccountsController().setupSearchCondition(request, null);
            target = getControllerStore().getListAccountsController();
        } else if (search != null) {
            target = getControllerStore().getAccountSelectionEnterSearchController();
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

        // Each attribute is set only when its option is allowed, so a disallowed option leaves the
        // attribute unset rather than false.
        if (accountSelectionOptions.isSharedAccountWithCodeAllowed()) {
            request.setAttribute("show_pin", true);
        }
        if (accountSelectionOptions.isPersonalAccountAllowed()) {
            request.setAttribute("show_personal", true);
        }

        return null;
    }
}
