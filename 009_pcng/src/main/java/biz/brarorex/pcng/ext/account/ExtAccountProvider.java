package biz.brarorex.pcng.ext.account;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.UsageLog;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Properties;

/**
 * <p>
 * A provider needed to integrate to an external accounting/finance system. A
 * provider can be thought of like a client to the external system.
 * </p>
 * <p>
 * NOTE: The provider instance is NOT thread safe. i.e. it should only be used
 * by one thread at a time.
 * </p>
 * 
 */
public interface ExtAccountProvider
{
    /**
     * @return The capabilities of this provider instance
     */
    ProviderCapabilities getCapabilities();

    /**
     * @return name of the external provider
     */
    String getProviderName();

    /**
     * @param username
     *            logged on user who want to retrieve their account details
     * @return Account details for the user with the supplied username.
     *         Should NOT return any shared-account
     */
    ExtUserAccount getUserAccount(String username);

    /**
     * Send the user account data to the provider to store on the external
     * accounting system. Usually required by a provider that does not store
     * local accounts, or want to overwrite the existing values
     * 
     * @param cardIdentifier
     *            Identifier of the user
     * @param details
     *            Details to send through
     */
    void setUserAccountDetails(String cardIdentifier, ExtUserAccount details);

    /**
     * Will be called if a shared account is associated. A shared account can be
     * charged for the usage, but it is not a requirement that it can: i.e. it
     * can be 'fake'
     * 
     * @param account
     *            Account details for the shared account
     * @return Shared account details
     */
    ExtSharedAccount getSharedAccount(Account account);
    
    /**
     * Allow the PC user account details to be updated via the provider API.
     * The provider will receive the new balance and should save it to the backend 
     * if possible.
     * @param userName  user wanting account updated
     * @param newBalance new balance for the user
     * @param comment optional comment about why the adjustment was made
     * @return new balance of the user
     */
    Double adjustUserBalance(String userName, double newBalance, String comment);

    /**
     * Allow the PC shared account details to be updated via the provider API.
     * The provider will receive the new balance and should save it to the backend 
     * if possible.
     * @param sharedAccount account wanting to be adjusted
     * @param newBalance new balance for the account
     * @param comment optional comment about why the adjustment was made
     * @return new balance of the account
     */
    Double adjustSharedAccountBalance(ExtSharedAccount sharedAccount, double newBalance, String comment);
    
    /**
     * For the print usage, work out what the adjusted usage cost would be for the accounting system. 
     * i.e. the print est costs from the usage may need to be adjusted to what the real cost is on the external
     * accounting system.
     * If the provider does not support adjusted usage then it should return the printUsage.getUsageCost() value.
     * @param user External user associated with the user. Will not be null (will always be passed)
     * @param sharedAcct External shared account associated with the user. Could be null.
     * @param printUsage Calculated print usage log. The usageCost property must be populated
     * @return adjusted usage cost to calculate
     */
    double calculateAdjustedUsageCharge(ExtAccount user, ExtAccount sharedAcct, UsageLog printUsage); 
    
    /**
     * Determine if the user/shared account is allowed to use the account
     * @param user External user associated with the user.
     */
    boolean isAllowedToUseAccountsForUsage(ExtAccount user, ExtAccount sharedAcct, UsageLog usageDetails);

    /**
     * Charges the user and shared account with the specified usage details.
     * 
     * The provider must not throw an exception if the account cannot accommodate the charge. It is already assumed
     * that isAllowedToUseAccountsForUsage() has been called prior to this method, and it returned true.
     *
     * The provider is required to work out how to deduct usage costs itself. Implemented methods to change balances
     * (e.g. adjustUserBalance()) should be used in here if required.
     *  
     * @param user External user associated with the user.
     * @param sharedAcct External shared account associated with the user. Could be null.
     * @param usageDetails Details of the usage (i.e. pages etc. See ProviderCapabilities.isSupportsUsageTransactions()). Could be null.
     * @param comment comment about the charge
     */
    void chargeForUsage(ExtAccount user, ExtAccount sharedAcct, UsageLog usageDetails, String comment);

    /**
     *  Refund the usage that has ocurred. The external accounting system must handle the shared or personal
     *  account if present, and add the refund back into the balance.
     *  
     * @param externalUserAccount External user associated with the user.
     * @param externalSharedAccount External shared account associated with the user. Could be null.
     * @param adjustedCost final adjusted amount to refund
     * @param usageDetails Details of the usage (i.e. pages etc. See ProviderCapabilities.isSupportsUsageTransactions()). Could be null.
     * @param comment comment about the refund
     */
    void refundUsage(ExtAccount externalUserAccount, ExtAccount externalSharedAccount, double adjustedCost,
            UsageLog usageDetails, String comment);

