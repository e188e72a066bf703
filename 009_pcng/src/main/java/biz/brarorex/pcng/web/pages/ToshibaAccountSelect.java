package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.AccountSelectionOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.SharedAccount;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager.ToshibaDeviceVersion;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager.ToshibaLoginSession;
import biz.brarorex.pcng.ext.device.toshiba.v2.ToshibaCostSettings;
import biz.brarorex.pcng.ext.device.toshiba.v2.ToshibaSoapOutbound;
import biz.brarorex.pcng.util.ListUtils;
import biz.brarorex.pcng.web.components.ToshibaBorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

/**
 * Toshiba Account Selection Page.
 * 
 */
public abstract class ToshibaAccountSelect extends BasePaperCutPage implements PageRenderListener {

    /**
     * Comments above each line in ToshibaAccountSelect.java, most important first.
     */
    private static final Log logger = LogFactory.getLog(ToshibaAccountSelect.class);

    public abstract ExtDeviceIntegrationAPI getExtDeviceIntegrationAPI();

    /**
     * @return the current of list of accounts to show for the page.
     */
    public abstract List<SharedAccount> getAccounts();

    public abstract void setAccounts(List<SharedAccount> accounts);

    /**
     * @return true if there are multiple pages of accounts, false otherwise. Null to force reset and evaluation of how
     *         they will fit on the page (will set the accounts list also).
     */
    public abstract Boolean getRequiresMultipleAccountPages();

    public abstract void setRequiresMultipleAccountPages(Boolean requiresMultipleAccountPages);

    public abstract void setShowPersonalAccount(boolean val);

    public abstract boolean isShowPersonalAccount();

    public abstract String getPinSearch();

    public abstract void setShowPinSearch(boolean val);

    public abstract boolean isShowPinSearch();

    public abstract String getNameSearch();

    public abstract void setShowNameSearch(boolean val);

    public abstract boolean isShowNameSearch();

    public abstract int getCurrentPage();

    public abstract void setCurrentPage(int page);

    public abstract String getSelectedButton();

    @Override
    public void pageValidate(PageEvent event) {

    }

    /**
     * Shows the account selection page from its first page.
     */
    public void displaySelectAccountPage() {
        logger.debug("Display account select page.");
        // Forces re-calculation of account paging, etc.

        setRequiresMultipleAccountPages(null);
        setAccounts(null);

        setCurrentPage(0);

        getRequestCycle().activate(this);
    }

