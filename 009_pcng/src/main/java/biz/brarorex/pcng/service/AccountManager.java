package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionFilter;
import biz.brarorex.pcng.domain.AccountTransactionLog;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.AccountUpdateTemplate;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.UsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.util.ErrorRecorder;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * Interface for AccountManager. This interface defines create, modify, and delete operations for all Accounts
 */
public interface AccountManager {

    /**
     * Event carrying an account and whether it now has credit available. Both values are fixed at
     * construction and the class has no setters, so a published event cannot change under its
     * listeners.
     */
    static class AccountHasAvailableCreditChangedEvent extends SystemEventManager.SystemEvent {

        private final Account _account;
        private final boolean _hasCreditAvailable;

        /**
         * The source goes straight to the SystemEvent superclass. The account and the flag are
         * stored as given, and the account is not checked for null.
         */
        public AccountHasAvailableCreditChangedEvent(final Object source, final Account account, final boolean hasCreditAvailable) {
            super(source);

            _account = account;
            _hasCreditAvailable = hasCreditAvailable;
        }

        public Account getAccount() {
            return _account;
        }

        /**
         * Returns the flag given at construction; it is not recomputed from the account's current
         * balance.
         */
        public boolean hasCreditAvailable() {
            return _hasCreditAvailable;
        }

        @Override
        public String toString() {
            // The output names the account and the flag but leaves out the event source.
            return ObjectUtils.createToStringBuilder(this).append("account", _account)
                    .append("hasCreditAvailable", _hasCreditAvailable).toString();
        }
    }

    //-----------------------------------------
    // Misc methods (no account needed)
    //-----------------------------------------
    @Nullable Account getAccountById(long accountId);

    /**
     * Creates the template account if it doesn't exist.
     *
     * @return the new template account, or if it exists the current template account.
     */
    Account createTemplateAccountIfRequired();

    /**
     * Returns the template account used for shared accounts.
     *
     * @return the Template account.
     */
    Account getTemplateAccount();

    /**
     * Get the last modified time for shared accounts.
     *
     * @return last modify time
     */
    long getSharedAccountLastModifiedTime();

    /**
     * Updates/sets the last modified time for shared accounts.
     */
    void updateSharedAccountLastModifiedTime();

    //-----------------------------------------
    // Create/Update/Delete methods
    //-----------------------------------------

    /**
     * Creates a new parent shared account in a new transaction.
     *
     * @param accountName account name
     * @return the id of the newly created shared account
     */
    public long createSharedParentAccountTxn(final String accountName);

    /**
     * Creates a new sub (child) shared account of the specified parent account in a new transaction.
     *
     * @param parentAccountId
     * @param accountName
     * @return the account id of the newly created account
     */
    public long createSharedSubAccountTxn(final long parentAccountId, final String accountName);

    /**
     * Creates a new transient shared account. No checks for security are done and the account is not saved.
     *
     * @param accountName the shared account name
     * @return a new transient shared account
     */
    public Account constructSharedAccountWithoutSecurity(final String accountName);

    /**
     * Copy the settings from the source shared account to the destination shared account.
     *
     * @param summarySourceAccount source definition of shared account
     * @param dstAccount destination account
     * @return the destination account
     */
    public Account copySharedAccountSettings(Account summarySourceAccount, Account dstAccount);

    /**
     * As per {@link #copySharedAccountSettings(Account, Account)} but without the security settings.
     */
    public Account copySharedAccountSettingsWithoutSecurity(Account summarySourceAccount, Account dstAccount);

    /**
     * Copies security of the source account to the destination account.
     *
     * @param sourceAccount source account
     * @param dstAccount destination account
     * @return the destination account
     */
    public Account copySharedAccountSecurity(final Account sourceAccount, final Account dstAccount);

    /**
     * Adjusts the balance by a specific amount.
     *
     * @param account
     * @param amount adjustment amount: may be negative
     * @param comment
     */
    @Deprecated
    public void adjustBalance(Account account, double amount, String comment);

    /**
     * Non-deprecated form of adjustBalance that also takes a transaction type. The amount may be
     * negative here too. It acts on an Account instance, whereas adjustBalanceTxn takes an account
     * id and runs in a new transaction.
     */
    public long adjustBalance(Account account, double amount, AccountTransactionType transactionType, String comment);

