/*
 * Second Web Print wizard step, where the user picks print options and the account to charge.
 * activate stores the wizard data and resolves the chosen printer; it must run before rendering,
 * because the option set depends on that printer. pageBeginRender works out the account choices
 * open to the user, a default choice and, when needed, the shared-account list. pageValidate sends
 * the user back to the wizard start when the data or printer is missing. formSubmitNext validates
 * the form, resolves the selected and charged accounts, records both IDs in the wizard data and
 * moves to the upload step; formSubmitBack returns to printer selection with the same data.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.PrintAccountSelectionMode;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.printer.MaximumCopiesPrintFilter;
import biz.brarorex.pcng.domain.printer.PrintEventFilter;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.web.UserWebPrintData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class UserWebPrintOptionsAndAccountSelection
    extends BasePaperCutPage implements PageRenderListener {

    private static final Logger logger =
        LoggerFactory.getLogger(UserWebPrintOptionsAndAccountSelection.class);

    public static final String PAGE_NAME = "UserWebPrintOptionsAndAccountSelection";

    /**
     * The three ways a charge account can be chosen: the user's own account, a shared account
     * picked from a list, or a shared account found by PIN or code.
     */
    protected enum AccountSelectionOption {
        Personal, SharedFromList, SharedByPin
    }

    /**
     * Wizard data passed between steps; this step writes the chosen account IDs into it.
     */
    public abstract UserWebPrintData getData();
    public abstract void setData(final UserWebPrintData data);

    public abstract AccountSelectionOption getAccountSelectionOption();
    public abstract void setAccountSelectionOption(AccountSelectionOption value);

    public abstract Printer getPrinter();
    public abstract void setPrinter(Printer printer);

    /**
     * Entries for the shared-account selector. They are built only when SharedFromList is
     * available, and getSelectedAccount reads the selected flag from them.
     */
    public abstract List<SharedAccountSelectionOption> getSharedAccountsForList();
    public abstract void setSharedAccountsForList(List<SharedAccountSelectionOption> sharedAccountsForList);
    /**
     * Values entered for a PIN lookup; getSharedAccountCode is read when PINs are visible, and
     * getSharedAccountPIN otherwise.
     */
    public abstract String getSharedAccountPIN();
    public abstract String getSharedAccountCode();
    /**
     * Options offered to this user at this printer; they are recomputed on every render pass.
     */
    public abstract Set<AccountSelectionOption> getAccountSelectionOptions();
    public abstract void setAccountSelectionOptions(
        Set<AccountSelectionOption> accountSelectionModes);

    /**
     * These services are supplied through the autowired setters below.
     */
    private AccountManager accountManager;
    private CreditSourceManager creditSourceManager;
    private PrinterManager printerManager;
    private UserManager userManager;

    @Autowired
    public void setAccountManager(AccountManager accountManager) { this.accountManager = accountManager; }

    @Autowired
    public void setCreditSourceManager(CreditSourceManager creditSourceManager) { this.creditSourceManager = creditSourceManager; }

    @Autowired
    public void setPrinterManager(final PrinterManager printerManager) { this.printerManager = printerManager; }

    @Autowired
    public void setUserManager(UserManager userManager) { this.userManager = userManager; }

    @Override
    public AccessRightList getPageAccessRights() { return new AccessRightList(AccessRight.RegisteredUser); }

    /**
     * Looks up the user on each call, by the name stored in the visit.
     */
    private User getUser() {
        final String userName = getPaperCutVisit().getUserName();
        return userManager.getUser(userName);
    }

    public void pageBeginRender(PageEvent event) {
        // This is skipped while the form rewinds, so the option set, the default and the list are
        // built only when the page is drawn.
        if (!getRequestCycle().isRewinding()) {
            setAccountSelectionOptions(getAvailableAccountSelectionOptions());

            // Default to Personal, or first in list (see getDefaultAccountSelectionOption)
            if (getAccountSelectionOption() == null) {
                setAccountSelectionOption(getDefaultAccountSelectionOption());
            }

            // Load the account lists for the selectors if required
            if (getAccountSelectionOptions().contains(AccountSelectionOption.SharedFromList)) {
                setSharedAccountsForList(buildSharedAccountSelectionList());
            }
        }
    }

    @Override
    public void pageValidate(final PageEvent event) {
        super.pageValidate(event);

        // Missing wizard data means the page was reached outside the wizard, so the user is sent
        // back to the first step with an error.
        if (getData() == null) {
            final String remoteAddr = event.getRequestCycle().getRequestContext().getRequest().getRemoteAddr();
            logger.warn("No Web Print wizard state. Direct access or possible error. Redirecting to wizard start page. Request from "
                + remoteAddr + " to page UserWebPrintOptionsAndAccountSelection");

            final UserWebPrint userWebPrintPage = (UserWebPrint) getRequestCycle().getPage("UserWebPrint");
            userWebPrintPage.activateAndDisplayUnexpectedErrorMessage(getRequestCycle());
            return;
        }

        // A blank server or printer name in the data also restarts the wizard.
        if (StringUtils.isBlank(getData().getServerName()) || StringUtils.isBlank(getData().getPrinterName())) {
            logger.error("Web Print wizard: missing selected printer at price and account selection step.  Redirecting to wizard start page.");
            final UserWebPrint userWebPrintPage = (UserWebPrint) getRequestCycle().getPage("UserWebPrint");
            userWebPrintPage.activateAndDisplayUnexpectedErrorMessage(getRequestCycle());
        }

    }

    // Business logic

    public boolean isShowAccountSelectionOptions() {
        // The chooser is shown only when a shared option exists; Personal alone needs no choice.
        return getAccountSelectionOptions().contains(AccountSelectionOption.SharedFromList) ||
            getAccountSelectionOptions().contains(AccountSelectionOption.SharedByPin);
    }

    public boolean userCanChargeToPersonalAccount() {
        return getAccountSelectionOptions().contains(AccountSelectionOption.Personal);
    }

    public boolean userCanChargeToSharedAccountFromList() {
        return getAccountSelectionOptions().contains(AccountSelectionOption.SharedFromList);
    }

    public boolean userCanChargeToSharedAccountByPIN() {
        return getAccountSelectionOptions().contains(AccountSelectionOption.SharedByPin);
    }

    /**
     * The order of preference is Personal, then SharedFromList, then SharedByPin. Null is returned
     * only for an empty set, and getAvailableAccountSelectionOptions never produces one.
     */
    private AccountSelectionOption getDefaultAccountSelectionOption() {
        if (userCanChargeToPersonalAccount()) {
            return AccountSelectionOption.Personal;
        }

        if (userCanChargeToSharedAccountFromList()) {
            return AccountSelectionOption.SharedFromList;
        }

        if (userCanChargeToSharedAccountByPIN()) {
            return AccountSelectionOption.SharedByPin;
        }

        return null;
    }

    // Event handlers

    public void activate(final UserWebPrintData data, final IRequestCycle cycle) {

        setData(data);


        if (logger.isDebugEnabled()) {
            final String userName = getPaperCutVisit().getUserName();
            logger.debug("User " + userName + " at Web Print step 2, data: " + data);
        }

        // The printer is looked up by server and printer name; an unknown printer sends the user
        // back to the wizard start with an error instead of showing this page.
        final Printer printer = printerManager.findPrinter(data.getServerName(), data.getPrinterName());

        if (printer == null) {
            logger.error("Chosen printer was not found: " + data.getServerName() + "\\" + data.getPrinterName());
            ((UserWebPrint) cycle.getPage("UserWebPrint")).activateAndDisplayUnexpectedErrorMessage(cycle);
            return;
        }

        // The printer must be set before rendering, because both the option set and getMaxCopies
        // read it.
        setPrinter(printer);

        cycle.activate(this);
    }

    public boolean isPINVisible() {
        return getConfigManager().getBoolean("account.pin-is-visible");
    }

    public int getMaxCopies() {
        // Defaults to 1 copy when "web-print.max-copies" is unset.
        final int absoluteMax = getConfigManager().getInteger("web-print.max-copies", 1);

        // Next taking account of the max copies by filter
        int printerMax = absoluteMax;
        final Printer printer = getPrinter();
        final User user = getUser();
        // Printer filters apply when the printer filters everyone, or when it filters restricted
        // users only and this user's built-in account is restricted. If several
        // MaximumCopiesPrintFilter entries exist, the last one in the list wins.
        if (!printer.isApplyFiltersToRestrictedOnly()
            || (printer.isApplyFiltersToRestrictedOnly() && user.getBuiltInUserAccount().isRestricted())) {
            final List<PrintEventFilter> filters = printer.getPrintEventFilters(true);
            for (final PrintEventFilter filter : filters) {
                if (filter instanceof MaximumCopiesPrintFilter) {
                    printerMax = ((MaximumCopiesPrintFilter) filter).getMaximumCopies();
                }
            }
        }

        // The lower limit wins: a setting of 50 with a filter of 10 gives 10, while a filter of
        // 100 gives 50.
        return Math.min(absoluteMax, printerMax);
    }

    private Set<AccountSelectionOption> getAvailableAccountSelectionOptions() {

        Set<AccountSelectionOption> accountSelectionOptions = new HashSet<>();

        // Selection flags are resolved for this user and printer, and each true flag adds its
        // matching option.
        PrintAccountSelectionMode pasm = accountManager.resolveAccountSelectionOptions(getUser(), getPrinter(), false);

        if (pasm.isChargePersonal()) {
            accountSelectionOptions.add(AccountSelectionOption.Personal);
        }

        if (pasm.isSelectFromList()) {
            accountSelectionOptions.add(AccountSelectionOption.SharedFromList);
        }

        if (pasm.isSelectByPin()) {
            accountSelectionOptions.add(AccountSelectionOption.SharedByPin);
        }

        if (accountSelectionOptions.size() == 0) {
            // Better fallback to personal than to let the user have errors.
            logger.debug("User '" + getUser().getUserName() + "' has standard pop-up enabled but no " +
                "account selection options. Falling back to auto-charge personal account.");
            // This guarantees a non-empty set, so pageBeginRender can always find a default
            // option.
            accountSelectionOptions.add(AccountSelectionOption.Personal);
        }

        return accountSelectionOptions;
    }

    private List<SharedAccountSelectionOption> buildSharedAccountSelectionList() {
        final List<Account> accounts = accountManager.
            getSharedAccountsForUser(getUser(), null, false, false, false, false, true);

        final List<SharedAccountSelectionOption> accountsForList = new ArrayList<>(accounts.size());

        for (Account account : accounts) {
            boolean selected = false;
            // An account whose ID matches the associated account already stored in the wizard data
            // starts out selected, so coming back to this step keeps the earlier choice.
            if (getData().getAssociatedAccountId() != null && getData().getAssociatedAccountId() == account.getId()) {
                selected = true;
            }

            accountsForList.add(new SharedAccountSelectionOption(account, selected));
        }

        // A single shared account is always preselected, whatever choice was stored.
        if (accountsForList.size() == 1) {
            accountsForList.set(0, new SharedAccountSelectionOption(accounts.get(0), true));
        }

        return accountsForList;
    }

    /**
     * Returns the account the job is associated with, or null after queuing an error message when
     * the form choice cannot be used. Auto-charge modes ignore the form: personal mode gives the
     * built-in account, and shared mode gives the configured account, or the built-in account if
     * that ID is not found. In all other modes the chosen option decides.
     */
    private Account getSelectedAccount() {
        final User user = getUser();

        final PrintAccountSelectionMode acctSelMode = accountManager.resolveAccountSelectionOptions(user, getPrinter(), false);
        if (acctSelMode.getMode() == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT) {
            return user.getBuiltInUserAccount();
        } else if (acctSelMode.getMode() == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {
            final Account acct = accountManager.getAccountById(acctSelMode.getAutoSharedAccountId());
            if (acct == null) {
                // Be lenient to the client, allow them to fall back to the personal account
                return user.getBuiltInUserAccount();
            }
            return acct;
        }

        // Warning: this only handles the standard pop-up cases. If the path
        // above is not "taken", we default to a standard pop-up. If the
        // path above is extended to include other/more intelligent selection
        // logic this method will need to be refactored.

        Account acct = null;
        Account associatedAccount = null;

        final AccountSelectionOption asa = getAccountSelectionOption();

        if (asa == null) {
            logger.error("Error determining account selection settings, falling back to auto-charge personal account.");
            return user.getBuiltInUserAccount();
        }

        switch (asa) {
            case Personal:
                logger.debug("Charging: personal");
                associatedAccount = user.getBuiltInUserAccount();
                acct = associatedAccount;
                break;
            case SharedFromList:
                logger.debug("Charging: shared (from list)");
                Account accountFromList = null;
                // The first entry flagged as selected is taken.
                for (SharedAccountSelectionOption saso : getSharedAccountsForList()) {
                    if (saso.isSelected()) {
                        accountFromList = saso.getAccount();
                        break;
                    }
                }

                if (accountFromList == null) {
                    logger.debug("User submitted form with the 'select an account' option selected");
                    addErrorMessage(getMessage("select-an-account"));
                    return null;
                }

                if (accountFromList.isCurrentlyDisabled()) {
                    // this happens in older versions of IE (instead of a javascript disable)
                    logger.debug("User selected a disabled account (old IE browser?).");
                    addErrorMessage(format("account-is-disabled", accountFromList.getDisplayName(getLocale())));
                    return null;
                }

                // Double check the user really has access to this account
                boolean userHasAccess = false;
                // The user's shared accounts are fetched again and matched by ID, so an account
                // removed from the user's access since the page was drawn is rejected.
                final List<Account> sharedAccountsForUser = accountManager.getSharedAccountsForUser(user);
                for (Account a : sharedAccountsForUser) {
                    if (a.getId() == accountFromList.getId()) {
                        userHasAccess = true;
                        break;
                    }
                }
                if (!userHasAccess) {
                    logger.error("User selected account from list but they do not have access to this account. " +
                        "Recent update or possible foul play. Denying access to charge.");
                    addErrorMessage(getMessage("account-from-list-not-found"));
                    return null;
                }

                associatedAccount = accountFromList;
                acct = associatedAccount;
                break;

            case SharedByPin:
                logger.debug("Charging: shared (via PIN/code)");
                // With visible PINs the form's code field is read, otherwise its PIN field; either
                // value is looked up as a full PIN for this user.
                final String pin = isPINVisible() ? getSharedAccountCode() : getSharedAccountPIN();
                final Account accountByPIN = creditSourceManager.getSharedAccountByFullPin(pin, user);
                if (accountByPIN == null) {
                    logger.debug("User entered unknown account PIN/code: " + pin);
                    addErrorMessage(getMessage("account-by-pin-not-found"));
                    return null;
                }

                if (accountByPIN.isCurrentlyDisabled()) {
                    // this happens in older versions of IE (instead of a javascript disable)
                    logger.debug("User selected disabled account: " + accountByPIN);
                    addErrorMessage(format("account-is-disabled", accountByPIN.getDisplayName(getLocale())));
                    return null;
                }

                associatedAccount = accountByPIN;
                acct = associatedAccount;
                break;

            // Covers any enum value without a case above; such a value charges the built-in
            // account.
            default:
                logger.error("Unexpected account selection option: " + getAccountSelectionOption() + ". Charging personal account.");
                associatedAccount = user.getBuiltInUserAccount();
                acct = associatedAccount;
                break;
        }

        return acct;
    }

    /**
     * Returns to printer selection with the current wizard data, so the earlier printer choice is
     * carried back.
     */
    public void formSubmitBack(final IRequestCycle cycle) {
        ((UserWebPrintSelectPrinter) cycle.getPage("UserWebPrintSelectPrinter")).activate(getData(), cycle);
    }

    public void formSubmitNext(final IRequestCycle cycle) {
        // Field validation errors stop the step before any account is resolved; only the first
        // error is shown.
        final ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
        if (delegate.getHasErrors()) {
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }

        Account associatedAccount = getSelectedAccount();
        // A null account means getSelectedAccount has already queued an error, so the step ends
        // here without moving on.
        if (associatedAccount == null) {
            return;
        }

        // Both IDs are stored: the associated account from the user's choice, and the account that
        // actually pays, which the auto-charge modes may override.
        Account accountToCharge = getAccountToCharge(associatedAccount);

        getData().setAssociatedAccountId(associatedAccount.getId());
        getData().setAccountToChargeId(accountToCharge.getId());

        ((UserWebPrintUpload) cycle.getPage("UserWebPrintUpload")).activate(getData(), cycle);
    }

    /**
     * Starts from the associated account and replaces it in the two auto-charge modes. Personal
     * mode uses the built-in account; shared mode uses the configured shared account, falling back
     * to the built-in account when that ID is not found. The selection mode is resolved again here
     * rather than taken from getSelectedAccount's result.
     */
    private Account getAccountToCharge(Account associatedAccount) {
        Account accountToCharge = associatedAccount;
        final User user = getUser();

        final PrintAccountSelectionMode selMode = accountManager.
            resolveAccountSelectionOptions(user, getPrinter(), false);
        if (selMode.getMode() == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT) {
            accountToCharge = user.getBuiltInUserAccount();
        } else if (selMode.getMode() == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {
            final long acctId = selMode.getAutoSharedAccountId();
            accountToCharge = accountManager.getAccountById(acctId);
            if (accountToCharge == null) {
                // Be lenient to the client, allow them to fall back to the personal account
                accountToCharge = user.getBuiltInUserAccount();
            }
        }

        return accountToCharge;
    }

    /**
     * Pairs a shared account with whether it is selected in the list; getSelectedAccount reads
     * this flag to find the chosen account.
     */
    public class SharedAccountSelectionOption {

        private Account _account;
        private boolean _selected;

        public SharedAccountSelectionOption(Account account, boolean selected) {
            _account = account;
            _selected = selected;
        }

        public Account getAccount() { return _account; }
        public void setAccount(Account account) { _account = account; }

        public boolean isSelected() { return _selected; }
        public void setSelected(boolean selected) { _selected = selected; }
    }

}