    private void debugSessionTime(String msg, ToshibaLoginSession session) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        long timeSinceLogin = System.currentTimeMillis() - session.getLoggedInTime();
        logger.debug("Completed toshiba " + msg + " - time since login: " + timeSinceLogin);
    }

    /**
     * Sets the control panel's quota to the given credit, or disables the quota for a negative credit or the guest
     * user.
     * 
     * @param soapOutbound
     * @param session
     * @param credit
     * @throws EBridgeServiceException
     */
    private void setQuotaBalance(ToshibaSoapOutbound soapOutbound, ToshibaLoginSession session, double credit) throws EBridgeServiceException {
        logger.debug("Set quota for toshiba acct selection: " + ((credit < 0) ? "disable" : credit));
        String soapUserId = session.getSoapUserId();
        String userName = session.getUserName();

        // A negative credit, or a user named Guest in any letter case, disables the quota rather
        // than setting a value.
        if (credit < 0 || userName.equalsIgnoreCase("Guest")) {
            if (!soapOutbound.disableQuota(soapUserId)) {
                logger.error("Unable to disable quota for soapUserId " + soapUserId);
            }
            debugSessionTime("disabling of quota", session);
        } else {
            if (!soapOutbound.setQuota(soapUserId, credit)) {
                logger.error("Unable to set quota to zero for soapUserId " + soapUserId);
            }
            debugSessionTime("setting of quota", session);
        }
    }

    /**
     * Set the balance on the toshiba session, in a background thread.
     */
    private void setBalanceOnSession() {
        final ToshibaLoginSession session = getSession();

        // In the original version settings are not copied to the control panel.
        final ToshibaDeviceVersion version = getToshibaDeviceManager().getDeviceVersion(session.getDeviceId());
        // Original-version devices get no quota or cost settings pushed, and no thread is started.
        if (version == ToshibaDeviceVersion.ORIGINAL_VERSION) {
            // don't requires MFP quota settings for the original version
            return;
        }

        final String soapUserId = session.getSoapUserId();
        // Without a SOAP user id, no thread is started and the device quota is left unchanged.
        if (soapUserId == null) {
            logger.error("Missing soap user id for setting balance for account selection - perhaps missing login event for user: " + session.getUserName());
            return;
        }

        // The credit lookup and SOAP quota calls run on a separate thread, so the page moves on to
        // ToshibaHome without waiting for the device. The thread is a daemon, so it never holds
        // the JVM open.
        Thread t = new Thread(new Runnable() {
            public void run() {
                logger.debug("set balance on session - start");
                double availableCredit = 0;
                try {
                    availableCredit = getExtDeviceIntegrationAPI().getAvailableCredit(session.getDeviceId(), session.getUserName(), session.getSelectedSharedAccountId());
                    ToshibaDeviceManager toshibaManager = (ToshibaDeviceManager) getExtDeviceIntegrationAPI().getService("toshibaDeviceManager");
                    ToshibaSoapOutbound soapOutbound = toshibaManager.getSoapOutbound(session.getDeviceId(), true);
                    try {
                        // set the mfp's quota balance
                        setQuotaBalance(soapOutbound, session, availableCredit);

                        // sets the mfp's "non-original version" quota
                        ToshibaCostSettings costs = new ToshibaCostSettings(getExtDeviceIntegrationAPI(), toshibaManager, session.getDeviceId(), session.getUserName(), session
                                .getSelectedSharedAccountId());
                        if (!costs.setQuotaSettings(soapOutbound)) {
                            logger.error("Unable to set quota settings costs");
                        }
                        debugSessionTime("setting of quota settings (costs)", session);
                    } finally {
                        // Logout runs in finally, so the SOAP session is released even when a
                        // quota call throws.
                        soapOutbound.logout();
                    }
                } catch (Exception e) {
                    // If getAvailableCredit throws, the logged credit is still its initial 0.
                    logger.error("Unable to set the quota balance or quota settings of " + availableCredit + " on the copier for user " + session.getUserName() + " due to: "
                            + e.getMessage());
                } finally {
                    logger.debug("set balance and settings on session - end");
                }
            }
        }, "toshiba-set-balance");
        t.setDaemon(true);
        t.start();
    }

    private void goToHome() {
        setAccounts(null);
        setRequiresMultipleAccountPages(null);
        setCurrentPage(0);

        getRequestCycle().activate("ToshibaHome");
    }

    @Override
    public void pageBeginRender(PageEvent event) {
        // Don't refresh properties on rewind (i.e. form submit)
        if (!event.getRequestCycle().isRewinding()) {
            ToshibaLoginSession session = getSession();
            if (session == null) {
                return;
            }

            // Refreshes fields, etc.
            AccountSelectionOptions acctSelOpts = getExtDeviceIntegrationAPI().getUserAccountSelectionOptions(session.getUserName());

            // Exactly one option is enabled and it is auto-charge or personal, so there is nothing
            // to choose.
            if (acctSelOpts.getEnabledOptionsCount() == 1 && (acctSelOpts.getAutoChargeToSharedAccount() != null || acctSelOpts.isChargePersonal())) {
                logger.debug("User cannot choose accounts, send back to home.");
                throw new PageRedirectException("ToshibaHome");
            }

            if (getAccounts() == null && acctSelOpts.isChargeSharedAccountFromList()) {
                // We only recompute this when we have not computed previously.
                // Note: it's reset when going back home (@see #goToHome())
                if (getRequiresMultipleAccountPages() == null) {
                    logger.debug("Checking if user accounts will fit on page");
                    int maxAccountsPerPage = getAccountsPerPage();
                    // we compute by asking for one more than will fit on the
                    // page so we know if they would with the result size is
                    // maxAccountsPerPage or maxAccountsPerPage+1
                    List<SharedAccount> accts = getExtDeviceIntegrationAPI().getUserSharedAccounts(session.getUserName(), false, 0, maxAccountsPerPage + 1);
                    if (accts.size() <= maxAccountsPerPage) {
                        logger.debug("Accounts will fit on one page");
                        setRequiresMultipleAccountPages(false);
                        // this is a one-page result, all accounts fit on the page
                        setAccounts(accts.subList(0, Math.min(accts.size(), maxAccountsPerPage + 1)));
                    } else {
                        setRequiresMultipleAccountPages(true);
                        // This is an empty list rather than null, so the fetch above is skipped on
                        // later renders. The list stays empty until a name search fills it.
                        setAccounts(new ArrayList<SharedAccount>(0));
                    }
                }
            }
            // The personal button appears only while a shared account is selected, since that is
            // the only case where choosing it changes anything.
            setShowPersonalAccount(acctSelOpts.isChargePersonal() && session.getSelectedSharedAccountId() != null);
            setShowPinSearch(acctSelOpts.isChargeSharedAccountWithCode());
            // A null flag counts as false here, so the name search is shown only after paging is
            // known to be needed.
            setShowNameSearch(acctSelOpts.isChargeSharedAccountFromList() && (getRequiresMultipleAccountPages() != null && getRequiresMultipleAccountPages()));

            // This keeps the page in range after the accounts list changes, for example when a
            // name search returns fewer results.
            if (getCurrentPage() >= getTotalPages() || getCurrentPage() < 0) {
                setCurrentPage(0);
            }
        }
    }

    /**
     * Utility method to calulate how many accounts per page given the screen resolution of the device.
     * 
     * @return
     */
    private int getAccountsPerPage() {
        // res[1] is the value compared against: below 480 gives 10, below 600 gives 12, otherwise
        // 16. Every result is even, so two columns always split evenly.
        int[] res = getBorder().getScreenResolution();
        // For small devices we only have room for 5 rows.
        if (res[1] < 480) {
            return 10;
        }
        if (res[1] < 600) {
            return 12;
        }
        return 16;
    }

    private int getAccountsColumnWidth(String fullAccountName) {
        // all upper case account names take more room, so allow fewer chars per column
        Boolean isAllUpperCase = fullAccountName.toUpperCase().equals(fullAccountName);
        // set the chars per column depending on the account name so there is a better chance of fitting on the screen
        // in the most amount of cases
        if (isAllUpperCase) {
            return 30;
        } else {
            return 40;
        }
    }

    public String getTruncatedAccountNameRowCol(int rowNumber, int colNumber) {
        List<SharedAccount> pageAccounts = getCurrentPageAccounts();

        // two columns, so half the page size (or fewer if the page isn't full)
        int rowCount = Math.min(getAccountsPerPage() / 2, pageAccounts.size());

        // Indexing is column major: index = row + column × rowCount. This must match the layout
        // built in getPageRows.
        final SharedAccount currentAccount = pageAccounts.get(rowNumber + colNumber * rowCount);
        // whether previous account name matches the current one
        SharedAccount previousAccount = null;
        if (rowNumber > 0) {
            previousAccount = pageAccounts.get(rowNumber - 1 + colNumber * rowCount);
        } else if (colNumber == 1) {
            // so we're in column "1 and the rowNumber is 0", meaning the previous account is in the last row of
            // the first column
            previousAccount = pageAccounts.get(rowCount - 1);
        }

        // A parent account always shows its full name. A child account drops the parent part only
        // when the account before it in reading order has the same parent.
        if (previousAccount != null && !currentAccount.isParentAccount()
                && previousAccount.getParentAccountName().equals(currentAccount.getParentAccountName())) {
            // same parent as the previous account, so leave out the parent name
            return currentAccount.getTruncatedAccountFullNameRemoveParent(getAccountsColumnWidth(currentAccount.getAccountFullName()));
        }
        return currentAccount.getTruncatedAccountFullName(getAccountsColumnWidth(currentAccount.getAccountFullName()));
    }

    /**
     * @return array of rows, with 2 columns of account per row. Ordering is column major: the left column is filled
     *         from the top first, then the right column.
     */
    public SharedAccount[][] getPageRows() {
        List<SharedAccount> accts = getAccounts();
        if (accts == null) {
            return new SharedAccount[0][];
        }
        List<SharedAccount> pageAccounts = getCurrentPageAccounts();

        // This must match the rowCount in getTruncatedAccountNameRowCol, or the row and column
        // indices there point at the wrong accounts. An empty page gives zero rows.
        int rowCount = Math.min(getAccountsPerPage() / 2, pageAccounts.size());

        SharedAccount[][] rows = new SharedAccount[rowCount][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new SharedAccount[2];
        }

        // A page holds at most 2 × rowCount accounts, so for the right column i % rows.length
        // equals i − rowCount. With 11 accounts in 8 rows, right-column rows 3 to 7 stay null.
        for (int i = 0; i < pageAccounts.size(); i++) {
            if (i < rows.length) {
                rows[i % rows.length][0] = pageAccounts.get(i);
            } else {
                rows[i % rows.length][1] = pageAccounts.get(i);
            }
        }
        return rows;
    }

    public String getPreviousLabel() {
        return "<< " + getMessage("previous");
    }

    public String getNextLabel() {
        return getMessage("next") + " >>";
    }

    public String getPageLabel() {
        if (getTotalPages() < 2) {
            return "";
        }
        return (getCurrentPage() + 1) + " / " + getTotalPages();
    }

    public boolean isShowNextPageButton() {
        return getCurrentPage() + 1 < getTotalPages();
    }

    public boolean isShowPrevPageButton() {
        return getCurrentPage() > 0;
    }

    /**
     * This is ceiling division: 17 accounts at 16 per page gives 2 pages. A null or empty list
     * counts as 1 page, so page 0 is always valid.
     */
    public int getTotalPages() {
        List<SharedAccount> accts = getAccounts();
        if (accts == null || accts.size() == 0) {
            return 1;
        }
        int acctsPerPage = getAccountsPerPage();
        int count = accts.size();
        if ((count % acctsPerPage) == 0) {
            return count / acctsPerPage;
        }
        return ((count / acctsPerPage) + 1);
    }

    public List<SharedAccount> getCurrentPageAccounts() {
        if (getAccounts() == null) {
            return Collections.emptyList();
        }
        int app = getAccountsPerPage();
        // Offset = page × per page. For example, page 2 at 16 per page starts at account 32.
        return ListUtils.applyOffsetAndLimit(getAccounts(), getCurrentPage() * app, app);
    }

    public void submitForm(IRequestCycle cycle) {
        ToshibaLoginSession s = getSession();
        String button = getSelectedButton();

        if ("PREVIOUS".equals(button)) {
            setCurrentPage(getCurrentPage() - 1);
        } else if ("NEXT".equals(button)) {
            setCurrentPage(getCurrentPage() + 1);

        } else if ("PERSONAL".equals(button)) {
            // The button that says "Personal Account" was clicked.
            s.setSelectedSharedAccountId(null);
            s.setSelectedSharedAccountName(null);
            addStatusMessage(format("select-account-success", getSelectedAccountName(false)));
            // This must run after the selected account is stored on the session, because the
            // background thread reads the selection from the session.
            setBalanceOnSession();
            goToHome();

        } else if ("PIN-SEARCH".equals(button)) {
            SharedAccount acct = getExtDeviceIntegrationAPI().getSharedAccountByFullCode(s.getUserName(), getPinSearch());
            if (acct == null) {
                addWarningMessage(format("no-account-with-pin", getPinSearch()));
            } else {
                s.setSelectedSharedAccountId(acct.getAccountId());
                s.setSelectedSharedAccountName(acct.getAccountFullName());
                addStatusMessage(format("select-account-success", getSelectedAccountName(false)));
                setBalanceOnSession();
                goToHome();
            }

        } else if ("NAME-SEARCH".equals(button)) {
            // The results replace the accounts list. The paging flag and current page are not
            // reset here; pageBeginRender brings an out-of-range page back to 0.
            List<SharedAccount> accts = getExtDeviceIntegrationAPI().searchUserSharedAccountsByName(s.getUserName(), false, getNameSearch(), false, -1, -1);
            setAccounts(accts);
            if (accts.size() == 0) {
                addWarningMessage(format("search-no-accounts", getNameSearch()));
            }

        } else if (StringUtils.startsWith(button, "ACCT:")) {
            // A non-numeric suffix throws NumberFormatException.
            long accountId = Long.parseLong(button.substring("ACCT:".length()));
            // The account list is fetched again, so an id not among this user's shared accounts
            // selects nothing.
            SharedAccount acct = findUserSharedAccount(s.getUserName(), accountId);
            if (acct == null) {
                logger.warn("Shared account " + accountId + " is not available to user " + s.getUserName());
                return;
            }
            s.setSelectedSharedAccountId(acct.getAccountId());
            s.setSelectedSharedAccountName(acct.getAccountFullName());
            addStatusMessage(format("select-account-success", getSelectedAccountName(false)));
            setBalanceOnSession();
            goToHome();
        }
    }

    public String getTruncatedSelectedAccountName() {
        return getSelectedAccountName(true);
    }

    private SharedAccount findUserSharedAccount(String userName, long accountId) {
        List<SharedAccount> accts = getExtDeviceIntegrationAPI().getUserSharedAccounts(userName, false, -1, -1);
        if (accts == null) {
            return null;
        }
        for (SharedAccount acct : accts) {
            if (Long.valueOf(accountId).equals(acct.getAccountId())) {
                return acct;
            }
        }
        return null;
    }

    // truncateShared: whether a selected shared account name is truncated, e.g. where
    // room is limited such as in the header.
    private String getSelectedAccountName(boolean truncateShared) {
        ToshibaLoginSession session = getSession();
        if (session == null) {
            return getMessage("personal-account");
        }
        if (StringUtils.isNotBlank(session.getSelectedSharedAccountName())) {
            String acctName = session.getSelectedSharedAccountName();
            if (truncateShared) {
                // This uses the same 30-character limit as all-upper-case names in the account
                // grid.
                return SharedAccount.getTruncatedAccountFullName(acctName, 30);
            }
            return acctName;
        } else {
            AccountSelectionOptions acctSelOpts = getExtDeviceIntegrationAPI().getUserAccountSelectionOptions(session.getUserName());
            ToshibaDeviceVersion version = getToshibaDeviceManager().getDeviceVersion(session.getDeviceId());
            // if this is going to be charged to the personal account,
            // show personal account
            if (acctSelOpts.isChargePersonal() || version == ToshibaDeviceVersion.ORIGINAL_VERSION) {
                return getMessage("personal-account");
            }
            // it may be that there's a requirement to select an auto-charge account
            return getMessage("no-account-selected");
        }
    }

    public void doHeaderButton(IRequestCycle cycle) {
        String button = getSelectedButton();
        if ("BACK".equals(button)) {
            goToHome();

        }
    }

    public ToshibaBorder getBorder() {
        return (ToshibaBorder) getComponents().get("border");
    }

    public ToshibaLoginSession getSession() {
        return getBorder().getSession();
    }

    private ToshibaDeviceManager getToshibaDeviceManager() {
        return getBorder().getToshibaDeviceManager();
    }
}
