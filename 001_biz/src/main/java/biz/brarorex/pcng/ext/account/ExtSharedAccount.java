package biz.brarorex.pcng.ext.account;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.util.ObjectUtils;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Concrete implementation of a External Shared Account as described in ExtAccount.
 */
public class ExtSharedAccount extends BaseExtAccount {

    /**
     * Name of the shared account.
     */
    private String _accountName;

    /**
     * The PIN to access the shared account.
     */
    private String _pin;

    /**
     * Account ID for the shared account. Together with the name it identifies the account in
     * equality checks.
     */
    protected String _extSharedAccountId;

    /**
     * Returns the account type (either User or Shared).
     */
    @Override
    public AccountTypeEnum getAccountType() {
        return AccountTypeEnum.SHARED;
    }

    public String getExtSharedAccountId() {
        return _extSharedAccountId;
    }

    public void setExtSharedAccountId(String extAccountId) {
        this._extSharedAccountId = extAccountId;
    }

    /**
     * The PIN is used to access the shared account.
     */
    public String getPin() {
        return _pin;
    }

    /**
     * The PIN is used to access the shared account.
     */
    public void setPin(String pin) {
        this._pin = pin;
    }

    /**
     * Returns the human friendly name of the shared account.
     */
    public String getAccountName() {
        return _accountName;
    }

    public void setAccountName(String accountName) {
        this._accountName = accountName;
    }

    /**
     * Only the account id and name decide equality; pin and balance are ignored. Because the check
     * uses instanceof, subclasses can compare equal to this class.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ExtSharedAccount)) {
            return false;
        }
        ExtSharedAccount acct2 = (ExtSharedAccount) obj;
        return new EqualsBuilder()
            .append(_extSharedAccountId, acct2._extSharedAccountId)
            .append(_accountName, acct2._accountName)
        .isEquals();        
    }

    /**
     * Hashes the same two fields as equals. Change both together or hashed collections will
     * misbehave.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
            .append(_extSharedAccountId)
            .append(_accountName)
            .toHashCode();
    }

    @Override
    public String toString() {
        // The pin is left out of the text.
        return ObjectUtils.createToStringBuilder(this)
            .append("acctId"   , _extSharedAccountId)
            .append("type"     , getAccountType().getName())
            .append("name"     , _accountName)
            .append("balance"  , _balance)
            .toString();
    }
}