    /**
     * Adjusts the balance by a specific amount in a new transaction.
     *
     * @param accountId       the account to update
     * @param amount          adjustment amount: may be negative
     * @param transactionType the type of the transaction
     * @param comment         comment to include with the transaction
     * @return the transaction log id for this transaction
     */
    public long adjustBalanceTxn(long accountId, double amount, AccountTransactionType transactionType, String comment);

    /**
     * Adjusts the balance by a specific amount for an external device.
     *
     * @param account
     * @param amount adjustment amount: may be negative
     * @param transactionType
     * @param comment
     * @param printer
     */
    public long adjustBalanceForExtDevice(Account account, double amount, AccountTransactionType transactionType, String comment, Printer printer);

    /**
     * Add credit to an account up to a specified limit.
     *
     * @param account The Account to top up
     * @param amount The amount to add.
     * @param limit The limit up to which credit is added.
     * @param transactionType The type of the transaction
     * @param comment The comment to be attached to the transaction
     */
    public void addCreditUpToLimit(Account account, double amount, double limit, AccountTransactionType transactionType, String comment);

    /**
     * Add credit to an account up to a specified limit in a new transaction.
     *
     * @param accountId The Id of the Account to top up
     * @param amount The amount to add.
     * @param limit The limit up to which credit is added.
     * @param transactionType The type of the transaction
     * @param comment The comment to be attached to the transaction
     */
    public void addCreditUpToLimitTxn(long accountId, double amount, double limit, AccountTransactionType transactionType, String comment);

    /**
     * Sets the absolute balance.
     *
     * @param account
     * @param setValue
     * @param transactionType
     * @param comment
     */
    public void setBalance(Account account, double setValue, AccountTransactionType transactionType, String comment);

    /**
     * Sets the absolute balance in a new transaction.
     *
     * @param accountId
     * @param setValue
     * @param transactionType
     * @param comment
     */
    public void setBalanceTxn(long accountId, double setValue, AccountTransactionType transactionType, String comment);

    /**
     * Calculates the adjusted usage charge using an external account.
     *
     * @param account
     * @param usageLog
     */
    public void calculateAdjustedUsageChargeUsingExternalAccount(Account account, UsageLog usageLog);

    /**
     * Checks whether the accounts can be used for the given usage, using an external account.
     *
     * @param user
     * @param externalAccount
     * @param account
     * @param usageLog additional information about the job
     */
    public boolean isAllowedToUseAccountsForUsageUsingExternalAccount(User user, Account externalAccount, Account account, UsageLog usageLog);

    /**
     * Charge the accounts according to the amounts stored in the UsageLog object.
     *
     * @param accounts the accounts to charge
     * @param usageLog the usage log with which to calculate the charge
     */
    public void chargeForUsage(List<Account> accounts, UsageLog usageLog);

    /**
     * Calculate the values that will be adjusted off each of the accounts.
     *
     * @param accounts
     * @param amount
     */
    public List<Double> calculateAdjustmentsForAccounts(List<Account> accounts, double amount);

    /**
     * Adjust the usage cost of a print job and adjusts the account balance if needed too.
     *
     * @param printerUsageLog the print usage to adjust
     * @param overrideUnitCost the unit cost to use
     * @param transactionType the type of the transaction
     * @param comment
     */
    public void adjustPrintUsageCostAndAdjustAccount(final PrinterUsageLog printerUsageLog, final double overrideUnitCost, final AccountTransactionType transactionType, final String comment);

    /**
     * Refunds a print usage.
     *
     * @param printerUsageLog the print usage to refund
     * @param amount the amount to refund
     * @param comment the comment to add on the transactions
     * @param refundToAllUserAccounts whether to refund to all the user's accounts
     */
    public void refundPrintUsage(final PrinterUsageLog printerUsageLog, final double amount, final String comment, final boolean refundToAllUserAccounts);

    /**
     * Returns true if the balances in the accounts collection are high enough to handle the amount adjustment.
     */
    public boolean allowBalanceAdjustment(List<Account> accounts, double amount);

    /**
     * Get the amount available in the account.
     */
    public double getAvailableCredit(Account account);

    /**
     * Get the amount available in the collection of accounts.
     */
    public double getAvailableCredit(List<Account> userAccounts);

