package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.ObjectUtils;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Account selection configuration for a user at a device. A mutable holder; all flags start false and both accounts
 * start null until set.
 */
public class AccountSelectionOptions {
    private boolean _personalAccountAllowed;
    private boolean _sharedAccountFromListAllowed;
    private boolean _sharedAccountWithCodeAllowed;
    private boolean _canOnlyChargeToPersonal;
    private boolean _chargePersonalWhenSharedSelected;
    private boolean _advancedAccountOptions;
    @Nullable
    private SharedAccount _autoChargedSharedAccount;
    @Nullable
    private SharedAccount _defaultSharedAccount;

    public boolean isPersonalAccountAllowed() {
        return _personalAccountAllowed;
    }

    public void setPersonalAccountAllowed(boolean personalAccountAllowed) {
        _personalAccountAllowed = personalAccountAllowed;
    }

    public boolean isSharedAccountFromListAllowed() {
        return _sharedAccountFromListAllowed;
    }

    public void setSharedAccountFromListAllowed(boolean sharedAccountFromListAllowed) {
        _sharedAccountFromListAllowed = sharedAccountFromListAllowed;
    }

    public boolean isSharedAccountWithCodeAllowed() {
        return _sharedAccountWithCodeAllowed;
    }

    public void setSharedAccountWithCodeAllowed(boolean sharedAccountWithCodeAllowed) {
        _sharedAccountWithCodeAllowed = sharedAccountWithCodeAllowed;
    }

    /**
     * @return true if the user has no choice but to charge the personal account.
     */
    public boolean canOnlyChargeToPersonal() {
        return _canOnlyChargeToPersonal;
    }

    public void setCanOnlyChargeToPersonal(boolean canOnlyChargeToPersonal) {
        _canOnlyChargeToPersonal = canOnlyChargeToPersonal;
    }

    /**
     * @return true if a selected shared account is only allocated, while the personal account is charged.
     */
    public boolean isChargePersonalWhenSharedSelected() {
        return _chargePersonalWhenSharedSelected;
    }

    public void setChargePersonalWhenSharedSelected(boolean chargePersonalWhenSharedSelected) {
        _chargePersonalWhenSharedSelected = chargePersonalWhenSharedSelected;
    }

    /**
     * @return true if the user must choose an account: there is a choice other than the personal account and no
     *     shared account is charged automatically.
     */
    public boolean isAccountSelectionRequired() {
        return !_canOnlyChargeToPersonal && _autoChargedSharedAccount == null;
    }

    /**
     * @return true if the user is charged without choosing: to the personal account only, or to a shared account
     *     charged automatically. The opposite of {@link #isAccountSelectionRequired()}.
     */
    public boolean isChargeToFixedAccountOrPersonal() {
        return _canOnlyChargeToPersonal || _autoChargedSharedAccount != null;
    }

    /**
     * @return true if there are advanced account options, so the device may offer the optional button.
     */
    public boolean hasAdvancedAccountOptions() {
        return _advancedAccountOptions;
    }

    public void setAdvancedAccountOptions(boolean advancedAccountOptions) {
        _advancedAccountOptions = advancedAccountOptions;
    }

    /**
     * @return the shared account to charge without asking, or null if the user selects.
     */
    @CheckForNull
    public SharedAccount getAutoChargedSharedAccount() {
        return _autoChargedSharedAccount;
    }

    public void setAutoChargedSharedAccount(@Nullable SharedAccount autoChargedSharedAccount) {
        _autoChargedSharedAccount = autoChargedSharedAccount;
    }

    /**
     * @return the shared account selected by default in lists, or null.
     */
    @CheckForNull
    public SharedAccount getDefaultSharedAccount() {
        return _defaultSharedAccount;
    }

    public void setDefaultSharedAccount(@Nullable SharedAccount defaultSharedAccount) {
        _defaultSharedAccount = defaultSharedAccount;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }
}
