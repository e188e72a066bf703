/*
 * A changeable holder of login settings: whether auto login is on and which user name it uses,
 * which login routes (user name and password, id, card) are allowed, whether a PIN is needed for
 * id or card, and whether a card may be used for self-registration or self-association. The
 * constructor fills every field at once, and each setter later replaces one value. No flag is
 * checked against another, so for example pinRequiredForCard may be true while allowLoginByCard is
 * false. toString renders all fields by reflection.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.util.ObjectUtils;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class AuthenticationOptions {

    private boolean _enableAutoLogin;
    /**
     * Stored exactly as given by the constructor or setter, null included, and kept whatever
     * _enableAutoLogin holds.
     */
    private String _autoLoginUserName;
    private boolean _allowLoginByUsernamePassword;
    /**
     * Filled from the constructor argument allowLoginByIdPin.
     */
    private boolean _allowLoginById;
    /**
     * Filled from the constructor argument allowLoginByCardPin.
     */
    private boolean _allowLoginByCard;
    /**
     * Kept separate from _allowLoginById; nothing here requires that id login be allowed for this
     * to be true.
     */
    private boolean _pinRequiredForId;
    private boolean _pinRequiredForCard;
    /**
     * Both card flags are independent of _allowLoginByCard and of each other.
     */
    private boolean _allowSelfRegistrationWithCard;
    private boolean _allowSelfAssociationWithCard;

    /**
     * The arguments are positional and eight of the nine are booleans, so swapping two of them
     * still compiles and silently changes behaviour; the order must match the field order above.
     */
    public AuthenticationOptions(boolean enableAutoLogin, String autoLoginUserName,
            boolean allowLoginByUsernamePassword, boolean allowLoginByIdPin, boolean allowLoginByCardPin,
            boolean pinRequiredForId, boolean pinRequiredForCard, boolean allowSelfRegistrationWithCard,
            boolean allowSelfAssociationWithCard) {
        _enableAutoLogin = enableAutoLogin;
        _autoLoginUserName = autoLoginUserName;
        _allowLoginByUsernamePassword = allowLoginByUsernamePassword;
        _allowLoginById = allowLoginByIdPin;
        _allowLoginByCard = allowLoginByCardPin;
        _pinRequiredForId = pinRequiredForId;
        _pinRequiredForCard = pinRequiredForCard;
        _allowSelfRegistrationWithCard = allowSelfRegistrationWithCard;
        _allowSelfAssociationWithCard = allowSelfAssociationWithCard;
    }

    public String getAutoLoginUserName() {
        return _autoLoginUserName;
    }

    public boolean isAllowLoginByUsernamePassword() {
        return _allowLoginByUsernamePassword;
    }

    public boolean isAllowLoginById() {
        return _allowLoginById;
    }

    public boolean isAllowLoginByCard() {
        return _allowLoginByCard;
    }

    public boolean isPinRequiredForId() {
        return _pinRequiredForId;
    }

    public boolean isPinRequiredForCard() {
        return _pinRequiredForCard;
    }

    /**
     * @param autoLoginUserName the autoLoginUserName to set
     */
    public void setAutoLoginUserName(String autoLoginUserName) {
        // Replaces the name without touching _enableAutoLogin, so a caller changing both must call
        // both setters.
        this._autoLoginUserName = autoLoginUserName;
    }

    /**
     * @param allowLoginByUsernamePassword the allowLoginByUsernamePassword to set
     */
    public void setAllowLoginByUsernamePassword(boolean allowLoginByUsernamePassword) {
        this._allowLoginByUsernamePassword = allowLoginByUsernamePassword;
    }

    /**
     * @param allowLoginById the allowLoginById to set
     */
    public void setAllowLoginById(boolean allowLoginById) {
        this._allowLoginById = allowLoginById;
    }

    /**
     * @param allowLoginByCard the allowLoginByCard to set
     */
    public void setAllowLoginByCard(boolean allowLoginByCard) {
        this._allowLoginByCard = allowLoginByCard;
    }

    /**
     * @param pinRequiredForId the pinRequiredForId to set
     */
    public void setPinRequiredForId(boolean pinRequiredForId) {
        this._pinRequiredForId = pinRequiredForId;
    }

    /**
     * @param pinRequiredForCard the pinRequiredForCard to set
     */
    public void setPinRequiredForCard(boolean pinRequiredForCard) {
        this._pinRequiredForCard = pinRequiredForCard;
    }

    public boolean isEnableAutoLogin() {
        return _enableAutoLogin;
    }

    /**
     * @param enableAutoLogin the enableAutoLogin to set
     */
    public void setEnableAutoLogin(boolean enableAutoLogin) {
        this._enableAutoLogin = enableAutoLogin;
    }

    /**
     * @return the _allowSelfRegistrationWithCard
     */
    public boolean isAllowSelfRegistrationWithCard() {
        return _allowSelfRegistrationWithCard;
    }

    /**
     * @param allowSelfRegistrationWithCard the _allowSelfRegistrationWithCard to set
     */
    public void setAllowSelfRegistrationWithCard(boolean allowSelfRegistrationWithCard) {
        this._allowSelfRegistrationWithCard = allowSelfRegistrationWithCard;
    }

    /**
     * @return the _allowSelfAssociationWithCard
     */
    public boolean isAllowSelfAssociationWithCard() {
        return _allowSelfAssociationWithCard;
    }

    /**
     * @param allowSelfAssociationWithCard the _allowSelfAssociationWithCard to set
     */
    public void setAllowSelfAssociationWithCard(boolean allowSelfAssociationWithCard) {
        this._allowSelfAssociationWithCard = allowSelfAssociationWithCard;
    }

    @Override
    public String toString() {
        // ReflectionToStringBuilder reads each declared field by reflection, so a newly added
        // field appears in the output without changing this method; the layout comes from
        // ObjectUtils.TO_STRING_STYLE.
        return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }

}
