/*
 * Runs a Tapestry page where a logged-in device user picks the account to charge: the personal
 * account, a shared account found by its code, or one from a paged list that can be filtered by
 * name. pageBeginRender loads the first page of accounts when none are cached and decides which
 * options to show. submitForm handles paging, searches and selection, and stores the choice on the
 * device session through the manager before returning to the home page. Each fetch asks for one
 * account more than a page holds, and that extra account is what shows a next page exists. The
 * session, the manager and the screen size all come from the border component.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceVersion;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaLoginSession;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.concurrent.Threads;
import biz.brarorex.pcng.web.components.ToshibaBorder;

import com.google.common.base.Preconditions;
import com.papercut.device.web.pages.BaseDevicePage;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.SharedAccount;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page that is used to choose an account
 */
public abstract class ToshibaAccountSelect extends BaseDevicePage implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(ToshibaAccountSelect.class);

    public abstract ExtDeviceAPI getExtDeviceAPI();

    /**
     * Null or empty means the list is fetched again on the next render; otherwise it holds up to
     * one page of accounts plus one extra.
     */
    @Nullable
    public abstract List<SharedAccount> getAccounts();

    public abstract void setAccounts(@Nullable List<SharedAccount> accounts);

    public abstract void setShowPersonalAccount(boolean showAccount);

    public abstract boolean isShowPersonalAccount();

    public abstract String getPinSearch();

    public abstract void setShowPinSearch(boolean showPinSearch);

    public abstract boolean isShowPinSearch();

    @Nullable
    public abstract String getNameSearch();

    public abstract void setNameSearch(@Nullable String nameSearch);

    public abstract void setShowNameSearch(boolean showNameSearch);

    public abstract boolean isShowNameSearch();

    /**
     * Zero-based page index; updatePageAccounts multiplies it by the page size to get the fetch
     * offset.
     */
    public abstract int getCurrentPage();

    public abstract void setCurrentPage(int currentPage);

    /**
     * Compared below against PREVIOUS, NEXT, PERSONAL, PIN-SEARCH, NAME-SEARCH, BACK and values of
     * the form ACCT: followed by an account id.
     */
    public abstract String getSelectedButton();

    /**
     * Reset the account list and name search, then activate this page.
     */
    public void displaySelectAccountPage() {
        logger.debug("Display account select page.");
        // Clearing the list makes pageBeginRender fetch it again for page 0.
        setAccounts(null);
        setNameSearch(null);
        setCurrentPage(0);
        getRequestCycle().activate(this);
    }

    /**
     * A null account stands for the personal account. The shared account is always written to the
     * session, but the credit is set only when the device version supports a balance on the
     * session and the session has a SOAP user id.
     */
    private void setAccountDetailsOnSession(@Nullable final SharedAccount sharedAccount) {
        final ToshibaDeviceManager manager = getToshibaDeviceManager();
        final ToshibaLoginSession session = getExistingSession();

        // The version is read once and then decides whether any balance work follows the account
        // update.
        final ToshibaDeviceVersion version = manager.getDeviceVersion(session.getDeviceId());
        manager.updateSessionSharedAccount(session.getDeviceId(), sharedAccount);

        if (!version.isBalanceOnSessionSupported()) {
            return;
        }

        if (session.getSoapUserId() == null) {
            logger.error("Missing soap user id for setting balance for account selection - perhaps missing login event for user: {}", session.getUserName());
            return;
        }

        // The credit lookup runs on its own thread, so the request does not wait for it. The
        // account id passed is null for the personal account, and a negative balance is also
        // passed as a separate flag.
        Threads.start("toshiba-set-balance", () -> {
            final double balance = getExtDeviceAPI().getAvailableCredit(session.getDeviceId(), session.getUserName(), Optional.ofNullable(sharedAccount).map(SharedAccount::getAccountId).orElse(null));
            manager.updateSessionCredit(session.getDeviceId(), sharedAccount, balance < 0, balance);
        });
    }

    /**
     * Throws IllegalStateException when the border has no session, so callers can use the result
     * without null checks.
     */
    private ToshibaLoginSession getExistingSession() {
        ToshibaLoginSession session = getSession();
        Preconditions.checkState(session != null, "Device login session is required but not found");
        return session;
    }

    /**
     * Resetting the list and page makes the next visit to this page start again from page 0.
     */
    private void goToHome() {
        setAccounts(null);
        setCurrentPage(0);
        getRequestCycle().activate("ToshibaHome");
    }


    /**
     * Update the accounts present on page, including data from searches.
     */
    private void updatePageAccounts() {
        final ToshibaLoginSession session = getExistingSession();

        final int maxAccountsPerPage = getAccountsPerPage();
        // For example, with 10 accounts per page on page 2, the offset is 20 and up to 11 accounts
        // are requested.
        final int offset = getCurrentPage() * maxAccountsPerPage;

        final String nameSearch = getNameSearch();
        List<SharedAccount> accts;
        // A non-empty name search filters by name; otherwise all of the user's shared accounts are
        // paged through.
        if (StringUtils.isNotEmpty(nameSearch)) {
            accts = getExtDeviceAPI().searchUserSharedAccountsByName(getSession().getDeviceId(), session.getUserName(), false, nameSearch, false, offset, maxAccountsPerPage + 1);
        } else {
            accts = getExtDeviceAPI().getUserSharedAccounts(getSession().getDeviceId(), session.getUserName(), false, offset, maxAccountsPerPage + 1);
        }
        setAccounts(accts);
    }


    /**
     * Fetch relevant accounts for user when page is loaded if page is not being rewinded (since for case where we submit but need to display other page - we don't want to overwrite the values that we've modified in {@link #submitForm(IRequestCycle)}).
     */
    @Override
    public void pageBeginRender(final PageEvent event) {
        if (!event.getRequestCycle().isRewinding()) {
            ToshibaLoginSession session = getSession();
            // Without a session nothing is loaded, and the display flags keep whatever values they
            // had.
            if (session == null) {
                return;
            }
            AccountSelectionOptions acctSelOpts = getUserAccountSelectionOptions(session);
            if (!acctSelOpts.isAccountSelectionRequired()) {
                logger.debug("User cannot choose accounts, send back to home.");
                // Users whose options don't require an account choice are redirected instead of
                // seeing the page.
                throw new PageRedirectException("ToshibaHome");
            } else {
                // An empty result is treated like no result, so an empty list is fetched again on
                // every render.
                if (getAccounts() == null || getAccounts().isEmpty()) {
                    updatePageAccounts();
                    // Name search shows when list selection is allowed and there is more than one
                    // page, because the extra account was returned, or nothing was found. For
                    // example, at 8 per page, 9 results show the search.
                    setShowNameSearch(acctSelOpts.isSharedAccountFromListAllowed() && (getAccounts().size() > getAccountsPerPage() || getAccounts().isEmpty()));
                }
            }
            // The personal choice is offered only when a shared account is currently selected, so
            // it switches back to personal.
            setShowPersonalAccount(acctSelOpts.isPersonalAccountAllowed() && session.getSelectedSharedAccountId() != null);
            setShowPinSearch(acctSelOpts.isSharedAccountWithCodeAllowed());
        }

    }


    private int getAccountsPerPage() {
        // Only the second value of the resolution decides the size: below 480 gives 8, 480 to 599
        // gives 10, and 600 or more gives 16, all even for the two columns.
        int[] res = getBorder().getScreenResolution();
        if (res[1] < 480) {
            return 8;
        } else if (res[1] < 600) {
            return 10;
        } else {
            return 16;
        }
    }


    private int getAccountsColumnWidth(final String fullAccountName) {
        // Names with no letters also count as upper case because toUpperCase leaves them
        // unchanged, so they get 30 characters.
        boolean isAllUpperCase = fullAccountName.toUpperCase().equals(fullAccountName);
        if (isAllUpperCase) {
            return 30;
        }
        return 40;
    }


    /**
     * Get the truncated form of an accounts name
     */
    public String getTruncatedAccountNameRowCol(int rowNumber, int colNumber) {
        final List<SharedAccount> pageAccounts = getAccountSearchResults();
        int rowCount = Math.min(getAccountsPerPage() / 2, pageAccounts.size());
        final SharedAccount currentAccount = pageAccounts.get(rowNumber + colNumber * rowCount);
        SharedAccount previousAccount = null;
        if (rowNumber > 0) {
            previousAccount = pageAccounts.get(rowNumber - 1 + colNumber * rowCount);
        } else if (colNumber == 1) {
            previousAccount = pageAccounts.get(rowCount - 1);
        }
        final String disabledStr = currentAccount.isEnabled() ? "" : Messages.getHtmlString(ToshibaDeviceManager.class, getLocale(), "ToshibaAccountSelect.disabled-account-prefix") + " ";
        final int width = getAccountsColumnWidth(currentAccount.getAccountFullName()) - disabledStr.length();
        String truncAcctName;
        if (previousAccount != null && !currentAccount.isParentAccount() && previousAccount.getParentAccountName().equals(currentAccount.getParentAccountName())) {
            truncAcctName = currentAccount.getTruncatedAccountFullNameRemoveParent(width);
        } else {
            truncAcctName = currentAccount.getTruncatedAccountFullName(width);
        }
        return disabledStr + truncAcctName;
    }

    /**
     * Fetch the results from the last account search.
     */
    public List<SharedAccount> getAccountSearchResults() {
        List<SharedAccount> pageAccounts = getAccounts();
        Preconditions.checkState(pageAccounts != null, "Account search results required but not available");
        return pageAccounts;
    }

    /**
     * Get rows of accounts. Each row has up to 2 columns.
     */
    public SharedAccount[][] getPageRows() {
        List<SharedAccount> pageAccounts = getAccounts();
        if (pageAccounts == null) {
            return new SharedAccount[0][];
        }
        int rowCount = Math.min(getAccountsPerPage() / 2, pageAccounts.size());
        SharedAccount[][] rows = new SharedAccount[rowCount][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new SharedAccount[2];
        }
        for (int i = 0; i < Math.min(getAccountsPerPage(), pageAccounts.size()); i++) {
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


    public boolean isShowNextPageButton() {
        // True only when the extra lookahead account came back, meaning another page exists.
        return getAccountSearchResults().size() > getAccountsPerPage();
    }


    public boolean isShowPrevPageButton() {
        return getCurrentPage() > 0;
    }


    @SuppressWarnings("unused")
    public void submitForm(IRequestCycle cycle) {
        ToshibaLoginSession s = getSession();

        final String button = getSelectedButton();
        if ("PREVIOUS".equals(button)) {
            // Changing the page index before fetching makes updatePageAccounts use the new offset.
            setCurrentPage(getCurrentPage() - 1);
            updatePageAccounts();
            return;
        }
        if ("NEXT".equals(button)) {
            setCurrentPage(getCurrentPage() + 1);
            updatePageAccounts();
            return;
        }

        SharedAccount acct = null;
        switch (button) {
            // use personal account
            case "PERSONAL":
                setAccountDetailsOnSession(null);
                addStatusMessage(format("select-account-success", getSelectedAccountName(false)));
                goToHome();
                return;

            // code search
            case "PIN-SEARCH":
                // The code the user entered must match an account's full code; a miss leaves the
                // user on this page with a warning.
                acct = getExtDeviceAPI().getSharedAccountByFullCode(getSession().getDeviceId(), s.getUserName(), getPinSearch());
                if (acct == null) {
                    addWarningMessage(format("no-account-with-pin", getPinSearch()));
                    return;
                }
                getToshibaDeviceManager().releaseLockedScreen(s);
                setAccountDetailsOnSession(acct);
                addStatusMessage(format("select-account-success", getSelectedAccountName(false)));
                goToHome();
                return;

            // name search (clicking button on textbox)
            case "NAME-SEARCH":
                // A new name search always starts from the first page of results.
                setCurrentPage(0);
                updatePageAccounts();
                if (getAccountSearchResults().isEmpty()) {
                    addWarningMessage(format("search-no-accounts", getNameSearch()));
                }
                return;

            // clicking on an account
            default:
                // The id after the prefix is parsed as a long. A non-numeric id throws
                // NumberFormatException and an unknown id throws IllegalStateException. Any other
                // button value falls out of the switch with no action.
                if (StringUtils.startsWith(button, "ACCT:")) {
                    long accountId = Long.parseLong(button.substring("ACCT:".length()));
                    acct = getExtDeviceAPI().getSharedAccountById(accountId);
                    Preconditions.checkState(acct != null, "Account %s does not exist", accountId);
                    getToshibaDeviceManager().releaseLockedScreen(s);
                    setAccountDetailsOnSession(acct);
                    addStatusMessage(format("select-account-success", getSelectedAccountName(false)));
                    goToHome();
                    return;
                }
        }
    }


    /**
     * Get the truncated name of the customer's currently selected account
     */
    public String getTruncatedSelectedAccountName() {
        return getSelectedAccountName(true);
    }


    /**
     * A non-blank shared account name on the session wins, truncated to 30 characters when asked.
     * Otherwise the result reads as no account selected only if the user may not use a personal
     * account and the device version is not personal-only; every other case gives the personal
     * account label.
     */
    private String getSelectedAccountName(final boolean truncateShared) {
        final ToshibaLoginSession session = getSession();
        if (session == null) {
            return getMessage("personal-account");
        }
        if (StringUtils.isNotBlank(session.getSelectedSharedAccountName())) {
            String acctName = session.getSelectedSharedAccountName();

            if (truncateShared) {
                return SharedAccount.getTruncatedAccountFullName(acctName, 30);
            } else {
                return acctName;
            }
        }

        final AccountSelectionOptions acctSelOpts = getUserAccountSelectionOptions(session);
        final ToshibaDeviceVersion version = getToshibaDeviceManager().getDeviceVersion(session.getDeviceId());
        if (!acctSelOpts.isPersonalAccountAllowed() && !version.isOnlyPersonalAccountSupported()) {
            return getMessage("no-account-selected");
        }
        return getMessage("personal-account");
    }


    private AccountSelectionOptions getUserAccountSelectionOptions(final ToshibaLoginSession session) {
        AccountSelectionOptions options = getExtDeviceAPI().getUserAccountSelectionOptions(session.getUserName(), session.getDeviceId());
        Preconditions.checkState(options != null, "Target user not found: %s", session.getUserName());
        return options;
    }


    @SuppressWarnings("unused")
    public void doHeaderButton(IRequestCycle cycle) {
        // BACK is the only header button handled; any other value does nothing.
        final String button = getSelectedButton();
        if ("BACK".equals(button)) {
            goToHome();
        }
    }


    public ToshibaBorder getBorder() {
        // The component with id border supplies the screen resolution, the login session and the
        // device manager to this page.
        return (ToshibaBorder) getComponents().get("border");
    }


    @Nullable
    public ToshibaLoginSession getSession() {
        return getBorder().getSession();
    }


    private ToshibaDeviceManager getToshibaDeviceManager() {
        return getBorder().getToshibaDeviceManager();
    }

}