    /**
     * Get the amount available in the collection of accounts, including negative amounts.
     */
    public double getAvailableCreditIncludeNegative(List<Account> userAccounts);

    /**
     * Get total amount.
     */
    public double getTotalBalance(List<Account> accounts);

    /**
     * Get total balance for the user.
     */
    public double getTotalUserBalance(User u);

    /**
     * Get total credit available for the user.
     */
    public double getTotalUserAvailableCredit(User u);

    /**
     * Takes no amount, so it can only say whether the user may charge to this account. Whether the
     * balance covers a charge is left to checks such as allowBalanceAdjustment.
     */
    public boolean userCanChargeToAccount(User user, Account account);

    // -----------------------------------------
    // - Account Type methods
    // -----------------------------------------

    /**
     * Get the account type for other payments.
     *
     * @return Other payment account type.
     */
    public AccountTypeEnum getUserAccountTypeForOtherPayments();

    /**
     * Get the account type for top up cards.
     *
     * @return top up card account type.
     */
    public AccountTypeEnum getUserAccountTypeForTopupCards();

    /**
     * Get the account type for payment gateways.
     *
     * @return payment gateway account type.
     */
    public AccountTypeEnum getUserAccountTypeForPaymentGateways();

    /**
     * Get the user account for payment gateways.
     *
     * @param user the user to match against
     * @return account matching the payment gateway account type.
     */
    public Account getUserAccountForPaymentGateways(User user);

    /**
     * Get the user account for payments.
     *
     * @param user the user to match against
     * @return account matching the payment account type.
     */
    public Account getUserAccountForPayments(User user);

    /**
     * Returns the overdraft of the account.
     *
     * @param account
     */
    public double getAccountOverdraft(final Account account);

    /**
     * True if multiple personal accounts are enabled.
     *
     * @return true if multiple personal accounts are enabled. else false.
     */
    public boolean isMultiplePersonalAccountsEnabled();

    /**
     * True if using external accounts is enabled.
     *
     * @return true if using external accounts is enabled.
     */
    public boolean isExternalAccountsEnabled();

    /**
     * Sync the account balance with the external account. Warning messages are added to the errorRecorder.
     *
     * @param account
     * @param errorRecorder
     */
    public void syncExternalAccountBalance(Account account, ErrorRecorder errorRecorder);

    /**
     * Call {@link #syncExternalAccountBalance(Account, ErrorRecorder)} for all the user's assigned accounts.
     *
     * @param user the user whose accounts are synced
     * @param errorRecorder used in the inner calls to {@link #syncExternalAccountBalance(Account, ErrorRecorder)}
     */
    public void syncExternalUserAccountBalance(User user, ErrorRecorder errorRecorder);

    /**
     * Takes the accounts directly instead of a User, so the caller chooses which accounts are
     * synced. Warnings are reported through errorRecorder, as in syncExternalAccountBalance.
     */
    public void syncExternalUserAccountBalanceFromAccounts(List<Account> userAccounts, ErrorRecorder errorRecorder);

    /**
     * As {@link #syncExternalAccountBalance(Account, ErrorRecorder)} but works with the account id in a new transaction.
     *
     * @param accountId
     * @param errorRecorder
     */
    public void syncExternalAccountBalanceTxn(long accountId, ErrorRecorder errorRecorder);

    /**
     * Sends a low balance notification to the user if the balance falls below the threshold.
     *
     * @param balance the current balance
     * @param threshold the threshold below which the notification will be sent.
     * @param accounts the accounts to send the notice for.
     * @param user the user to send the notice to.
     * @param subject the email subject
     * @param messageBody the email body
     * @param messageParams the email template parameters
     */
    public void sendLowBalanceNotificationIfRequired(double balance, double threshold, List<Account> accounts, User user, String subject, String messageBody, Map<String, Object> messageParams);

    // -----------------------------------------
    // Saving, deleting Actions
    // -----------------------------------------
    public void saveAccount(final Account account);

    /**
     * Saves the account and synchronizes its parent/child accounts.
     *
     * @param account
     */
    public void saveAndSyncParentChildAccounts(Account account);

    /**
     * Delete an Account.
     *
     * @param accountId the id of the account to be deleted
     */
    public void deleteAccount(long accountId);

    /**
     * As {@link #deleteAccount(long)} but in a new transaction.
     *
     * @param accountId
     */
    public void deleteAccountTxn(long accountId);

