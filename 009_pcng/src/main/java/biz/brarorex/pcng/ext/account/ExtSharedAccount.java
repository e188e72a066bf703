/*
 * Represents a shared account identified by an external id, with an optional pin and a display
 * name on top of the inherited balance and restricted flag. ExtAccountUtils converts it to and
 * from a Hashtable.
 */
package biz.brarorex.pcng.ext.account;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.util.ObjectUtils;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ExtSharedAccount extends BaseExtAccount
{
    /** External account ID. Required */
    protected String _extSharedAccountId;
    /**
     * Kept out of toString, which lists only the id, type, name and balance.
     */
    private String _pin;
    
    // Below are informational items that may not be required. Provided just for
    // completeness
    private String _accountName;

    
    /**
     * Always SHARED; ExtAccountUtils casts any non-USER account to this class, based on this
     * value.
     */
    public AccountTypeEnum getAccountType()
    {
        return AccountTypeEnum.SHARED;
    }

    /**
	 * @return the extSharedAccountId
	 */
	public String getExtSharedAccountId() {
		return _extSharedAccountId;
	}

	/**
	 * @param extAccountId the extSharedAccountId to set
	 */
	public void setExtSharedAccountId(String extAccountId) {
		_extSharedAccountId = extAccountId;
	}

	public String getPin()
    {
        return _pin;
    }

    public void setPin(String pin)
    {
        _pin = pin;
    }

	/**
	 * @return the accountName
	 */
	public String getAccountName() {
		return _accountName;
	}

	/**
	 * @param accountName the accountName to set
	 */
	public void setAccountName(String accountName) {
		_accountName = accountName;
	}

    /**
     * Equality uses only the external id and the account name, so two accounts that differ in pin,
     * balance or restricted flag are still equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }

        if (!(obj instanceof ExtSharedAccount))
        {
            return false;
        }

        ExtSharedAccount acct2 = (ExtSharedAccount) obj;

        return new EqualsBuilder().append(this._extSharedAccountId, acct2._extSharedAccountId).append(
                this._accountName, acct2._accountName).isEquals();
    }

    /**
     * Hashes the same two fields that equals compares, so equal accounts always get equal hash
     * codes in hashed collections.
     */
    @Override
    public int hashCode()
    {
        return new HashCodeBuilder().append(this._extSharedAccountId).append(
                this._accountName).toHashCode();
    }

    /**
     * Lists the id, type, name and balance; the pin and restricted flag are left out.
     */
    @Override
    public String toString()
    {
        return ObjectUtils.createToStringBuilder(this)
            .append("acctId", this._extSharedAccountId)
            .append("type", this.getAccountType().getName())
            .append("name", this._accountName)
            .append("balance", this._balance)
            .toString();
    }
}
