/*
 * Runs the second step of the web print wizard. It receives the wizard state and the chosen
 * printer, works out which ways of picking an account the user may use, and on submit resolves the
 * account to associate with the job and the account to charge. activate looks up the printer and
 * shows the page. pageValidate sends the user back to the wizard start when the state or printer
 * is missing. pageBeginRender fills the option set, the default choice and the shared account
 * list. formSubmitNext checks the form, stores both account ids in the shared UserWebPrintData and
 * hands that data to the upload step. The allowed options are resolved again from the user and
 * printer by each of the methods that need them.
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
import java.util.EnumSet;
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

/**
 * Allow user to specify options for individual print job (e.g. copies, etc..), 
 * account to be charged in case of a shared account, and to see the cost of 
 * printing the job.
 */
public abstract class UserWebPrintOptionsAndAccountSelection extends BasePaperCutPage implements PageRenderListener
{
    private static final Logger logger = LoggerFactory.getLogger(UserWebPrintOptionsAndAccountSelection.class);
    public static final String PAGE_NAME = "UserWebPrintOptionsAndAccountSelection";
    
    private AccountManager accountManager;
    private CreditSourceManager creditSourceManager;
    private PrinterManager printerManager;
    private UserManager userManager;
    
    /**
     * Wizard state shared between the steps. It arrives through activate, is passed unchanged to
     * the previous step, and is passed to the next step with both account ids added.
     */
    public abstract UserWebPrintData getData();
    public abstract void setData(UserWebPrintData wizardData);

    /**
     * The option the user picked. pageBeginRender sets a default only while this is still null, so
     * a choice already made is not replaced when the page is drawn again.
     */
    public abstract AccountSelectionOption getAccountSelectionOption();
    public abstract void setAccountSelectionOption(AccountSelectionOption option);
    /*
     * Page state
     */
    public abstract Printer getPrinter();
    /**
     * Set by activate before the page is shown. getMaxCopies and the account option resolution
     * both read it, so it must be present whenever the page renders or submits.
     */
    public abstract void setPrinter(Printer printer);
    
    /*
     * Display values for HTML logic
     */
    public abstract List<SharedAccountSelectionOption> getSharedAccountsForList();
    public abstract void setSharedAccountsForList(List<SharedAccountSelectionOption> sharedAccountsForList);
    /**
     * Only one of these two inputs is read when charging by PIN; isPINVisible decides which.
     */
    public abstract String getSharedAccountPIN();
    public abstract String getSharedAccountCode();
    
    /**
     * Rebuilt on each render that is not a rewind. isShowAccountSelectionOptions, the userCan
     * checks and the default choice all read this set.
     */
    public abstract Set<AccountSelectionOption> getAccountSelectionOptions();
    public abstract void setAccountSelectionOptions(Set<AccountSelectionOption> options);
    
    @Autowired
    public void setAccountManager(AccountManager accountManager)
    {
        this.accountManager = accountManager;
    }

    @Autowired
    public void setCreditSourceManager(CreditSourceManager creditSourceManager)
    {
        this.creditSourceManager = creditSourceManager;
    }

    @Autowired
    public void setPrinterManager(PrinterManager printerManager)
    {
        this.printerManager = printerManager;
    }

    @Autowired
    public void setUserManager(UserManager userManager)
    {
        this.userManager = userManager;
    }
    
    @Override
    public AccessRightList getPageAccessRights()
    {   
        // Any registered user may open this page.
        return new AccessRightList(AccessRight.RegisteredUser);
    }
    
    private User getUser()
    {
        // Resolves the user from the visit's user name on every call; no user object is kept in a
        // field.
        String userName = getPaperCutVisit().getUserName();
        return userManager.getUser(userName);
    }
    
