/*
 * Serves as the credit source manager when the siteServer profile is active, working only on local
 * account data reached through the AccountManager. External account sources, top-ups on demand,
 * transfers and refunds are not available here. Some methods only log at debug level and return
 * neutral values: a null denial reason, false, the unadjusted cost or zero external balance. Calls
 * that are not expected offline are logged at error level and change nothing. Charging and balance
 * adjustment go to static CreditSourceManagerImpl helpers, with null passed for the collaborators
 * this class does not hold. The three managers must be injected through the setters before any
 * charging, adjusting, lookup or balance method is called.
 */
package biz.brarorex.pcng.service.offline;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.UsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.CreditSourceManagerImpl;
import biz.brarorex.pcng.util.ErrorRecorder;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;

@Profile("siteServer")
public class CreditSourceManagerOffline implements CreditSourceManager {

    private static final Logger logger = LoggerFactory.getLogger(CreditSourceManagerOffline.class);

    /**
     * These three fields are set only by the setters at the end of the class and are read by the
     * local account, charging and balance paths.
     */
    private ConfigManager _configManager;
    private CreditUtilities _creditUtilities;
    private AccountManager _accountManager;


    @Nullable
    @Override
    public PrintDeniedReasonEnum applyExternalAccountFiltersIfRequired(final PrinterUsageLog printerUsageLog) {
        logger.debug("Not applying external account filters as offline");
        // No external filter is run, so no denial reason comes from external accounts.
        return null;
    }

    @Override
    public void syncUserWithExtAccount(final UserManager userManager, final String username, @Nullable final ErrorRecorder errorHandler) {
        //no operation
    }

    @Override
    public void updateExtUserAccount(final User user, @Nullable final Account account) {
        //no operation
    }

    @Override
    public Account getSharedAccountByFullPin(final String fullPin, @Nullable final User forUser) {
        logger.debug("Unable to query external account source for pin {}, as offline.  "
                   + "Will search account database only.", fullPin);
        // Only the local account database is searched for the PIN; whatever the AccountManager
        // returns, including no match, is passed back unchanged.
        return _accountManager.getSharedAccountByFullPin(fullPin, forUser);
    }

    @Override
    public boolean isExternalAccountsEnabled() {
        logger.debug("External accounts are not enabled, as offline");
        return false;
    }

    @Override
    public double calculateAdjustedUsageChargeUsingExternalAccount(final PrinterUsageLog printerUsageLog) {
        logger.debug("Unable to adjust usage charge for job {} using external account, as offline.", printerUsageLog.getJobID());
        // The job's cost is returned unchanged; for example, a usage cost of 0.40 stays 0.40.
        return printerUsageLog.getUsageCost(); // i.e. unadjusted
    }

    @Override
    public boolean isAllowedToUseAccountsForUsageUsingExternalAccount(final PrinterUsageLog aUsage) {
        // Logged at error level because this path is not expected offline; false refuses use of
        // accounts through an external source.
        logger.error("Unexpected offline call to isAllowedToUseAccountsForUsageUsingExternalAccount - returning false");
        return false;
    }

    @Override
    public void setBalance(final Account account, final double newBalance, final AccountTransactionType transactionType, @Nullable final String comment) {
        // The balance stays as it was, and the caller gets no sign of this apart from the log
        // entry.
        logger.error("Unexpected offline call to setBalance - no action taken");
    }

    @Override
    public void setBalanceTxn(final long accountId, final double newBalance, final AccountTransactionType transactionType, @Nullable final String comment) {
        logger.error("Unexpected offline call to setBalanceTxn - no action taken");
    }

    @Override
    public void addCreditUpToLimit(final Account account, final double addAmount, final double limit,
                                   final AccountTransactionType transactionType, @Nullable final String comment) {
        logger.error("Unexpected offline call to addCreditUpToLimit - no action taken");
    }

