/*
 * Handles the search-text form in account selection. Cancel returns to the account selection
 * routing. Otherwise the trimmed text becomes the list-accounts controller's search condition, and
 * that controller is the next page.
 */
package biz.brarorex.pcng.ext.device.sharp.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class AccountSelectionEnterSearchController extends BaseController {

    @Override
    public String getPageName() {
        return "accountselectionentersearch.jsp";
    }

    @Override
    public BaseController processRequest(HttpServletRequest request,
            HttpServletResponse response) {

        if (request.getParameter("id_ok") == null) {
            // OK not pressed (maybe user pressed cancel($x$)) - go back to
            // account selection controller
            return getControllerStore().getAccountSelectionController();
        }

        // trimToNull turns an empty or all-space entry into null, which is the same value the long
        // list's list button passes to clear a previous search.
        String searchText = StringUtils.trimToNull(request
                .getParameter("search_text"));

        getControllerStore().getListAccountsController().setupSearchCondition(
                request, searchText);

        return getControllerStore().getListAccountsController();
    }

    @Override
    public BaseController setup(HttpServletRequest request,
            HttpServletResponse response) {
        return null;
    }

}