    /**
     * The user can choose to charge their personal account or select a shared account, or
     * enter the PIN to charge a shared account.  We need to check if the user's group or 
     * the printer config has limited the accounts they can use to print.
     */
    @Override
    public void pageBeginRender(PageEvent event)
    {
        // Skipped while the request cycle rewinds a submitted form, so this work happens only when
        // the page is drawn.
        if (!getRequestCycle().isRewinding())
        {
            setAccountSelectionOptions(getAvailableAccountSelectionOptions());
            
            // The option set is never empty, so the default found here is never null. For example,
            // with only SharedByPin allowed, the default becomes SharedByPin.
            if (getAccountSelectionOption() == null)
            {
                setAccountSelectionOption(getDefaultAccountSelectionOption());
            }
            
            // The shared accounts are queried only when picking from a list is allowed.
            if (getAccountSelectionOptions().contains(AccountSelectionOption.SharedFromList))
            {
                setSharedAccountsForList(buildSharedAccountSelectionList());
            }
        }
    }

    @Override
    public void pageValidate(PageEvent event)
    {
        super.pageValidate(event);
        
        // Without wizard state, for example when the page URL is opened directly, the user is sent
        // to the wizard start with an error and the printer check below is not run.
        if (getData() == null)
        {
            String remoteAddr = event.getRequestCycle().getRequestContext().getRequest().getRemoteAddr();
            logger.warn("No Web Print wizard state. Direct access or possible error. "
                    + "Redirecting to wizard start page. Request from {} to page " 
                    + "UserWebPrintOptionsAndAccountSelection", remoteAddr);
            UserWebPrint userWebPrintPage = (UserWebPrint) getRequestCycle().getPage(
                    "UserWebPrint");
            userWebPrintPage.activateAndDisplayUnexpectedErrorMessage(
                    (getRequestCycle()));
            return;
        }
        
        // Both names are needed because activate finds the printer by the server and printer name
        // pair.
        if (StringUtils.isBlank(getData().getServerName()) 
                || StringUtils.isBlank(getData().getPrinterName()))
        {
            logger.error("Web Print wizard: missing selected printer at price and account "
                    + "selection step.  Redirecting to wizard start page.");
            UserWebPrint userWebPrintPage = (UserWebPrint) getRequestCycle().getPage(
                    "UserWebPrint");
            userWebPrintPage.activateAndDisplayUnexpectedErrorMessage(getRequestCycle());
        }
    }
    
    /**
     * Determine whether we should display the account selection options, i.e. whether
     * a shared account can be chosen.
     */
    public boolean isShowAccountSelectionOptions()
    {
        // The selection controls appear only when some shared account option exists. A user
        // allowed only Personal sees no choice.
        return getAccountSelectionOptions().contains(AccountSelectionOption.SharedFromList)
                || getAccountSelectionOptions().contains(AccountSelectionOption.SharedByPin);
    }
    
    public boolean userCanChargeToPersonalAccount()
    {
        return getAccountSelectionOptions().contains(AccountSelectionOption.Personal);
    }
    
    public boolean userCanChargeToSharedAccountFromList()
    {
        return getAccountSelectionOptions().contains(AccountSelectionOption.SharedFromList);
    }
    
    public boolean userCanChargeToSharedAccountByPIN()
    {
        return getAccountSelectionOptions().contains(AccountSelectionOption.SharedByPin);
    }
    
    /**
     * Should only be called when no account selection option has been chosen yet.
     */
    private AccountSelectionOption getDefaultAccountSelectionOption()
    {
        // Try to default to personal first, otherwise first option found.
        if (userCanChargeToPersonalAccount())
        {
            return AccountSelectionOption.Personal;
        }
        
        if (userCanChargeToSharedAccountFromList())
        {
            return AccountSelectionOption.SharedFromList;
        }

        if (userCanChargeToSharedAccountByPIN())
        {
            return AccountSelectionOption.SharedByPin;
        }
        
        // Reached only when no option is in the set, which getAvailableAccountSelectionOptions
        // prevents by adding Personal.
        return null;
    }
    
    /**
     * This is the entry point from {@link UserWebPrintSelectPrinter}
     */
    public void activate(UserWebPrintData data, IRequestCycle cycle)
    {
        // Keep track of form data
        setData(data);
        
        // The guard avoids reading the visit's user name when debug logging is off.
        if (logger.isDebugEnabled())
        {
            String userName = getPaperCutVisit().getUserName();
            logger.debug("User {} at Web Print step 2, data: {}", userName, data);
        }
        
        // Retrieve actual printer from DB for use in HTML logic
        Printer printer = printerManager.findPrinter(
                data.getServerName(), data.getPrinterName());
        
        // An unknown printer ends the step: the user is sent to the wizard start with an error,
        // and this page is not activated.
        if (printer == null)
        {
            logger.error("Chosen printer was not found: {}\\{}", 
                    data.getServerName(), data.getPrinterName());
            ((UserWebPrint) cycle.getPage("UserWebPrint"))
                    .activateAndDisplayUnexpectedErrorMessage(cycle);
            return;
        }
        // Stored before activation because rendering, getMaxCopies and account resolution all read
        // the printer.
        setPrinter(printer);

        cycle.activate(this);
    }
    