    @Override
    public void addCreditUpToLimitTxn(final long accountId, final double addAmount, final double limit, final AccountTransactionType transactionType,
            @Nullable final String comment) {
        logger.error("Unexpected offline call to addCreditUpToLimitTxn - no action taken");
    }

    @Override
    public void syncExternalAccountBalance(final Account account,@Nullable final ErrorRecorder errorHandler) {
        //no operation
    }

    @Override
    public void syncExternalUserAccountBalance(final User user, @Nullable final ErrorRecorder errorHandler) {
        //no operation
    }

    @Override
    public void syncExternalUserAccountBalanceFromAccounts(final List<Account> accounts, @Nullable final ErrorRecorder errorHandler) {
        //no operation
    }

    @Override
    public void syncExternalAccountBalanceTxn(final long accountId, @Nullable final ErrorRecorder errorHandler) {
        //no operation
    }

    @Override
    public void chargeForUsage(final List<Account> chargedAccounts, final UsageLog job) {
        // The five nulls stand in for collaborators this class does not have; only the three
        // injected managers, the charged accounts and the job are passed to the shared charging
        // code.
        CreditSourceManagerImpl.chargeForUsage(_accountManager, _configManager, _creditUtilities, null, null, null, null, null, chargedAccounts, job);
    }

    @Override
    public void adjustBalance(final Account account, final double adjustment, final String comment) {
        // ADJUST is the transaction type used by default; the returned -1 is dropped because this
        // overload returns nothing.
        adjustBalance(account, adjustment, AccountTransactionType.ADJUST, comment);
    }

    @Override
    public long adjustBalance(final Account account, final double adjustment,
                              final AccountTransactionType transactionType, @Nullable final String comment) {
        // The single account and its adjustment are wrapped in two one-element lists, which line
        // up by position. The arguments are the same as in adjustBalanceForExtDevice, except that
        // no printer is given.
        CreditSourceManagerImpl.performBalanceAdjustment(_accountManager, _configManager, _creditUtilities, null, null, null, null, null,
                Lists.newArrayList(account), Lists.newArrayList(adjustment), transactionType, comment, null, true, null);
        // Callers must not treat the result as a real transaction id.
        return -1; // no transaction id when in this offline mode
    }

    @Override
    public long adjustBalanceTxn(final long accountId, final double adjustment, final AccountTransactionType transactionType,
                                 @Nullable final String comment) {
        // If no account has this id, the lookup gives null and the precondition throws
        // IllegalArgumentException naming the id, before any adjustment is attempted.
        final Account account = _accountManager.getAccountById(accountId); // Get the account!
        Preconditions.checkArgument(account != null, "account with id " + accountId + " does not exist");
        return adjustBalance(account, adjustment, transactionType, comment);
    }

    @Override
    public long adjustBalanceForExtDevice(final Account account, final double adjustment,
                                          final AccountTransactionType transactionType, final String comment, @Nullable final Printer printer) {
        // The printer, which may be null, is the only argument that differs from the plain
        // adjustBalance call.
        CreditSourceManagerImpl.performBalanceAdjustment(_accountManager, _configManager, _creditUtilities, null, null, null, null, null,
                Lists.newArrayList(account), Lists.newArrayList(adjustment), transactionType, comment, null, true,
                printer);
        return -1; // no transaction id currently when done in this offline mode
    }

    @Override
    public void adjustPrintUsageCostAndAdjustAccount(final PrinterUsageLog usage, final double newCost,
            final AccountTransactionType txnType, @Nullable final String comment) {
        // Neither the job's recorded cost nor any account balance changes.
        logger.debug("Skipping adjustment to print usage cost for job {}, as offline", usage.getJobID());
    }

    @Override
    public void transfer(final Account fromAccount,final Account toAccount, final double amount, final String comment) {
        // The accounts are written to the log; no funds move.
        logger.error("Unexpected offline call to transfer funds from {} to {} - no action taken", fromAccount, toAccount);
    }

