/*
 * Manages account balances, shared-account setup and the lookup of users' personal and shared
 * accounts. It sits on top of account, transaction-log, user and net-usage DAOs and uses config,
 * group, client, notification, event and external-account services. Every balance change ends in
 * the list form of performBalanceAdjustment, which saves the usage record and updates each
 * account. For each nonzero amount it also writes a transaction log, publishes credit-crossing
 * events, optionally mirrors the change to the external system, and finally signals one affected
 * user's client. Charges are split over a user's ordered personal accounts by
 * calculateAdjustmentsForAccounts, and print refunds walk the original charge transactions
 * backwards. The template shared account, found by a fixed parent name, supplies the default
 * settings and security copied into new shared accounts, and external syncing pulls balance and
 * restriction into local accounts under a system user name.
 */
package biz.brarorex.pcng.service.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Lists.newArrayListWithCapacity;
import static com.google.common.collect.Sets.newLinkedHashSet;
import static java.util.Collections.nCopies;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountSecurityAppliesToEnum;
import biz.brarorex.pcng.domain.AccountTransactionFilter;
import biz.brarorex.pcng.domain.AccountTransactionLog;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.AccountUpdateTemplate;
import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.NetUsageLog;
import biz.brarorex.pcng.domain.PrintAccountSelectionMode;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.SchedulePeriodEnum;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.UsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAccountLink;
import biz.brarorex.pcng.domain.WebCashierOrder;
import biz.brarorex.pcng.ext.account.ExtAccount;
import biz.brarorex.pcng.ext.account.ExtSharedAccount;
import biz.brarorex.pcng.persistence.AccountDAO;
import biz.brarorex.pcng.persistence.AccountTransactionLogDAO;
import biz.brarorex.pcng.persistence.NetUsageLogDAO;
import biz.brarorex.pcng.persistence.UserDAO;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.ExtAccountManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.SystemEventManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.ErrorRecorder;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NullErrorRecorder;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.web.util.DisableUntilPeriodEnum;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * Collaborators are not built here; each one is supplied through a setter and read back through
 * its getter. getApplicationLogManager, used when the template account is logged, is inherited
 * from ServiceBase.
 */
public class AccountManagerImpl extends ServiceBase implements AccountManager {

    /**
     * Many debug messages below are guarded by isDebugEnabled, so their string concatenation is
     * skipped when debug logging is off.
     */
    private final static Log logger =
        LogFactory.getLog(AccountManagerImpl.class);

    // if a transaction originates from a system user, use this user name to flag
    // it in the trans log rather than the current system user
    private static final String ACCESS_USER = "[system] (account)";

    /**
     * Only getClosingBalanceHistory reads _accountTransactionLogDAO through the field. All other
     * code reaches these collaborators through the getters, so overriding a getter in a subclass
     * redirects every other use.
     */
    private AccountDAO _accountDAO;
    private AccountTransactionLogDAO _accountTransactionLogDAO;
    private UserDAO _userDAO;
    private ConfigManager _configManager;
    private GroupManager _groupManager;
    private ClientManager _clientManager;
    private NotificationManager _notificationManager;
    private UserAccountConfigManager _userAccountConfigManager;
    private ExtAccountManager _extAccountManager;
    private NetUsageLogDAO _netUsageLogDAO;
    private CreditUtilities _creditUtilities;
    private SystemEventManager _systemEventManager;

    public GroupManager getGroupManager() {
        return _groupManager;
    }


    public void setGroupManager(GroupManager groupManager) {
        _groupManager = groupManager;
    }


    public UserDAO getUserDAO() {
        return _userDAO;
    }


    public void setUserDAO(UserDAO userDAO) {
        _userDAO = userDAO;
    }


    /**
     * Plain DAO lookup. The *Txn methods treat a null result as an unknown id and throw
     * IllegalArgumentException before doing any work.
     */
    public Account getAccountById(long id) {
        return getAccountDAO().getAccountById(id);
    }

    /**
     * Helper for creating the template account if it doesn't exist.
     * @return the existing or newly created template account
     */
    public Account createTemplateAccountIfRequired() {

        // The template is looked up by its fixed parent name and an empty sub name, so a second
        // call finds the stored account and creates nothing new.
        Account account = getTemplateAccount();

        if (account == null) {
            // A new template is shared, comment-optional, user-choice invoicing and unrestricted.
            // copySharedAccountSettings later copies these defaults into every shared account
            // created from it.
            account = new Account(
                "!!template account!!",
               AccountTypeEnum.SHARED);
            account.setComments(AccountCommentOption.COMMENT_OPTIONAL);
            account.setInvoicing(AccountInvoiceOption.USER_CHOICE_ON);
            account.setRestricted(false);

            // make sure premium shared accounts have a group settings that
            // covers "everyone"
            ApplicationInfo appInfo = ApplicationInfo.getInstance();
            // A null organisation type counts as not Professional. The all-users group is attached
            // only for the ChargeBack edition or a Professional organisation.
            LicenseManager.License.OrganizationType orgType = getConfigManager().getOrgType();
            if (appInfo.getApplicationEdition() == ApplicationEdition.ChargeBack
                || (orgType != null && orgType == LicenseManager.License.OrganizationType.Professional)) {
                account.addGroup(
                    getGroupManager().getGroup("!!All Users!!"));
            }

            // The account is saved before the log entry, so the display name written to the
            // application log belongs to a stored account.
            saveAccount(account);
            getApplicationLogManager().log(
                getClass(), ApplicationLogLevelEnum.INFORMATION,
                "AccountManager.created-shared-account", account
                    .getDisplayName());
        }

        return account;
    }


    /**
     * Returns null until createTemplateAccountIfRequired has run. The copy methods below reject a
     * null source with IllegalArgumentException, so creating shared accounts fails until a
     * template exists.
     */
    public Account getTemplateAccount() {
        return getSharedAccountByName("!!template account!!", "");
    }


    @Override
    public long createSharedParentAccountTxn(String name) {
        // The account is not saved directly here; copySharedAccountSecurity saves dest before
        // linking groups and users, and the returned id is read after that save.
        Account account = new Account(name, AccountTypeEnum.SHARED);
        copySharedAccountSettings(getTemplateAccount(), account);
        return account.getId();
    }


    @Override

    public long createSharedSubAccountTxn(long parentId, String subName) {
        // isBlank covers null, empty and whitespace-only names, so all of them are rejected before
        // the parent is looked up.
        if (StringUtils.isBlank(subName)) {
            throw new IllegalArgumentException("subName must not be null");
        }

        Account parent = getAccountById(parentId);
        if (parent == null) {
            throw new IllegalArgumentException(
                "No parent account with id: " + parentId);
        }

        // The sub-account is built from its parent and saved first. The template's settings are
        // then copied onto it, and copySharedAccountSecurity saves it again while linking groups
        // and users.
        Account account = new Account(parent, subName);
        saveAccount(account);

        copySharedAccountSettings(getTemplateAccount(), account);
        return account.getId();
    }


    @Override
    public long getSharedAccountLastModifiedTime() {
        // Epoch milliseconds written by updateSharedAccountLastModifiedTime. Callers can compare
        // this value with an earlier reading to tell whether shared accounts changed.
        return getConfigManager().getLong("account.last-modified-time");
    }


    @Override
    public void updateSharedAccountLastModifiedTime() {
        // Stores the current wall-clock time. getSharedAccountByFullPin calls this after it
        // creates a local account matching an external one.
        getConfigManager().setLong("account.last-modified-time",
            System.currentTimeMillis());
    }

    @Override
    public Account constructSharedAccountWithoutSecurity(String name) {
        // Nothing is saved and no groups or users are linked. The account stays unsaved until the
        // caller saves it, since only the security copy performs a save.
        Account account = new Account(name, AccountTypeEnum.SHARED);
        copySharedAccountSettingsWithoutSecurity(getTemplateAccount(), account);
        return account;
    }

    @Override
    public Account copySharedAccountSettings(Account source, Account dest) {
        // Order matters: settings are copied onto dest first, then copySharedAccountSecurity saves
        // dest and links the source's groups and users. The stored row therefore already carries
        // the copied settings.
        copySharedAccountSettingsWithoutSecurity(source, dest);
        copySharedAccountSecurity(source, dest);
        return dest;
    }


    @Override
    public Account copySharedAccountSettingsWithoutSecurity(
            Account source, Account dest) {

        // Both arguments are checked up front, so a missing template surfaces here as
        // IllegalArgumentException rather than a NullPointerException part way through the copy.
        if (source == null || dest == null) {
            throw new IllegalArgumentException(
                "source and dest must not be null");
        }

        // The balance is copied too, so a new shared account starts with whatever balance the
        // source holds. The disabled state comes from isCurrentlyDisabled together with the
        // disabled-until date.
        dest.setBalance(source.getBalance());
        dest.setRestricted(source.isRestricted());
        dest.setDisabled(source.isCurrentlyDisabled());
        dest.setDisabledUntil(source.getDisabledUntil());

        dest.setInvoicing(source.getInvoicing());
        dest.setComments(source.getComments());
        dest.setNotes(source.getNotes());

        dest.setUseGlobalOverdraft(source.isUseGlobalOverdraft());
        dest.setOverdraft(source.getOverdraft());

        Attributes sourceAttr = source.getAttributes();
        Attributes destAttr = dest.getAttributes();

        // copy quota settings
        if (sourceAttr.getEnum(
                    "quota-schedule-period", SchedulePeriodEnum.class,
                    SchedulePeriodEnum.NONE)
                != SchedulePeriodEnum.NONE) {
            // This block runs only when the source has a schedule period other than NONE;
            // otherwise dest keeps any quota attributes it already had. A source missing the
            // amount or the max accumulation copies 0 for it.
            destAttr.setEnum(
                "quota-schedule-period",
                sourceAttr.getEnum(
                    "quota-schedule-period", SchedulePeriodEnum.class,
                    SchedulePeriodEnum.NONE));

            destAttr.setDouble(
                "quota-schedule-amount",
                sourceAttr.getDouble("quota-schedule-amount", 0D));

            destAttr.setDouble(
                "quota-max-accumulation-balance",
                sourceAttr.getDouble("quota-max-accumulation-balance", 0D));

            // Custom periods are copied only for a CUSTOM schedule, defaulting to an empty string
            // when the source has none.
            if (sourceAttr.getEnum(
                        "quota-schedule-period", SchedulePeriodEnum.class,
                        SchedulePeriodEnum.NONE)
                    == SchedulePeriodEnum.CUSTOM) {
                destAttr.setString(
                    "quota-custom-periods",
                    sourceAttr.getString("quota-custom-periods", ""));
            }
        }

        // copy cost adjustment rate
        if (sourceAttr.getBoolean("apply-printer-cost-adjustment-rate", false)) {
            // This block runs only when the source has the cost adjustment switched on; otherwise
            // dest keeps its own values. The rate falls back to 100 percent when the source lacks
            // one.
            destAttr.setBoolean(
                "apply-printer-cost-adjustment-rate",
                sourceAttr.getBoolean("apply-printer-cost-adjustment-rate", false));

            destAttr.setInteger(
                "printer-cost-adjustment-rate-percent",
                sourceAttr.getInteger("printer-cost-adjustment-rate-percent", 100));

            // The sub-account flag is copied only from a parent-account source; for any other
            // source dest keeps whatever value it already had.
            if (source.isParentAccount()) {
                destAttr.setBoolean("apply-printer-cost-adjustment-rate-to-sub-accounts",
                        sourceAttr.getBoolean("apply-printer-cost-adjustment-rate-to-sub-accounts", false));

            }
        }

        return dest;
    }


    @Override
    public Account copySharedAccountSecurity(Account source, Account dest) {

        // dest is saved before linking because the group links below are made by id through
        // linkAccountToGroupTxn.
        if (source == null || dest == null) {
            throw new IllegalArgumentException(
                "source and dest must not be null");
        }
        saveAccount(dest);

        // copy security
        for (Group g : source.getGroups()) {
            // Links are only added, never removed, so dest ends with its existing groups and users
            // plus all of the source's.
            linkAccountToGroupTxn(dest.getId(), g.getId());
        }

        for (User u : source.getUsers()) {
            linkAccountToUser(dest, u);
        }
        return dest;
    }


