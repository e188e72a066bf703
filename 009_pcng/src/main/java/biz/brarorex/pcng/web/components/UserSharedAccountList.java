/*
 * A Tapestry component that shows the shared accounts a user may charge printing to, and lets the
 * user look one up by PIN or code. At the start of each render, pageBeginRender resets the inner
 * table model's cached count and, if no user was passed in, uses the logged-in visit's user. In
 * auto-charge-to-shared-account mode it also preselects the stored account. The user's
 * "print-account-selection-mode" attribute drives canFindSharedAccountByPINOrCode and
 * canListSharedAccounts, and filterSubmit sets the matching account from the entered filter. The
 * inner table model asks the account manager for the user's shared accounts, both to count the
 * rows and to fetch each page of rows.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.ListUtils;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

/**
 * A common component that lists shared accounts if required.
 * 
 */
public abstract class UserSharedAccountList extends BaseComponent implements PageRenderListener {

    private static final Log logger =
            LogFactory.getLog(UserSharedAccountList.class);
    
    /**
     * The model is an inner class, so it reads this component's user and account manager directly;
     * its cached count is reset in pageBeginRender.
     */
    private final IBasicTableModel    _tableModel  = new UserSharedAccountListModel(); 
    
    // Overrides
    public abstract User         getUser();
    public abstract void         setUser(User user);
    
    // Parameters
    public abstract String       getFilterPINOrCode();
    public abstract void         setFilterPINOrCode(String filterPINOrCode);
    public abstract Account      getMatchingAccount();    
    public abstract void         setMatchingAccount(Account matchingAccount);
    
    // Dependencies
    public abstract AccountManager getAccountManager();
    public abstract UserManager    getUserManager();
    