    @Override
    public void refundPrintUsage(final PrinterUsageLog usage, final double refundAmount, final String comment, final boolean autoRefund) {
        // The usage stays charged; neither the refund amount nor the auto-refund flag is acted on.
        logger.error("Unexpected offline call to refundPrintUsage - no action taken");
    }

    @Override
    public void performAccountTopupIfRequired(final String userName, final List<Account> currentAccountChain, final double usageCost, final Map<String, String> variableMap) {
        // No top-up is made, so the account chain may still lack funds for the job's cost.
        logger.debug("Skipping account topup for user {}, cost {}, as offline", userName, usageCost);
    }

    @Override
    public Map<String, Double> lookUpExternalUserBalances(final User user) {
        logger.debug("No external balances are available for user {}, as offline", user.getUserName());
        // A new empty map is returned on each call.
        return new HashMap<String, Double>();
    }

    @Override
    public Double lookUpTotalInternalAndExternalUserBalance(final User user) {
        final Pair<Double, Double> balances = lookUpInternalAndExternalUserBalance(user);
        // External balance is always 0.0 here, so the total equals the internal balance; an
        // internal 12.50 gives 12.50.
        return balances.get0() + balances.get1();
    }

    @Override
    public Double lookUpTotalExternalUserBalance(final User user) {
        logger.debug("No external balances are available for user {}, as offline", user.getUserName());
        return 0.0;
    }

    @Override
    public Pair<Double, Double> lookUpInternalAndExternalUserBalance(final User user) {
        // Only the user's balance held in local accounts counts toward the pair.
        final double totalInternal = _accountManager.getTotalUserBalance(user);
        final double totalExternal = 0.0;
        logger.debug("lookUpInternalAndExternalUserBalance will only return internal balance {} as currently offline", totalInternal);
        return Pair.from(totalInternal, totalExternal);
    }

    @Override
    public CreditAndBalance syncExternalAccountsAndGetAvailableCreditAndBalance(final User user, final List<Account> accounts) {
        // Balance and credit come from the given accounts alone, and the external fields are set
        // to zero.
        final CreditAndBalance cnb = new CreditAndBalance();
        cnb.internalBalance = _accountManager.getTotalBalance(accounts);
        cnb.internalCredit = _accountManager.getAvailableCredit(accounts);
        cnb.externalBalance = 0.0;
        cnb.externalCredit = 0.0;
        // The result stays restricted only when every account is restricted, and an empty list
        // stays restricted. For [restricted, unrestricted], the flag turns false at the second
        // account and the loop stops there.
        cnb.restricted = true;
        for (final Account account : accounts) {
            if (!account.isRestricted()) {
                cnb.restricted = false;
                break;
            }
        }
        return cnb;
    }

    @Override
    public boolean allowBalanceAdjustment(final String userName, final List<Account> currentAccountChain, final double amount, final Map<String, String> variableMap) {
        // With no top-up on demand, the local balance policy alone decides whether the change is
        // allowed.
        final boolean allow = _accountManager.allowBalanceAdjustment(currentAccountChain, amount);
        logger.debug("top-up on demand not available as offline - using policy to decide allowBalanceAdjustment for user {} amount {}  is {}",
                     userName, amount, allow);
        return allow;
    }

    @Override
    public boolean allowBalanceAdjustment(@Nullable final String userId, final Set<Account> allAccounts, final Set<String> accountNames, final double amount) {
        // The set is copied into a list, so the order the policy sees follows the set's iteration
        // order.
        final boolean allow = _accountManager.allowBalanceAdjustment(Lists.newArrayList(allAccounts), amount);
        logger.debug("top-up on demand not available as offline - using policy to decide allowBalanceAdjustment for user {} amount {}  is {}",
                     userId, amount, allow);
        return allow;
    }
    
    // Service injectors

    public void setConfigManager(final ConfigManager configManager) {
        _configManager = configManager;
    }

    public void setCreditUtilities(final CreditUtilities creditUtilities) {
        _creditUtilities = creditUtilities;
    }
    
    public void setAccountManager(final AccountManager accountManager) {
        _accountManager = accountManager;
    }

}
