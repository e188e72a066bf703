/*
 * Declares the account-money operations used around print charging: applying external account
 * filters to a usage log, syncing users and balances with external credit sources, setting,
 * adjusting and transferring balances, refunding usage, and reading internal and external credit.
 * Several operations come in pairs where the Txn-suffixed form takes a numeric account id instead
 * of an Account object.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.UsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.util.ErrorRecorder;
import biz.brarorex.pcng.util.tuple.Pair;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public interface CreditSourceManager {
    @Nullable PrintDeniedReasonEnum applyExternalAccountFiltersIfRequired(final PrinterUsageLog log);
    /**
     * Takes the UserManager from the caller along with the username, and the ErrorRecorder
     * argument may be null.
     */
    void syncUserWithExtAccount(UserManager userManager, final String username, @Nullable ErrorRecorder er);
    void updateExtUserAccount(User user, @Nullable Account account);
    @Nullable Account getSharedAccountByFullPin(String pin, @Nullable User user);
    boolean isExternalAccountsEnabled();
    double calculateAdjustedUsageChargeUsingExternalAccount(PrinterUsageLog log);
    boolean isAllowedToUseAccountsForUsageUsingExternalAccount(PrinterUsageLog log);
    /**
     * Takes the target balance itself as newBalance, whereas the adjustBalance methods take an
     * amount; setBalanceTxn below is the same call keyed by account id.
     */
    void setBalance(final Account account, final double newBalance,
                    final AccountTransactionType txnType, @Nullable final String txnRef);
    void setBalanceTxn(long accountId, double newBalance, AccountTransactionType txnType,
                       @Nullable String txnRef);
    void addCreditUpToLimit(final Account account,
                            final double credit, final double limit,
                            final AccountTransactionType txnType, @Nullable final String txnRef);
    void addCreditUpToLimitTxn(long accountId, double credit, double limit,
                               AccountTransactionType txnType, @Nullable String txnRef);
    /**
     * Four sync entry points cover one account, one user, a list of accounts and an account id,
     * and each accepts a null ErrorRecorder.
     */
    void syncExternalAccountBalance(Account account, @Nullable ErrorRecorder er);
    void syncExternalUserAccountBalance(User user, @Nullable ErrorRecorder er);
    void syncExternalUserAccountBalanceFromAccounts(List<Account> accounts, @Nullable ErrorRecorder er);
    void syncExternalAccountBalanceTxn(long id, @Nullable ErrorRecorder er);
    void chargeForUsage(List<Account> internalAccounts, UsageLog usageLog);

    /**
     * Older overload that records a free-text comment and returns nothing; the overload below
     * takes a transaction type and a nullable reference and returns a long.
     */
    @Deprecated
    void adjustBalance(final Account account, final double amount, final String comment);

    long adjustBalance(final Account account, double amount,
                       AccountTransactionType txnType, @Nullable String txnRef);

    long adjustBalanceTxn(final long id, double amount,
                          AccountTransactionType txnType, @Nullable String txnRef);

    long adjustBalanceForExtDevice(final Account account, final double amount,
                       final AccountTransactionType txnType,
                       final String txnComment, @Nullable final Printer printer);

    void adjustPrintUsageCostAndAdjustAccount(final PrinterUsageLog usageLog, double cost,
                                              AccountTransactionType txnType, @Nullable String txnRef);

    void transfer(final Account from, final Account to, final double amount, String comment);

    void refundPrintUsage(final PrinterUsageLog usage, final double proportion, final String notes, final boolean doCredit);
    void performAccountTopupIfRequired(final String username, List<Account> accounts,
                                       double amount, Map<String, String> authCache);

    /**
     * @return external credit balances for all external credit sources for the user.
     * this is NULL if we don't have external credit support
     */
    @Nullable
    Map<String, Double> lookUpExternalUserBalances(User user);

    /**
     *@return Returns the aggregate of the user's internal credit and credit from external credit sources.
     */
    Double lookUpTotalInternalAndExternalUserBalance(User user);

    Double lookUpTotalExternalUserBalance(User user);

    /**
     * @return external and internal credit for user.
     */
    Pair<Double, Double> lookUpInternalAndExternalUserBalance(User user);

    /**
     * Returns its result in the CreditAndBalance holder declared below, which splits balance and
     * credit into internal and external parts.
     */
    CreditAndBalance syncExternalAccountsAndGetAvailableCreditAndBalance(User user, List<Account> accounts);

    boolean allowBalanceAdjustment(final String username, final List<Account> accounts,
                                   final double amount,
                                   final Map<String, String> properties);
    /**
     * In this overload the account name may be null, and the accounts and references come as sets
     * rather than as a username, list and properties map.
     */
    boolean allowBalanceAdjustment(@Nullable final String account, Set<Account> accountList, Set<String> referenceList, double amount);

    /**
     * Mutable holder with public fields; any field left unset keeps the Java default of zero or
     * false, so a reader can't tell an unset value from a real zero.
     */
    class CreditAndBalance{
        public double internalBalance;
        public double externalBalance;
        public double internalCredit;
        public double externalCredit;
        public boolean restricted;
    }
}
