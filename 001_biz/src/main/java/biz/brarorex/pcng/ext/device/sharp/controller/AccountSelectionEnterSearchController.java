/*
 * Takes the text from the search page, sets it as the search condition on the list-accounts
 * controller, and moves to that controller; without id_ok it goes back to the routing controller
 * instead.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class AccountSelectionEnterSearchController extends BaseController {

    @Override
    public String getPageName() {
        return "accountselectionentersearch.jsp";
    }

    @Override
    public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {
        if ((request.getParameter("id_ok")) == null) {
            return getControllerStore().getAccountSelectionController();
        }

        // Missing or whitespace-only text becomes null, which is the same condition the long
        // list's list button passes to list every account.
        String searchText = StringUtils.trimToNull(request.getParameter("search_text"));
        getControllerStore().getListAccountsController().setupSearchCondition(request, searchText);
        return getControllerStore().getListAccountsController();
    }

    @Override
    public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
        return null;
    }

}
