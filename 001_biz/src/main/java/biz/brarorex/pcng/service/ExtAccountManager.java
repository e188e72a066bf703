/*
 * Declares the contract for handing account work to an external account provider. It covers
 * choosing the provider class and its properties, finding the external user or shared account that
 * matches a local account, and charging, refunding or adjusting balances for usage. The support
 * flags let callers ask which features the provider offers. Several lookups are annotated as
 * nullable, so callers must handle the case where no external account matches.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.UsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.account.ExtAccount;
import biz.brarorex.pcng.ext.account.ExtSharedAccount;
import biz.brarorex.pcng.ext.account.ExtUserAccount;

import java.util.Properties;

import javax.annotation.Nullable;

public interface ExtAccountManager {

    /**
     * The provider class name is nullable and is passed together with a Properties object for that
     * provider.
     */
    void setProviderClassName(
        @Nullable String providerClassName,
        Properties providerProperties
    );

    String getProviderClassName();

    @Nullable
    String getProviderName();

    /**
     * Unlike getProviderName, this variant carries no nullable annotation.
     */
    String safeGetProviderName();

    boolean isEnabled();

    @Nullable
    ExtUserAccount getExternalUserAccount(String userName);

    void updateExternalUserAccount(
        User userToUpdate,
        @Nullable Account updatedAccount
    );

    @Nullable
    ExtAccount getMatchingExternalAccount(final Account account);

    @Nullable
    ExtSharedAccount getExternalSharedAccount(final Account account);

    void adjustBalance(
        final Account account,
        final double amount,
        final String context
    );

    void calculateAdjustedUsageCharge(
        final Account account,
        final Account sharedAccount,
        final UsageLog usageLog
    );

    void chargeForUsage(
        final Account account,
        final Account sharedAccount,
        final double charge,
        final UsageLog usageLog,
        final String context
    );

    /**
     * Here the context is nullable, while chargeForUsage leaves its context unannotated.
     */
    void refundUsage(
        final Account account,
        final Account sharedAccount,
        final double charge,
        final UsageLog usageLog,
        final @Nullable String context
    );

    boolean isAllowedToUseAccountsForUsage(
        final Account originalAccount,
        final Account sharedAccount,
        final UsageLog usageLog
    );

    boolean supportsSharedAccounts();

    boolean requiresSharedAccountNameLookup();

    boolean supportsExternalDenial();

    boolean isAllowedForPrintUsage(
        Account account,
        Account sharedAccount,
        UsageLog usageLog
    );

}