    /**
     * Resetting the count first makes showTable and the table count the current user's accounts
     * again instead of reusing a count from an earlier render.
     */
    public void pageBeginRender(PageEvent event) {
        ((UserSharedAccountListModel) _tableModel)._numAccount = -1;
                       
        // The user parameter may be left unset; in that case the logged-in visit's user name is
        // looked up, so the later mode and attribute checks have a user to read.
        if (this.getUser() == null) {
        
            String loggedInUsername =
                this.getPaperCutPage().getPaperCutVisit().getUserName();
            User loggedInUser = this.getUserManager().getUser(loggedInUsername);
            this.setUser(loggedInUser);
            
        }
        
        // The preset runs only on a real render, not on a form rewind. It is applied only when the
        // stored id is positive, so the default of -1 leaves the matching account unchanged.
        if (!event.getRequestCycle().isRewinding()) {
            
            PrintAccountSelectionModeEnum mode = getPrintAccountSelectionMode();
            if (mode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {
                
                long id = this.getUser().getAttributes().getLong(
                        "auto-charge-shared-account-id", -1);
                if (id > 0) {
                    
                    Account acct = this.getAccountManager().getAccountById(id);
                    this.setMatchingAccount(acct);
                    
                }
                
            }
        }
    }

    /**
     * A blank filter keeps the current matching account. Otherwise the lookup result replaces it,
     * even when it is null, and a null result adds the "no-account-found" warning to the page.
     */
    public void filterSubmit(IRequestCycle cycle) {
        
        if (StringUtils.isNotBlank(this.getFilterPINOrCode())) {
            
            setMatchingAccount(getAccountManager().getSharedAccountByFullPin(getFilterPINOrCode(), getUser()));
            
        }

        if (this.getMatchingAccount() == null) {
            logger.debug("No shared account matching PIN/Code: " + getFilterPINOrCode());
            
            this.getPaperCutPage().addWarningMessage(this.getMessages().getMessage("no-account-found"));
        }
        else {
            logger.debug("Found shared account by PIN/Code: " + getMatchingAccount().getDisplayName());
        }
        
                
        if (!this.isPINVisible()) {
        
            /* If PINs are not visible then we clear the filter value so
             * it is not shown again.
             */
            
            this.setFilterPINOrCode(null);
            
        }
        
    }    
    
    /**
     * Returns true only in the two popup modes, and only when the user's
     * "can-charge-printing-to-account-with-pin" attribute is true; a missing attribute counts as
     * false. A user must already be set, as pageBeginRender arranges.
     */
    public boolean canFindSharedAccountByPINOrCode() {
        
        User user = getUser();                

        PrintAccountSelectionModeEnum selectionMode = getPrintAccountSelectionMode();
        if ((selectionMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP) ||
            (selectionMode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP)) {
            
            boolean userCanChargePrintingByPIN = 
                user.getAttributes().getBoolean("can-charge-printing-to-account-with-pin", false);
            if (userCanChargePrintingByPIN) {                
                return true;
            }
            
        }

        return false;

    }

    /**
     * Advanced popup mode always allows listing. Plain popup mode allows it only when
     * "can-charge-printing-to-account-from-list" is true. Every other mode returns false.
     */
    public boolean canListSharedAccounts() {
        
        PrintAccountSelectionModeEnum selectionMode = getPrintAccountSelectionMode();
        if (selectionMode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {
            return true;
        }
        else if (selectionMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP) {
            
            User user = getUser();
            boolean userCanChargePrintingFromList = 
                user.getAttributes().getBoolean("can-charge-printing-to-account-from-list", false);
            if (userCanChargePrintingFromList) {                
                return true;
            }
        }

        return false;
    }
    
    /**
     * The mode falls back to AUTO_CHARGE_TO_PERSONAL_ACCOUNT when the attribute is absent; the
     * cast relies on getEnum returning a value of the requested enum class.
     */
    private PrintAccountSelectionModeEnum getPrintAccountSelectionMode() {

        Attributes attributes = this.getUser().getAttributes();
        org.apache.commons.lang.enums.Enum e = attributes.getEnum(
                "print-account-selection-mode", 
                PrintAccountSelectionModeEnum.class, 
                PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
        
        return (PrintAccountSelectionModeEnum) e;
        
    }

    
    /**
     * Goes through getRowCount, which queries the account manager once per render and then reuses
     * the cached count.
     */
    public boolean showTable() {
        return getTableModel().getRowCount() > 0;
    }
    
    public boolean isPINVisible() {        
        return this.getConfigManager().getBoolean("account.pin-is-visible");
    }    
    
    public IBasicTableModel getTableModel() {
        return _tableModel;
    }
    
    /**
     * The column list includes "!code" only when PINs are visible. With PINs visible it is
     * "!sharedAccountName, !code, !balance, !restricted"; without them it is the same minus the
     * code column.
     */
    public String getTableColumns() {
        StringBuilder columns = new StringBuilder();
        columns.append("!sharedAccountName, ");
        if (this.isPINVisible()) {
            columns.append("!code, ");
        }
        columns.append("!balance, ");
        columns.append("!restricted");

        return columns.toString();
    }
    
    
    
    /*
     * Inner utility classes ===================================================
     */
    private class UserSharedAccountListModel implements IBasicTableModel {
        
        /**
         * The value -1 means the accounts have not been counted yet. It is reset at the start of
         * each render.
         */
        private int _numAccount = -1;

        
        public int getRowCount() {

            // Counts only when the accounts have not been counted yet and a user is set; with no
            // user the count stays -1.
            if (_numAccount < 0 && UserSharedAccountList.this.getUser() != null) {
                _numAccount = getAccountManager().getSharedAccountsForUser(UserSharedAccountList.this.getUser()).size();
            }        
            return _numAccount;
        }

        public Iterator getCurrentPageRows(int nFirst, int nPageSize, ITableColumn objSortColumn, boolean bSortOrder) {

            // Fetches the full list on every call and slices it by nFirst and nPageSize; the sort
            // column and sort order are ignored.
            List<Account> accounts = getAccountManager().getSharedAccountsForUser(UserSharedAccountList.this.getUser());
            return ListUtils.applyOffsetAndLimit(accounts, nFirst, nPageSize).iterator();            

        }
    }
    
    
    
}