    public boolean isPINVisible()
    {
        // When true, getSelectedAccount reads the shared account code field instead of the PIN
        // field.
        return getConfigManager().getBoolean("account.pin-is-visible");
    }
    
    public int getMaxCopies()
    {
        // The configured limit, with 1 passed as the fallback value to the config lookup.
        int absoluteMax = getConfigManager().getInteger("web-print.max-copies", 1);
        int printerMax = absoluteMax;
        
        Printer printer = getPrinter();
        User user = getUser();
        
        // Printer filters count when the printer applies them to every user, or when it applies
        // them only to restricted users and this user's built-in account is restricted. Otherwise
        // the configured limit alone holds.
        if (!printer.isApplyFiltersToRestrictedOnly() || (printer.isApplyFiltersToRestrictedOnly()
                && user.getBuiltInUserAccount().isRestricted()))
        {
            List<PrintEventFilter> filters = printer.getPrintEventFilters(true);
            
            // If several maximum-copies filters are present, the last one in the list sets
            // printerMax.
            for (PrintEventFilter filter : filters)
            {
                if (filter instanceof MaximumCopiesPrintFilter)
                {
                    MaximumCopiesPrintFilter copyFilter = (MaximumCopiesPrintFilter) filter;                    
                    printerMax = copyFilter.getMaximumCopies();
                }
            }
        }
        
        // The smaller limit wins. With a configured limit of 10 and a printer filter of 3, the
        // result is 3; with a filter of 50 it stays 10.
        return Math.min(absoluteMax, printerMax);
    }
    
    private Set<AccountSelectionOption> getAvailableAccountSelectionOptions()
    {
        // EnumSet keeps the options in declaration order, which matches the preference order used
        // for the default.
        Set<AccountSelectionOption> accountSelectionOptions = EnumSet.noneOf(AccountSelectionOption.class);

        PrintAccountSelectionMode pasm = accountManager.resolveAccountSelectionOptions(
                getUser(), getPrinter(), false);
        
        // Each flag of the resolved mode maps to exactly one enum option.
        if (pasm.isChargePersonal())
        {
            accountSelectionOptions.add(AccountSelectionOption.Personal);
        }
        
        if (pasm.isSelectFromList())
        {
            accountSelectionOptions.add(AccountSelectionOption.SharedFromList);
        }
        
        if (pasm.isSelectByPin())
        {
            accountSelectionOptions.add(AccountSelectionOption.SharedByPin);
        }
        
        // With no flag set, Personal is added so that the returned set is never empty;
        // pageBeginRender and getDefaultAccountSelectionOption rely on this.
        if (accountSelectionOptions.isEmpty())
        { 
            logger.debug("User '{}' has standard pop-up enabled but no account selection " 
                    + "options. Falling back to auto-charge personal account.", 
                    getUser().getUserName());
            accountSelectionOptions.add(AccountSelectionOption.Personal);
        }
        
        return accountSelectionOptions;
    }
    
    private List<SharedAccountSelectionOption> buildSharedAccountSelectionList()
    {
        List<Account> accounts = 
            accountManager.getSharedAccountsForUser(getUser(), null, false, false, false, false, true);
        
        List<SharedAccountSelectionOption> accountsForList = new ArrayList<SharedAccountSelectionOption>(accounts.size());
        
        for (Account account : accounts)
        {
            // Check if this was the previous account selection
            boolean selected = (getData().getAssociatedAccountId() != null 
                    && getData().getAssociatedAccountId().longValue() == account.getId());
        
            // An account starts as selected when its id matches the associated account id stored
            // in the wizard data, which restores an earlier choice kept there.
            accountsForList.add(new SharedAccountSelectionOption(account, selected));
        }
        
        // If only 1 shared account, select it by default
        if (accountsForList.size() == 1)
        {
            // With exactly one shared account, that entry is replaced by a selected one, so the
            // list starts with it chosen even when no earlier choice was stored.
            accountsForList.set(0, new SharedAccountSelectionOption(accounts.getFirst(), true));
        }
        return accountsForList;
    }
    
