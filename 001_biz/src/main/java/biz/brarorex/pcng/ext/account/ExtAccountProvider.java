/*
 * Declares the operations an external account provider offers for balances and usage. A provider
 * is set up from Properties, names itself, looks up user and shared accounts, adjusts balances,
 * and prices, checks, charges and refunds usage, with transaction numbers passed to charges and
 * refunds. ProviderCapabilities is a mutable holder of boolean feature flags and is the type
 * getCapabilities returns.
 */
package biz.brarorex.pcng.ext.account;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.UsageLog;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Properties;

public interface ExtAccountProvider {

  void initialize(Properties props);

  String getProviderName();

  ExtUserAccount getUserAccount(String userName);

  void setUserAccountDetails(String userName, ExtUserAccount userAccount);

  ExtSharedAccount getSharedAccount(Account sharedAccount);

  Double adjustSharedAccountBalance(ExtSharedAccount sharedAccount, double amount,
      String description);

  Double adjustUserBalance(String userName, double amount, String description);

  /**
   * Returns a primitive double, so unlike the boxed Double and Boolean results of the adjust
   * methods and allowForPrintUsage it cannot be null.
   */
  double calculateAdjustedUsageCharge(ExtAccount userAccount, ExtAccount sharedAccount,
      UsageLog usageLog);

  boolean isAllowedToUseAccountsForUsage(
      ExtAccount userAccount, ExtAccount sharedAccount, UsageLog usageLog);

  void chargeForUsage(ExtAccount userAccount,
      ExtAccount sharedAccount, UsageLog usageLog, String transactionNumber);

  void refundUsage(ExtAccount userAccount, ExtAccount sharedAccount, double amount,
      UsageLog usageLog, String transactionNumber);

  Boolean allowForPrintUsage(ExtAccount userAccount, ExtAccount sharedAccount,
      UsageLog usageLog);

  ProviderCapabilities getCapabilities();

  /**
   * Being nested in an interface, this class is implicitly public and static, so it can be created
   * without a provider instance.
   */
  static class ProviderCapabilities {

    /**
     * Each flag is a primitive that starts false, so a new instance advertises no features until
     * its setters are called.
     */
    private boolean _supportsSharedAccounts;
    private boolean _requiresSharedAccountNameLookup;
    private boolean _supportsUsageCostAdjustments;
    private boolean _supportsUsageTransactions;
    private boolean _supportsSetUserDetails;
    private boolean _supportsAllowForPrintUsage;

    public boolean isSupportsAllowForPrintUsage() {
      return _supportsAllowForPrintUsage;
    }

    public void setSupportsAllowForPrintUsage(boolean supportsAllowForPrintUsage) {
      this._supportsAllowForPrintUsage = supportsAllowForPrintUsage;
    }

    public boolean isSupportsSharedAccounts() {
      return _supportsSharedAccounts;
    }

    public void setSupportsSharedAccounts(final boolean supportsSharedAccounts) {
      _supportsSharedAccounts = supportsSharedAccounts;
    }

    public boolean isRequiresSharedAccountNameLookup() {
      return _requiresSharedAccountNameLookup;
    }

    public void setRequiresSharedAccountNameLookup(final boolean requiresSharedAccountNameLookup) {
      _requiresSharedAccountNameLookup = requiresSharedAccountNameLookup;
    }

    public boolean isSupportsUsageCostAdjustments() {
      return _supportsUsageCostAdjustments;
    }

    public void setSupportsUsageCostAdjustments(final boolean supportsUsageCostAdjustments) {
      _supportsUsageCostAdjustments = supportsUsageCostAdjustments;
    }

    public boolean isSupportsUsageTransactions() {
      return _supportsUsageTransactions;
    }

    public void setSupportsUsageTransactions(boolean supportsUsageTransactions) {
      _supportsUsageTransactions = supportsUsageTransactions;
    }

    /**
     * Always false, with no backing field or setter, so it cannot be switched on through this
     * class and is left out of toString.
     */
    public boolean isSupportWebCashierUsageTransactions() {
      return false;
    }
    
    public boolean isSupportsSetUserDetails() {
      return _supportsSetUserDetails;
    }

    public void setSupportsSetUserDetails(boolean supportsSetUserDetails) {
      _supportsSetUserDetails = supportsSetUserDetails;
    }

    @Override
    public String toString() {
      // The name-lookup flag is printed under the label supportsSharedAccountNameLookup, while its
      // field and accessors use the word requires.
      return ObjectUtils.createToStringBuilder(this)
          .append("supportsSharedAccounts", _supportsSharedAccounts)
          .append("supportsSharedAccountNameLookup", _requiresSharedAccountNameLookup)
          .append("supportsUsageTrans", _supportsUsageTransactions)
          .append("supportsUsageCostAdj", _supportsUsageCostAdjustments)
          .append("supportsSetUserDetails", _supportsSetUserDetails)
          .append("supportsAllowForPrintUsage", _supportsAllowForPrintUsage)
          .toString();
    }
  }
}