    // -----------------------------------------
    // Finders
    // -----------------------------------------
    public Account getUserAccount(String username, AccountTypeEnum type);

    /**
     * Overload of getUserAccount keyed by a User object instead of a username.
     */
    public Account getUserAccount(User user, AccountTypeEnum accountType);

    /**
     * Returns the user's accounts with no type filter; the overload below restricts them to the
     * listed account types.
     */
    public List<Account> getUserAccounts(User user);

    public List<Account> getUserAccounts(User user, List<AccountTypeEnum> userTypes);

    /**
     * Gets a list of groups which have the specified account as a group account.
     *
     * @param account
     * @return the list of groups
     */
    public List<Group> getGroupsForAccount(Account account);

    /**
     * Gets a list of users who have the specified account as one of their assigned accounts.
     *
     * @param account
     * @return the list of users
     */
    public List<User> getUsersForAccount(Account account);

    // -----------------------------------------
    // Linking Accounts to groups/users
    // -----------------------------------------
    public void linkAccountToGroup(Account account, Group group);

    /**
     * Reverses linkAccountToGroup for the same account and group. It works on loaded objects;
     * linkAccountToGroupTxn is the id form documented to open its own transaction.
     */
    public void unlinkAccountToGroup(Account account, Group group);

    /**
     * Link the account and group in a new transaction.
     *
     * @param accountId
     * @param groupId
     */
    public void linkAccountToGroupTxn(long accountId, long groupId);

    /**
     * Id form of unlinkAccountToGroup. Its Txn suffix matches the other Txn methods, which are
     * documented to run in a new transaction.
     */
    public void unlinkAccountToGroupTxn(long accountId, long groupId);

    /**
     * Link the account and user.
     *
     * @param account
     * @param user
     */
    public void linkAccountToUser(Account account, User user);

    /**
     * Unlink the account and user.
     */
    public void unlinkAccountToUser(Account account, User user);

    /**
     * Link the account to a user in a new transaction.
     */
    public void linkAccountToUserTxn(long accountId, long userId);

    /**
     * Id overload of linkAccountToUser without the Txn suffix; linkAccountToUserTxn is the form
     * documented to run in a new transaction.
     */
    public void linkAccountToUser(long accountId, long userId);

    /**
     * Unlink the account and user in a new transaction.
     */
    public void unlinkAccountToUserTxn(long accountId, long userId);

    /**
     * Flush and clear session.
     */
    public void flushAndClearSession();

    // -------------------------------------------
    // Get names for account types
    //-------------------------------------------

    /**
     * Get the name of an AccountTypeEnum.
     *
     * @param type the account type
     * @return an account type name.
     */
    public String getUserAccountName(AccountTypeEnum type);

    /**
     * Get the account type for the given name.
     *
     * @param name the name of the account type
     * @return an account type.
     */
    public AccountTypeEnum getUserAccountType(String name);

    // -------------------------------------------
    // Get selection model for account types
    //-------------------------------------------

    /**
     * Get the account types selection model, optionally with a none option.
     *
     * @param addNone adds the none option if true.
     * @param locale the locale for the none entry label.
     */
    public IPropertySelectionModel getAccountTypeSelectionModel(boolean addNone, Locale locale);

    // -------------------------------------------
    // Log viewer
    //-------------------------------------------

    /**
     * Count transaction log entries
     */
    public int countTransactions(final AccountTransactionFilter filter);

    /**
     * Find AccountTransactionLog
     */
    public List<AccountTransactionLog> getTransactions(final AccountTransactionFilter filter, final int firstResult, final int maxResults, final String sortColumn, final boolean isAscending);

    /**
     * Gets a summary of the transactions grouped by the transaction type.
     *
     * @param filter
     */
    public List<Object[]> getTransactionSummaryByTransactionType(final AccountTransactionFilter filter);

    /**
     * Gets a summary of the transactions grouped by the group, then by the user and then by the transaction type.
     *
     * @param filter
     */
    public List<Object[]> getTransactionSummaryByGroupByUserByTransactionType(final AccountTransactionFilter filter);

    /**
     * Gets a summary of the transactions grouped by the device.
     */
    public List<Object[]> getDeviceTransactionSummary(final AccountTransactionFilter filter);