    /**
     * Resolves the account the job is associated with. Auto-charge modes ignore the form entirely;
     * otherwise the submitted option decides. It returns null after adding an error message when
     * the choice is invalid, and formSubmitNext stops on that null.
     */
    private Account getSelectedAccount()
    {
        User user = getUser();
        PrintAccountSelectionMode acctSelMode = accountManager.resolveAccountSelectionOptions(
                user, getPrinter(), false);
        
        if (acctSelMode.getMode() == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT)
        {
            return user.getBuiltInUserAccount();
        }
        else if (acctSelMode.getMode() == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT)
        {
            Account acct = accountManager.getAccountById(acctSelMode.getAutoSharedAccountId());
            /*
             * If the auto-charge account no longer exists, charge to the personal account.
             */
            if (acct == null)
            {
                return user.getBuiltInUserAccount();
            }
            return acct;
        }
        
        AccountSelectionOption asa = getAccountSelectionOption();
        // A missing option falls back to the personal account instead of failing the submit.
        if (asa == null)
        {
            logger.error("Error determining account selection settings, " +
                    "falling back to auto-charge personal account.");
            return user.getBuiltInUserAccount();
        }

        switch (asa)
        {
            case Personal:

                logger.debug("Charging: personal");
                return user.getBuiltInUserAccount();

            case SharedFromList:
                
                logger.debug("Charging: shared (from list)");
                Account accountFromList = null;
                // The first entry flagged selected wins.
                for (SharedAccountSelectionOption saso : getSharedAccountsForList())
                {
                    if (saso.isSelected())
                    {
                        accountFromList = saso.getAccount();
                        break;
                    }
                }

                if (accountFromList == null)
                {
                    // Will get here if user select the "Please select an account" option
                    logger.debug("User submitted form with the 'select an account' option selected");
                    addErrorMessage(getMessage("select-an-account"));

                    return null;
                }
                
                // Will only get here if user is viewing an out of date page.
                if (accountFromList.isCurrentlyDisabled())
                {
                    logger.debug("User selected a disabled account (old IE browser?).");
                    addErrorMessage(format("account-is-disabled",
                            accountFromList.getDisplayName(getLocale())));

                    return null;
                }

                // Check the user can actually charge to this account, so that an account id
                // submitted directly rather than through this form is not accepted.
                boolean userHasAccess = false;
                // Access is checked against the list from the user-only overload, which is a
                // different call from the one used to build the displayed list.
                List<Account> sharedAccountsForUser = accountManager.getSharedAccountsForUser(user);
                for (Account a : sharedAccountsForUser)
                {
                    if (a.getId() == accountFromList.getId())
                    {
                        userHasAccess = true;
                        break;
                    }
                }
                 
                if (!userHasAccess)
                {
                    logger.error("User selected account from list but they do not have access to " +
                    	"this account. Recent update or possible foul play. Denying access to charge.");
                    addErrorMessage(getMessage("account-from-list-not-found"));

                    return null;
                }
                
                return accountFromList;

            case SharedByPin:

                logger.debug("Charging: shared (via PIN/code)");
                // The code field is read when the PIN is visible, and the PIN field otherwise.
                String pin = isPINVisible() ? getSharedAccountCode() : getSharedAccountPIN();
                Account accountByPIN = creditSourceManager.getSharedAccountByFullPin(pin, user);

                // A null result is treated as an unknown PIN or code and refused with an error.
                if (accountByPIN == null)
                {
                    // Set UI validation error, could falsely be set if the account has
                    // been deleted after first load of the page.
                    logger.debug("User entered unknown account PIN/code.");
                    addErrorMessage(getMessage("account-by-pin-not-found"));

                    return null;
                }

                // A found account that is disabled is refused with an error that names it.
                if (accountByPIN.isCurrentlyDisabled())
                {
                    logger.debug("User selected disabled account: {}", accountByPIN);
                    addErrorMessage(format("account-is-disabled", 
                            accountByPIN.getDisplayName(getLocale())));

                    return null;
                }

                return accountByPIN;

            // The three existing values all have cases, so this branch is reached only by an enum
            // value without a case of its own; it charges the personal account.
            default:
                logger.error("Unexpected account selection option: {}. Charging personal account.", 
                        getAccountSelectionOption());
                return user.getBuiltInUserAccount();
        }// end switch
    }
    
