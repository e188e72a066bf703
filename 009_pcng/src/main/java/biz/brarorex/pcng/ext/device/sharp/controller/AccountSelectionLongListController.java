/*
 * Drives the long account list page, which AccountSelectionController chooses when the user has
 * more than two shared accounts. setup reads the user's account selection options to decide
 * whether the page offers PIN entry and personal charging, then keeps this page. processRequest
 * turns the pressed button into the next controller, and the list and search paths both go through
 * the list-accounts controller's search condition.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpLoginSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountSelectionLongListController extends BaseController {
    private static final Log logger = LogFactory
            .getLog(AccountSelectionLongListController.class);

    @Override
    public String getPageName() {
        return "accountselectionlonglist.jsp";
    }

    @Override
    public BaseController processRequest(HttpServletRequest request,
            HttpServletResponse response) {
        // Logout is tested before the other buttons, so it wins if several parameters arrive
        // together. The device session is logged out and the user goes to the index page.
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

        if (logger.isDebugEnabled()) {
            logger.debug("Form input - pin: " + pin + ", personal: " + personal
                    + ", search: " + search + ", list: " + list);
        }

        BaseController target = null;
        // Only one action is taken per request, checked in the order pin, personal, list, search.
        // If none of these parameters is present, the target stays null.
        if (pin != null) {
            target = getControllerStore()
                    .getAccountSelectionEnterPinController();
        } else if (personal != null) {
            // Charging to personal is represented by a null selected shared account id.
            loginSession.setSelectedSharedAccountId(null);
            target = getControllerStore().getEnableDeviceController();
        } else if (list != null) {
            // clear previous search
            getControllerStore().getListAccountsController()
                    .setupSearchCondition(request, null);
            target = getControllerStore().getListAccountsController();
        } else if (search != null) {
            target = getControllerStore()
                    .getAccountSelectionEnterSearchController();
        }

        return target;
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

        // These flags only set request attributes for the page; processRequest does not check them
        // before acting on the pin or personal buttons.
        if (accountSelectionOptions.isChargeSharedAccountWithCode()) {
            request.setAttribute("show_pin", true);
        }
        if (accountSelectionOptions.isChargePersonal()) {
            request.setAttribute("show_personal", true);
        }

        return null; /* stay */
    }

}
