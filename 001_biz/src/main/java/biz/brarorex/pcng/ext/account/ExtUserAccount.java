package biz.brarorex.pcng.ext.account;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.util.ObjectUtils;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Concrete implementation of a External User Account as described in ExtAccount.
 */
public class ExtUserAccount extends BaseExtAccount {

    /**
     * Username for the user; identifies the account in equality checks.
     */
    private String _userName;

    /**
     * Used the indicate the enabled status of the account. 
     */
    private Boolean _enabled;

    /**
     * Optional full name of the user.
     */
    private String _fullName;

    /**
     * Card number used to identify the user.
     */
    private String _cardNumber;

    /**
     * Whether the user is able to use their individual (aka personal) account for charges.
     * Can be null.
     */
    private Boolean _canChargePersonalAcct;

    /**
     * Whether the user is able to use shared accounts for charges. Can be null.
     */
    private Boolean _canChargeSharedAcct;

    /**
     * How the default selection from the user's shared account charge list is populated.
     * Can be one of: SHARED, PERSONAL
     */
    private String _selectSharedAccountChargeAction;

    /**
     * Optional shared account to use for charging. Can be null or empty.
     */
    private String _autoChargeSharedAccountId;
    /**
     * An alternative to the id when shared accounts are looked up by name.
     * ExtAccountUtils.fromHashtable fills exactly one of the two.
     */
    private String _autoChargeSharedAccountName;


    // Valid values for setSelectSharedAccountChargeAction()
    /**
     * Set user account to charge to shared account by default for new print jobs
     */
    public static final String CHARGE_SHARED = "SHARED";
    /**
     * Set user account to charge to personal account by default for new print jobs 
     */
    public static final String CHARGE_PERSONAL = "PERSONAL";
    


    /**
     * Returns the account type (either User or Shared).
     */
    @Override
    public AccountTypeEnum getAccountType() {
        return AccountTypeEnum.USER;
    }

    /**
     * Returns the card number of the user, which may be blank.
     */
    public String getCardNumber() {
        return _cardNumber;
    }

    /**
     * Sets the card number for the user. Can be set to null or blank 
     */
    public void setCardNumber(String cardNumber) {
        // Stored as given. ExtAccountUtils.toHashtable trims it and leaves out blank values.
        this._cardNumber = cardNumber;
    }
    
    /**
     * Indicates whether the user is enabled.
     */
    public Boolean getEnabled() {
        // Not carried by the ExtAccountUtils Hashtable conversions.
        return _enabled;
    }

    /**
     * Sets whether the user is enabled
     */
    public void setEnabled(Boolean enabled) {
        this._enabled = enabled;
    }

    /**
     * Returns the optional full name of the user.
     */
    public String getFullName() {
        return _fullName;
    }

    public void setFullName(String fullName) {
        this._fullName = fullName;
    }

    /**
     * Returns whether the user is able to use their individual (aka personal) account for
     * charges. Can be null.
     */
    public Boolean isCanChargePersonalAcct() {
        // Null means unset, and ExtAccountUtils.toHashtable then leaves the key out.
        return this._canChargePersonalAcct;
    }


    /**
     * Set if the user can use their individual (aka personal) account for charges. Can be null.
     */
    public void setCanChargePersonalAcct(Boolean canChargePersonalAcct) {
        this._canChargePersonalAcct = canChargePersonalAcct;
    }

    /**
     * Returns whether the user is able to use shared accounts for charges. Can be null.
     */
    public Boolean isCanChargeSharedAcct() {
        return this._canChargeSharedAcct;
    }

    /**
     * Set if the user can use shared accounts for charges. Can be null.
     */
    public void setCanChargeSharedAcct(Boolean canChargeSharedAcct) {
        this._canChargeSharedAcct = canChargeSharedAcct;
    }

    /**
     * Returns how the default selection from the user's shared account charge list is populated.
     * Can be one of: SHARED, PERSONAL
     * <ul>
     * <li>SHARED: Set user account to charge to shared account by default for new print jobs</li>
     * <li>PERSONAL: Set user account to charge to personal account by default for new print jobs</li>
     * </ul>
     */
    public String getSelectSharedAccountChargeAction() {
        return _selectSharedAccountChargeAction;
    }

    /**
     * Set how the default selection from the user's shared account charge list is populated.
     * @param selectSharedAccountChargeAction the select shared account charge action to set
     */
    public void setSelectSharedAccountChargeAction(String selectSharedAccountChargeAction) {
        // Any string is accepted. It is not checked against CHARGE_SHARED or CHARGE_PERSONAL.
        this._selectSharedAccountChargeAction = selectSharedAccountChargeAction;
    }

    /**
     * Returns the user name.
     */
    public String getUserName() {
        return _userName;
    }

    /**
     * Sets the user name
     */
    public void setUserName(String userName) {
        this._userName = userName;
    }

    /**
     * Only the user name decides equality; card number, balance and the other fields are ignored.
     * Two accounts with null names compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ExtUserAccount)) {
            return false;
        }
        ExtUserAccount acct2 = (ExtUserAccount) obj;
        return new EqualsBuilder()
            .append(_userName, acct2._userName)
        .isEquals();
    }

    /**
     * ExtAccountUtils.toHashtable sends only this id, never the account name.
     */
    public String getAutoChargeSharedAccountId() {
        return _autoChargeSharedAccountId;
    }

    public void setAutoChargeSharedAccountId(String autoChargeSharedAccountId) {
        this._autoChargeSharedAccountId = autoChargeSharedAccountId;
    }

    public String getAutoChargeSharedAccountName() {
        return _autoChargeSharedAccountName;
    }

    public void setAutoChargeSharedAccountName(String autoChargeSharedAccountName) {
        this._autoChargeSharedAccountName = autoChargeSharedAccountName;
    }

    /**
     * Hashes only the user name to stay consistent with equals.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
            .append(_userName)
        .toHashCode();
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
            .append("type"     , getAccountType().getName())
            .append("name"     , _userName)
            .append("balance"  , _balance)
            .append("cardNo"   , _cardNumber)
        .toString();
    }
}
