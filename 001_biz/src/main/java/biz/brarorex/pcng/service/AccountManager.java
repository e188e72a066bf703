package biz.brarorex.pcng.service;

import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionFilter;
import biz.brarorex.pcng.domain.AccountTransactionLog;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.AccountUpdateTemplate;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.PrintAccountSelectionMode;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * Account Manager.
 */
public interface AccountManager {

    /**
     * This may return null, so callers must check the result.
     */
    @Nullable
    Account getAccountById(long accountId);

    /**
     * Declared non-null, unlike getTemplateAccount(). Use this one where a template account must
     * exist.
     */
    Account createTemplateAccountIfRequired();

    @Nullable
    Account getTemplateAccount();

    long getSharedAccountLastModifiedTime();

    void updateSharedAccountLastModifiedTime();

    long createSharedParentAccountTxn(String parentAccountName);

    long createSharedSubAccountTxn(long parentLongId, String subAccountName);

    /**
     * Construct a shared account object with all relevant settings updated
     * according to template settings. Note security related settings aren't
     * updated.
     *
     * @param accountName the name of the account.
     *
     * @return non-null account instance
     */
    Account constructSharedAccountWithoutSecurity(String accountName);

    /**
     * @param sourceTemplate setting source
     * @param target         setting target
     * @return target
     */
    Account copySharedAccountSettings(Account sourceTemplate, Account target);

    /**
     * @param sourceTemplate setting source
     * @param target         setting target
     * @return target
     */
    Account copySharedAccountSettingsWithoutSecurity(Account sourceTemplate, Account target);

    /**
     * @param sourceTemplate setting source
     * @param target         setting target
     * @return target
     */
    Account copySharedAccountSecurity(Account sourceTemplate, Account target);

    /**
     * Calculate how each of a list of accounts should be adjusted for a given
     * operation.
     *
     * @param accounts         list of accounts to be adjusted.
     * @param adjAmount        the amount to adjustment by (positive for funds
     *                         added, negative for funds removed).
     * @return list of matching adjustments for each account in account list.
     */
    List<Double> calculateAdjustmentsForAccounts(List<Account> accounts, double adjAmount);

    /**
     * Query whether an adjustment (positive or negative) can be made to a list
     * of accounts given their individual settings (with regard to minimum
     * balance, maximum balance).
     *
     * @param accounts         list of accounts to be adjusted.
     * @param adjAmount        the amount to adjustment by (positive for funds
     *                         added, negative for funds removed).
     * @return true if ALL accounts in the list can be adjusted by the specified
     *         amount and false otherwise.
     */
    boolean allowBalanceAdjustment(List<Account> accounts, double adjAmount);

    /**
     * Return currently available credit on account (may be negative if
     * restrictions on minimum balance limit is set less than zero).The
     * restrictions imposed by the minimum and maximum balance are accounted for
     * by the amount returned.
     *
     * @param account  account to be queried.
     * @return account's currently available credit
     */
    double getAvailableCredit(Account account);

    /**
     * Return currently available credit on list of given accounts (may be
     * negative if restrictions on minimum balance limit is set less than zero).
     * The accounts listed may or may not be from an overdraft/debit chain. The
     * restrictions imposed by the smallest minimum balance and largest maximum
     * balance of the accounts in the chain are accounted for by the amount
     * returned.
     *
     * @param accounts list of accounts to be queried.
     * @return cumulative available credit for selected accounts
     */
    double getAvailableCredit(List<Account> accounts);

    /**
     * Note: This should ONLY be used for warning messages!! Return currently
     * available credit on list of given accounts (may be negative if the credit
     * is negative, i.e balance > limit). The accounts listed may or may not be
     * from an overdraft/debit chain. The restrictions imposed by the smallest
     * minimum balance and largest maximum balance of the accounts in the chain
     * are accounted for by the amount returned.
     *
     * @param accounts list of accounts to be queried.
     * @return cumulative available credit for selected accounts
     */
    double getAvailableCreditIncludeNegative(List<Account> accounts);