    /**
     * Given the user acount, shared account and usage, check if they can proceed to print. I.e. have the funds
     * to successfully print the job, if not, return false?
     * 
     * @return Null if the method is not suppored. Otherwise whether the usage is allowed
     */
    Boolean allowForPrintUsage(ExtAccount externalUserAccount, ExtAccount externalSharedAccount,
            UsageLog usageDetails);

	/**
     * Initialises the ext account provider with the given configuration properties.
     */
    void initialize(Properties configProperties);


    /**
     * The provider capabilities
     */
    public static class ProviderCapabilities
    {
        /**
         * All capabilities default to false, so a provider that reports nothing is treated as
         * supporting none of them.
         */
        private boolean _supportsSharedAccounts = false;
        /**
         * When true, shared accounts are looked up by name rather than by ID. It goes over the
         * wire as shared-account-lookup-method "NAME".
         */
        private boolean _requiresSharedAccountNameLookup = false;
        
        /**
         * When false, calculateAdjustedUsageCharge is expected to return the usage's own cost
         * unchanged.
         */
        private boolean _supportsUsageCostAdjustments = false;
        /**
         * This tells the provider whether usage details are supplied to chargeForUsage and
         * refundUsage. Those methods must still cope with a null usage log.
         */
        private boolean _supportsUsageTransactions = false;
        
        /**
         * This matches setUserAccountDetails. When capabilities are read from a hashtable, it is
         * also switched on by the basic-user-details key.
         */
        private boolean _supportsSetUserDetails = false;
        
        /**
         * This gates allowForPrintUsage, which returns null instead of a decision when the feature
         * is unsupported.
         */
        private boolean _supportsAllowForPrintUsage = false;
        
		/**
		 * Check this before treating a null from allowForPrintUsage as a refusal.
		 */
		public boolean isSupportsAllowForPrintUsage()
		{
			return _supportsAllowForPrintUsage;
		}

		public void setSupportsAllowForPrintUsage(boolean supportsAllowForPrintUsage)
		{
			_supportsAllowForPrintUsage = supportsAllowForPrintUsage;
		}

		public boolean isSupportsSharedAccounts()
        {
            return _supportsSharedAccounts;
        }

        public void setSupportsSharedAccounts(boolean supportsSharedAccounts)
        {
            _supportsSharedAccounts = supportsSharedAccounts;
        }

        public boolean isRequiresSharedAccountNameLookup()
        {
            return _requiresSharedAccountNameLookup;
        }

        public void setRequiresSharedAccountNameLookup(boolean requiresSharedAccountNameLookup)
        {
            _requiresSharedAccountNameLookup = requiresSharedAccountNameLookup;
        }

        public boolean isSupportsUsageCostAdjustments()
        {
            return _supportsUsageCostAdjustments;
        }

        public void setSupportsUsageCostAdjustments(boolean supportsUsageCostAdjustments)
        {
            _supportsUsageCostAdjustments = supportsUsageCostAdjustments;
        }

        public boolean isSupportsUsageTransactions()
        {
            return _supportsUsageTransactions;
        }

        public void setSupportsUsageTransactions(boolean supportsUsageTransactions)
        {
            this._supportsUsageTransactions = supportsUsageTransactions;
        }
        
        /**
         * This is always false. It has no field or setter, and it is neither written to the
         * capabilities hashtable nor shown by toString.
         */
        public boolean isSupportWebCashierUsageTransactions()
        {
            return false;
        }

        public boolean isSupportsSetUserDetails()
        {
            return _supportsSetUserDetails;
        }

        public void setSupportsSetUserDetails(boolean supportsSetUserDetails)
        {
            _supportsSetUserDetails = supportsSetUserDetails;
        }

        @Override
        public String toString()
        {
            // The log labels here differ from the wire keys in capabilitiesToHashtable. For
            // example, the name lookup flag is shown as supportsSharedAccountNameLookup.
            return ObjectUtils.createToStringBuilder(this)
                .append("supportsSharedAccounts", this._supportsSharedAccounts)
                .append("supportsSharedAccountNameLookup", this._requiresSharedAccountNameLookup)
                .append("supportsUsageTrans", this._supportsUsageTransactions)
                .append("supportsUsageCostAdj", this._supportsUsageCostAdjustments)
                .append("supportsSetUserDetails", this._supportsSetUserDetails)
                .append("supportsAllowForPrintUsage", this._supportsAllowForPrintUsage)
                .toString();
        }
    }

}