    // -------------------------------------------
    // Balance transfer between accounts
    //-------------------------------------------

    /**
     * Transfer the specified amount between the accounts.
     *
     * @param accountFrom one account in the transfer i.e. from.
     * @param accountTo the other account in the transfer, i.e. to.
     * @param amount the amount to transfer
     * @param comment the comment to add on the transactions
     */
    public void transfer(Account accountFrom, Account accountTo, double amount, String comment);

    // ------------------------------------------------------
    // Closing balance history
    // ------------------------------------------------------

    /**
     * Returns closing balance history for the past given number of days.
     */
    public Double[] getClosingBalanceHistory(final User user, final int days);

    /**
     * As {@link #getClosingBalanceHistory(User, int)} but for an {@link Account}.
     */
    public Double[] getClosingBalanceHistory(final Account account, final int days);

    // ------------------------------------------------------
    // For shared accounts
    // ------------------------------------------------------
    /**
     * Tests whether the name of the given shared account is unique.
     */
    public boolean checkSharedAccountNameForUniqueness(final Account account);

    /**
     * Tests whether the pin of the given account is unique.
     */
    public boolean checkPinForUniqueness(final Account account);

    /**
     * Find a shared account with matching full pin.
     */
    public Account getSharedAccountByFullPin(String recordedAccountAndPin, final User user);

    /**
     * Find a shared account with matching account name and pin.
     */
    public Account getSharedAccountByPin(String accountName, String pin, User user);

    /**
     * Find the shared account by name.
     *
     * @param name
     * @param parentName
     */
    public Account getSharedAccountByName(String name, String parentName);

    /**
     * Finds shared accounts matching the filter.
     */
    public List<Account> findSharedAccounts(SharedAccountFilter filter, String qualifiedSortProperty, boolean sortAscending, int firstRow, int maxRows);

    /**
     * Find shared accounts matching the parameters.
     *
     * @param accountName account name filter
     * @param parentName parent name filter
     * @param excludeSubAccounts whether to exclude sub accounts
     * @param firstRow the first row for paging
     * @param maxRows the max number of rows to be returned
     */
    public List<Account> findSharedAccounts(final String accountName, final String parentName, final boolean excludeSubAccounts, final int firstRow, final int maxRows);

    /**
     * Counts the shared accounts matching the filter.
     *
     * @param filter
     * @return number of matching entries
     */
    public int countSharedAccounts(final SharedAccountFilter filter);

    /**
     * Get all the top level accounts.
     */
    public List<Account> getTopLevelAccounts();

    /**
     * Get all the shared sub accounts.
     */
    public List<Account> getSharedSubAccounts();

    /**
     * Get the child accounts of the parent account.
     *
     * @param parentAccount
     */
    public List<Account> getChildAccounts(final Account parentAccount);

    /**
     * Finds the shared accounts available for the user.
     *
     * @param userName
     */
    public List<Account> getSharedAccountsForUser(String userName);

    /**
     * Get the available shared accounts for the specified user.
     *
     * @param user
     */
    public List<Account> getSharedAccountsForUser(User user);

    /**
     * Finds the shared accounts a user has access to and otherwise matching filter parameters.
     *
     * @param user
     */
    public List<Account> getSharedAccountsForUser(User user, String includeSubAccounts, boolean searchNames, boolean searchNotes, boolean accountName);

    /**
     * Finds the accounts that have the attribute set to the given value.
     */
    public List<Account> getAccountsWithAttribute(String attributeName, String attributeValue);

    /**
     * Get the child accounts of the parent account that can be used by the user.
     *
     * @param user
     * @param parentAccount
     */
    public List<Account> getChildAccountsForUser(User user, Account parentAccount);

    // -------------------------------------------
    // Account transaction logs
    //-------------------------------------------

    /**
     * Get the AccountTransactionLog by transaction ID
     * @param transactionId the Id of the transaction
     */
    public AccountTransactionLog getTransactionById(long transactionId);

    /**
     * Delete an account transaction log.
     *
     * @param transactionLog
     */
    public void deleteTransactionLog(AccountTransactionLog transactionLog);

    /**
     * Updates the account settings from the template in a new transaction.
     *
     * @param accountId
     * @param template
     */
    public void updateSettingsTxn(final long accountId, final AccountUpdateTemplate template);

}