    @Override
    @Deprecated
    public void adjustBalance(
            Account account, double adjustment, String comment) {
        // Deprecated form: it always records an ADJUST transaction, mirrors it to the external
        // system and discards the created transaction id.
        performBalanceAdjustment(
            account, adjustment, AccountTransactionType.ADJUST, comment, null,
            true, null);
    }


    @Override
    public long adjustBalance(
            Account account, double adjustment,
            AccountTransactionType transType, String comment) {
        // Returns the created transaction id. It returns -1 when the adjustment is zero within
        // credit tolerance, because then no transaction is written.
        return performBalanceAdjustment(
            account, adjustment, transType, comment, null, true, null);
    }

    @Override
    public long adjustBalanceTxn(
            long accountId, double adjustment,
            AccountTransactionType transType, String comment) {
        // Resolving the id first makes a stale id fail with a clear IllegalArgumentException
        // instead of a NullPointerException deep inside the adjustment.
        Account account = getAccountById(accountId);

        if (account == null) {
            throw new IllegalArgumentException(
                "account with id " + accountId + " does not exist");
        }

        return adjustBalance(account, adjustment, transType, comment);
    }


    /**
     * Adjustment method for use when working with an external device
     * e.g. a Payment Gateway. The device is recorded against the created
     * account transaction.
     */
    public long adjustBalanceForExtDevice(
            Account account, double adjustment,
            AccountTransactionType transType, String comment,
            Printer sourceExtDevice) {
        // usage is null, so the external system receives a plain balance adjustment. The device is
        // stored on the AccountTransactionLog that gets created.
        return performBalanceAdjustment(
            account, adjustment, transType, comment, null, true, sourceExtDevice);
    }


    /**
     * Tries to adjust the account up to a limit. Useful if you want to update a
     * users account up to but NOT above a certain limit. Only works for
     * positive adjustments
     *
     * @param account
     * @param adjustment
     * @param transType
     * @param comment
     */
    public void addCreditUpToLimit(
            Account account, double adjustment, double limit,
            AccountTransactionType transType, String comment) {
        // Negative amounts are refused. A zero amount passes this check but then produces no
        // transaction.
        if (adjustment < 0) {
            throw new IllegalArgumentException(
                "'adjustBalanceUpToLimit' does not allow negative adjustments");
        }

        // Example with a limit of 10: from a balance of 8, adding 1 gives 9, below 10, so it is
        // applied as is. Adding 5 would reach 13, so setBalance moves the balance to exactly 10 by
        // adding 2. A balance already at 10 or more is left untouched and no transaction is
        // written.
        if (account.getBalance() < limit) {
            if ((account.getBalance() + adjustment) < limit) {
                // set barrier OK; just perform as normal
                performBalanceAdjustment(
                    account, adjustment, transType, comment, null, true, null);
            } else {
                // the limit it below the adjustment and the current balance
                setBalance(account, limit, transType, comment);
            }
        }
    }


    @Override
    public void addCreditUpToLimitTxn(
            long accountId, double adjustment, double limit,
            AccountTransactionType transType, String comment) {
        Account account = getAccountById(accountId);
        if (account == null) {
            throw new IllegalArgumentException(
                "the account with id " + accountId + " does not exist");
        }

        addCreditUpToLimit(account, adjustment, limit, transType, comment);
    }


    /**
     * Set the balance to <strong>balance</strong>.
     *
     * @param account Account to be updated.
     * @param balance The new balance
     * @param transType The type of transaction.
     * @param comment A general comment regarding the transaction.
     */
    public void setBalance(
            Account account, double balance, AccountTransactionType transType,
            String comment) {
        // Guards the public entry point; the private overload assumes a non-null account.
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        }