    /**
     * Return total currently available balance for list of accounts.
     * @param accounts list of accounts to be queried.
     * @return cumulative available balance for selected accounts
     */
    double getTotalBalance(List<Account> accounts);

    /**
     * Return the total balance for all available accounts for a user.
     *
     * @param user the user
     * @return the total balance
     */
    double getTotalUserBalance(User user);

    /**
     * Return the total available credit for all available accounts for a user.
     *
     * @param user the user
     * @return the total available credit
     */
    double getTotalUserAvailableCredit(User user);

    boolean userCanChargeToAccount(User user, Account account);

    AccountTypeEnum getUserAccountTypeForOtherPayments();

    AccountTypeEnum getUserAccountTypeForTopupCards();

    AccountTypeEnum getUserAccountTypeForPaymentGateways();

    AccountTypeEnum getUserAccountTypeForTransfers();

    /**
     * Gets the account used for payment gateway related transactions for the
     * specified user.
     *
     * @param user the user.
     *
     * @return the payment account for the user or null if there is no payment
     *         account
     */
    @Nullable
    Account getUserAccountForPaymentGateways(User user);

    /**
     * Gets the account used for payment related transactions for the specified
     * user.
     *
     * @param user the user.
     *
     * @return the payment account for the user or null if there is no payment
     *         account
     */
    @Nullable
    @Deprecated
    Account getUserAccountForPayments(User user);

    /**
     * Gets the overdraft amount authorised on the account.
     *
     * @param account the account to retrieve overdraft for
     * @return the overdraft amount authorised on the account
     */
    double getAccountOverdraft(Account account);

    /**
     * Gets whether multiple personal accounts are enabled
     * @return Whether multiple personal accounts are enabled
     */
    boolean isMultiplePersonalAccountsEnabled();

    /**
     * The subject and body overrides may be null. The parameter map is not annotated as nullable.
     */
    void sendLowBalanceNotificationIfRequired(
            final double adjustBy,
            final double balance,
            final List<Account> accounts,
            final User user,
            @Nullable final String overrideSubject,
            @Nullable final String overrideBody,
            final Map<String, Object> parameters);

    void saveAccount(Account account);

    void saveAndSyncParentChildAccounts(Account account);

    /**
     * Deletion is by ID, in two forms: with and without the Txn suffix.
     */
    void deleteAccount(long accountId);

    void deleteAccountTxn(long accountId);

    /**
     * Gets the first account of the specified type named accountTypeName for a user
     *
     * @param accountTypeName The account type name.
     * @param accountType the type of account to return
     * @return The account.
     */
    @Nullable
    Account getUserAccount(String accountTypeName, AccountTypeEnum accountType);


    /**
     * Get the subaccount of the given type either directly associated with the user or via group
     * assignment.
     *
     * @param user the {@link User} to query for
     * @param accountType the type of account to return
     * @return the matching account, or null if there is none
     */
    @Nullable
    Account getUserAccount(User user, AccountTypeEnum accountType);

    /**
     * Get all the subaccounts either directly associated with the user or via group
     * assignment.
     *
     * @param user the user
     * @return the list of all subaccounts either directly associated with the
     *         user or via group assignment
     */
    List<Account> getUserAccounts(User user);

    /**
     * Get all the subaccounts either directly associated with the user or via group
     * assignment.
     *
     * @param user the {@link User} to query for
     * @param accountTypes list of accountTypes to return
     * @return the list of subaccounts either directly associated with the user or via group
     */
    List<Account> getUserAccounts(User user, List<AccountTypeEnum> accountTypes);

    List<Group> getGroupsForAccount(Account account);

    List<User> getUsersForAccount(Account account);

    /**
     * the account name depending on the account type
     * @param accountType the account type to be determined
     * @return the account name
     */
    String getUserAccountName(AccountTypeEnum accountType);

