/*
 * Declares the bridge to an external account provider. It chooses the provider class with its
 * parameters and looks up external user and shared accounts. Money moves through manual
 * adjustments, usage charges and refunds. It also reports the provider's capabilities, such as
 * shared account support and external denial, and whether given accounts may be used for a usage
 * log.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.UsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.account.ExtAccount;
import biz.brarorex.pcng.ext.account.ExtSharedAccount;
import biz.brarorex.pcng.ext.account.ExtUserAccount;

import java.util.Properties;

public interface ExtAccountManager
{

    /**
     * The provider is chosen by class name at runtime, with its settings passed as Properties.
     */
    void setProviderClassName(String className, Properties params);

    String getProviderClassName();

    String getProviderName();

    String safeGetProviderName();

    boolean isEnabled();

    /**
     * Get an {@link ExtUserAccount} for the given user name.
     *
     * @param userName name of user to return the account for
     */
    ExtUserAccount getExternalUserAccount(String userName);

    void updateExternalUserAccount(User user, Account userAccount);

    ExtAccount getMatchingExternalAccount(Account account);

    ExtSharedAccount getExternalSharedAccount(Account account);

    /** Used for manual adjustments */
    void adjustBalance(Account account, double value, String transactionDescription);

    void calculateAdjustedUsageCharge(Account account, Account sharedAccount, UsageLog usageLog);

    void chargeForUsage(Account fromAccount, Account toAccount, double value, UsageLog usageLog,
                        String transactionDescription);

    /**
     * Receives the accounts of the original charge rather than a new pair of accounts.
     */
    void refundUsage(Account originalFromAccount, Account originalToAccount, double value, UsageLog usageLog,
                     String description);

    boolean isAllowedToUseAccountsForUsage(User user, Account userAccount,
                                           Account sharedAccount, UsageLog usageLog);

    boolean supportsSharedAccounts();

    boolean requiresSharedAccountNameLookup();

    boolean supportsExternalDenial();

    boolean isAllowedForPrintUsage(Account userAccount, Account sharedAccount, UsageLog usageLog);

}