        // true also pushes the change to the external system. syncExternalAccountBalance calls the
        // private overload with false so a balance pulled in from outside is not sent back out.
        setBalance(account, balance, transType, comment, true);
    }


    @Override
    public void setBalanceTxn(
            long accountId, double balance, AccountTransactionType transType,
            String comment) {
        Account account = getAccountById(accountId);
        if (account == null) {
            throw new IllegalArgumentException(
                "account with id " + accountId + " does not exist");
        }

        setBalance(account, balance, transType, comment);
    }

    private void setBalance(
            Account account, double balance, AccountTransactionType transType,
            String comment, boolean setExternalBalance) {
        // The target balance becomes a delta: setting 10 on an account holding 7.5 records an
        // adjustment of 2.5, and setting 5 records -2.5.
        double adjustment = balance - account.getBalance();
        performBalanceAdjustment(
            account, adjustment, transType, comment, null, setExternalBalance,
            null);
    }


    @Override
    public void chargeForUsage(final List<Account> accounts, UsageLog usage) {
        // The accounts list is validated inside calculateAdjustmentsForAccounts, which rejects
        // null and empty lists before anything is saved.
        checkNotNull(usage, "usage must not be null");

        // The usage cost is negated, so a job costing 3 becomes a -3 split over the accounts in
        // list order.
        List<Double> adjustments = calculateAdjustmentsForAccounts(
            accounts, -usage.getUsageCost());

        // The type is derived from the usage class. An unsupported class throws here, before any
        // account or log is touched.
        AccountTransactionType type = getTransactionTypeFromUsage(usage);

        String comment = null;
        // Only web cashier orders carry a comment. trimToNull turns a blank one into null, and
        // performBalanceAdjustment later trims a null comment to empty.
        if (usage instanceof WebCashierOrder) {
            comment = StringUtils
                .trimToNull(((WebCashierOrder) usage).getComment());
        }

        // true mirrors the charge on the external system, and the original usage is passed along
        // with it.
        performBalanceAdjustment(
            accounts, adjustments, type, comment, usage, true, null);
    }


    @Override
    public boolean userCanChargeToAccount(User user, Account account) {
        // check printer selection mode (for auto-select mode)
        PrintAccountSelectionMode accountSelectMode =
            ServiceUtils.resolveAccountSelectionOptions(
                user, null, false, getConfigManager(), this);
        // In auto-charge mode the configured shared account is chargeable by this user even
        // without a direct or group link.
        if (accountSelectMode.getMode()
            == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {
            long autoAccountId = accountSelectMode.getAutoSharedAccountId();
            if (autoAccountId == account.getId()) {
                return true;
            }
        }

        // Direct user links are checked first, then group links, and accounts are compared by id.
        // The first match returns true, so the group query runs only when there is no direct
        // match.
        List<Account> userAccounts =
            getAccountDAO().getSharedAccountsForUsersDirectly(
                user, null, false, false);
        for (Account acc : userAccounts) {
            if (acc.getId() == account.getId()) {
                return true;
            }
        }

        List<Account> groupAccounts =
            getAccountDAO().getSharedAccountsForUsersGroups(
                user, null, false, false);
        for (Account acc : groupAccounts) {
            if (acc.getId() == account.getId()) {
                return true;
            }
        }

        return false;
    }


    /**
     * Given a list of accounts and a adjustment it will calculate how much each
     * account should be adjusted by. The accounts are using in the order
     * provided. The adjustment will be determined using the account's currently
     * set balance. The logic may return accounts with adjustments of 0 BUT the
     * size of the list or adjustments will always match the accounts list.
     *
     * @param accounts List of at least one account
     * @param adjustment The total adjustment to be made.
     *            Signs are treated normally...negative adjustments take credit
     *            from accounts.
     * @return The list of adjustments. If the adjustment is positive this will
     *         simply apply it to the first account in the list. If negative it
     *         will check each account's available credit and apply the
     *         adjustment against that account. If the adjustment will take the
     *         account exactly to zero, then that is the max adjustment applied
     *         to that account. The last account in the list will always receive
     *         the adjustment even if there is not enough available credit (for
     *         generating negative balances for accounting purposes).
     */
    @Override
    public List<Double> calculateAdjustmentsForAccounts(
            List<Account> accounts, double adjustment) {
        // Example: a charge of -6 over A with 3 available and B with 5 available. A gets -3, which
        // takes it to zero, and the remaining -3 goes to B, giving [-3, -3]. If A had 10
        // available, A would take all -6 and the loop would stop early with B left at 0.
        checkNotNull(accounts, "accounts must not be null");
        checkArgument(accounts.size() > 0,
            "at least on account must be provided");

        // Pre-filling with zeros keeps the result the same size as accounts, so any slot the loop
        // never reaches stays 0.
        List<Double> adjustments =
            newArrayListWithCapacity(accounts.size());

        // copy empty list
        adjustments.addAll(nCopies(accounts.size(), (double) 0));

        // compareCredit applies the credit tolerance, so an adjustment that only rounds to zero
        // returns the all-zero list.
        int creditSign = getCreditUtilities().compareCredit(adjustment, 0D);
        if (creditSign == 0) {
            return adjustments;
        }

        // Positive adjustments are never split: the whole credit goes to the first account and
        // every other slot stays 0.
        if (creditSign > 0) {
            // apply the adjustment to the first account
            adjustments.set(0, adjustment);
        } else {
            double adjustmentRemaining = adjustment;

            for (int i = 0; i < accounts.size(); i++) {
                // Once the remainder is zero within tolerance the method returns, leaving the
                // remaining accounts at 0.
                if (getCreditUtilities().creditsEqual(
                        adjustmentRemaining, 0D)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(
                            "Adjustments fully allocated to: "
                            + adjustments);
                    }
                    return adjustments;
                }
                Account account = accounts.get(i);
                // The last account always takes the full remainder even without enough credit, so
                // the list always adds up to the requested adjustment within tolerance.
                boolean lastAccount = (i == accounts.size() - 1);

                double acctAdjustment;
                double initialAvailableCredit =
                    getAvailableCredit(account);

                // An unrestricted account reports infinite available credit, so it passes this
                // test and takes the whole remainder.
                if (lastAccount || (getCreditUtilities().compareBalance(
                        initialAvailableCredit, -adjustmentRemaining) >= 0)) {
                    // everything gets it!
                    acctAdjustment = adjustmentRemaining;
                } else {
                    // exactly take the user to zero balance
                    acctAdjustment = -initialAvailableCredit;

                    // Negating an available credit of 0 gives -0.0. The == test is also true for
                    // -0.0, so this line stores a plain 0.0 in its place.
                    if (acctAdjustment == 0D) {
                        // if adjustment is -0, change to 0
                        acctAdjustment = 0D;
                    }
                }

                adjustments.set(i, acctAdjustment);
                adjustmentRemaining -= acctAdjustment;
            }
        }

        return adjustments;
    }


    /**
     * Only three usage classes map to a transaction type. Any other UsageLog subclass throws
     * IllegalArgumentException.
     */
    private AccountTransactionType getTransactionTypeFromUsage(UsageLog usage) {
        AccountTransactionType type;
        if (usage instanceof PrinterUsageLog) {
            type = AccountTransactionType.PRINT;
        } else if (usage instanceof NetUsageLog) {
            type = AccountTransactionType.NET;
        } else if (usage instanceof WebCashierOrder) {
            type = AccountTransactionType.WEB_CASHIER;
        } else {
            throw new IllegalArgumentException(
                "Unknown usage type: " + usage.getClass().getName());
        }
        return type;
    }


    @Override
    public boolean isAllowedToUseAccountsForUsageUsingExternalAccount(
            User user, Account accountToCharge, Account associatedAccount,
            UsageLog usage) {
        // if neither is a shared account, then no need to make call
        if (!associatedAccount.isSharedAccount()
                && !accountToCharge.isSharedAccount()) {
            return true;
        }

        // Reached only when at least one of the two accounts is shared; the external manager's
        // decision is returned unchanged.
        if (getExtAccountManager().isAllowedToUseAccountsForUsage(
                user, accountToCharge, associatedAccount, usage)) {
            return true;
        }
        return false;
    }


    @Override
    public void adjustPrintUsageCostAndAdjustAccount(
            PrinterUsageLog usage,
            double newCost,
            AccountTransactionType accountTxnType,
            String comment) {

        // Only hardware-check and refund transactions are accepted. The new cost may be zero but
        // not negative.
        checkNotNull(usage, "Usage cannot be null");
        checkNotNull(accountTxnType, "Type cannot be null");
        checkArgument(
            accountTxnType == AccountTransactionType.PRINT_HW_CHECK
                || accountTxnType == AccountTransactionType.PRINT_REFUND,
            "Unsupported transaction type for adjusting print cost: "
                + accountTxnType);
        checkArgument(newCost >= 0, "Cost must be >= 0");

        // work out the cost adjustment (positive indicates cost)
        double costAdjustment = newCost - usage.getUsageCost();
        // costAdjustment is the new cost minus the old. Old 2 and new 3 gives +1, a further
        // charge; old 3 and new 1 gives -2, a refund. A difference within tolerance returns early,
        // leaving both accounts and the stored cost unchanged.
        if (getCreditUtilities().compareCredit(costAdjustment, 0D) == 0) {
            // there is no change in cost
            logger.debug("Same cost, no adjustment to apply.");
            return;
        }

        logger.debug("Adjusting job cost by: " + costAdjustment);

        // normally the adjustment will be charged back to the same accounts as
        // was originally used. However if the adjustment was a refund and the
        // originally charged account transactions can be found, then the refund
        // will only be applied to the accounts that it came from! This is to
        // make sure negative balances are refunded correctly.
        List<Account> accounts;
        List<Double> adjustments;

        // Accounts move opposite to cost: +1 of cost becomes a -1 account adjustment.
        double accountAdjustment = -costAdjustment;
        if (costAdjustment >= 0D) {
            // this is a cost that requires credit to be taken from accounts
            // (just normal processing to get accounts). Only cost increases take
            // from user accounts this way (refunds use existing account
            // transactions)

            // for shared accounts just adjust them
            if (usage.getChargedToAccount().isSharedAccount()) {
                // A job charged to a shared account is adjusted on that one account. Otherwise the
                // extra charge is spread over the user's current personal accounts in their
                // configured order.
                accounts = Arrays.asList(usage.getChargedToAccount());
            } else {
                accounts = getUserAccounts(usage.getUsedByUser());
            }
            adjustments =
                calculateAdjustmentsForAccounts(accounts, accountAdjustment);

            // The extra charge is also mirrored to the external system, because the
            // adjust-external flag here is true.
            performBalanceAdjustment(
                accounts, adjustments, accountTxnType, comment, usage,
                true, // adjust ext systems
                null);
        } else {
            // it must be a refund (refund or cost reduction through check
            // hardware)

            double refundAmount = accountAdjustment;

            // try to obtain the account transactions that were originally used
            // to charge the original print job. If it is not possible to find
            // the trans logs then just use the account that the job was
            // charged to
            List<AccountTransactionLog> txnLogs =
                getAccountTransactionLogDAO()
                    .getTransactionsForPrinterUsageCharges(usage.getId());

            // With no charge transactions found, the whole refund goes back to the account the job
            // was charged to.
            if (txnLogs.isEmpty()) {
                // unable to find charge transaction so just use what was
                // originally charged

                logger.debug(
                    "Unable to find account transaction logs for print job. "
                        + "Falling back to use charged to account. "
                        + "Print log: "
                        + usage);

                accounts = Arrays.asList(usage.getChargedToAccount());
                adjustments = Arrays.asList(refundAmount);
            } else {
                // walk the charge transactions in reverse order, refunding
                // each account at most what was charged to it. The last account
                // will get all remaining credit if applicable.
                Collections.reverse(txnLogs);

                accounts = newArrayListWithCapacity(txnLogs.size());
                adjustments = newArrayListWithCapacity(txnLogs.size());

                // Example: the DAO returns a charge of -2 to A and then -3 to B, and reversing
                // gives B then A. A refund of 4 gives B 3 (its full charge) and A 1. A refund of 6
                // gives B 3 and A 2, and the leftover 1 is then added to A as the last account,
                // making A's refund 3.
                double refundRemaining = refundAmount;

                for (AccountTransactionLog log : txnLogs) {
                    // Charge logs hold negative amounts, so negating gives the positive sum that
                    // was taken from this account.
                    double chargedToAccount = -log.getAmount();

                    double accountRefund;
                    // compareCredit uses the credit tolerance, so a remainder only marginally
                    // above the charge falls to the else branch and is snapped to the exact charge
                    // just below.
                    if (getCreditUtilities()
                        .compareCredit(refundRemaining, chargedToAccount) > 0) {
                        // There is more credit to be added back than charged to
                        // the account.
                        accountRefund = chargedToAccount;
                    } else {
                        accountRefund = refundRemaining;
                    }

                    // avoid rounding issues on the last amount
                    if (getCreditUtilities().creditsEqual(
                            accountRefund, chargedToAccount)) {
                        accountRefund = chargedToAccount;
                    }

                    // Every charge log gets an entry. An account charged in several transactions
                    // can therefore appear more than once, and later entries receive 0 once the
                    // refund is used up.
                    accounts.add(log.getAccount());
                    adjustments.add(accountRefund);

                    refundRemaining -= accountRefund;

                    if (getCreditUtilities().creditsEqual(
                            refundRemaining, 0D)) {
                        // avoid weird rounding cases
                        refundRemaining = 0D;
                    }
                }

                // A remainder is left when the refund exceeds what the logs show was charged. It
                // goes to the last entry rather than being dropped.
                if (getCreditUtilities().compareCredit(refundRemaining, 0D) > 0) {
                    logger.debug(
                        "Still refund remaining after allocation. Add to last"
                            + " account. " + "Remaining: " + refundRemaining
                            + " Accounts to refund: " + accounts
                            + " Amounts: " + adjustments);

                    // refund whatever remains to the last account
                    int lastIndex = adjustments.size() - 1;
                    double lastRefund = adjustments.get(lastIndex);
                    adjustments.set(lastIndex, lastRefund + refundRemaining);
                }
            }

            // The external system is told once about the whole refund, against the first account
            // in the allocation, rather than once per account.
            if (getExtAccountManager().isEnabled()) {
                getExtAccountManager().refundUsage(
                    accounts.get(0),
                    usage.getAssociatedWithAccount(),
                    refundAmount,
                    usage,
                    comment);
            }

            // false stops performBalanceAdjustment from also mirroring each per-account refund,
            // since the refundUsage call above already informed the external system.
            performBalanceAdjustment(
                accounts, adjustments, accountTxnType, comment, usage,
                false,
                null); // refunds will be handled through external account system
            // in the manner outlined above (not straight adjustment)
        }

        // finally update the actual job cost in the print job log
        usage.setUsageCost(newCost);
    }


    public void refundPrintUsage(
            PrinterUsageLog usage, double refundAmount, String comment,
            boolean autoRefund) {
        checkNotNull(usage, "Usage cannot be null");

        // zero represents a full refund
        if (refundAmount <= 0) {
            refundAmount = usage.getUsageCost();
        } else {
            refundAmount = Math.min(usage.getUsageCost(), refundAmount);
        }
        // A requested amount of zero or less means a full refund, and larger amounts are capped at
        // the job cost. Cost 5 with refund 2 gives a new cost of 3; refund 7 is capped to 5,
        // giving 0.
        double newJobCost = usage.getUsageCost() - refundAmount;

        adjustPrintUsageCostAndAdjustAccount(
            usage, newJobCost, AccountTransactionType.PRINT_REFUND, comment);

        RefundStatusEnum status;
        // The status is judged from the cost that adjustPrintUsageCostAndAdjustAccount has just
        // written back. Any cost still above zero beyond tolerance counts as a partial refund.
        if (getCreditUtilities().compareCredit(usage.getUsageCost(), 0D) == 0) {
            status =
                autoRefund ? RefundStatusEnum.REFUNDED_AUTO_FULL
                    : RefundStatusEnum.REFUNDED_MANUAL_FULL;
            usage.setFullyRefunded(true);
        } else {
            status =
                autoRefund ? RefundStatusEnum.REFUNDED_AUTO_PARTIAL
                    : RefundStatusEnum.REFUNDED_MANUAL_PARTIAL;
        }

        // set the refund status based on the amount refunded
        usage.setRefundStatus(status);

        // A linked refund request, when present, receives the same status as the job.
        if (usage.getRefundRequest() != null) {
            usage.getRefundRequest().setStatus(status);
        }
    }


    public boolean allowBalanceAdjustment(
            List<Account> accounts, double adjustment) {
        checkNotNull(accounts, "account is null");
        checkArgument(
            accounts.size() > 0, "at least one account required");

        // Zero and positive adjustments are always allowed, whatever the accounts hold.
        if (adjustment >= 0.0) {
            // positive adjustments always OK
            return true;
        }

        double totalAvailable = 0.0;

        // Accounts are scanned in order with a running total. Restricted accounts with 2 and 3
        // available facing -4 fail after the first (2 - 4 < 0) but pass after the second (5 - 4 =
        // 1). Reaching an unrestricted account allows the adjustment at once.
        for (Account account : accounts) {
            if (!account.isRestricted()) {
                return true; // by pass the rest --
                             // user data is effectively infinite
            }

            totalAvailable += getAvailableCredit(account);

            if (getCreditUtilities().compareBalance(
                    totalAvailable + adjustment, 0) >= 0) {
                return true;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Adjustment to accounts would be denied. "
                + accounts + " Adjustment: " + adjustment);
        }

        return false;
    }


    public void deleteAccountTxn(long accountId) {
        // Same as deleteAccount with no added work.
        deleteAccount(accountId);
    }


    public void deleteAccount(long accountId) {
        Account account = getAccountById(accountId);
        if (account == null) {
            throw new IllegalArgumentException("No account exists with id: "
                                               + accountId);
        }
        // Shared accounts whose parent name is the template name are skipped silently, so the
        // template cannot be deleted here and the caller gets no exception.
        if (account.isSharedAccount()
                && account.getParentName().equals("!!template account!!")) {
            return;
        }

        getAccountDAO().deleteAccount(account);
    }


    /**
     * @return The overdraft for the given account using the global value or
     *         account override when appropriate.
     */
    public double getAccountOverdraft(Account account) {
        // Unrestricted accounts get an infinite overdraft, which makes their available credit
        // infinite wherever it is summed.
        if (!account.isRestricted()) {
            return Double.POSITIVE_INFINITY;
        }

        double overdraft;
        // There are three sources. An account's own override is used when the global overdraft is
        // not. Personal accounts other than the built-in one take their account type's configured
        // overdraft, or 0 without a config. All others use the global setting.
        if (account.isUseGlobalOverdraft()) {
            // get the global overdraft value
            if (account.isAnyUserPersonalAccount()
                && !account.isBuiltInUserAccount()) {
                // for non-built in user (multiple personal accounts) use the
                // overdraft associated with the account config
                UserAccountConfigManager.UserAccountConfig uac =
                    getUserAccountConfigManager()
                        .getAccountConfig(account.getAccountType());
                overdraft = uac == null ? 0D : uac.getOverdraft();
            } else {
                overdraft =
                    getConfigManager().getDouble("account.global-overdraft");
            }
        } else {
            // then is overrode so no reason to go else where
            overdraft = account.getOverdraft();
        }

        // Negative values are clamped to zero with a warning, so the result is never negative.
        if (overdraft < 0) {
            logger.warn("Account " + account.getDisplayName()
                + " has a negative overdraft: " + overdraft
                + ". Assume zero overdraft.");
            overdraft = 0;
        } else if (overdraft > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Account " + account.getDisplayName()
                    + " has an overdraft: " + overdraft);
            }
        }

        return overdraft;
    }


    @Override
    public AccountTransactionLog getTransactionById(long id) {
        return getAccountTransactionLogDAO().getAccountTransactionById(id);
    }


    @Override
    public void deleteTransactionLog(AccountTransactionLog log) {
        getAccountTransactionLogDAO().delete(log);
    }


    /**
     * Adjust the account by <strong>adjustment</strong>.
     *
     * @param account Account to be updated.
     * @param adjustment An amount to be added to/subtracted from the account.
     * @param transType The type of transaction.
     * @param comment A general comment/note regarding the adjustment.
     * @param usage Usage that caused adjustment. Can be null if N/A.
     * @return The ID of the created transaction
     */
    protected long performBalanceAdjustment(
            Account account,
            double adjustment,
            AccountTransactionType transType, String comment,
            UsageLog usage,
            boolean adjustExtAccount,
            Printer sourceExtDevice) {

        // Wraps the single account and amount in one-element lists. The id is -1 when the amount
        // was zero within tolerance and no transaction was written.
        checkNotNull(account, "account cannot be null");

        List<Long> ids =
            performBalanceAdjustment(
                newArrayList(account),
                newArrayList(adjustment),
                transType, comment, usage,
                adjustExtAccount, sourceExtDevice);

        return ids.size() == 0 ? -1 : ids.get(0);
    }


    protected List<Long> performBalanceAdjustment(
            final List<Account> accounts,
            final List<Double> adjustments,
            AccountTransactionType transType, String comment,
            UsageLog usage, boolean adjustExtAccount,
            Printer sourceExtDevice) {

        checkNotNull(accounts, "accounts cannot be null");
        checkNotNull(accounts.size() > 0, "accounts must not be empty");
        if (logger.isDebugEnabled()) {
            logger.debug("Adjusting accounts: " + accounts
                + " Adjustments: " + adjustments);
        }

        checkNotNull(accounts, "accounts cannot be null");
        checkNotNull(adjustments, "adjustments cannot be null");
        // Accounts and adjustments are paired by index, so both lists must be the same length and
        // in the same order.
        checkArgument(
            adjustments.size() == accounts.size(),
            "Number of adjustments doesn't match the number of accounts");

        // Mixing shared and personal accounts, or giving more than one shared account, is rejected
        // before any usage or balance is saved.
        int sharedAccounts = 0;
        int userAccounts = 0;
        for (Account account : accounts) {
            if (account.isSharedAccount()) {
                sharedAccounts++;
            } else {
                userAccounts++;
            }
        }
        checkArgument(
            sharedAccounts == 0 || userAccounts == 0,
            "Cannot charge to both shared and user accounts at the same time.");
        checkArgument(
            sharedAccounts <= 1,
            "Cannot charge to more than one shared account.");

        // A missing type does not fail the call; it is logged and recorded as ADJUST.
        if (transType == null) {
            logger.warn("Account transaction missing transaction type. "
                + " Using ADJUST. " + "Accounts: " + accounts
                + " Adjustment: " + adjustments + " Usage: " + usage);
            transType = AccountTransactionType.ADJUST;
        }

        UsageLog savedUsage = null;

        if (usage != null) {
            savedUsage = usage;

            // For print usage, the charged-to account becomes a single representative account
            // chosen by normaliseAccountForUsageLog, and the associated account is normalised the
            // same way.
            if (savedUsage instanceof PrinterUsageLog) {
                PrinterUsageLog printerUsage =
                    (PrinterUsageLog) savedUsage;
                printerUsage.setChargedToAccount(
                    normaliseAccountForUsageLog(accounts));

                savedUsage.setAssociatedWithAccount(
                    normaliseAccountForUsageLog(newArrayList(
                        savedUsage.getAssociatedWithAccount())));
            }

            // Net usage passes through appendUsageData, and the returned object replaces
            // savedUsage. Transaction logs link to that object, while the external system below
            // still receives the original usage.
            if (savedUsage instanceof NetUsageLog) {
                savedUsage =
                    getNetUsageLogDAO().appendUsageData((NetUsageLog) usage);
            }

            // always save usage
            getAccountTransactionLogDAO().saveObject(savedUsage);
        }

        // Holds the name of the first user whose personal balance changes in this call. Only that
        // user's client is signalled, once, after all accounts are done.
        String userBalanceChangeUserName = null;
        List<Long> txnIds = newArrayListWithCapacity(accounts.size());

        // Each account is saved, logged, checked for a credit crossing and mirrored externally
        // before the next one is processed.
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            double adjustment = adjustments.get(i);
            // Amounts that are zero within credit tolerance are skipped entirely: the account is
            // not saved, no log is written and no id is returned.
            if (!getCreditUtilities().creditsEqual(adjustment, 0D)) {
                double initialBalance = account.getBalance();
                // Available credit is sampled before the change so the crossing test after the
                // save has both sides to compare.
                double initialAvailableCredit = getAvailableCredit(account);
                boolean hasAvailableCreditBefore = getCreditUtilities()
                    .compareBalance(initialAvailableCredit, 0D) > 0;

                account.adjustBalance(adjustment);

                // force to zero on close to zero final balance rather than
                // stay
                // on small negative number because you had a negative
                // adjustment
                if (getCreditUtilities().compareBalance(
                        account.getBalance(), 0D) == 0) {
                    logger.debug("Final balance rounds to zero, so force to zero.");
                    // Example: from 0.30, an adjustment that leaves a tiny nonzero residue is
                    // logged as exactly -0.30 with a final balance of 0.0, so the balance and the
                    // log agree.
                    adjustment = -initialBalance;
                    account.setBalance(0.0);
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(
                        "Account balance adjusted. " + "Account: "
                            + account + " Adjustment: " + adjustment
                            + " New Balance: " + account.getBalance());
                }

                getAccountDAO().saveAccount(account);

                // The trimmed comment replaces the parameter, so later accounts and the external
                // call also get it, and a null comment becomes empty.
                comment = StringUtils.trimToEmpty(comment);

                // The log records the adjustment and the resulting balance. The device is non-null
                // only for calls from adjustBalanceForExtDevice.
                AccountTransactionLog log =
                    new AccountTransactionLog(
                        account, adjustment,
                        account.getBalance(), comment, transType, sourceExtDevice);
                if (savedUsage != null) {
                    log.setUsageLog(savedUsage);
                }

                getAccountTransactionLogDAO().saveObject(log);

                // An event fires only when available credit crosses zero in either direction.
                // Unrestricted accounts have infinite credit and never cross.
                boolean hasAvailableCreditAfter = getCreditUtilities()
                    .compareBalance(getAvailableCredit(account), 0D) > 0;

                // if the user goes from no credit to credit or from credit to
                // no credit
                if (hasAvailableCreditAfter != hasAvailableCreditBefore) {
                    getSystemEventManager().publishEvent(
                        new AccountManager.AccountHasAvailableCreditChangedEvent(
                            "AccountManager.performBalanceAdjustment",
                            account, hasAvailableCreditAfter));
                }

                // note the original usage is passed to ensure the
                // external account manager can access the correct info
                // about the resource/external-account-reference used
                if (adjustExtAccount) {
                    // The external system receives the possibly corrected adjustment and the
                    // trimmed comment.
                    processAdjustmentOnExternalAccount(
                        account, adjustment, comment, usage);
                }

                // Only the first personal account sets the name; shared accounts never set it.
                if (userBalanceChangeUserName != null) {
                    // skip
                } else if (account.isAnyUserPersonalAccount()) {
                    // When there is usage, the user who incurred it is signalled, who may differ
                    // from the account's owner.
                    if (savedUsage != null) {
                        userBalanceChangeUserName =
                            savedUsage.getUsedByUser().getUserName();
                    } else {
                        // account transaction is changing -- if it was a
                        // user account owner...reflect
                        userBalanceChangeUserName =
                            account.getUserAccountOwner().getUserName();
                    }
                }

                // Ids come back in account order but only for nonzero adjustments, so the list can
                // be shorter than accounts.
                txnIds.add(log.getId());
            }
        }

        // For print usage the client machine recorded on the job is passed to the client manager;
        // for other usage it is null.
        if (userBalanceChangeUserName != null) {
            String clientMachineOrIP = null;
            // use the client machine or IP from the print usage, if any
            if (usage instanceof PrinterUsageLog) {
                PrinterUsageLog printerUsageLog = (PrinterUsageLog) usage;

                clientMachineOrIP = printerUsageLog.getClientMachine();
            }
            getClientManager().signalBalanceChange(
                userBalanceChangeUserName, clientMachineOrIP);
        }

        return txnIds;
    }


    /**
     * Ensures that the print usage log account fields are normalised where
     * there is only one account associated with the usage (either shared or
     * personal built in account).
     */
    private Account normaliseAccountForUsageLog(List<Account> accounts) {
        // A shared first account is returned as is. Otherwise the first built-in personal account
        // in the list is used, and failing that the owner's built-in account, reached through the
        // first account.
        if (accounts.get(0).isSharedAccount()) {
            return accounts.get(0);
        }
        for (Account account : accounts) {
            if (account.isBuiltInUserAccount()) {
                return account;
            }
        }

        return accounts.get(0).getUserAccountOwner().getBuiltInUserAccount();
    }


    @Override
    public boolean isMultiplePersonalAccountsEnabled() {
        return getUserAccountConfigManager().isMultipleAccountsEnabled();
    }


    @Override
    public void calculateAdjustedUsageChargeUsingExternalAccount(
            Account accountToCharge, final UsageLog usage) {
        // Does nothing when external accounts are switched off.
        if (getExtAccountManager().isEnabled()) {
            getExtAccountManager().calculateAdjustedUsageCharge(
                accountToCharge, usage.getAssociatedWithAccount(), usage);
        }
    }


    public boolean isExternalAccountsEnabled() {
        return getExtAccountManager().isEnabled();
    }


    public void syncExternalAccountBalanceTxn(
            long accountId, ErrorRecorder errorHandler) {
        if (!getExtAccountManager().isEnabled()) {
            return;
        }

        // When external accounts are off the method returns before resolving the id, so an unknown
        // id only fails while syncing is enabled.
        Account account = getAccountById(accountId);
        if (account == null) {
            throw new IllegalArgumentException(
                "account with id " + accountId + " does not exist");
        }

        syncExternalAccountBalance(account, errorHandler);
    }


    @Override
    public void syncExternalAccountBalance(
            Account account, ErrorRecorder errorHandler) {
        if (!getExtAccountManager().isEnabled()) {
            return;
        }
        // Each gate returns quietly. A shared account needs shared-account support from the
        // external system, and a personal account must be of the synced type when several personal
        // accounts are in use.
        if (account.getAccountType() == AccountTypeEnum.SHARED
                && !getExtAccountManager().supportsSharedAccounts()) {
            return;
        }

        if (isNonSyncingUserAccount(account)) {
            // for the multiple account case we will only access the external
            // system for the configured external user account type
            return;
        }

        // A null recorder is allowed; a NullErrorRecorder takes its place so recordError below can
        // always be called.
        if (errorHandler == null) {
            errorHandler = new NullErrorRecorder();
        }

        // Logic to sync balance for this external account type
        try {
            // get the external account and check its balance
            ExtAccount extAccount =
                getExtAccountManager().getMatchingExternalAccount(account);
            // A missing match is thrown so it lands in the same catch as other failures, where it
            // is recorded and logged rather than propagated.
            if (extAccount == null) {
                throw new ServiceException(
                    "No matching external account found.");
            }

            // A null balance means the external side reports none, and only the restriction is
            // synced. Differences under 0.005 are ignored: external 10.00 against local 9.996
            // writes nothing, while 9.99 records an ADJUST_EXTERNAL of 0.01.
            Double externalBalance = extAccount.getBalance();

            if (externalBalance != null) {
                // the external system supports access to balance information so
                // update
                // our local balance to match (disregard minor rounding
                // differences) by performing an ADJUSTMENT

                if (Math.abs(externalBalance - account.getBalance()) >= 0.005) {

                    // record the adjustment as made by the system user rather
                    // than the current user
                    String oldUser = (String) ThreadDetails.getValue("USER");
                    // The thread's USER value is swapped to ACCESS_USER for the setBalance call
                    // and restored in finally even if it throws, so later work on this thread
                    // keeps its own user.
                    ThreadDetails.setValue("USER", ACCESS_USER);

                    try {
                        // false keeps the balance pulled from the external system from being
                        // pushed straight back to it.
                        setBalance(
                            account,
                            externalBalance,
                            AccountTransactionType.ADJUST_EXTERNAL,
                            Messages.getString(getClass(),
                                "AccountManager.sync-with-ext-account"),
                            false);
                    } finally {
                        // reset the access user
                        ThreadDetails.setValue("USER", oldUser);
                    }
                }
            }

            // Restriction is copied only when the external side reports a value that differs. The
            // change is made on the account object, and no save is called here.
            if (extAccount.isRestricted() != null
                    && extAccount.isRestricted() != account.isRestricted()) {
                account.setRestricted(extAccount.isRestricted());
            }
        } catch (Throwable t) {
            // Any Throwable, including errors, is recorded and logged but never rethrown, so a
            // sync failure does not stop the caller.
            errorHandler.recordError(
                buildExtAccountError(
                    "AccountManager.unable-to-sync-ext-acct", account, t),
                    t);

            logger.error(
                "Unable to sync external account. " + account, t);
        }
    }


    /**
     * For the case of multiple accounts we will not sync the personal/cash
     * account with the external account system. Only the external cash account
     * will be sync'd. The exception to this is if the external account type is
     * set to this type for ext account owned multiple accounts.
     */
    private boolean isNonSyncingUserAccount(Account account) {
        // With multiple personal accounts on, every user account type except the configured
        // external one is skipped. With multiple accounts off, this always returns false and
        // getExtUserAccountType is not evaluated.
        if (isMultiplePersonalAccountsEnabled()
                && account.getAccountType().isUserAccount()
                && account.getAccountType() != getExtUserAccountType()) {
            return true;
        }
        return false;
    }


    public void syncExternalUserAccountBalance(
            User user, ErrorRecorder errorHandler) {

        if (!getExtAccountManager().isEnabled()) {
            return;
        }

        // Finds the user's account of the external type through their account links; a user
        // without one is skipped.
        Account extAcct = getExtUserAccountToSync(user);
        if (extAcct == null) {
            return;
        }

        syncExternalAccountBalance(extAcct, errorHandler);
    }


    public void syncExternalUserAccountBalanceFromAccounts(
            List<Account> accounts, ErrorRecorder errorHandler) {

        if (!getExtAccountManager().isEnabled()) {
            return;
        }

        AccountTypeEnum extAcctType = getExtUserAccountType();
        // Accounts of any other type in the list are ignored.
        for (Account account : accounts) {
            if (account.getAccountType() == extAcctType) {
                syncExternalAccountBalance(account, errorHandler);
            }
        }
    }


    /**
     * This assumes that only one account (e.g. personal account) can be
     * associated with an external user account. If we started to link more than
     * one then needs a list etc.
     */
    private AccountTypeEnum getExtUserAccountType() {
        // simple case (single account)
        if (!isMultiplePersonalAccountsEnabled()) {
            // With a single personal account, the built-in USER account is always the one linked
            // to the external system.
            return AccountTypeEnum.USER;
        }

        AccountTypeEnum extAcctType = null;
        String extAcctTypeStr =
            getConfigManager().getString("ext.acct-prov.user-account-type");
        if (!StringUtils.isBlank(extAcctTypeStr)) {
            // getEnum can yield null for an unrecognised string, so both blank and unrecognised
            // settings fall back to USER below.
            extAcctType = AccountTypeEnum.getEnum(extAcctTypeStr);
        }

        if (extAcctType == null) {
            // its either the personal account or the cash account so
            // personal is the safest default
            extAcctType = AccountTypeEnum.USER;
        }
        return extAcctType;
    }


    private Account getExtUserAccountToSync(User user) {
        AccountTypeEnum extAcctType = getExtUserAccountType();

        // The first matching link wins, so only one account of that type is ever synced.
        for (UserAccountLink link : user.getAccountLinks()) {
            if (link.getAccount().getAccountType() == extAcctType) {
                return link.getAccount();
            }
        }

        logger.debug("User '" + user.getUserName()
            + "' does not have the external acct type " + extAcctType);

        return null;
    }


    private String buildExtAccountError(
            String msgKey, Account account, Throwable cause) {
        // A null cause becomes an empty string among the message arguments.
        String causeMsg =
            cause == null ? "" : cause.getMessage();

        return Messages.getString(getClass(), msgKey,
            account.getAccountDetailedDisplayName(),
            getExtAccountManager().safeGetProviderName(),
            causeMsg);
    }


    private void processAdjustmentOnExternalAccount(
            Account accountToCharge, double adjustment, String reason,
            UsageLog usage) {
        // Exact zero test; performBalanceAdjustment has already skipped amounts that are zero
        // within tolerance before calling here.
        if (adjustment == 0.0) {
            return;
        }

        if (isNonSyncingUserAccount(accountToCharge)) {
            // for the multiple account case we will only access the external
            // system for the configured external user account type
            return;
        }

        if (getExtAccountManager().isEnabled()) {
            // Without usage the external side gets a plain adjustment. With usage it gets a usage
            // charge that also names the associated account.
            if (usage == null) {
                getExtAccountManager().adjustBalance(
                    accountToCharge, adjustment, reason);
            } else {
                getExtAccountManager().chargeForUsage(
                    accountToCharge, usage.getAssociatedWithAccount(),
                    adjustment, usage, reason);
            }
        }
    }


    @Override
    public void sendLowBalanceNotificationIfRequired(
            double balanceBefore, double balanceAfter,
            List<Account> accounts, User associatedUser, String clientMachine,
            String clientIP,
            Map<String, Object> notificationData) {
        // Only the first account in the list is checked for being shared.
        if (accounts.get(0).isSharedAccount()) {
            // no low balance notifications for shared accounts
            return;
        }

        // we are only interested in negative adjustments -- when it occurs if
        // the
        // user balance (technically personal account) is going to go below the
        // pre-set warning level send a notification
        if (balanceAfter >= balanceBefore) {
            // Increases and unchanged balances never notify.
            return;
        }

        // A notification also needs the user's built-in account to be restricted and the user to
        // be allowed to see their balance.
        Account builtInUserAccount = associatedUser.getBuiltInUserAccount();
        if (!builtInUserAccount.isRestricted()
                || !associatedUser.isPersonalBalanceVisibleToUser()) {
            return;
        }

        double warningLimit =
            getConfigManager().getDouble("notify.low-balance-limit");

        // A notification is sent only when the balance crosses the limit downward. With a limit of
        // 1.00, going from 1.20 to 0.80 notifies, but 0.90 to 0.50 does not because it was already
        // below. A limit of zero or less turns this off.
        if (warningLimit > 0 && balanceAfter < warningLimit
                && balanceBefore >= warningLimit) {
            // The caller's map is copied, so adding the balance and adjustment entries leaves the
            // original unchanged.
            Map<String, Object> data = new HashMap<String, Object>(notificationData);
            data.put("balance", balanceAfter);
            data.put("adjustment", balanceAfter - balanceBefore);

            getNotificationManager().sendNotification(
                associatedUser, clientMachine, clientIP,
                "low-credit", data);
        }
    }


    @Override
    public Double[] getClosingBalanceHistory(User user, int historyDays) {
        List<Account> accts = getUserAccounts(user);
        // A single account's history is returned directly.
        if (accts.size() == 1) {
            return getClosingBalanceHistory(accts.get(0), historyDays);
        }

        // Histories are summed day by day. A user with no accounts gets historyDays + 1 zeros, and
        // a younger account's shorter array only adds to the days it covers.
        Double[] ret = new Double[historyDays + 1];
        Arrays.fill(ret, 0, ret.length, 0D);
        for (Account account : accts) {
            Double[] acctHist = getClosingBalanceHistory(account, historyDays);
            for (int i = 0; i < acctHist.length; i++) {
                ret[i] += acctHist[i];
            }
        }

        return ret;
    }


    @Override
    public Double[] getClosingBalanceHistory(Account account, int historyDays) {
        Date endOfToday =
            DateTimeUtils.getLastSecondOfDay(new Date());
        // The history is cut to the account's age but kept at least 1 day. An account whose age
        // comes out as 0 with 7 days requested yields 2 entries, today and the day before.
        int accountAgeInDays =
            DateTimeUtils.daysBetween(endOfToday, account.getCreatedDate());

        if (accountAgeInDays < historyDays) {
            // they have used less than the max configured number of days of
            // this account
            historyDays = Math.max(1, accountAgeInDays);
        }

        // get the min date -> the start of the day history days ago.
        Calendar minDateCal = Calendar.getInstance();
        minDateCal.setTime(endOfToday);
        // minDate is the start of the day historyDays before today, so the query covers whole
        // days.
        minDateCal.add(Calendar.DATE, -historyDays);
        Date minDate =
            DateTimeUtils.truncateTime(minDateCal.getTime());

        AccountTransactionFilter filter = new AccountTransactionFilter();
        filter.setAccountId(account.getId());
        filter.setMinDate(minDate);

        // The last argument is the sort-descending flag, as in getTransactions, so logs arrive
        // newest first. The first log seen for a day is therefore its last transaction, whose
        // balance is that day's closing balance.
        List<AccountTransactionLog> logs =
            _accountTransactionLogDAO.findTransactions(
                filter, -1, -1,
                "transactionDate", true);

        // we want max of days back to current time
        Double[] ret = new Double[historyDays + 1];
        // Index 0 is today and index i is i days back; offsets outside that range are ignored
        // below.
        Iterator<AccountTransactionLog> iter = logs.iterator();
        while (iter.hasNext()) {
            AccountTransactionLog log = (AccountTransactionLog) iter.next();
            int days =
                DateTimeUtils.daysBetween(
                    endOfToday, log.getTransactionDate());

            // Logs whose day offset falls outside 0 to historyDays are skipped, and a day already
            // filled keeps its later (newer) value.
            if (days < ret.length && days >= 0) {
                // index with be in range -- now just check to make sure this
                // hasn't already been set -- initial date is later than
                // subsequent
                // dates
                if (ret[days] == null) {
                    ret[days] = log.getBalance();
                }
            }
        }

        // today's balance is the current balance of the user
        ret[0] = account.getBalance();

        // first fill the past with the first known balance
        for (int i = ret.length - 2; i >= 0; i--) {
            // Example with 4 slots, a current balance of 5 and one log of 8 two days back: after
            // today is set the array is [5, null, 8, null]. This pass fills day 1 from day 2,
            // giving [5, 8, 8, null], since a day without transactions closed at the previous
            // day's balance.
            if (ret[i] == null) {
                ret[i] = ret[i + 1];
            }
        }

        // then fill the future
        for (int i = 1; i < ret.length; i++) {
            // This second pass fills days older than the earliest log from the next newer day,
            // turning [5, 8, 8, null] into [5, 8, 8, 8].
            if (ret[i] == null) {
                ret[i] = ret[i - 1];
            }
        }

        return ret;
    }


    @Override
    public List<Account> getSharedAccountsForUser(String username) {
        // An unknown user name gives an empty list instead of an error.
        User user = getUserDAO().getUser(username);
        if (user == null) {
            return Collections.emptyList();
        }
        return getSharedAccountsForUser(user);
    }


    @Override
    public List<Account> getSharedAccountsForUser(User user) {
        // Defaults: no name filter, substring mode, all account levels and no PIN search.
        return getSharedAccountsForUser(user, null, false, false, false);
    }


    @Override
    public List<Account> getSharedAccountsForUser(
            User user,
            String accountNameSearch,
            boolean startsWithSearch,
            boolean searchAndReturnParentsOnly,
            boolean alsoSearchPinCode) {

        if (logger.isDebugEnabled()) {
            logger.debug("Get accounts for user: "
                + user.getUserName() + ", "
                + "Search: " + accountNameSearch + ", "
                + "StartsWith: " + startsWithSearch + ", "
                + "ParentsOnly: " + searchAndReturnParentsOnly);
        }

        // check to see if user has permission
        PrintAccountSelectionMode acctSelMode =
            ServiceUtils.resolveAccountSelectionOptions(
                user, null, false, getConfigManager(), this);

        // Users whose resolved selection mode does not allow choosing from a list get an empty
        // list, whatever their links.
        if (!acctSelMode.isSelectFromList()) {
            logger.debug("User cannot select shared accounts.");
            return Collections.emptyList();
        }

        // do a secondary search
        accountNameSearch =
            StringUtils.lowerCase(
                StringUtils.trimToNull(accountNameSearch));

        // The search is trimmed and lowercased first. "Lab" with startsWith gives the pattern
        // "lab%", otherwise "%lab%", and a blank search leaves the pattern null.
        String likeAccountName = null;

        if (accountNameSearch != null) {
            if (startsWithSearch) {
                likeAccountName = accountNameSearch + "%";
            } else {
                likeAccountName = "%" + accountNameSearch + "%";
            }
        }

        List<Account> groupAccounts =
            getAccountDAO().getSharedAccountsForUsersGroups(
                user, likeAccountName, searchAndReturnParentsOnly,
                alsoSearchPinCode);

        List<Account> userAccounts =
            getAccountDAO().getSharedAccountsForUsersDirectly(
                user, likeAccountName, searchAndReturnParentsOnly,
                alsoSearchPinCode);

        logger.debug("Total user accounts: " + userAccounts.size());
        logger.debug("Total group accounts: " + groupAccounts.size());

        // Merging through a HashSet drops entries that Account's equals treats as equal and loses
        // the DAO order, which the sort restores.
        Set<Account> accounts = new HashSet<Account>(userAccounts);
        accounts.addAll(groupAccounts);

        List<Account> accountsList = new ArrayList<Account>(accounts);
        sortAccountList(accountsList);

        logger.debug("Total accounts: " + accountsList.size());
        logger.debug("Total accounts data: " + accountsList);

        return accountsList;
    }


    @Override
    public List<Account> getChildAccountsForUser(
            User user, Account parentAccount) {
        // first from assignments directory to the user
        List<Account> userAccounts = user.getAccounts();
        List<Account> groupSubAccounts =
            getAccountDAO().getChildAccountsForUsersGroups(user, parentAccount);

        List<Account> accounts =
            new ArrayList<Account>(userAccounts.size() + groupSubAccounts.size());

        // Direct links are filtered to shared sub-accounts of this parent, compared by id. Group
        // sub-accounts are then added only when not already present and not the template.
        for (Account account : userAccounts) {
            if (account.isSharedAccount()
                    && account.isSubAccount()
                    && account.getParent().getId() == parentAccount.getId()) {
                accounts.add(account);
            }
        }

        for (Account account : groupSubAccounts) {
            if (!accounts.contains(account) && !account.isTemplateAccount()) {
                accounts.add(account);
            }
        }

        sortAccountList(accounts);

        return accounts;
    }


    private void sortAccountList(List<Account> accounts) {
        // by case insensitive parent name/sub name
        Collections.sort(accounts, new Comparator<Account>() {

            // Accounts are compared by lowercased parent name, then by lowercased sub name with
            // null treated as empty. An account with no sub name therefore sorts before accounts
            // with the same parent name and a non-empty sub name.
            public int compare(Account acc1, Account acc2) {
                int ret =
                    acc1.getParentNameLower().compareTo(acc2.getParentNameLower());

                if (ret == 0) {
                    String subName1 =
                        (acc1.getSubNameLower() == null ? "" : acc1.getSubNameLower());
                    String subName2 =
                        (acc2.getSubNameLower() == null ? "" : acc2.getSubNameLower());
                    ret = subName1.compareTo(subName2);
                }
                return ret;
            }
        });
    }


    @Override
    public int countSharedAccounts(SharedAccountFilter filter) {
        return getAccountDAO().filteredSharedAccountCount(filter);
    }


    @Override
    public List<Account> findSharedAccounts(
            final String filterName, final String orderOn,
            final boolean orderDecending, final int startIndex,
            final int maxResults) {
        // The DAO takes its arguments in a different order from this method: start index and max
        // results come before the ordering.
        return getAccountDAO().filteredSharedAccountFind(
            filterName, startIndex, maxResults, orderOn, orderDecending);
    }


    @Override
    public List<Account> findSharedAccounts(
            SharedAccountFilter filter, String sortField,
            boolean sortDescending, int startIndex, int maxResults) {
        return getAccountDAO().getSharedAccounts(
            filter, sortField, sortDescending, startIndex, maxResults);
    }


    @Override
    public List<Account> getTopLevelAccounts() {
        return getAccountDAO().getTopLevelAccounts();
    }


    @Override
    public List<Account> getSharedSubAccounts() {
        return getAccountDAO().getSharedSubAccounts();
    }


    @Override
    public List<Account> getChildAccounts(Account account) {
        return getAccountDAO().getChildAccounts(account);
    }


    public void linkAccountToGroup(Account account, Group group) {
        getAccountDAO().linkAccountToGroup(account, group);
    }


    public void unlinkAccountToGroup(Account account, Group group) {
        getAccountDAO().unlinkAccountToGroup(account, group);
    }


    /**
     * The id-based Txn forms and the object forms call different DAO overloads. None of these link
     * methods checks for an existing link; updateSettingsTxn does that check before calling them.
     */
    @Override
    public void linkAccountToGroupTxn(long accountId, long groupId) {
        getAccountDAO().linkAccountToGroup(accountId, groupId);
    }


    @Override
    public void unlinkAccountToGroupTxn(long accountId, long groupId) {
        getAccountDAO().unlinkAccountToGroup(accountId, groupId);
    }


    public void linkAccountToUser(Account account, User user) {
        getAccountDAO().linkAccountToUser(account, user);
    }


    public void unlinkAccountToUser(Account account, User user) {
        getAccountDAO().unlinkAccountToUser(account, user);
    }


    @Override
    public void linkAccountToUserTxn(long accountId, long userId) {
        getAccountDAO().linkAccountToUser(accountId, userId);
    }


    /**
     * Makes the same DAO call as linkAccountToUserTxn.
     */
    @Override
    public void linkAccountToUser(long accountId, long userId) {
        getAccountDAO().linkAccountToUser(accountId, userId);
    }


    @Override
    public void unlinkAccountToUserTxn(long accountId, long userId) {
        getAccountDAO().unlinkAccountToUser(accountId, userId);
    }


    public AccountDAO getAccountDAO() {
        return _accountDAO;
    }


    public void setAccountDAO(AccountDAO accountDAO) {
        this._accountDAO = accountDAO;
    }


    public ConfigManager getConfigManager() {
        return _configManager;
    }


    public void setConfigManager(ConfigManager configManager) {
        this._configManager = configManager;
    }


    public ClientManager getClientManager() {
        return _clientManager;
    }


    public void setClientManager(ClientManager clientManager) {
        _clientManager = clientManager;
    }


    public AccountTransactionLogDAO getAccountTransactionLogDAO() {
        return _accountTransactionLogDAO;
    }


    public void setAccountTransactionLogDAO(
            AccountTransactionLogDAO accountTransactionLogDAO) {
        this._accountTransactionLogDAO = accountTransactionLogDAO;
    }


    public void saveAccount(Account account) {
        // Plain save; unlike saveAndSyncParentChildAccounts, it does not fix up parent and child
        // names or PINs first.
        getAccountDAO().saveAccount(account);
    }


    @Override
    public void saveAndSyncParentChildAccounts(Account account) {
        // The names and PIN are fixed up before the save so the corrected values are what get
        // written.
        getAccountDAO().fixupParentChildNamesAndPin(account);
        getAccountDAO().saveAccount(account);
    }


    public int countTransactions(final AccountTransactionFilter filter) {
        return getAccountTransactionLogDAO().countTransactions(filter);
    }


    public List<AccountTransactionLog> getTransactions(
            final AccountTransactionFilter filter, final int startIndex,
            final int maxResults, final String sortField,
            final boolean sortDescending) {

        // Paged query: startIndex and maxResults go straight to the DAO. getClosingBalanceHistory
        // calls the same DAO method with -1 for both.
        return getAccountTransactionLogDAO().findTransactions(
            filter, startIndex, maxResults, sortField, sortDescending);
    }


    @Override
    public List<Object[]> getTransactionSummaryByTransactionType(
            AccountTransactionFilter filter) {
        return getAccountTransactionLogDAO().getTransactionSummaryByTransactionType(
            filter);
    }


    @Override
    public List<Object[]> getTransactionSummaryByGroupByUserByTransactionType(
            AccountTransactionFilter filter) {
        return getAccountTransactionLogDAO().getTransactionSummaryByGroupByUserByTransactionType(
            filter);
    }


    @Override
    public List<Object[]> getDeviceTransactionSummary(
            AccountTransactionFilter filter) {
        return getAccountTransactionLogDAO()
            .getDeviceTransactionSummary(filter);
    }


    public double getAvailableCredit(Account account) {
        // Balance plus overdraft, floored at zero: balance -5 with overdraft 2 gives 0, and
        // balance 3 with overdraft 2 gives 5. Unrestricted accounts are infinite.
        if (account.isRestricted()) {
            double available =
                account.getBalance() + getAccountOverdraft(account);
            if (available < 0D) {
                available = 0D;
            }
            return available;
        } else {
            return Double.POSITIVE_INFINITY;
        }
    }


    public double getAvailableCredit(List<Account> accounts) {
        double total = 0D;
        // The floor applies to the total, not to each account. With no overdraft, A at -5 and B at
        // 3 sum to -2 and return 0, whereas adding the single-account results would give 3.
        for (Account account : accounts) {
            if (!account.isRestricted()) {
                return Double.POSITIVE_INFINITY;
            }
            total += account.getBalance() + getAccountOverdraft(account);
        }

        return total < 0D ? 0D : total;
    }


    /**
     * Getting the total credit/debit for the user's accounts includes negative
     * values (i.e. calculates the total account balance rather than the
     * availability from a zero user perspective -- i.e. building that into the
     * account overdraft).
     *
     * @param accounts the accounts to get the total for
     * @return the total credit/debit across specified accounts. If any account
     *         in the list is unlimited/no-restrictions then will be reported as
     *         positive infinity.
     */
    public double getAvailableCreditIncludeNegative(List<Account> accounts) {
        // Same sum without the floor, so the example above returns -2.
        double total = 0D;
        for (Account account : accounts) {
            if (!account.isRestricted()) {
                return Double.POSITIVE_INFINITY;
            }

            total += account.getBalance() + getAccountOverdraft(account);
        }

        return total;
    }


    public double getTotalBalance(List<Account> accounts) {
        double total = 0D;
        // Raw balances only; restriction and overdraft play no part.
        for (Account account : accounts) {
            total += account.getBalance();
        }
        return total;
    }


    public NotificationManager getNotificationManager() {
        return _notificationManager;
    }


    public void setNotificationManager(
            NotificationManager notificationManager) {
        this._notificationManager = notificationManager;
    }


    public void transfer(
            Account fromAccount, Account toAccount, double amount,
            String comment) {
        // Two separate TRANSFER adjustments, debit first, each with its own transaction log and
        // external mirroring. A negative amount moves credit from toAccount to fromAccount.
        adjustBalance(
            fromAccount, -amount, AccountTransactionType.TRANSFER, comment);
        adjustBalance(
            toAccount, amount, AccountTransactionType.TRANSFER, comment);
    }


    public boolean checkSharedAccountNameForUniqueness(Account account) {
        return getAccountDAO().checkSharedAccountNameForUniqueness(account);
    }


    public boolean checkPinForUniqueness(Account account) {
        return getAccountDAO().checkPinForUniqueness(account);
    }


    /**
     * Given a full account pin, attempts to locate the account.
     *
     * @param pin called account pin
     * @return found account, or null
     */
    public Account getSharedAccountByFullPin(String pin, User forUser) {
        Account result = null;

        if (logger.isDebugEnabled()) {
            logger.debug("Lookup account by full pin: " + pin + " for user: "
                + forUser);
        }

        // if there is an external account provide and it supports shared
        // accounts
        // and does NOT perform name lookup (AKA matches the PaperCut pin) then
        // run
        // the following logic.
        if (getExtAccountManager().isEnabled()
            && getExtAccountManager().supportsSharedAccounts()
            && !getExtAccountManager().requiresSharedAccountNameLookup()) {

            // A throwaway, unsaved account holding only the PIN is used to ask the external system
            // for a match. When there is no match, null is returned at once.
            try {
                Account testAcct =
                    new Account("testing for acct pin", AccountTypeEnum.SHARED);
                testAcct.setParentPin(pin);
                testAcct.setSubPin(""); // NOT: setSubPin(null);

                ExtSharedAccount extSharedAccount =
                    getExtAccountManager().getExternalSharedAccount(testAcct);

                if (extSharedAccount == null) {
                    return null;
                }

                // A local account with this PIN, allowing sub-PIN matches, is used as is;
                // otherwise a local copy of the external account is created.
                Account pcAccount =
                    getAccountDAO().getSharedAccountByFullPin(pin, true);

                if (pcAccount != null) {
                    result = pcAccount;
                } else {
                    String acctName = extSharedAccount.getAccountName();

                    // The name falls back from the external account name to its external id and
                    // finally to the current time in milliseconds, so the new account always has a
                    // non-blank name.
                    if (StringUtils.isBlank(acctName)) {
                        acctName = extSharedAccount.getExtSharedAccountId();

                        if (StringUtils.isBlank(acctName)) {
                            acctName = String.valueOf(System.currentTimeMillis());
                        }
                    }

                    pcAccount = new Account(acctName, AccountTypeEnum.SHARED);
                    pcAccount.setParentPin(pin);
                    pcAccount.setSubPin(""); // NOT: setSubPin(null);

                    // set balance to value in external system
                    pcAccount.setBalance(extSharedAccount.getBalance());

                    // set restricted to value in external system
                    if (extSharedAccount.isRestricted() == null) {
                        // set to default of unrestricted
                        pcAccount.setRestricted(false);
                    } else {
                        pcAccount.setRestricted(extSharedAccount.isRestricted());
                    }

                    // Both the name and the PIN must be unique locally. On any clash nothing is
                    // created, an error is logged and null is returned.
                    boolean uniqueName =
                        checkSharedAccountNameForUniqueness(pcAccount);
                    if (!uniqueName) {
                        logger.error("Shared account not created to match "
                            + "external account because account name not "
                            + "unique. " + "Account name: "
                            + pcAccount.getParentName()
                            + " Pin/code: "
                            + pcAccount.getParentPin());
                        return null;
                    }
                    boolean uniquePin = checkPinForUniqueness(pcAccount);
                    if (!uniquePin) {
                        logger.error("Shared account not created to match "
                            + "external account because pin is not unique. "
                            + "Pin/code: " + pcAccount.getParentPin()
                            + " Account name: " + pcAccount.getParentName());
                        return null;
                    }

                    getAccountDAO().saveAccount(pcAccount);

                    // update the last modified time as we know a new account
                    // has been added
                    updateSharedAccountLastModifiedTime();

                    result = pcAccount;
                }
            } catch (Throwable t) {
                // Any failure in this branch is logged and swallowed. result stays null unless the
                // local lookup had already set it.
                logger.error(
                    "Unable to get external account using matching by pin", t);
            }
        } else {
            // normal matching using local pin or external account with a lookup
            // requirement (to extract account name!)

            boolean allowMatchSubPin =
                getConfigManager().getBoolean("account.pin-search.allow-sub-pin-match");

            // Without a PIN-matching external system, the local lookup decides, and configuration
            // controls whether a sub PIN alone may match.
            result =
                getAccountDAO().getSharedAccountByFullPin(pin, allowMatchSubPin);
        }

        // once we have found the account is it ok for the user to use it?
        if (!checkUserHasAccountToAccountByPIN(forUser, result)) {
            // A found account that the user may not use by PIN is reported as not found.
            result = null;
        }

        return result;
    }


    public Account getSharedAccountByPin(
            String parentPin, String subPin, User forUser) {
        // Applies the same permission filter as the full-PIN lookup.
        Account result = getAccountDAO().getSharedAccountByPin(parentPin, subPin);

        // once we have found the account is it ok for the user to use it?
        if (!checkUserHasAccountToAccountByPIN(forUser, result)) {
            result = null;
        }

        return result;
    }


    /**
     * @param user the user selecting the account by PIN
     * @param account the account found by PIN
     * @return true if we are OK
     */
    private boolean checkUserHasAccountToAccountByPIN(User user, Account account) {
        // With no user or no account there is nothing to check, so access is granted.
        if (user == null || account == null) {
            // system call/internal don't need to worry about who has access
            return true;
        }

        // check account security level
        String appliesToSetting =
            getConfigManager().getString("account.security.applies-to");

        // An unknown setting or LIST lets anyone select by PIN; any other value applies the checks
        // below.
        AccountSecurityAppliesToEnum appliesTo =
            AccountSecurityAppliesToEnum.getEnum(appliesToSetting);
        if (appliesTo != null
                && appliesTo != AccountSecurityAppliesToEnum.LIST) {
            // security also applies to PIN selection

            if (logger.isDebugEnabled()) {
                logger.debug("Checking if user: " + user.getUserName()
                    + " has access to account: " + account.getDisplayName()
                    + " using PIN");
            }

            // Access is granted, in this order, by the all-users group on the account, by any
            // group shared with the user (compared by id), or by a direct user link (compared by
            // id).
            List<Group> accountGroups = account.getGroups();
            // first check to see if the all users group has been set in the
            // account (the easy case)
            for (Group group : accountGroups) {
                if (group.isAllUsersGroup()) {
                    return true;
                }
            }

            List<Group> userGroups = getGroupManager().getUsersGroups(user);
            for (Group userGroup : userGroups) {
                for (Group accountGroup : accountGroups) {
                    if (userGroup.getId() == accountGroup.getId()) {
                        return true;
                    }
                }
            }

            List<User> accountUsers = account.getUsers();
            for (User accountUser : accountUsers) {
                if (user.getId() == accountUser.getId()) {
                    return true;
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("User: " + user.getUserName()
                    + " does not have permission to access: "
                    + account.getDisplayName()
                    + " using PIN");
            }
            return false;
        }
        return true;
    }


    public List<Group> getGroupsForAccount(Account a) {
        return getAccountDAO().getGroupsForAccount(a);
    }


    public List<User> getUsersForAccount(Account a) {
        return getAccountDAO().getUsersForAccount(a);
    }


    public List<Account> getAccountsWithAttribute(
            String attributeName, String attributeValue) {
        return getAccountDAO().getAccountsWithAttribute(
            attributeName, attributeValue);
    }


    /**
     * Parent and sub names go to the DAO as given; the template is found with an empty sub name.
     */
    public Account getSharedAccountByName(String parentName, String subName) {
        return getAccountDAO().getSharedAccount(parentName, subName);
    }


    public Account getUserAccount(
            String username, AccountTypeEnum accountType) {
        // Looks the account up by user name through the DAO. The User overload below instead scans
        // the user's already loaded accounts.
        checkNotNull(accountType, "account type must not be null");
        checkArgument(accountType.isUserAccount(),
            "account must be user type");
        return getAccountDAO().getUserAccount(username, accountType);
    }


    public Account getUserAccount(
            User user, AccountTypeEnum accountType) {
        checkNotNull(user, "user must not be null");
        checkNotNull(accountType, "account type must not be null");
        checkArgument(accountType.isUserAccount(),
            "account must be user type");
        // Returns the first of the user's accounts with that type, or null if the user has none.
        for (Account userAccount : user.getAccounts()) {
            if (userAccount.getAccountType() == accountType) {
                return userAccount;
            }
        }
        return null;
    }


    /**
     * Returns the user's enabled personal accounts, ordered by the user account
     * config. If at most one account type is enabled, only the built in
     * personal account is returned.
     */
    @Override
    public List<Account> getUserAccounts(User user) {
        checkNotNull(user, "user cannot be null");

        List<UserAccountConfigManager.UserAccountConfig> enabledConf =
            getUserAccountConfigManager().getEnabledAccounts();

        // With one or no enabled account types, only the built-in USER account is returned, even
        // if other personal accounts exist. If it is missing, the list is empty.
        if (enabledConf.size() <= 1) {
            // just the built in personal account
            Account acct =
                getAccountDAO().getUserAccount(user, AccountTypeEnum.USER);
            if (acct == null) {
                logger.debug("Cannot find user accounts for user: "
                    + user.getUserName() + ".");
                return Collections.emptyList();
            }

            return newArrayList(acct);
        }

        List<Account> allAccounts = getAccountDAO().getUserAccounts(user);

        // filter and order by preference (using the user account config as the
        // driver)
        List<Account> enabled = newArrayListWithCapacity(allAccounts.size());
        // Looping over the config first makes the result follow the configured preference order.
        // Accounts whose type has no enabled config are dropped.
        for (UserAccountConfigManager.UserAccountConfig conf : enabledConf) {
            for (Account account : allAccounts) {
                if (account.getAccountType() == conf.getAccountType()
                    && conf.isEnabled()) {
                    enabled.add(account);
                }
            }
        }

        return enabled;
    }


    @Override
    public List<Account> getUserAccounts(
            User user, List<AccountTypeEnum> typesIn) {
        checkNotNull(user, "user cannot be null");
        checkNotNull(typesIn, "types cannot be null");
        checkArgument(typesIn.size() > 0, "types cannot be empty");

        List<Account> enabled = getUserAccounts(user);

        if (enabled.isEmpty()) {
            return Collections.emptyList();
        }

        // A LinkedHashSet drops repeated types while keeping them in the order first requested.
        Set<AccountTypeEnum> types = newLinkedHashSet(typesIn);
        if (logger.isDebugEnabled()) {
            if (types.size() != typesIn.size()) {
                logger.debug("Duplicate account types were requested: "
                    + typesIn);
            }
        }

        // The result follows the requested type order, not the configured one, and holds only
        // enabled accounts of those types.
        List<Account> result = newArrayListWithCapacity(types.size());

        // now re-order according to the order of the requested types
        for (AccountTypeEnum type : types) {
            for (Account account : enabled) {
                if (account.getAccountType() == type) {
                    result.add(account);
                }
            }
        }

        // finally if no accounts selected for any of the requested types grab
        // the built in account as the single account.
        if (result.size() == 0) {
            // When none of the requested types is held, the built-in account alone is returned. If
            // it is not among the enabled accounts, the empty result stands.
            logger.debug("No accounts matched: " + types
                + ", return the built-in account.");
            for (Account account : enabled) {
                if (account.isBuiltInUserAccount()) {
                    result.add(account);
                    return result;
                }
            }
        }

        return result;
    }


    @Override
    public String getUserAccountName(AccountTypeEnum type) {
        return getUserAccountConfigManager().getUserAccountName(type);
    }


    @Override
    public AccountTypeEnum getUserAccountType(String accountName) {
        UserAccountConfigManager.NameLookupResponse nlr =
            getUserAccountConfigManager().lookupEnabledConfigByName(
                Arrays.asList(accountName));
        // Takes the first enabled config that matches the name, or null when none does.
        return nlr.getConfig().isEmpty() ? null : nlr.getConfig().get(0)
            .getAccountType();
    }


    @Override
    public IPropertySelectionModel getAccountTypeSelectionModel(
            boolean includeShared, Locale locale) {
        List<UserAccountConfigManager.UserAccountConfig> enabled =
            getUserAccountConfigManager().getEnabledAccounts();

        List<AccountTypeEnum> values = Lists.newArrayList();
        List<String> labels = Lists.newArrayList();

        // Values and labels are built as parallel lists, with shared first when requested. The
        // configured names are passed as override labels in the same order as the values.
        if (includeShared) {
            values.add(AccountTypeEnum.SHARED);
            labels.add(AccountTypeEnum.SHARED.getLocalizedName(null));
        }

        for (UserAccountConfigManager.UserAccountConfig uac : enabled) {
            values.add(uac.getAccountType());
            labels.add(uac.getName());
        }

        // the configured account names override the enum labels
        LocalizedEnumPropertySelectionModel psm =
            new LocalizedEnumPropertySelectionModel(values, locale);
        psm.setOverrideLabels(labels);
        return psm;
    }


    @Override
    public double getTotalUserAvailableCredit(User user) {
        List<AccountTypeEnum> types =
            getUserAccountConfigManager().getEnabledAccountTypes();

        double total = 0D;
        for (Account account : user.getAccounts()) {
            // Only accounts of enabled types count. One unrestricted account among them makes the
            // total infinite; restricted ones each add their own floored available credit.
            if (types.contains(account.getAccountType())) {
                if (!account.isRestricted()) {
                    return Double.POSITIVE_INFINITY;
                }

                total += getAvailableCredit(account);
            }
        }
        return total;
    }


    @Override
    public double getTotalUserBalance(User user) {
        List<AccountTypeEnum> types =
            getUserAccountConfigManager().getEnabledAccountTypes();

        double total = 0D;
        for (Account account : user.getAccounts()) {
            // Raw balances of enabled-type accounts, negatives included.
            if (types.contains(account.getAccountType())) {
                total += account.getBalance();
            }
        }
        return total;
    }


    @Override
    public AccountTypeEnum getUserAccountTypeForOtherPayments() {
        // The three payment lookups share one resolver and differ only in the config key; the
        // top-up card and gateway keys fall back to the other-payments key.
        return getUserAccountTypeForPayments(
            "other payments",
            "multi-personal-accounts.cash-account-type");
    }


    @Override
    public AccountTypeEnum getUserAccountTypeForTopupCards() {
        return getUserAccountTypeForPayments(
            "topup card payments",
            "multi-personal-accounts.payment-topup-card-account-type");
    }


    @Override
    public AccountTypeEnum getUserAccountTypeForPaymentGateways() {
        return getUserAccountTypeForPayments(
            "payment gateway payments",
            "multi-personal-accounts.payment-gateway-account-type");
    }


    @Override
    public Account getUserAccountForPaymentGateways(User user) {
        // May be null when the user holds no account of the gateway type.
        return getUserAccount(user, getUserAccountTypeForPaymentGateways());
    }


    private AccountTypeEnum getUserAccountTypeForPayments(
            String logAccountName, String accountTypeConfigKey) {
        // With multiple accounts off, every payment kind goes to the built-in USER account.
        if (!getUserAccountConfigManager().isMultipleAccountsEnabled()) {
            return AccountTypeEnum.USER;
        }

        String acctTypeStr = getConfigManager().getString(accountTypeConfigKey);

        // A blank cash key resolves to USER. Any other blank key recurses once with the cash key,
        // which either resolves a type or ends at USER, so there is never a second recursion.
        if (StringUtils.isBlank(acctTypeStr)) {
            // no default or not set; so perform a safe fall forward (personal
            // account or other payments account)
            if ("multi-personal-accounts.cash-account-type"
                    .equals(accountTypeConfigKey)) {
                // for personal account the default is the built in user account
                logger.debug("No payment account set for: "
                    + accountTypeConfigKey + " use default user account.");
                return AccountTypeEnum.USER;
            }

            // fall back to the "other payments" account for assignment
            logger.debug(
                "No payment account set for: " + accountTypeConfigKey
                    + " use 'other payments' account.");
            return getUserAccountTypeForPayments(
                logAccountName,
                "multi-personal-accounts.cash-account-type");
        }

        // Unrecognised type names fall back to USER.
        AccountTypeEnum acctType = AccountTypeEnum.getEnum(acctTypeStr);
        if (acctType == null) {
            return AccountTypeEnum.USER;
        }

        List<UserAccountConfigManager.UserAccountConfig> enabled =
            getUserAccountConfigManager().getEnabledAccounts();
        // The configured type is used only if it is among the enabled configs; otherwise a warning
        // is logged and USER is used.
        for (UserAccountConfigManager.UserAccountConfig uac : enabled) {
            if (uac.getAccountType() == acctType) {
                return acctType;
            }
        }

        logger.warn(
            "Selected payment account type for " + logAccountName
                + " is not enabled, using default user account.");
        return AccountTypeEnum.USER;
    }


    @Override
    public Account getUserAccountForPayments(User user) {
        // May be null when the user holds no account of the resolved type.
        return getUserAccount(user, getUserAccountTypeForOtherPayments());
    }


    @Override
    public void updateSettingsTxn(
            long accountId, AccountUpdateTemplate updateTemplate) {
        // The account must exist. After that, each template field left null leaves the matching
        // setting untouched, and only non-null fields are applied.
        Account account = getAccountById(accountId);
        if (account == null) {
            throw new IllegalArgumentException(
                "account with id " + accountId + " does not exist");
        }

        // update the account properties
        if (updateTemplate.getRestricted() != null) {
            account.setRestricted(updateTemplate.getRestricted());
        }

        if (updateTemplate.getDisabledUntil() != null) {
            // NOT_DISABLED clears both the flag and the date. Any other period disables the
            // account until the date derived from that period.
            if (updateTemplate.getDisabledUntil() == DisableUntilPeriodEnum.NOT_DISABLED) {
                account.setDisabled(false);
                account.setDisabledUntil(null);
            } else {
                account.setDisabled(true);
                account.setDisabledUntil(DisableUntilPeriodEnum
                    .toDateValue(updateTemplate.getDisabledUntil()));
            }
        }

        if (updateTemplate.getInvoicing() != null) {
            account.setInvoicing(updateTemplate.getInvoicing());
        }

        if (updateTemplate.getComments() != null) {
            account.setComments(updateTemplate.getComments());
        }

        if (updateTemplate.getNotes() != null) {
            account.setNotes(updateTemplate.getNotes());
        }

        if (updateTemplate.getPin() != null) {
            // The PIN goes to the parent or the sub PIN depending on the account level. A value
            // that is not unique is reverted silently, and the rest of the update still goes
            // ahead.
            if (account.isParentAccount()) {
                String originalPin = account.getParentPin();
                if (!updateTemplate.getPin().equals(originalPin)) {
                    account.setParentPin(updateTemplate.getPin());
                    if (!checkPinForUniqueness(account)) {
                        // reset on failure
                        account.setParentPin(originalPin);
                    }
                }
            } else {
                String originalPin = account.getSubPin();
                if (!updateTemplate.getPin().equals(originalPin)) {
                    account.setSubPin(updateTemplate.getPin());
                    if (!checkPinForUniqueness(account)) {
                        // reset on failure
                        account.setSubPin(originalPin);
                    }
                }
            }
        }

        // A non-null period also writes the amount and max accumulation from the template. Custom
        // periods are written only for CUSTOM, so an earlier custom string stays otherwise.
        if (updateTemplate.getSchedulePeriod() != null) {
            account.getAttributes().setEnum(
                "quota-schedule-period", updateTemplate.getSchedulePeriod());
            account.getAttributes().setDouble(
                "quota-schedule-amount",
                updateTemplate.getScheduleAmount());
            account.getAttributes().setDouble(
                "quota-max-accumulation-balance",
                updateTemplate.getMaxAccumulationAmount());

            if (updateTemplate.getSchedulePeriod() == SchedulePeriodEnum.CUSTOM) {
                account.getAttributes().setString(
                    "quota-custom-periods",
                    updateTemplate.getCustomSchedulePeriod());
            }
        }

        if (updateTemplate.getApplyCostAdjustmentRate() != null) {
            account.getAttributes().setBoolean(
                "apply-printer-cost-adjustment-rate",
                updateTemplate.getApplyCostAdjustmentRate());

            // The rate percent is written only when the flag is Boolean.TRUE; switching the rate
            // off keeps the old percent stored.
            if (updateTemplate.getApplyCostAdjustmentRate() == Boolean.TRUE) {
                account.getAttributes().setInteger(
                    "printer-cost-adjustment-rate-percent",
                    updateTemplate.getCostAdjustmentRate());
            }
        }

        // now the security
        if (updateTemplate.getAddGroup() != null) {
            // Groups are matched by name against the account's current groups. A group is linked
            // only when absent, and in the block below unlinked only when present.
            for (Group addGrp : updateTemplate.getAddGroup()) {
                String groupName = addGrp.getGroupName();

                boolean exists = false;
                for (Group g : account.getGroups()) {
                    if (g.getGroupName().equals(groupName)) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    // The group to link is fetched again by name from the group manager rather
                    // than taken from the template.
                    Group g = getGroupManager().getGroup(groupName);
                    linkAccountToGroup(account, g);
                }
            }
        }

        if (updateTemplate.getRemoveGroup() != null) {
            for (Group removeGrp : updateTemplate.getRemoveGroup()) {
                String groupName = removeGrp.getGroupName();

                boolean exists = false;
                for (Group g : account.getGroups()) {
                    if (g.getGroupName().equals(groupName)) {
                        exists = true;
                        break;
                    }
                }

                if (exists) {
                    Group g = getGroupManager().getGroup(groupName);
                    unlinkAccountToGroup(account, g);
                }
            }
        }

        // Users follow the same rule, matched by user name and fetched through the UserDAO before
        // linking or unlinking.
        if (updateTemplate.getAddUser() != null) {
            for (User addUser : updateTemplate.getAddUser()) {
                String userName = addUser.getUserName();

                boolean exists = false;
                for (User u : account.getUsers()) {
                    if (u.getUserName().equals(userName)) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    User u = getUserDAO().getUser(userName);
                    linkAccountToUser(account, u);
                }
            }
        }

        if (updateTemplate.getRemoveUser() != null) {
            for (User removeUser : updateTemplate.getRemoveUser()) {
                String userName = removeUser.getUserName();

                boolean exists = false;
                for (User u : account.getUsers()) {
                    if (u.getUserName().equals(userName)) {
                        exists = true;
                        break;
                    }
                }

                if (exists) {
                    User u = getUserDAO().getUser(userName);
                    unlinkAccountToUser(account, u);
                }
            }
        }

        // Saved through the fix-up path, so parent and child names and PINs are corrected in the
        // same save.
        saveAndSyncParentChildAccounts(account);
    }


    @Override
    public void flushAndClearSession() {
        getAccountDAO().flushAndClearSession();
    }


    public ExtAccountManager getExtAccountManager() {
        return _extAccountManager;
    }


    public void setExtAccountManager(ExtAccountManager extAccountManager) {
        this._extAccountManager = extAccountManager;
    }


    public CreditUtilities getCreditUtilities() {
        return _creditUtilities;
    }


    public void setCreditUtilities(CreditUtilities creditUtilities) {
        this._creditUtilities = creditUtilities;
    }


    public NetUsageLogDAO getNetUsageLogDAO() {
        return _netUsageLogDAO;
    }


    public void setNetUsageLogDAO(NetUsageLogDAO netUsageLogDAO) {
        this._netUsageLogDAO = netUsageLogDAO;
    }


    public SystemEventManager getSystemEventManager() {
        return _systemEventManager;
    }


    public void setSystemEventManager(SystemEventManager systemEventManager) {
        this._systemEventManager = systemEventManager;
    }


    public UserAccountConfigManager getUserAccountConfigManager() {
        return _userAccountConfigManager;
    }


    public void setUserAccountConfigManager(
            UserAccountConfigManager userAccountConfigManager) {
        this._userAccountConfigManager = userAccountConfigManager;
    }

}