    /**
     * Returns to the printer selection step with the same wizard data; nothing chosen on this page
     * is stored.
     */
    public void formSubmitBack(IRequestCycle cycle)
    {
        ((UserWebPrintSelectPrinter) cycle.getPage("UserWebPrintSelectPrinter"))
            .activate(getData(), cycle);
    }
    
    public void formSubmitNext(IRequestCycle cycle)
    {
        // Field validation errors stop the submit before any account lookup, and only the first
        // error is shown.
        ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");

        if (delegate.getHasErrors())
        {
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }
        
        // getSelectedAccount adds its own error messages, so a null here just ends the submit.
        Account associatedAccount = getSelectedAccount();
        
        if (associatedAccount == null)
        {
            // Error messages already set.
            return;
        }
        
        // Both ids are kept because auto-charge settings can make the charged account differ from
        // the associated one.
        Account accountToCharge = getAccountToCharge(associatedAccount);
        
        // Save the account selection to the form state
        getData().setAssociatedAccountId(associatedAccount.getId());
        // The upload step is reached only after both ids are set in the wizard data.
        getData().setAccountToChargeId(accountToCharge.getId());
        ((UserWebPrintUpload) cycle.getPage("UserWebPrintUpload")).activate(getData(), cycle);
    }
    
    /**
     * The account to charge is determined by the automatic charging configuration and 
     * may differ from the associated account selected by the user.  E.g. if the user's 
     * group and/or printer is set to auto-charge a particular account then this account 
     * will be the accountToCharge, regardless of the associated account.
     * 
     * @param associatedAccount the account the user selected
     * @return the account to charge
     */
    private Account getAccountToCharge(Account associatedAccount)
    {
        // Starts from the associated account and replaces it only when an auto-charge mode
        // applies.
        Account accountToCharge = associatedAccount;
        User user = getUser();

        PrintAccountSelectionMode selMode = accountManager.resolveAccountSelectionOptions(
                user, getPrinter(), false);
        
        if (selMode.getMode() == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT)
        {
            accountToCharge = user.getBuiltInUserAccount();
        }
        
        else if (selMode.getMode() == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT)
        {
            long acctId = selMode.getAutoSharedAccountId();
            Account autoAccount = accountManager.getAccountById(acctId);
            // If the auto-charge shared account is not found, the associated account is kept. In
            // that case getSelectedAccount has already returned the personal account, so both ids
            // then point to the personal account.
            if (autoAccount != null)
            {
                accountToCharge = autoAccount;
            }
        }
        
        return accountToCharge;
    }
    
    /**
     * Enum to determine where the user's action should look to retrieve the 
     * account id.
     */
    protected static enum AccountSelectionOption
    {
        /**
         * Declaration order matches the default preference in getDefaultAccountSelectionOption:
         * Personal, then SharedFromList, then SharedByPin.
         */
        Personal, SharedFromList, SharedByPin
    }
    
    /**
     * Wrapper class for the shared accounts to display and whether an account has
     * been selected
     */
    public static class SharedAccountSelectionOption
    {
        /**
         * Pairs an account with the flag that getSelectedAccount scans to find the chosen entry;
         * the setters let either value change after construction.
         */
        private Account _account;
        private boolean _selected;
        
        public SharedAccountSelectionOption(Account account, boolean selected)
        {
            this._account = account;
            this._selected = selected;
        }

        public Account getAccount()
        {
            return _account;
        }

        public void setAccount(Account account)
        {
            this._account = account;
        }

        public boolean isSelected()
        {
            return _selected;
        }

        public void setSelected(boolean selected)
        {
            this._selected = selected;
        }
    }
    
}
