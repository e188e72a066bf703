/*
 * Holds one user's account data from an external account source as nullable properties that are
 * set and read through plain accessors, with the account type fixed to USER. Identity rests only
 * on the user name: equals and hashCode both use _userName alone, so two objects that differ in
 * balance, card number or charge flags still compare equal and share a hash bucket. toString
 * reports type, name, balance and card number.
 */
package biz.brarorex.pcng.ext.account;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.util.ObjectUtils;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

//****************************************************************************
/**
 * User account details held by an external account source.
 */
public class ExtUserAccount extends BaseExtAccount
{
    public static final String CHARGE_SHARED = "SHARED";
    public static final String CHARGE_PERSONAL = "PERSONAL";

    private String _userName;

	/**
	 * Boolean wrappers keep "not set" (null) apart from false, and a caller that unboxes one of
	 * them while it is null gets a NullPointerException.
	 */
	private java.lang.Boolean _enabled;
	private java.lang.String _fullName;
	private java.lang.String _cardNumber;
	private java.lang.Boolean _canChargePersonalAcct;
	private java.lang.Boolean _canChargeSharedAcct;
	private java.lang.String _selectSharedAccountChargeAction;
	private java.lang.String _autoChargeSharedAccountId;
	private java.lang.String _autoChargeSharedAccountName;

    /**
     * Get accountType
     */
	public AccountTypeEnum getAccountType()
	{
	    // Constant regardless of field values, so toString labels every instance of this class as
	    // the USER type.
	    return AccountTypeEnum.USER;
	}
	
	public java.lang.String getCardNumber()
	{
		return _cardNumber;
	}
	public void setCardNumber(java.lang.String cardNumber)
	{
		this._cardNumber = cardNumber;
	}
	
	public java.lang.Boolean getEnabled()
	{
		return _enabled;
	}
	public void setEnabled(java.lang.Boolean enabled)
	{
		this._enabled = enabled;
	}
	
	public java.lang.String getFullName()
	{
		return _fullName;
	}
	public void setFullName(java.lang.String fullName)
	{
		this._fullName = fullName;
	}
	
    public Boolean isCanChargePersonalAcct() {
        return _canChargePersonalAcct;
    }
    public void setCanChargePersonalAcct(Boolean chargeToPersonal) {
        this._canChargePersonalAcct = chargeToPersonal;
    }
    
    public Boolean isCanChargeSharedAcct() {
        return _canChargeSharedAcct;
    }
    public void setCanChargeSharedAcct(Boolean chargeToShared) {
        this._canChargeSharedAcct = chargeToShared;
    }
    
    public String getSelectSharedAccountChargeAction() {
        return _selectSharedAccountChargeAction;
    }
    public void setSelectSharedAccountChargeAction(String selectSharedAccountChargeAction) {
        this._selectSharedAccountChargeAction = selectSharedAccountChargeAction;
    }

	public java.lang.String getUserName()
	{
		return _userName;
	}
	public void setUserName(java.lang.String userName)
	{
		this._userName = userName;
	}
	
    public boolean equals(Object obj)
    {
        if (obj == null) { return false; }
        // The instanceof test also accepts subclass instances, so a subclass with the same user
        // name is equal to this one.
        if (!(obj instanceof ExtUserAccount)) { return false; }
        
        ExtUserAccount acct2 = (ExtUserAccount)obj;
        // EqualsBuilder treats two null references as equal, so two accounts whose user names are
        // both unset are equal.
        return new EqualsBuilder()
            .append(_userName, acct2._userName)
            .isEquals();
    }
	
	public java.lang.String getAutoChargeSharedAccountId() {
        return _autoChargeSharedAccountId;
    }
    public void setAutoChargeSharedAccountId(
            java.lang.String autoChargeSharedAccountId) {
        this._autoChargeSharedAccountId = autoChargeSharedAccountId;
    }
    public java.lang.String getAutoChargeSharedAccountName() {
        return _autoChargeSharedAccountName;
    }
    public void setAutoChargeSharedAccountName(
            java.lang.String autoChargeSharedAccountName) {
        this._autoChargeSharedAccountName = autoChargeSharedAccountName;
    }
    
    public int hashCode()
    {
        // Hashes the same single field that equals compares, which keeps equal objects on equal
        // hash codes; a null name gives one fixed value.
        return new HashCodeBuilder().append(_userName).toHashCode();
    }

    public String toString()
    {
        // _balance is inherited from the base class; full name, the charge flags and the
        // auto-charge account are left out of the text.
        return ObjectUtils.createToStringBuilder(this)
            .append("type", getAccountType().getName())
            .append("name", _userName).append("balance", _balance)
            .append("cardNo", _cardNumber)
            .toString();
    }
}