    /**
     * the account type depending on user account name
     * @param name the user account name
     * @return the account type
     */
    @Nullable
    AccountTypeEnum getUserAccountType(String name);

    IPropertySelectionModel getAccountTypeSelectionModel(boolean selectAll, Locale locale);

    int countTransactions(AccountTransactionFilter filter);

    /**
     * Use the same filter as countTransactions so that the total and the pages of results agree.
     */
    List<AccountTransactionLog> getTransactions(AccountTransactionFilter filter, int firstResult,
        int maxResults, @Nullable String sortColumn, boolean searchAscending);

    /**
     * Rows are untyped Object arrays, so any change to their columns has to be matched by every
     * caller that reads them.
     */
    List<Object[]> getTransactionSummaryByTransactionType(AccountTransactionFilter filter);

    List<Object[]> getTransactionSummaryByGroupByUserByTransactionType(
            AccountTransactionFilter selectedFilter);

    List<Object[]> getDeviceTransactionSummary(AccountTransactionFilter filter);

    Double[] getClosingBalanceHistory(User user, int ndays);

    /**
     * @param accountOwnerName name of the account owner if know, otherwise null
     * @param searchTerm optionally filter accounts by name
     * @param returnMatchingSubAccounts set to True to return matching sub-accounts, False otherwise
     * @param firstResult index of the first result to return
     * @param maxResults return no more than maxResults
     * @return return list of shared accounts matching search criteria
     */
    List<Account> findSharedAccounts(final String accountOwnerName, @Nullable final String searchTerm, final boolean returnMatchingSubAccounts, int firstResult, int maxResults);

    /**
     * Rename a shared account - this needs to be available as part of the
     * account manager since the account name is constructed by this method
     * and so it deals with all the synchronization required.
     *
     * @param account the account
     * @param oldName old name
     * @param newName new name
     * @return the renamed account
     */
    public Account renameSharedAccount(Account account, String oldName, String newName);

    /**
     * @param filter optional filtering of the shared accounts
     * @param search optionally filter accounts by name
     * @param returnMatchingSubAccounts set to True to return matching sub-accounts, False otherwise
     * @param firstResult index of the first result to return
     * @param maxResults return no more than maxResults
     * @return return list of shared parent accounts matching search criteria
     */
    List<Account> findSharedAccounts(@Nullable final SharedAccountFilter filter, @Nullable final String search, final boolean returnMatchingSubAccounts, final int firstResult, final int maxResults);

    int countSharedAccounts(SharedAccountFilter filter);

    List<Account> getTopLevelAccounts();

    List<Account> getSharedSubAccounts();

    List<Account> getChildAccounts(final Account parentAccount);

    boolean checkSharedAccountNameForUniqueness(final Account sharedAccount);

    boolean checkPinForUniqueness(final Account sharedAccount);

    @Nullable
    Account getSharedAccountByName(final String definedAccountName,final @Nullable String parentAccountName);

    /**
     * This overload adds a nullable list of shared account IDs to the lookup by name.
     */
    @Nullable
    Account getSharedAccountByName(final String definedAccountName,final @Nullable String parentAccountName, @Nullable List<Long> sharedAccountIds);

    /**
     * The returned list itself may be null, not just empty.
     */
    @Nullable List<Account> getParentChildAccountsByParentNames(List<String> sharedAccountNames);

    @Nullable
    Account getSharedAccountByPin(final String sharedAccountName, final String accountPin, final @Nullable User owner);

    /**
     * This overload adds a nullable list of shared account IDs to the lookup by PIN.
     */
    @Nullable
    Account getSharedAccountByPin(final String sharedAccountName, final String accountPin, final @Nullable User owner, @Nullable List<Long> sharedAccountIds);

    @Nullable
    Account getSharedAccountByFullPin(final String fullAccountPin, final @Nullable User owner);

    @Nullable
    Account getSharedAccountById(long sharedAccountId);

    List<Account> getSharedAccountsForUser(String userName);

