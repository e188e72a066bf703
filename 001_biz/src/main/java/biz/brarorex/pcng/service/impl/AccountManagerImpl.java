/*
 * Manages accounts for the service layer. It creates shared accounts from a template account,
 * copies settings and user or group links between accounts, works out overdrafts and available
 * credit, splits balance adjustments across accounts, sends low-balance notifications and builds
 * closing-balance histories. It also searches the shared accounts a user may charge to and
 * resolves how a user picks an account when printing. Persistence goes through AccountDAO and
 * AccountTransactionLogDAO, while ConfigManager and UserAccountConfigManager supply the settings
 * most decisions read. Available credit is balance plus overdraft plus any pending balance from
 * the shared JobEventStore, then passed through the offline credit policy while the site is
 * offline. Public methods run in the class-level transaction; those ending in Txn use REQUIRES_NEW
 * when called through the Spring proxy, so they commit apart from the caller.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.common.RecentAccountsList;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountAttribute;
import biz.brarorex.pcng.domain.AccountBalanceHistoryEntry;
import biz.brarorex.pcng.domain.AccountTransactionFilter;
import biz.brarorex.pcng.domain.AccountTransactionLog;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.AccountUpdateTemplate;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Domain;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.JobEventStore;
import biz.brarorex.pcng.domain.OfflineCreditPolicy;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintAccountSelectionMode;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.SchedulePeriodEnum;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAttribute;
import biz.brarorex.pcng.persistence.AccountDAO;
import biz.brarorex.pcng.persistence.AccountTransactionLogDAO;
import biz.brarorex.pcng.persistence.UserDAO;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.ServerStateManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.proxy.ReleaseStationManagerProxy;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.ListUtils;
import biz.brarorex.pcng.web.util.DisableUntilPeriodEnum;
import biz.brarorex.pcng.web.util.LocalizedEnumPropertySelectionModel;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("accountManager")
@Transactional
public class AccountManagerImpl implements AccountManager {

    private static final Logger logger = LoggerFactory.getLogger(AccountManagerImpl.class);

    /**
     * Collaborators are injected once through the constructor and never reassigned. The two DAOs
     * do all database reads and writes, and the managers supply configuration, notifications and
     * server state.
     */
    private final AccountDAO accountDAO;
    private final AccountTransactionLogDAO accountTransactionLogDAO;
    private final ConfigManager configManager;
    private final CreditUtilities creditUtilities;
    private final GroupManager groupManager;
    private final NotificationManager notificationManager;
    private final ServerStateManager serverStateManager;
    private final UserAccountConfigManager userAccountConfigManager;
    private final UserDAO userDAO;
    private final ApplicationLogManager applicationLogManager;
    private final ReleaseStationManagerProxy releaseStationManagerProxy;

    @Autowired
    public AccountManagerImpl(
            AccountDAO accountDAO,
            AccountTransactionLogDAO accountTransactionLogDAO,
            ConfigManager configManager,
            CreditUtilities creditUtilities,
            GroupManager groupManager,
            NotificationManager notificationManager,
            ServerStateManager serverStateManager,
            UserAccountConfigManager userAccountConfigManager,
            UserDAO userDAO,
            ReleaseStationManagerProxy releaseStationManagerProxy,
            ApplicationLogManager applicationLogManager
    ) {
        this.accountDAO = accountDAO;
        this.accountTransactionLogDAO = accountTransactionLogDAO;
        this.configManager = configManager;
        this.creditUtilities = creditUtilities;
        this.groupManager = groupManager;
        this.notificationManager = notificationManager;
        this.serverStateManager = serverStateManager;
        this.userAccountConfigManager = userAccountConfigManager;
        this.userDAO = userDAO;
        this.releaseStationManagerProxy = releaseStationManagerProxy;
        this.applicationLogManager = applicationLogManager;
    }

    /**
     * Process-wide job event store, taken once when the bean is built. It is read only by
     * getPendingBalance, which adds not-yet-settled job amounts into the available-credit sums.
     */
    private final JobEventStore _jobEventStore = JobEventStore.getInstance();

    @Override
    @Nullable
    public Account getAccountById(long id) {
        // Returns null when no account has this id. deleteAccount, updateSettingsTxn and
        // getAccountInvoiceOption turn that null into an IllegalArgumentException through
        // Preconditions.
        return accountDAO.findById(id);
    }

    @Override
    public Account createTemplateAccountIfRequired() {
        // Does something only when no template exists yet, so calling it again returns the stored
        // template unchanged instead of creating a duplicate.
        Account account = getTemplateAccount();
        if (account == null) {
            // The template is a shared account with the reserved parent name and no sub name. Its
            // settings (comments optional, invoicing user choice on, unrestricted) become the
            // defaults copied into new shared accounts.
            account = new Account("!!template account!!", AccountTypeEnum.SHARED);

            account.setComments(AccountCommentOption.COMMENT_OPTIONAL);
            account.setInvoicing(AccountInvoiceOption.USER_CHOICE_ON);
            account.setRestricted(false);
            ApplicationInfo appInfo = ApplicationInfo.getInstance();
            LicenseManager.License.OrganizationType orgType = this.configManager.getOrgType();
            // The "!!All Users!!" group is linked only for the ChargeBack edition or a
            // Professional organisation type. getExistingGroup throws IllegalStateException when
            // that group is missing, so creation fails before anything is saved.
            if (appInfo.getApplicationEdition() == ApplicationEdition.ChargeBack
                    || orgType == LicenseManager.License.OrganizationType.Professional) {
                //enable all users for the account
                account.addGroup(getExistingGroup("!!All Users!!"));
            }
            // Saving before logging means the information entry is written only after the save
            // call returned without throwing.
            saveAccount(account);
            applicationLogManager.log(getClass(), ApplicationLogLevelEnum.INFORMATION,
                    "AccountManager.created-shared-account", new String[]{account.getDisplayName()});
        }

        return account;
    }

    @Override
    @Nullable
    public Account getTemplateAccount() {
        // Looks the template up by its reserved parent name with an empty sub name. The result is
        // null until createTemplateAccountIfRequired has run.
        return this.getSharedAccountByName(
                "!!template account!!",
                "");
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public long createSharedParentAccountTxn(String name) {
        // The new account is not saved here directly. copySharedAccountSettings persists it
        // through copySharedAccountSecurity before linking the template's groups and users, so the
        // id read on the return line belongs to a saved account.
        Account account = new Account(name, AccountTypeEnum.SHARED);
        // Throws IllegalStateException when the template does not exist, so
        // createTemplateAccountIfRequired must have run before any shared account is created this
        // way.
        copySharedAccountSettings(getExistingTemplateAccount(), account);
        return account.getId();
    }

    private Account getExistingTemplateAccount() {
        // Converts the nullable template lookup into an IllegalStateException. Every
        // template-based creation path in this class goes through here.
        return Optional.ofNullable(getTemplateAccount())
                .orElseThrow(() -> new IllegalStateException("Template account not found"));
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public long createSharedSubAccountTxn(long parentId, String subName) {
        // Rejects a null, empty or whitespace-only sub name with IllegalArgumentException before
        // the parent is looked up.
        Preconditions.checkArgument(!StringUtils.isBlank(subName), "subName must not be null");
        final Account parent = this.getAccountById(parentId);
        // An unknown parent id fails here with IllegalArgumentException, naming the id in the
        // message.
        Preconditions.checkArgument(parent != null, "No parent account with id: %s", parentId);
        Account account = new Account(parent, subName);
        // The sub account is saved before the template settings are copied. The copy then saves it
        // again in copySharedAccountSecurity before linking groups and users.
        saveAccount(account);
        copySharedAccountSettings(getExistingTemplateAccount(), account);
        return account.getId();
    }

    @Override
    public long getSharedAccountLastModifiedTime() {
        // Reads the timestamp written by updateSharedAccountLastModifiedTime, kept in
        // configuration as epoch milliseconds.
        return configManager.getLong("account.last-modified-time");
    }

    @Override
    public void updateSharedAccountLastModifiedTime() {
        configManager.setLong("account.last-modified-time", System.currentTimeMillis());
    }

    @Override
    public Account constructSharedAccountWithoutSecurity(String name) {
        // Builds the account in memory only. copySharedAccountSettingsWithoutSecurity never saves,
        // so the caller decides whether and when to persist it, and it gets no group or user
        // links.
        final Account account = new Account(name, AccountTypeEnum.SHARED);
        copySharedAccountSettingsWithoutSecurity(getExistingTemplateAccount(), account);
        return account;
    }

    @Override
    public Account copySharedAccountSettings(Account source, Account dest) {
        // Settings are copied first because copySharedAccountSecurity saves dest. The stored row
        // therefore already carries the copied balance, flags and attributes when the links are
        // created.
        copySharedAccountSettingsWithoutSecurity(source, dest);
        copySharedAccountSecurity(source, dest);
        return dest;
    }

    @Override
    public Account copySharedAccountSettingsWithoutSecurity(Account source, Account dest) {
        // Both accounts must be non-null, else IllegalArgumentException. The rest of the method
        // overwrites dest's scalar settings and selectively copies attributes; dest is neither
        // saved nor linked.
        validateAccounts(source, dest);

        // The source's balance is copied too, so an account made from the template starts with the
        // template's balance.
        dest.setBalance(source.getBalance());
        dest.setRestricted(source.isRestricted());
        // The disabled flag comes from isCurrentlyDisabled together with the disabled-until date,
        // so dest mirrors the source's present disabled state.
        dest.setDisabled(source.isCurrentlyDisabled());
        dest.setDisabledUntil(source.getDisabledUntil());
        dest.setInvoicing(source.getInvoicing());
        dest.setComments(source.getComments());
        dest.setNotes(source.getNotes());
        dest.setUseGlobalOverdraft(source.isUseGlobalOverdraft());
        dest.setOverdraft(source.getOverdraft());

        final Attributes<AccountAttribute> sourceAttr = source.getAttributes();
        final Attributes<AccountAttribute> destAttr = dest.getAttributes();
        // Quota settings are copied only when the source has a schedule period other than NONE. If
        // it has none, any quota attributes dest already holds are left untouched rather than
        // cleared.
        if (sourceAttr.getEnum("quota-schedule-period", SchedulePeriodEnum.class,
                SchedulePeriodEnum.NONE) != SchedulePeriodEnum.NONE) {
            destAttr.setEnum("quota-schedule-period", sourceAttr.getEnum(
                    "quota-schedule-period", SchedulePeriodEnum.class, SchedulePeriodEnum.NONE));
            destAttr.setDouble("quota-schedule-amount",
                    sourceAttr.getDouble("quota-schedule-amount", 0.0));
            destAttr.setDouble("quota-max-accumulation-balance",
                    sourceAttr.getDouble("quota-max-accumulation-balance", 0.0));
            // Custom periods matter only for the CUSTOM schedule. A missing source value is
            // written to dest as an empty string.
            if (sourceAttr.getEnum("quota-schedule-period", SchedulePeriodEnum.class,
                    SchedulePeriodEnum.NONE) == SchedulePeriodEnum.CUSTOM) {
                destAttr.setString("quota-custom-periods",
                        sourceAttr.getString("quota-custom-periods").orElse(StringUtils.EMPTY));
            }
        }

        // Cost adjustment attributes are copied only when the source has the adjustment switched
        // on. A missing rate falls back to 100 percent.
        if (sourceAttr.getBoolean("apply-printer-cost-adjustment-rate", false)) {
            destAttr.setBoolean("apply-printer-cost-adjustment-rate",
                    sourceAttr.getBoolean("apply-printer-cost-adjustment-rate", false));
            destAttr.setInteger("printer-cost-adjustment-rate-percent",
                    sourceAttr.getInteger("printer-cost-adjustment-rate-percent", 100));
            // The apply-to-sub-accounts flag is copied only from a parent account, since only a
            // parent has sub accounts to apply it to.
            if (source.isParentAccount()) {
                destAttr.setBoolean("apply-printer-cost-adjustment-rate-to-sub-accounts",
                        sourceAttr.getBoolean("apply-printer-cost-adjustment-rate-to-sub-accounts", false));
            }
        }

        return dest;
    }

    @Override
    public Account copySharedAccountSecurity(Account source, Account dest) {
        // dest is saved before any link is made, because the link calls below identify the account
        // by its persisted id.
        validateAccounts(source, dest);
        saveAccount(dest);
        // Groups are linked by id through linkAccountToGroupTxn, while users are linked with the
        // account and user objects through linkAccountToUser. Links dest already has are not
        // removed.
        for (Group g : source.getGroups()) {
            linkAccountToGroupTxn(dest.getId(), g.getId());
        }
        for (User u : source.getUsers()) {
            linkAccountToUser(dest, u);
        }
        return dest;
    }

    private static void validateAccounts(@Nullable final Account source, @Nullable final Account dest) {
        // Throws IllegalArgumentException when either account is null. Both copy methods call it
        // before touching dest.
        Preconditions.checkArgument(source != null && dest != null, "source and dest must not be null");
    }

    @Override
    public boolean userCanChargeToAccount(User user, Account account) {
        // Resolves the user's own selection mode with no printer and not on an external device. A
        // printer override therefore never grants or denies access here.
        PrintAccountSelectionMode accountSelectMode = resolveAccountSelectionOptions(user, null, false);
        // First check: the account is the user's configured auto-charge shared account. That check
        // passes only if resolveAccountSelectionOptions validated the id.
        if (accountSelectMode.getMode() == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {
            long autoAccountId = accountSelectMode.getAutoSharedAccountId();
            if (autoAccountId == account.getId()) {
                return true;
            }
        }
        // Second check: the account is linked to the user directly. Third, below: it is reachable
        // through one of the user's groups. The first match returns true.
        List<Account> userAccounts = accountDAO.getSharedAccountsForUsersDirectly(user, null, false, false);
        if (Domain.containsObjectWithId(userAccounts, account.getId())) {
            return true;
        }
        List<Account> groupAccounts = accountDAO.getSharedAccountsForUsersGroups(user, null, false, false);
        return Domain.containsObjectWithId(groupAccounts, account.getId());
    }

    @Override
    public List<Double> calculateAdjustmentsForAccounts(List<Account> accounts, final double adjustment) {
        // The accounts list must be non-null and non-empty. The returned list has one entry per
        // account, matched by index.
        Preconditions.checkNotNull(accounts, "accounts must not be null");
        Preconditions.checkArgument(!accounts.isEmpty(), "at least on account must be provided");
        final List<Double> adjustments = Lists.newArrayListWithCapacity(accounts.size());
        // Every slot starts at zero. Accounts the loop never reaches, and every account for a zero
        // adjustment, report 0.
        adjustments.addAll(Collections.nCopies(accounts.size(), Double.valueOf(0D)));
        // The sign of the adjustment picks the branch: a credit goes wholly to the first account,
        // a debit is spread, and zero leaves the list all zeros.
        final int creditSign = creditUtilities.compareCredit(adjustment, 0D);
        if (creditSign > 0) {
            //add all balance to the first account if credit is positive
            adjustments.set(0, adjustment);
        } else if (creditSign < 0) {
            // Debits are spread greedily in list order. Each account takes up to its available
            // credit, and the last account takes whatever is left even if it exceeds its credit.
            // Example: -10 over accounts with credit 4, 3 and 2 gives -4 and -3 (remaining -3),
            // then the last account takes -3, so the result is [-4, -3, -3].
            double adjustmentRemaining = adjustment;
            //distribute the amount between accounts
            for (int i = 0; i < accounts.size(); i++) {
                // Stops as soon as the debit is fully placed. With -10 and a first account holding
                // 12 credit, the first slot takes -10 and the loop ends on the next pass, leaving
                // zeros after it.
                if (creditUtilities.creditsEqual(adjustmentRemaining, 0D)) {
                    logger.debug("Adjustments fully allocated to: {}", adjustments);
                    break;
                }
                Account account = accounts.get(i);
                boolean lastAccount = i == accounts.size() - 1;

                // Unrestricted accounts report infinite available credit, so the first
                // unrestricted account always absorbs the whole remaining debit.
                final double initialAvailableCredit = this.getAvailableCredit(account);
                double acctAdjustment;
                // An account with enough credit for the rest, or the last account, takes the full
                // remainder. Otherwise the account takes exactly its available credit as a
                // negative amount.
                if (lastAccount || creditUtilities.compareBalance(initialAvailableCredit, -adjustmentRemaining) >= 0) {
                    acctAdjustment = adjustmentRemaining;
                } else {
                    acctAdjustment = -initialAvailableCredit;
                    // Java's == treats -0.0 and 0.0 as equal, so a zero available credit (whose
                    // negation is -0.0) is stored as plain 0.
                    if (acctAdjustment == -0D) {
                        acctAdjustment = 0;
                    }
                }
                adjustments.set(i, acctAdjustment);
                // Subtracting a negative amount moves the remainder towards zero. For example, -10
                // minus -4 leaves -6 for the next account.
                adjustmentRemaining -= acctAdjustment;
            }
        }
        return adjustments;
    }

    @Override
    public boolean allowBalanceAdjustment(List<Account> accounts, double adjustment) {
        // A null or empty list fails fast. Credits and zero adjustments are allowed without
        // looking at any account.
        Preconditions.checkNotNull(accounts, "account is null");
        Preconditions.checkArgument(!accounts.isEmpty(), "at least one account required");
        if (adjustment >= 0D) {
            return true;
        }
        double totalAvailable = 0D;
        // Any unrestricted account in the list allows the debit. Otherwise available credit is
        // summed in list order and the debit is allowed once the running total covers it. Example:
        // -10 with credits 4 then 7 passes at the second account (11 >= 10); with 4 then 5 it is
        // denied.
        for (Account account : accounts) {
            if (!account.isRestricted()) {
                return true;
            }
            // getAvailableCredit clamps each restricted account at zero before the offline policy.
            // An account already below its overdraft therefore adds nothing rather than reducing
            // the total.
            totalAvailable += this.getAvailableCredit(account);
            if (creditUtilities.compareBalance(totalAvailable, -adjustment) >= 0) {
                return true;
            }
        }
        logger.debug("Adjustment to accounts would be denied. {} Adjustment: {}", accounts, adjustment);
        return false;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void deleteAccountTxn(long accountId) {
        // Same rules as deleteAccount, but in its own REQUIRES_NEW transaction when called through
        // the Spring proxy.
        deleteAccount(accountId);
    }

    @Override
    public void deleteAccount(long accountId) {
        final Account account = getAccountById(accountId);
        // An unknown id throws IllegalArgumentException rather than being ignored.
        Preconditions.checkArgument(account != null, "No account exists with id: %s", accountId);
        // Any shared account whose parent name is the template's reserved name is silently kept.
        // Every other account, including personal ones, is handed to the DAO for deletion.
        if (!account.isSharedAccount() || !account.getParentName().equals("!!template account!!")) {
            accountDAO.delete(account);
        }
    }

    @Override
    public double getAccountOverdraft(Account account) {
        // Unrestricted accounts have an infinite overdraft, so adding it to a balance always gives
        // infinite available credit.
        if (!account.isRestricted()) {
            return Double.POSITIVE_INFINITY;
        } else {
            double overdraft;
            if (account.isUseGlobalOverdraft()) {
                // Under the global setting, non-built-in personal accounts take the overdraft of
                // their account type's configuration, or 0 when that configuration no longer
                // exists. Built-in user accounts fall through to the same global value as shared
                // accounts.
                if (account.isAnyUserPersonalAccount() && !account.isBuiltInUserAccount()) {
                    //look up the account config (could be null if the config has changed and this is an old account)
                    UserAccountConfigManager.UserAccountConfig uac =
                            this.userAccountConfigManager.getAccountConfig(account.getAccountType());
                    overdraft = uac == null ? 0D : uac.getOverdraft();
                } else {
                    //shared is always the global config
                    overdraft = configManager.getDouble("account.global-overdraft");
                }
            } else {
                // With the global setting off, the account's own overdraft value is used.
                overdraft = account.getOverdraft();
            }
            // A negative overdraft is logged and treated as 0, so the result is never below zero.
            // A positive one is only logged at debug level.
            if (overdraft < 0D) {
                logger.warn("Account {} has a negative overdraft: {}. Assume zero overdraft.",
                        account.getDisplayName(), overdraft);
                overdraft = 0D;
            } else if (overdraft > 0D) {
                logger.debug("Account {} has an overdraft: {}", account.getDisplayName(), overdraft);
            }
            return overdraft;
        }
    }

    @Override
    public Optional<AccountTransactionLog> getTransactionById(long id) {
        // Wraps the DAO's nullable lookup so an unknown id gives an empty Optional.
        return Optional.ofNullable(accountTransactionLogDAO.findById(id));
    }

    @Override
    public boolean isMultiplePersonalAccountsEnabled() {
        // Delegates to UserAccountConfigManager. The same flag decides in
        // getUserAccountTypeForPayments whether any account type other than USER can be chosen for
        // payments.
        return this.userAccountConfigManager.isMultipleAccountsEnabled();
    }

    @Override
    public void sendLowBalanceNotificationIfRequired(
            final double balanceBefore,
            final double balanceAfter,
            final List<Account> accounts,
            final User associatedUser,
            @Nullable final String toClientMachine,
            @Nullable final String clientIP,
            final Map<String, Object> notificationData
    ) {
        // Only a fall in balance can trigger a notice. An unchanged or higher balance returns at
        // once.
        if (balanceAfter >= balanceBefore) {
            return; //balance hasn't lowered
        }

        // Only the first account in the list decides which rules apply. getFirst throws
        // NoSuchElementException on an empty list.
        final Account account = accounts.getFirst();
        if (account.isSharedAccount()) {
            // A shared account uses its own low-balance-threshold attribute, defaulting to 0, so
            // by default a notice fires when the balance goes from zero or above to below zero.
            final double threshold = account.getAttributes()
                    .getDouble("low-balance-threshold", 0.0);
            // Fires only when the threshold is crossed. With a threshold of 5, going from 6 to 4
            // notifies, while going from 4 to 3 does not, because the balance was already below.
            if (balanceAfter < threshold && balanceBefore >= threshold) {
                //the balance was above the threshold before the charge and is below the threshold now
                final String recipients = account.getAttributes()
                        .getString("low-balance-recipients")
                        .orElse(StringUtils.EMPTY);
                if (StringUtils.isNotBlank(recipients)) {
                    // Recipients may be separated by commas or semicolons. Each part is trimmed
                    // and blank parts are dropped, so "a@x, ;b@y" yields two addresses.
                    String[] addresses = recipients.split("[,;]");
                    final List<String> addressList = new ArrayList<>();
                    for (String address : addresses) {
                        final String trimmedAddress = StringUtils.trimToNull(address);
                        if (trimmedAddress != null) {
                            addressList.add(trimmedAddress);
                        }
                    }
                    if (!addressList.isEmpty()) {
                        // The caller's map is copied before adding balance and account, so
                        // notificationData itself is never modified.
                        final Map<String, Object> data = new HashMap<>(notificationData);
                        data.put("balance", balanceAfter);
                        data.put("account", account.getDisplayName());
                        notificationManager.sendNotification(addressList, "account-low-credit", data);
                    } else {
                        logger.info(
                                "Skipping account low balance notification for shared account {} as there are no recipients",
                                account.getDisplayName());
                    }
                }
            }
        } else {
            // For personal accounts the checks look at the user's built-in account, whichever
            // personal account was first. A notice is sent only when that account is restricted
            // and the user may see the balance.
            final Account builtInUserAccount = associatedUser.getBuiltInUserAccount();
            if (builtInUserAccount.isRestricted() && associatedUser.isPersonalBalanceVisibleToUser()) {
                // The limit here is the system-wide notify.low-balance-limit rather than a
                // per-account attribute. The same crossing rule applies.
                final double warningLimit = configManager.getDouble("notify.low-balance-limit");
                if (balanceAfter < warningLimit && balanceBefore >= warningLimit) {
                    //the balance was above the warning limit before the charge and is below it now
                    final Map<String, Object> data = new HashMap<>(notificationData);
                    data.put("balance", balanceAfter);
                    // The adjustment is the negative change. Going from 6 to 4 records -2.
                    data.put("adjustment", balanceAfter - balanceBefore);
                    notificationManager.sendNotification(associatedUser, toClientMachine,
                            clientIP, "low-credit", data);
                }
            }
        }
    }

    /**
     * Takes a user and a number of days. The returned array will have up to
     * (historyDays + 1) elements, index 0 is the most recent day (including the current time),
     * the last index is the oldest, containing the balance history historyDays days in the past.
     */
    @Override
    public Double[] getClosingBalanceHistory(User user, int historyDays) {
        Preconditions.checkNotNull(user, "user cannot be null");

        // Every day index below is counted back from the last second of today, so index 0 covers
        // everything up to now.
        final Date endOfToday = DateTimeUtils.getLastSecondOfDay(new Date());
        assert endOfToday != null;

        final List<AccountBalanceHistoryEntry> result = getAndValidateBalanceHistory(user, historyDays, endOfToday);
        // A user with no history entries gets historyDays + 1 zeros instead of an error.
        if (result.isEmpty()) {
            logger.debug("Cannot find user accounts for user: {}", user.getUserName());
            final Double[] ret = new Double[historyDays + 1];
            Arrays.fill(ret, 0, ret.length, 0.0);
            return ret;
        }
        // The non-empty path can return fewer than historyDays + 1 elements when the user's
        // accounts are younger than the requested range.
        return constructBalanceResponseArray(result, historyDays, endOfToday);
    }

    private List<AccountBalanceHistoryEntry> getAndValidateBalanceHistory(User user, int historyDays, Date endOfToday) {
        // When at most one personal account configuration is enabled, only the USER type is
        // queried. Otherwise every enabled type except SHARED is queried.
        List<UserAccountConfigManager.UserAccountConfig> enabledConf = this.userAccountConfigManager.getEnabledAccounts();
        final List<AccountTypeEnum> accountTypes;
        if (enabledConf.size() <= 1) {
            accountTypes = Lists.newArrayList(AccountTypeEnum.USER);
        } else {
            accountTypes = enabledConf.stream()
                    .filter(UserAccountConfigManager.UserAccountConfig::isEnabled)
                    .map(UserAccountConfigManager.UserAccountConfig::getAccountType)
                    .filter(accountType -> accountType != AccountTypeEnum.SHARED)
                    .toList();
        }
        // The earliest date requested is historyDays back from the end of today and then passed
        // through truncateTime. For 7 days it lies seven calendar days back.
        final Calendar minDateCal = Calendar.getInstance();
        minDateCal.setTime(endOfToday);
        minDateCal.add(Calendar.DAY_OF_MONTH, -historyDays);
        final Date minDate = DateTimeUtils.truncateTime(minDateCal.getTime());

        final List<AccountBalanceHistoryEntry> result = accountTransactionLogDAO.getAccountBalanceHistoryForUser(
                user.getId(), accountTypes, minDate);

        final Set<Long> accountIds = result.stream()
                .map(AccountBalanceHistoryEntry::accId)
                .collect(Collectors.toSet());

        // In single-account configurations, entries for more than one account id mean the data
        // does not fit that setup. The method logs the ids and throws IllegalStateException rather
        // than returning a mixed history.
        if (enabledConf.size() <= 1 && accountIds.size() > 1) {
            String msg = "Expected only one account, but there are more accounts for the user "
                    + user.getUserName() + "(" + user.getId() + ") List: " + accountIds;
            logger.error(msg);
            throw new IllegalStateException(msg);
        }
        return result;
    }

    private Double[] constructBalanceResponseArray(
            List<AccountBalanceHistoryEntry> result, int historyDays, Date endOfToday) {
        // Entries are grouped per account, so each list below is non-empty and holds one account's
        // history.
        final Map<Long, List<AccountBalanceHistoryEntry>> transactionsByAccount = result.stream()
                .collect(Collectors.groupingBy(AccountBalanceHistoryEntry::accId));
        // With a single account its array is returned as is, possibly shorter than historyDays +
        // 1.
        if (transactionsByAccount.size() == 1) {
            //optimization for the case of having only one account
            return constructBalanceResponseForAccount(
                    transactionsByAccount.values().stream().findFirst().get(), historyDays, endOfToday);
        } else {
            //sum together histories of multiple accounts
            final Double[] ret = new Double[historyDays + 1];
            Arrays.fill(ret, 0, ret.length, 0D);

            for (final List<AccountBalanceHistoryEntry> history : transactionsByAccount.values()) {
                final Double[] acctHist = constructBalanceResponseForAccount(history, historyDays, endOfToday);
                for (int i = 0; i < acctHist.length; i++) {
                    ret[i] += acctHist[i];
                }
            }
            return ret;
        }
    }

    /**
     * Returns the array per account, based on that account's transactions
     */
    private Double[] constructBalanceResponseForAccount(
            List<AccountBalanceHistoryEntry> transactions, int historyDays, Date endOfToday) {
        // orElseThrow cannot fire here, because each list passed in comes from groupingBy and
        // holds at least one entry.
        final Date oldestAccountCreationDate = transactions.stream()
                .map(AccountBalanceHistoryEntry::createdDate)
                .min(Date::compareTo)
                .orElseThrow();
        final int maxAccountAgeInDays = DateTimeUtils.daysBetween(endOfToday, oldestAccountCreationDate);

        // A young account shortens the range to its age, but never below one day, so the array
        // holds at least two elements. Example: 30 days requested for an account 3 days old gives
        // 4 elements; an account created today gives 2.
        if (maxAccountAgeInDays < historyDays) {
            historyDays = Math.max(1, maxAccountAgeInDays);
        }

        final Double[] ret = new Double[historyDays + 1];

        /* transactions are sorted in desc order by transaction date, first occurrence
         of each date contains the closing balance. First element (current balance) is
         not covered in the loop*/
        Double currentBalance = null;

        for (final AccountBalanceHistoryEntry log : transactions) {
            currentBalance = log.currentBalance();
            // Entries without a transaction date mark account creation. They update currentBalance
            // but fill no day slot.
            if (log.transactionDate() == null) {
                continue; // account created event
            }

            final int days = DateTimeUtils.daysBetween(endOfToday, log.transactionDate());
            // Only the first entry seen for a day fills its slot, and offsets outside the array
            // are ignored. With newest-first order, that first entry's running balance is the
            // day's closing balance.
            if (days < ret.length && days >= 0 && ret[days] == null) {
                ret[days] = log.runningBalance();
            }
        }
        // zero-day's balance
        ret[0] = currentBalance;

        // fill from right to left. have to do this because days for which there is no transactions
        // should report the same balance as the previous day and not the previous day of the account creation
        for (int i = ret.length - 2; i >= 0; i--) {
            if (ret[i] == null) {
                ret[i] = ret[i + 1];
            }
        }

        // fill from left to right if any nulls remained. these are mostly days before the account creation.
        // this is needed when the oldest transaction belongs to an older account creation date
        for (int i = 1; i < ret.length; i++) {
            if (ret[i] == null) {
                ret[i] = ret[i - 1];
            }
        }

        return ret;
    }

    @Override
    public List<Account> getSharedAccountsForUser(final String username) {
        User user = userDAO.getUser(username);
        // An unknown username gives an empty list rather than an exception.
        if (user == null) {
            return Collections.emptyList();
        } else {
            return getSharedAccountsForUser(user);
        }
    }

    @Override
    public List<Account> getSharedAccountsForUser(final User user) {
        return getSharedAccountsForUser(user, null, false, false, false, false, false);
    }

    @Override
    public List<Account> getSharedAccountsForUser(final long userId, @Nullable final String accountNameSearch,
            int maxResults) {
        User user = this.userDAO.findById(userId);
        // An unknown user id throws IllegalArgumentException. The search then runs from offset 0
        // with the user's account selection mode enforced and recents not sorted first.
        Preconditions.checkArgument(user != null, "User not found for Id : " + userId);
        return getSharedAccountsForUser(user, accountNameSearch, false, false, false,
                false, false, false, null, 0, maxResults);
    }

    @Override
    public List<Account> getSharedAccountsForUser(
            final User user,
            @Nullable String accountNameSearch,
            final boolean startsWithSearch,
            final boolean searchAndReturnParentsOnly,
            final boolean withParentsOfSubAccounts,
            final boolean alsoSearchPinCode,
            final boolean ignoreAccountMode,
            final boolean sortRecentAccountsAtTop,
            @Nullable final List<Long> accountIds,
            final int startIndex,
            final int maxResults) {
        logger.debug(
                "Get accounts for user: {}, Search: {}, StartsWith: {}, ParentsOnly: {}, IgnoreAccountMode: {}, startIndex: {}, maxResults: {}",
                user.getUserName(),
                accountNameSearch,
                startsWithSearch,
                searchAndReturnParentsOnly,
                ignoreAccountMode,
                startIndex,
                maxResults);

        // Unless told to ignore it, the user's resolved selection mode (no printer, not an
        // external device) must allow choosing from a list. Otherwise no shared accounts are
        // returned at all.
        if (!ignoreAccountMode) {
            final PrintAccountSelectionMode acctSelMode = resolveAccountSelectionOptions(user, null, false);
            if (!acctSelMode.isSelectFromList()) {
                logger.debug("Get accounts for user: {} returning empty list as user cannot select shared accounts.",
                        user.getUserName());
                return Collections.emptyList();
            }
        }

        // The search text is trimmed and lower-cased, and blank text becomes null, which means no
        // name filter.
        accountNameSearch = StringUtils.lowerCase(StringUtils.trimToNull(accountNameSearch));
        String likeAccountName = null;
        if (accountNameSearch != null) {
            // Builds a LIKE pattern: "lab" becomes "lab%" for a starts-with search or "%lab%"
            // otherwise.
            if (startsWithSearch) {
                likeAccountName = accountNameSearch + "%";
            } else {
                likeAccountName = "%" + accountNameSearch + "%";
            }
        }

        return getAccountsWithLimits(
                user,
                likeAccountName,
                searchAndReturnParentsOnly,
                withParentsOfSubAccounts,
                alsoSearchPinCode,
                sortRecentAccountsAtTop,
                accountIds,
                startIndex,
                maxResults);
    }

    private List<Account> getAccountsWithLimits(
            final User user,
            @Nullable final String likeAccountName,
            final boolean searchAndReturnParentsOnly,
            final boolean withParentsOfSubAccounts,
            final boolean alsoSearchPinCode,
            final boolean sortRecentAccountsAtTop,
            @Nullable final List<Long> accountIds,
            final int startIndex,
            final int maxResults) {
        // Negative offsets and limits are treated as 0. A limit of 0 is passed on as 0 and means
        // no limit.
        final int offset = Math.max(0, startIndex);
        final int limit = Math.max(0, maxResults);

        // Each source query fetches offset + limit rows, because direct and group results are
        // merged and re-sorted before paging. Example: startIndex 20 and maxResults 10 fetch up to
        // 30 rows from each source, then keep rows 20 to 29.
        final List<Account> results = getAccounts(
                user,
                likeAccountName,
                searchAndReturnParentsOnly,
                withParentsOfSubAccounts,
                alsoSearchPinCode,
                sortRecentAccountsAtTop,
                accountIds,
                limit > 0 ? offset + limit : 0);

        // Paging happens only after merging, recents and sorting, so page boundaries follow the
        // final order. The original startIndex and maxResults are passed here, not the clamped
        // values.
        return ListUtils.applyOffsetAndLimit(results, startIndex, maxResults);
    }

    private List<Account> getAccounts(
            final User user,
            @Nullable final String accountSearchString,
            final boolean searchAndReturnParentsOnly,
            final boolean withParentsOfSubAccounts,
            final boolean alsoSearchPinCode,
            final boolean sortRecentAccountsAtTop,
            @Nullable List<Long> accountIds,
            final int maxResults) {

        // Direct links and group links are queried separately with the same filters and the same
        // row cap, starting at row 0.
        final List<Account> userAccounts = accountDAO.getSharedAccountsForUsersDirectly(
                user,
                accountSearchString,
                searchAndReturnParentsOnly,
                alsoSearchPinCode,
                accountIds,
                0,
                maxResults);

        logger.debug("Total user accounts: {}", userAccounts.size());

        final List<Account> groupAccounts = accountDAO.getSharedAccountsForUsersGroups(
                user,
                accountSearchString,
                searchAndReturnParentsOnly,
                alsoSearchPinCode,
                accountIds,
                0,
                maxResults);

        logger.debug("Total group accounts: {}", groupAccounts.size());

        // The set removes accounts reachable both directly and through a group, but loses order,
        // which sortAccountList restores below.
        final Set<Account> accounts = Sets.newHashSet(Iterables.concat(userAccounts, groupAccounts));

        List<Long> recentAccountIds = Lists.newArrayList();
        if (sortRecentAccountsAtTop) {
            // A recent-accounts count of 0, the default, turns recent ordering off and leaves
            // recentAccountIds empty.
            final int recentCount = this.configManager.getInteger(
                    "user.shared-accounts.recent-accounts-to-list-first", 0);

            if (recentCount > 0) {
                final String recentAccountStr = user.getAttributes()
                        .getLongString("popup-recently-used-accounts", StringUtils.EMPTY);
                logger.debug("Recent accounts, show recent accounts count - {} - account list - {}",
                        recentCount, recentAccountStr);
                // The user's recently used account ids come from the stored attribute, limited to
                // recentCount entries by RecentAccountsList.
                final RecentAccountsList ral = new RecentAccountsList(recentCount, recentAccountStr);
                recentAccountIds = ral.getRecent();

                logger.debug("recentAccountIds from the RecentAccountsList object is {}", recentAccountIds);

                // With an account id filter, only recent ids inside that filter are kept, so
                // recents cannot bring in accounts the filter excludes.
                if (accountIds != null) {
                    Iterables.retainAll(recentAccountIds, accountIds);
                }
            }

            // When a row cap applied, some recent accounts may have been cut from the capped
            // queries. Those missing ids are fetched again with the same search, so recents still
            // appear at the top.
            if (!ListUtils.isUnlimitedOffsetAndLimit(0, maxResults)) {
                final List<Long> objectIdsToFetch = Domain.findNotPresentObjectIds(accounts, recentAccountIds);

                // A source is searched again only if its main query returned something. The last
                // two flags tell getRecentAccounts which of the two sources to query.
                final List<Account> recentAccounts = getRecentAccounts(user, accountSearchString,
                        searchAndReturnParentsOnly, alsoSearchPinCode, objectIdsToFetch,
                        !userAccounts.isEmpty(), !groupAccounts.isEmpty());

                logger.debug("Recent accounts: {}", recentAccounts.size());
                accounts.addAll(recentAccounts);
            }
        }

        final List<Account> accountsList = sortAccountList(new ArrayList<>(accounts), recentAccountIds);

        logger.debug("Total accounts: {}", accountsList.size());

        // Parents are inserted only when sub accounts can be in the list, that is when the search
        // was not limited to parents.
        if (!searchAndReturnParentsOnly && withParentsOfSubAccounts) {
            return getAccountListWithParents(accountsList, maxResults);
        }
        return accountsList;
    }

    /**
     * Adds the parent of the sub accounts in the result set
     *
     * @param accountsList list of accounts
     * @param limit        to limit the results, 0 (or the less) means unlimited
     * @return the adjusted list
     */
    private List<Account> getAccountListWithParents(final List<Account> accountsList, final int limit) {
        logger.debug("getAccountListWithParents: accountList={}, limit={}", accountsList.size(), limit);
        // A limit of 0 or less means the whole list is walked. The initial capacity only sizes the
        // list.
        final List<Account> adjusted = new ArrayList<>(limit <= 0 ? accountsList.size() : limit);

        for (final Account account : accountsList) {
            // A sub account's parent is inserted just before the first sub account of that parent,
            // and only once for all its sub accounts.
            if (account.isSubAccount()) {
                if (!adjusted.contains(account.getParent())) {
                    adjusted.add(account.getParent());
                }
            }

            adjusted.add(account);

            // Stops once the list reaches the limit, counting inserted parents as well as the
            // accounts themselves.
            if (limit > 0 && adjusted.size() >= limit) {
                break;
            }
        }

        return adjusted;
    }

    private List<Account> getRecentAccounts(
            final User user,
            @Nullable final String accountSearchString,
            final boolean searchAndReturnParentsOnly,
            final boolean alsoSearchPinCode,
            final List<Long> recentAccountIdsToFetch,
            final boolean searchDirectAccounts,
            final boolean searchGroupAccounts) {
        logger.debug(
                "getRecentAccounts: user={}, accountSearchString={}, searchAndReturnParentsOnly={}, alsoSearchPinCode={}, recentAccountIdsToFetch={}, searchDirectAccounts={}, searchGroupAccounts={}",
                user.getUserName(),
                accountSearchString,
                searchAndReturnParentsOnly,
                alsoSearchPinCode,
                recentAccountIdsToFetch,
                searchDirectAccounts,
                searchGroupAccounts);

        final List<Account> recentAccounts = Lists.newArrayList();

        // With no ids to fetch, no query runs and the list stays empty.
        if (!recentAccountIdsToFetch.isEmpty()) {
            if (searchDirectAccounts) {
                logger.debug("fetch recent accounts by id not returned by user direct account search: {}",
                        recentAccountIdsToFetch);
                recentAccounts.addAll(accountDAO.getSharedAccountsForUsersDirectly(
                        user,
                        accountSearchString,
                        searchAndReturnParentsOnly,
                        alsoSearchPinCode,
                        recentAccountIdsToFetch,
                        -1,
                        -1));
            }

            if (searchGroupAccounts) {
                logger.debug("fetch recent accounts by id not returned by user group account search: {}",
                        recentAccountIdsToFetch);
                recentAccounts.addAll(accountDAO.getSharedAccountsForUsersGroups(
                        user,
                        accountSearchString,
                        searchAndReturnParentsOnly,
                        alsoSearchPinCode,
                        recentAccountIdsToFetch,
                        -1,
                        -1));
            }
        }

        return recentAccounts;
    }

    @Override
    public List<Account> getChildAccountsForUser(final User user, final Account parentAccount) {
        // Directly linked accounts come from the user's own in-memory account list, filtered to
        // children of the given parent.
        final List<Account> userAccounts = user.getAccounts();

        final List<Account> groupSubAccounts = accountDAO.getChildAccountsForUsersGroups(user, parentAccount);

        final List<Account> accounts = new ArrayList<>(userAccounts.size() + groupSubAccounts.size());
        userAccounts.stream()
                .filter(parentAccount::isChildAccount)
                .forEach(accounts::add);

        // Group-linked sub accounts already added as direct links are skipped, and the template
        // account is never included.
        groupSubAccounts.stream()
                .filter(account -> !accounts.contains(account) && !account.isTemplateAccount())
                .forEach(accounts::add);

        // Sorted by name only. An empty recent list gives no recent-first ordering.
        return sortAccountList(accounts, Collections.emptyList());
    }

    private List<Account> sortAccountList(final List<Account> accounts, @Nullable final List<Long> recentIds) {
        // Sorts the list in place and returns the same list. Recent accounts come first in their
        // recent-list order, then the rest by lower-case parent name and then sub name. Example:
        // with recentIds [7, 3], account 7 sorts before 3, and both sort before every non-recent
        // account.
        accounts.sort((acc1, acc2) -> {
            boolean isRecent1 = recentIds != null && recentIds.contains(acc1.getId());
            boolean isRecent2 = recentIds != null && recentIds.contains(acc2.getId());

            if (isRecent1 && isRecent2) {
                // Both recent: the earlier position in recentIds wins, so the order of recent use
                // is kept.
                return recentIds.indexOf(acc1.getId()) - recentIds.indexOf(acc2.getId());
            }

            if (isRecent1) {
                return -1;
            }

            if (isRecent2) {
                return 1;
            }

            int ret = acc1.getParentNameLower().compareTo(acc2.getParentNameLower());
            if (ret == 0) {
                // A missing sub name counts as empty, so a parent account sorts before its own sub
                // accounts that have non-empty sub names.
                final String subName1 = acc1.getSubNameLower() == null ? StringUtils.EMPTY : acc1.getSubNameLower();
                final String subName2 = acc2.getSubNameLower() == null ? StringUtils.EMPTY : acc2.getSubNameLower();
                ret = subName1.compareTo(subName2);
            }

            return ret;
        });

        return accounts;
    }

    @Override
    public int countSharedAccounts(SharedAccountFilter filter) {
        return accountDAO.count(filter);
    }

    @Override
    public List<Account> findSharedAccounts(
            String accountName,
            @Nullable String orderOn,
            boolean orderDescending,
            int startIndex,
            int maxResults) {
        // Name-based search used by lists that only filter on account name. The overload below
        // takes a full SharedAccountFilter instead.
        return accountDAO.filteredSharedAccountFind(accountName, startIndex, maxResults,
                orderOn, orderDescending);
    }

    @Override
    public List<Account> findSharedAccounts(
            @Nullable SharedAccountFilter filter,
            @Nullable String sortField,
            boolean sortDescending,
            int startIndex,
            int maxResults) {
        return accountDAO.getSharedAccounts(filter, sortField, sortDescending, startIndex, maxResults);
    }

    @Override
    public List<Account> getTopLevelAccounts() {
        return accountDAO.getTopLevelAccounts();
    }

    @Override
    public List<Account> getSharedSubAccounts() {
        return accountDAO.getSharedSubAccounts();
    }

    @Override
    public List<Account> getChildAccounts(Account account) {
        return accountDAO.getChildAccounts(account);
    }

    @Override
    public void linkAccountToGroup(final Account account, final Group group) {
        accountDAO.linkAccountToGroup(account, group);
    }

    @Override
    public void unlinkAccountToGroup(Account account, Group group) {
        accountDAO.unlinkAccountToGroup(account, group);
        // Removing a link stamps the current time under the account-group key. Adding a link never
        // updates it.
        configManager.setLong("system.link-row-remove-ticks.account-group", System.currentTimeMillis());
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void linkAccountToGroupTxn(long accountId, long groupId) {
        // Same link as linkAccountToGroup, but by ids and in its own REQUIRES_NEW transaction when
        // called through the Spring proxy.
        accountDAO.linkAccountToGroup(accountId, groupId);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void unlinkAccountToGroupTxn(long accountId, long groupId) {
        // Same removal and timestamp as unlinkAccountToGroup, but by ids and in its own
        // transaction.
        accountDAO.unlinkAccountToGroup(accountId, groupId);
        configManager.setLong("system.link-row-remove-ticks.account-group", System.currentTimeMillis());
    }

    @Override
    public void linkAccountToUser(final Account account, final User user) {
        accountDAO.linkAccountToUser(account, user);
    }

    @Override
    public void unlinkAccountToUser(final Account account, final User user) {
        accountDAO.unlinkAccountToUser(account, user);
        // Removal of a user link stamps the user-account key, separate from the group key.
        configManager.setLong("system.link-row-remove-ticks.user-account", System.currentTimeMillis());
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void linkAccountToUserTxn(long accountId, long userId) {
        accountDAO.linkAccountToUser(accountId, userId);
    }

    @Override
    public void linkAccountToUser(long accountId, long userId) {
        // Same link by ids as linkAccountToUserTxn, but it joins the caller's transaction instead
        // of starting a new one.
        accountDAO.linkAccountToUser(accountId, userId);

    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void unlinkAccountToUserTxn(long accountId, long userId) {
        accountDAO.unlinkAccountToUser(accountId, userId);
        // Same removal and timestamp as unlinkAccountToUser, but by ids and in its own
        // transaction.
        configManager.setLong("system.link-row-remove-ticks.user-account", System.currentTimeMillis());
    }

    @Override
    public void saveAccount(Account account) {
        accountDAO.save(account);
    }

    @Override
    public void saveAndSyncParentChildAccounts(final Account account) {
        // The DAO brings parent and child names and PIN into line before the save, so a renamed or
        // re-pinned account and its related accounts are stored together.
        accountDAO.fixupParentChildNamesAndPin(account);
        accountDAO.save(account);
    }

    @Override
    public int countTransactions(AccountTransactionFilter filter) {
        return accountTransactionLogDAO.count(filter);
    }

    @Override
    public List<AccountTransactionLog> getTransactions(
            AccountTransactionFilter filter,
            int startIndex,
            int maxResults,
            @Nullable String sortField,
            boolean sortDescending) {
        return accountTransactionLogDAO.findTransactions(filter, startIndex, maxResults,
                sortField, sortDescending);
    }

    @Override
    public List<Object[]> getTransactionSummaryByTransactionType(AccountTransactionFilter filter) {
        return accountTransactionLogDAO.getTransactionSummaryByTransactionType(filter);
    }

    @Override
    public List<Object[]> getTransactionSummaryByGroupByUserByTransactionType(final AccountTransactionFilter filter) {
        return accountTransactionLogDAO.getTransactionSummaryByGroupByUserByTransactionType(filter);
    }

    @Override
    public List<Object[]> getDeviceTransactionSummary(AccountTransactionFilter filter) {
        return accountTransactionLogDAO.getDeviceTransactionSummary(filter);
    }

    @Override
    public double getAvailableCredit(Account account) {
        // Restricted accounts get balance plus overdraft plus pending, floored at 0, and the
        // offline policy is applied to that. Example: balance -3, overdraft 5 and pending -1 give
        // 1; balance -10 with overdraft 5 gives 0.
        if (account.isRestricted()) {
            final double available = getTotalAvailableBalance(account);
            return applyOfflinePolicyToRestrictedAvailableCredit(Math.max(available, 0d));
        }
        // Unrestricted accounts skip the offline policy entirely, so even NO_CREDIT leaves them
        // infinite.
        return Double.POSITIVE_INFINITY;
    }


    @Override
    public double getAvailableCredit(final List<Account> accounts) {
        // Clamps only the combined figure. Example: 4 and -6 give -2 combined, reported here as 0.
        double total = getAvailableCreditIncludeNegative(accounts);
        return Math.max(total, 0D);
    }

    @Override
    public double getAvailableCreditIncludeNegative(List<Account> accounts) {
        // Per-account totals are summed without clamping, so an account under its overdraft
        // reduces the total. An empty list gives the offline policy applied to 0.
        double total = 0D;
        for (Account account : accounts) {
            // One unrestricted account makes the whole set infinite, returned before the offline
            // policy is looked at.
            if (!account.isRestricted()) {
                return Double.POSITIVE_INFINITY;
            }

            total += getTotalAvailableBalance(account);
        }

        return applyOfflinePolicyToRestrictedAvailableCredit(total);
    }

    private double getTotalAvailableBalance(final Account account) {
        final double pending = getPendingBalance(account);
        // The overdraft is infinite for unrestricted accounts. Callers in this class reach here
        // only for restricted ones.
        return account.getBalance() + getAccountOverdraft(account) + pending;
    }

    private double getPendingBalance(final Account account) {
        // Pending balances count only while system.job-replay-use-pending-balances is on, which is
        // the default. A missing entry in the store counts as 0.
        if (this.configManager.getBoolean("system.job-replay-use-pending-balances", true)) {
            final Double pendingBalance = _jobEventStore.getPendingBalance(account.getId());
            return MoreObjects.firstNonNull(pendingBalance, 0.0);
        } else {
            return 0.0;
        }
    }

    @Override
    public double getTotalBalance(final List<Account> accounts) {
        // Null entries are skipped, and overdraft and pending balances are not included. Only
        // stored balances are added.
        return accounts.stream()
                .filter(Objects::nonNull)
                .mapToDouble(Account::getBalance)
                .sum();
    }

    private double applyOfflinePolicyToRestrictedAvailableCredit(double availableCredit) {
        // The policy is consulted only while the server reports the site as offline. Otherwise the
        // credit passes through unchanged.
        if (this.serverStateManager.getServerState().isSiteOffline()) {
            final OfflineCreditPolicy policy = OfflineCreditPolicy.fromString(
                    this.configManager.getString("system.site.offline-credit-policy"));
            String debugMsg = "Applying offline policy '" + policy + "' to available credit: " + availableCredit;
            if (policy == OfflineCreditPolicy.USE_LOCAL_BALANCE) {
                //return the existing available credit
                return availableCredit;
            } else if (policy == OfflineCreditPolicy.USE_LOCAL_BALANCE_WITH_OVERDRAFT) {
                //add the offline overdraft to the available credit
                double overdraftLimit =
                        this.configManager.getDouble("system.site.offline-overdraft-limit", 0.0);
                // Example for local balance with overdraft: credit 3 with an offline overdraft
                // limit of 2 becomes 5.
                logger.debug("{}, overdraft limit={} -> adjusted credit: {}{}",
                        debugMsg, overdraftLimit, availableCredit, overdraftLimit);
                return availableCredit + overdraftLimit;
            } else if (policy == OfflineCreditPolicy.UNRESTRICTED) {
                logger.debug(debugMsg);
                //just allow jobs for any balance
                return Double.POSITIVE_INFINITY;
            } else if (policy == OfflineCreditPolicy.NO_CREDIT) {
                logger.debug(debugMsg);
                //do not allow offline jobs regardless of credit
                return 0D;
            }
        }
        //use the available credit as is (either no offline policy or server is not offline)
        return availableCredit;
    }

    @Override
    public boolean checkSharedAccountNameForUniqueness(final Account account) {
        return accountDAO.checkSharedAccountNameForUniqueness(account);
    }

    @Override
    public boolean checkPinForUniqueness(final Account account) {
        return accountDAO.checkPinForUniqueness(account);
    }

    @Override
    public List<Group> getGroupsForAccount(final Account a) {
        return accountDAO.getGroupsForAccount(a);
    }

    @Override
    public List<User> getUsersForAccount(final Account a) {
        return accountDAO.getUsersForAccount(a);
    }

    @Override
    public List<Account> getAccountsWithAttribute(final String attributeName, final String attributeValue) {
        return accountDAO.getAccountsWithAttribute(attributeName, attributeValue);
    }

    @Override
    public Account getSharedAccountByName(String parentName, @Nullable String subName) {
        return accountDAO.getSharedAccount(parentName, subName);
    }

    @Override
    public Account renameSharedAccount(final Account account, final String parentName, final String subName) {
        return accountDAO.renameSharedAccount(account, parentName, subName);
    }

    @Override
    public Account getSharedAccountByName(final String parentName,
            @Nullable final String subName, @Nullable final List<Long> accountIds) {
        return accountDAO.getSharedAccount(parentName, subName, accountIds);
    }

    @Override
    public List<Account> getParentChildAccountsByParentNames(final List<String> parentNames) {
        return accountDAO.getParentChildAccountsByParentNames(parentNames);
    }

    @Override
    public Account getSharedAccountByPin(String parentPin, String subPin, @Nullable User forUser) {
        return getSharedAccountByPin(parentPin, subPin, forUser, null);
    }

    @Override
    public Account getSharedAccountByPin(String parentPin, String subPin, @Nullable User forUser,
            @Nullable final List<Long> accountIds) {
        Account account = accountDAO.getSharedAccountByPin(parentPin, subPin, accountIds);
        // Looks the account up by parent and sub PIN, then hides it by returning null when
        // ServiceUtils says the user may not use it, so callers cannot tell "not found" from "not
        // allowed".
        if (!ServiceUtils.checkUserHasAccountToAccountByPIN(configManager, groupManager, forUser, account)) {
            account = null;
        }
        return account;
    }

    @Override
    public Account getSharedAccountByFullPin(final String pin, @Nullable final User forUser) {
        logger.debug("Lookup account by full pin: {} for user: {}", pin, forUser);

        // Whether a sub PIN alone may match is read from configuration on every call.
        final boolean allowMatchSubPin = this.configManager.getBoolean(
                "account.pin-search.allow-sub-pin-match");

        Account account = accountDAO.getSharedAccountByFullPin(pin, allowMatchSubPin);
        // The same access check as the two-part PIN lookup applies. A refused or unknown PIN gives
        // null.
        if (!ServiceUtils.checkUserHasAccountToAccountByPIN(this.configManager, this.groupManager, forUser, account)) {
            account = null;
        }
        return account;
    }

    @Nullable
    @Override
    public Account getSharedAccountById(final long accountId) {
        return this.accountDAO.getSharedAccountById(accountId);
    }

    @Override
    @Nullable
    public Account getUserAccount(String username, AccountTypeEnum accountType) {
        // The type must be non-null and a user account type; otherwise NullPointerException or
        // IllegalArgumentException is thrown before any lookup.
        Preconditions.checkNotNull(accountType, "account type must not be null");
        Preconditions.checkArgument(accountType.isUserAccount(), "account must be user type");
        return accountDAO.getUserAccount(username, accountType);
    }

    @Override
    @Nullable
    public Account getUserAccount(User user, AccountTypeEnum accountType) {
        Preconditions.checkNotNull(user, "user must not be null");
        Preconditions.checkNotNull(accountType, "account type must not be null");
        Preconditions.checkArgument(accountType.isUserAccount(), "account must be user type");
        // Scans the user's loaded accounts instead of querying the DAO. It returns the first
        // account of the type, or null.
        for (Account account : user.getAccounts()) {
            if (account.getAccountType() == accountType) {
                return account;
            }
        }
        return null;
    }

    @Override
    public List<Account> getUserAccounts(User user) {
        Preconditions.checkNotNull(user, "user cannot be null");

        final List<UserAccountConfigManager.UserAccountConfig> enabledConf = userAccountConfigManager.getEnabledAccounts();
        // With at most one personal account configuration enabled, only the USER account is
        // fetched. The result is empty when the user has none.
        if (enabledConf.size() <= 1) {
            // optimize for the case when there is only one account, no need to go
            // and fetch all accounts list and then filter it
            Account acct = accountDAO.getUserAccount(user, AccountTypeEnum.USER);
            if (acct == null) {
                logger.debug("Cannot find user accounts for user: {}.", user.getUserName());
                return Collections.emptyList();
            } else {
                return Lists.newArrayList(acct);
            }
        } else {
            final List<Account> allAccounts = accountDAO.getUserAccounts(user);
            final List<Account> enabled = Lists.newArrayListWithCapacity(allAccounts.size());
            // The result follows the order of the enabled configurations. Accounts whose type is
            // not among them are left out even if stored for the user.
            for (UserAccountConfigManager.UserAccountConfig conf : enabledConf) {
                enabled.addAll(allAccounts.stream()
                        .filter(account -> (account.getAccountType() == conf.getAccountType() && conf.isEnabled()))
                        .toList());
            }
            return enabled;
        }
    }

    @Override
    public List<Account> getUserAccounts(final User user, final List<AccountTypeEnum> typesIn) {
        Preconditions.checkNotNull(user, "user cannot be null");
        Preconditions.checkNotNull(typesIn, "types cannot be null");
        Preconditions.checkArgument(!typesIn.isEmpty(), "types cannot be empty");

        final List<Account> enabled = getUserAccounts(user);
        if (enabled.isEmpty()) {
            return Collections.emptyList();
        }
        //ensure there are no duplicates and the order is preserved
        final Set<AccountTypeEnum> types = Sets.newLinkedHashSet(typesIn);
        if (types.size() != typesIn.size()) {
            logger.debug("Duplicate account types were requested: {}", typesIn);
        }
        final List<Account> result = Lists.newArrayListWithCapacity(types.size());
        for (AccountTypeEnum type : types) {
            for (Account account : enabled) {
                if (account.getAccountType() == type) {
                    result.add(account);
                }
            }
        }
        //always return some kind of account if possible
        if (result.isEmpty()) {
            logger.debug("No accounts matched: {}, return the built-in account.", types);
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
        return userAccountConfigManager.getUserAccountName(type);
    }

    @Override
    public AccountTypeEnum getUserAccountType(String accountName) {
        UserAccountConfigManager.NameLookupResponse nlr = userAccountConfigManager.lookupEnabledConfigByName(
                Collections.singletonList(accountName));
        // Returns null when no enabled configuration has that name, otherwise the type of the
        // first match.
        return nlr.getConfig().isEmpty()
                ? null
                : nlr.getConfig().getFirst().getAccountType();
    }

    @Override
    public IPropertySelectionModel getAccountTypeSelectionModel(boolean includeShared, final Locale locale) {
        final List<UserAccountConfigManager.UserAccountConfig> enabled = this.userAccountConfigManager.getEnabledAccounts();
        final List<AccountTypeEnum> values = Lists.newArrayList();
        final List<String> labels = Lists.newArrayList();
        // SHARED, when wanted, is listed first with its localized name. Personal types follow with
        // their configured names, and labels line up with values by index.
        if (includeShared) {
            values.add(AccountTypeEnum.SHARED);
            labels.add(AccountTypeEnum.SHARED.getLocalizedName(locale));
        }
        for (UserAccountConfigManager.UserAccountConfig uac : enabled) {
            values.add(uac.getAccountType());
            labels.add(uac.getName());
        }
        LocalizedEnumPropertySelectionModel psm = new LocalizedEnumPropertySelectionModel(values, locale);
        psm.setOverrideLabels(labels);
        return psm;
    }

    @Override
    public double getTotalUserAvailableCredit(final User user) {
        // Only enabled account types count. An unrestricted account of such a type makes the total
        // infinite, and the rest add their zero-floored, policy-adjusted credit.
        final List<AccountTypeEnum> types = this.userAccountConfigManager.getEnabledAccountTypes();

        double total = 0;
        for (Account account : user.getAccounts()) {
            if (types.contains(account.getAccountType())) {
                if (!account.isRestricted()) {
                    return Double.POSITIVE_INFINITY;
                }
                total += this.getAvailableCredit(account);
            }
        }
        return total;
    }

    @Override
    public double getTotalUserBalance(final User user) {
        // Adds stored balances of enabled account types only. Overdraft and pending amounts are
        // ignored.
        final List<AccountTypeEnum> types = this.userAccountConfigManager.getEnabledAccountTypes();

        double total = 0;
        for (Account account : user.getAccounts()) {
            if (types.contains(account.getAccountType())) {
                total += account.getBalance();
            }
        }
        return total;
    }

    @Override
    public AccountTypeEnum getUserAccountTypeForOtherPayments() {
        return this.getUserAccountTypeForPayments("other payments",
                "multi-personal-accounts.cash-account-type");
    }

    @Override
    public AccountTypeEnum getUserAccountTypeForTopupCards() {
        return this.getUserAccountTypeForPayments("topup card payments",
                "multi-personal-accounts.payment-topup-card-account-type");
    }

    @Override
    public AccountTypeEnum getUserAccountTypeForPaymentGateways() {
        return this.getUserAccountTypeForPayments("payment gateway payments",
                "multi-personal-accounts.payment-gateway-account-type");
    }

    @Override
    public AccountTypeEnum getUserAccountTypeForTransfers() {
        return this.getUserAccountTypeForPayments("tranfer payments",
                "multi-personal-accounts.transfer-type");
    }

    @Override
    @Nullable
    public Account getUserAccountForPaymentGateways(User user) {
        // May return null when the user has no account of the resolved type.
        return this.getUserAccount(user, this.getUserAccountTypeForPaymentGateways());
    }

    private AccountTypeEnum getUserAccountTypeForPayments(String logAccountName, String accountTypeConfigKey) {
        // Without multiple personal accounts every payment goes to USER, and configuration is not
        // read.
        if (!this.userAccountConfigManager.isMultipleAccountsEnabled()) {
            return AccountTypeEnum.USER;
        }

        final String acctTypeStr = this.configManager.getString(accountTypeConfigKey);
        // A blank setting for the other-payments key means USER. A blank setting for any other key
        // falls back once to the other-payments key, whose own blank case ends the recursion.
        if (StringUtils.isBlank(acctTypeStr)) {
            if ("multi-personal-accounts.cash-account-type".equals(accountTypeConfigKey)) {
                logger.debug("No payment account set for: {} use default user account.", accountTypeConfigKey);
                return AccountTypeEnum.USER;
            }
            logger.debug("No payment account set for: {} use 'other payments' account.", accountTypeConfigKey);
            return getUserAccountTypeForPayments(logAccountName,
                    "multi-personal-accounts.cash-account-type");
        }

        // An unknown type name, or one whose configuration is not enabled, also resolves to USER.
        // Example: topup key set to an enabled type gives that type; set to a disabled one gives
        // USER with a warning.
        AccountTypeEnum acctType = AccountTypeEnum.getEnum(acctTypeStr);
        if (acctType != null) {
            final List<UserAccountConfigManager.UserAccountConfig> enabled = this.userAccountConfigManager.getEnabledAccounts();
            for (UserAccountConfigManager.UserAccountConfig uac : enabled) {
                if (uac.getAccountType() == acctType) {
                    return acctType;
                }
            }
            logger.warn("Selected payment account type for {} is not enabled, using default user account.", logAccountName);
        }
        //unknown type or disabled type
        return AccountTypeEnum.USER;
    }

    @Override
    public Account getUserAccountForPayments(User user) {
        return this.getUserAccount(user, getUserAccountTypeForOtherPayments());
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void updateSettingsTxn(long accountId, AccountUpdateTemplate updateTemplate) {
        final Account account = getAccountById(accountId);
        // Each field left null in the template leaves that setting unchanged, so callers send only
        // what they want to change.
        Preconditions.checkArgument(account != null, "account with id %s does not exist", accountId);

        final Boolean restricted = updateTemplate.getRestricted();
        if (restricted != null) {
            account.setRestricted(restricted);
        }

        final DisableUntilPeriodEnum disabledUntil = updateTemplate.getDisabledUntil();
        if (disabledUntil != null) {
            // NOT_DISABLED clears both the flag and the date. Any other period disables the
            // account until the date toDateValue derives from it.
            if (disabledUntil == DisableUntilPeriodEnum.NOT_DISABLED) {
                account.setDisabled(false);
                account.setDisabledUntil(null);
            } else {
                account.setDisabled(true);
                account.setDisabledUntil(DisableUntilPeriodEnum.toDateValue(disabledUntil));
            }
        }

        final AccountInvoiceOption invoicing = updateTemplate.getInvoicing();
        if (invoicing != null) {
            account.setInvoicing(invoicing);
        }

        final AccountCommentOption comments = updateTemplate.getComments();
        if (comments != null) {
            account.setComments(comments);
        }

        final String notes = updateTemplate.getNotes();
        if (notes != null) {
            account.setNotes(notes);
        }

        final String pin = updateTemplate.getPin();
        if (pin != null) {
            // A parent account changes its parent PIN, a sub account its sub PIN. The same PIN as
            // before is a no-op.
            if (account.isParentAccount()) {
                final String oldPin = account.getParentPin();
                if (!pin.equals(oldPin)) {
                    account.setParentPin(pin);
                    // The new PIN is set before the uniqueness check because the check receives
                    // the whole account. On a clash the old PIN is restored quietly and the update
                    // continues.
                    if (!checkPinForUniqueness(account)) {
                        account.setParentPin(oldPin);
                    }
                }
            } else {
                final String oldPin = account.getSubPin();
                if (!pin.equals(oldPin)) {
                    account.setSubPin(pin);
                    if (!checkPinForUniqueness(account)) {
                        account.setSubPin(oldPin);
                    }
                }
            }
        }

        final SchedulePeriodEnum schedulePeriod = updateTemplate.getSchedulePeriod();
        if (schedulePeriod != null) {
            // A schedule period also rewrites amount and max accumulation. Custom periods are
            // written only for CUSTOM.
            account.getAttributes().setEnum("quota-schedule-period", schedulePeriod);
            account.getAttributes().setDouble("quota-schedule-amount", updateTemplate.getScheduleAmount());
            account.getAttributes().setDouble("quota-max-accumulation-balance",
                    updateTemplate.getMaxAccumulationAmount());
            if (schedulePeriod == SchedulePeriodEnum.CUSTOM) {
                account.getAttributes().setString("quota-custom-periods",
                        updateTemplate.getCustomSchedulePeriod());
            }
        }

        final Boolean applyCostAdjustmentRate = updateTemplate.getApplyCostAdjustmentRate();
        if (applyCostAdjustmentRate != null) {
            account.getAttributes().setBoolean("apply-printer-cost-adjustment-rate", applyCostAdjustmentRate);
            // Switching the adjustment off keeps the stored rate, while switching it on overwrites
            // it with the template's rate.
            if (applyCostAdjustmentRate) {
                account.getAttributes().setInteger("printer-cost-adjustment-rate-percent",
                        updateTemplate.getCostAdjustmentRate());
            }
        }

        final List<Group> addGroups = updateTemplate.getAddGroup();
        if (addGroups != null) {
            for (Group addGrp : addGroups) {
                final String groupName = addGrp.getGroupName();
                // Groups are matched by name against the account's current groups.
                // getExistingGroup throws IllegalStateException if a named group is not found.
                final boolean exists = isAccountAssociatedWithGroup(account, groupName);
                if (!exists) {
                    final Group g = getExistingGroup(groupName);
                    linkAccountToGroup(account, g);
                }
            }
        }

        final List<Group> removeGroups = updateTemplate.getRemoveGroup();
        if (removeGroups != null) {
            for (Group removeGrp : removeGroups) {
                final String groupName = removeGrp.getGroupName();
                final boolean exists = isAccountAssociatedWithGroup(account, groupName);
                if (exists) {
                    final Group g = getExistingGroup(groupName);
                    unlinkAccountToGroup(account, g);
                }
            }
        }


        final List<User> addUsers = updateTemplate.getAddUser();
        if (addUsers != null) {
            for (User addUser : addUsers) {
                final String userName = addUser.getUserName();
                final boolean exists = isAccountAssociatedWithUser(account, userName);
                if (!exists) {
                    // Users are matched by username, and a name with no user behind it is skipped
                    // without error.
                    final User u = userDAO.getUser(userName);
                    if (u != null) {
                        linkAccountToUser(account, u);
                    }
                }
            }
        }

        final List<User> removeUsers = updateTemplate.getRemoveUser();
        if (removeUsers != null) {
            for (User removeUser : removeUsers) {
                final String userName = removeUser.getUserName();
                final boolean exists = isAccountAssociatedWithUser(account, userName);
                if (exists) {
                    final User u = userDAO.getUser(userName);
                    if (u != null) {
                        // Goes through unlinkAccountToUser, so removing a user also stamps the
                        // user-account link removal time.
                        unlinkAccountToUser(account, u);
                    }
                }
            }
        }

        // Saves last, after syncing parent and child names and PIN, so every change above is
        // stored in this method's transaction.
        saveAndSyncParentChildAccounts(account);
    }

    private boolean isAccountAssociatedWithUser(final Account account, final String userName) {
        boolean exists = false;
        // Linear scan with exact, case-sensitive name comparison.
        for (User u : account.getUsers()) {
            if (u.getUserName().equals(userName)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    private boolean isAccountAssociatedWithGroup(final Account account, final String groupName) {
        boolean exists = false;
        // Linear scan with exact, case-sensitive name comparison.
        for (Group g : account.getGroups()) {
            if (g.getGroupName().equals(groupName)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    private Group getExistingGroup(final String groupName) {
        // Turns a missing group into IllegalStateException naming it. Template creation and
        // settings updates rely on this.
        return Optional.ofNullable(this.groupManager.getGroup(groupName))
                .orElseThrow(() -> new IllegalStateException("Specified group does not exist: " + groupName));
    }

    @Override
    public void flushAndClearSession() {
        this.accountDAO.flushAndClearSession();
    }

    @Override
    public void clearSession() {
        this.accountDAO.clearSession();
    }

    @Override
    public PrintAccountSelectionMode resolveAccountSelectionOptions(
            final User u, @Nullable final Printer p, final boolean isOnExternalDevice) {
        // Every option starts switched off, so a mode branch turns on only the options it grants.
        final PrintAccountSelectionMode options = new PrintAccountSelectionMode();
        options.setChargePersonal(false);
        options.setSelectFromList(false);
        options.setSelectByPin(false);
        options.setPrintAsUser(false);

        final Attributes<UserAttribute> ua = u.getAttributes();

        boolean printerOverridesApply = false;

        // Stays true except on external devices, where configuration (default true) decides
        // whether list selection is offered.
        boolean extDeviceSelectFromList = true;

        if (isOnExternalDevice) {
            extDeviceSelectFromList = this.configManager
                    .getBoolean("ext-device.allow-select-account-from-list", true);
        }

        if (p != null) {
            final Attributes<PrinterAttribute> pa = p.getAttributes();
            // Printer overrides apply only when override-user-level-settings is on and one of the
            // no-popup options is set. Otherwise the user's settings below decide.
            if (pa.getBoolean("override-user-level-settings", false)) {
                if (pa.getBoolean("override-no-popup-charge-personal", false)) {
                    logger.debug("Printer {}: Override no popup/charge personal", p.getDisplayName());
                    printerOverridesApply = true;
                    options.setChargePersonal(true);
                    options.setMode(PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
                } else if (pa.getBoolean("override-no-popup-charge-shared", false)) {
                    final long autoChargeSharedAccountId = pa.getLong(
                            "override-no-popup-charge-shared-id",
                            -1L);

                    // The printer's shared account must pass the same checks as a user's: positive
                    // id, existing, not deleted, shared and not currently disabled.
                    if (validateSharedAccountForAccountSelection(autoChargeSharedAccountId, u.getUserName())) {
                        logger.debug("Printer {}: Override auto charge to personal/shared account: {}",
                                p.getDisplayName(), autoChargeSharedAccountId);
                        printerOverridesApply = true;
                        options.setMode(PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT);
                        options.setAutoSharedAccountId(autoChargeSharedAccountId);
                        // Only the exact string "PERSONAL" selects the personal charge action. A
                        // missing value or anything else means SHARED.
                        if ("PERSONAL".equals(pa.getString("override-no-popup-shared-account-action")
                                .orElse("SHARED"))) {
                            options.setAccountChargeAction(PersonalOrSharedEnum.PERSONAL);
                        } else {
                            options.setAccountChargeAction(PersonalOrSharedEnum.SHARED);
                        }
                    } else {
                        logger.warn(
                                "Printer override for printer '{}' specifies invalid shared account - "
                                        + "will fall back to personal account", p.getDisplayName());
                        options.setChargePersonal(true);
                        options.setMode(PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
                    }
                }
            }
        }

        if (!printerOverridesApply) {
            // Users with no stored mode get auto-charge to their personal account.
            final PrintAccountSelectionModeEnum selectionMode = ua.getEnum("print-account-selection-mode",
                    PrintAccountSelectionModeEnum.class,
                    PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
            boolean hasAccessToSharedAccounts = false;

            logger.debug("No printer overrides to apply - user '{}' has account selection mode: {}", u, selectionMode);

            if (selectionMode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT) {
                options.setMode(PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
                options.setChargePersonal(true);
            } else if (selectionMode == PrintAccountSelectionModeEnum.CHARGE_TO_PERSONAL_ACCOUNT_WITH_CONFIRMATION) {
                options.setMode(PrintAccountSelectionModeEnum.CHARGE_TO_PERSONAL_ACCOUNT_WITH_CONFIRMATION);
                options.setChargePersonal(true);
            } else if (selectionMode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {
                // This and the popup modes grant shared-account access, which makes the charge
                // action below apply even when the auto-charge account turns out to be invalid.
                hasAccessToSharedAccounts = true;
                final long autoChargeSharedAccountId = ua.getLong("auto-charge-shared-account-id", -1L);

                if (validateSharedAccountForAccountSelection(autoChargeSharedAccountId, u.getUserName())) {
                    options.setMode(PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT);
                    options.setAutoSharedAccountId(autoChargeSharedAccountId);
                } else {
                    logger.warn("User '{}' has auto charge configured for an invalid shared account. "
                                    + "Falling back to auto-charge personal account.", u.getUserName());
                    // An invalid or missing auto-charge account id is recorded through
                    // setUserConfiguredAccountNotAvailable instead of using the shared account.
                    options.setUserConfiguredAccountNotAvailable();
                }
            } else if (selectionMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP) {
                hasAccessToSharedAccounts = true;
                options.setMode(PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP);

                // The standard popup offers personal charging by default, while list, PIN and
                // charging to other users are off unless the user's attributes turn them on.
                if (ua.getBoolean("can-charge-printing-to-personal-account", true)) {
                    options.setChargePersonal(true);
                }

                if (ua.getBoolean("can-charge-printing-to-account-from-list", false)) {
                    if (isOnExternalDevice) {
                        options.setSelectFromList(extDeviceSelectFromList);
                    } else {
                        options.setSelectFromList(true);
                    }
                }

                if (ua.getBoolean("can-charge-printing-to-account-with-pin", false)) {
                    options.setSelectByPin(true);
                }

                if (ua.getBoolean("can-charge-printing-to-other-users", false)) {
                    options.setPrintAsUser(true);
                }

                // A popup offering no way to pick an account falls back through
                // setUserConfiguredAccountNotAvailable.
                if (!options.isChargePersonal() && !options.isSelectFromList() && !options.isSelectByPin()) {
                    logger.warn("User '{}' has standard pop-up enabled but no account selection options. "
                            + "Falling back to auto-charge personal account.", u.getUserName());
                    options.setUserConfiguredAccountNotAvailable();
                }
            } else if (selectionMode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {
                hasAccessToSharedAccounts = true;
                options.setMode(PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP);
                if (ua.getBoolean("can-charge-printing-to-personal-account", true)) {
                    options.setChargePersonal(true);
                }

                // The advanced popup always offers PIN entry and list selection, the list subject
                // to the external-device setting; only personal charging depends on the user.
                if (isOnExternalDevice) {
                    options.setSelectFromList(extDeviceSelectFromList);
                } else {
                    options.setSelectFromList(true);
                }
                options.setSelectByPin(true);
            } else if (selectionMode == PrintAccountSelectionModeEnum.SHOW_MANAGER_MODE_POPUP) {
                // Manager mode turns on every option: personal, list (subject to the
                // external-device setting), PIN and charging to other users.
                hasAccessToSharedAccounts = true;
                options.setMode(PrintAccountSelectionModeEnum.SHOW_MANAGER_MODE_POPUP);
                options.setChargePersonal(true);
                if (isOnExternalDevice) {
                    options.setSelectFromList(extDeviceSelectFromList);
                } else {
                    options.setSelectFromList(true);
                }
                options.setSelectByPin(true);
                options.setPrintAsUser(true);
            }

            if (hasAccessToSharedAccounts) {
                if ("PERSONAL"
                        .equals(ua.getString("select-account-charge-action")
                                .orElse("SHARED"))) {
                    options.setAccountChargeAction(PersonalOrSharedEnum.PERSONAL);
                } else {
                    options.setAccountChargeAction(PersonalOrSharedEnum.SHARED);
                }
            }
        }

        // A default shared account applies only to the two popup modes and only when its id is
        // positive and passes validation. Otherwise none is set.
        if (options.getMode() == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP
                || options.getMode() == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP) {
            final long defaultSharedAccountId = ua.getLong("default-shared-account-id", -1L);
            if (defaultSharedAccountId > 0
                    && validateSharedAccountForAccountSelection(defaultSharedAccountId, u.getUserName())) {
                options.setDefaultSharedAccountId(defaultSharedAccountId);
            }
        }

        logger.debug("resolveAccountSelectionOptions: user={}, options={}", u.getUserName(), options);
        return options;
    }

    @Override
    @Transactional(readOnly = true)
    public AccountInvoiceOption getAccountInvoiceOption(final long accountId) {
        final Account account = getAccountById(accountId);
        Preconditions.checkArgument(account != null, "No account exists with id: %s", accountId);
        return account.getInvoicing();
    }

    private boolean validateSharedAccountForAccountSelection(final long sharedAccountId, final String username) {
        // All warnings share this prefix, which names the id and user so log lines can be traced
        // to the selection that failed.
        final String logPrefix = String.format("Shared account id %d is invalid for account selection for user %s: ",
                sharedAccountId, username);
        // Ids of 0 or below, including the -1 default used when an attribute is missing, fail
        // without a database lookup.
        if (sharedAccountId <= 0) {
            logger.warn("{}invalid account id.", logPrefix);
            return false;
        }

        final Account account = getAccountById(sharedAccountId);
        // A deleted account is rejected the same way as one that cannot be found.
        if (account == null || account.isDeleted()) {
            logger.warn("{}account does not exist.", logPrefix);
            return false;
        }

        if (!account.isSharedAccount()) {
            logger.warn("{}not a shared account.", logPrefix);
            return false;
        }

        if (account.isCurrentlyDisabled()) {
            logger.warn("{}account is disabled.", logPrefix);
            return false;
        }

        return true;
    }
}
