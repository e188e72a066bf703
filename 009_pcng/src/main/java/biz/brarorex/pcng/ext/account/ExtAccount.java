package biz.brarorex.pcng.ext.account;

import biz.brarorex.pcng.domain.AccountTypeEnum;

/**
 * Base record of an account.
 *
 */
public interface ExtAccount
{
    /**
     * @return The type of account
     */
    AccountTypeEnum getAccountType();
    
    /**
	 * @return the balance
	 */
    Double getBalance();

	/**
	 * @param balance the balance to set
	 */
    void setBalance(Double balance);

	/**
	 * @return if the account is restricted from printing?
	 */
    Boolean isRestricted();

	/**
	 * @param restricted set if the account is restricted (should be blocked from printing)
	 */
    void setRestricted(Boolean restricted);
    
}