    List<Account> getSharedAccountsForUser(User user);

    /**
     * Delegates with exactMatch set to false, no ID list, and -1 for both firstResult and
     * maxResults. The other flags are passed on in the order they are declared.
     */
    default List<Account> getSharedAccountsForUser(User user, @Nullable String accountNameSearch,
                                                   boolean startsWithSearch,
                                                   boolean searchAndReturnParentsOnly, boolean alsoSearchPinCode,
                                                   boolean ignoreAccountMode, boolean sortRecentAccountsAtTop) {

        return getSharedAccountsForUser(user, accountNameSearch, startsWithSearch, searchAndReturnParentsOnly, false,
                                        alsoSearchPinCode, ignoreAccountMode, sortRecentAccountsAtTop, null, -1, -1);
    }

    /**
     * Eleven positional arguments, nine of them booleans or nullable. Check the order at every
     * call site, since mixed-up flags still compile.
     */
    List<Account> getSharedAccountsForUser(User user, @Nullable String searchTerm, boolean returnMatchingSubAccounts,
            boolean returnParentsOnly, boolean exactMatch, boolean alsoMatchAccountPins, boolean allowAllAccounts,
            boolean sortByLastUsedOnTop, @Nullable List<Long> sharedAccountIds, int firstResult, int maxResults);

    List<Account> getSharedAccountsForUser(long userId, @Nullable String searchTerm, int maxSearchResult);

    List<Account> getAccountsWithAttribute(final String attributeName, final String attributeValue);

    List<Account> getChildAccountsForUser(User user, Account selectedParentAccount);

    Optional<AccountTransactionLog> getTransactionById(long id);

    void linkAccountToGroup(Account account, Group group);

    void unlinkAccountToGroup(Account account, Group group);

    void linkAccountToGroupTxn(long accountLongId, long groupLongId);

    void unlinkAccountToGroupTxn(long accountLongId, long groupLongId);

    void linkAccountToUser(Account account, User user);

    void unlinkAccountToUser(Account account, User user);

    void linkAccountToUserTxn(long accountLongId, long userLongId);

    /**
     * Unlike the other link and unlink methods by ID, this one has a form without the Txn suffix.
     */
    void linkAccountToUser(long accountLongId, long userLongId);

    void unlinkAccountToUserTxn(long accountLongId, long userLongId);

    void flushAndClearSession();

    void clearSession();

    void updateSettingsTxn(long accountId, AccountUpdateTemplate template);

    PrintAccountSelectionMode resolveAccountSelectionOptions(final User owner, final @Nullable Printer printer, final boolean preselectAccount);

    AccountInvoiceOption getAccountInvoiceOption(long accountId);

    /**
     * Carries the account and whether it now has credit available.
     */
    class AccountHasAvailableCreditChangedEvent extends SystemEventManager.SystemEvent {

        /**
         * A fixed serialVersionUID keeps already serialized events readable after class changes.
         * Changing it breaks their deserialization.
         */
        private static final long serialVersionUID = -3136480197220222414L;

        private final Account _account;

        private final boolean _hasCreditAvailable;

        /**
         * Constructor.
         *
         * @param source the source generating the system event
         * @param account the account the credit change applies to
         * @param hasCreditAvailable true if credit is available, otherwise false
         */
        public AccountHasAvailableCreditChangedEvent(final Object source, final Account account, final boolean hasCreditAvailable) {
            super(source);

            _account = account;
            _hasCreditAvailable = hasCreditAvailable;
        }

        /**
         * Gets _account.
         * @return Returns the _account.
         */
        public Account getAccount() {
            return _account;
        }

        /**
         * Gets _hasCreditAvailable.
         * @return Returns the _hasCreditAvailable.
         */
        public boolean hasCreditAvailable() {
            return _hasCreditAvailable;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this)
                    .append("account", _account)
                    .append("hasCreditAvailable", _hasCreditAvailable)
                    .toString();
        }
    }
}
