/*
 * Holds mutable settings for how a print job's account is chosen: a selection mode, several
 * boolean flags and two shared account ids. setMode is coupled to the charge action: either
 * personal-charging mode forces the action to PERSONAL. A later setAccountChargeAction call
 * therefore overrides that forced value, and the constructor relies on this ordering.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.ObjectUtils;

import org.apache.commons.lang.builder.ToStringBuilder;

public class PrintAccountSelectionMode {



    public PrintAccountSelectionModeEnum getMode() {
        return _mode;
    }

    public void setMode(PrintAccountSelectionModeEnum mode) {
        _mode = mode;
        // These are the same two modes that canOnlyChargeToPersonal tests. Any other mode,
        // including null, leaves the current charge action untouched.
        if (mode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT
                || mode == PrintAccountSelectionModeEnum.CHARGE_TO_PERSONAL_ACCOUNT_WITH_CONFIRMATION) {
            setAccountChargeAction(PersonalOrSharedEnum.PERSONAL);
        }
    }

    public boolean isSelectFromList() {
        return _selectFromList;
    }

    public void setSelectFromList(boolean selectFromList) {
        _selectFromList = selectFromList;
    }

    public boolean isSelectByPin() {
        return _selectByPin;
    }

    public void setSelectByPin(boolean selectByPin) {
        _selectByPin = selectByPin;
    }

    public boolean isPrintAsUser() {
        return _printAsUser;
    }

    public void setPrintAsUser(boolean printAsUser) {
        this._printAsUser = printAsUser;
    }

    public boolean isChargePersonal() {
        return _chargePersonal;
    }

    public void setChargePersonal(boolean chargePersonal) {
        _chargePersonal = chargePersonal;
    }

    public PersonalOrSharedEnum getAccountChargeAction() {
        return _accountChargeAction;
    }

    public void setAccountChargeAction(PersonalOrSharedEnum accountChargeAction) {
        _accountChargeAction = accountChargeAction;
    }

    public long getAutoSharedAccountId() {
        return _autoSharedAccountId;
    }

    public void setAutoSharedAccountId(long autoSharedAccountId) {
        _autoSharedAccountId = autoSharedAccountId;
    }

    public long getDefaultSharedAccountId() {
        return _defaultSharedAccountId;
    }

    public void setDefaultSharedAccountId(long defaultSharedAccountId) {
        _defaultSharedAccountId = defaultSharedAccountId;
    }

    /**
     * Falls back to automatic personal charging, and through setMode this also resets the charge
     * action to PERSONAL. The flag set here is never cleared again, since no other code assigns
     * it.
     */
    public void setUserConfiguredAccountNotAvailable() {
        _userConfiguredAccountNotAvailable = true;
        setChargePersonal(true);
        setMode(PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
    }

    public boolean wasUserConfiguredAccountNotAvailable() {
        return _userConfiguredAccountNotAvailable;
    }

    @Override
    public String toString() {
        ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this);
        // Only the mode appears in the output, not the flags or ids, and a null mode prints as an
        // empty string instead of failing on getName.
        tsb.append("mode", _mode == null ? "" : _mode.getName());
        return tsb.toString();
    }

    public boolean canOnlyChargeToPersonal(){
        // Calling equals on the constants keeps this null-safe: with no mode set it returns false.
        return PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT.equals(this._mode)
                || PrintAccountSelectionModeEnum.CHARGE_TO_PERSONAL_ACCOUNT_WITH_CONFIRMATION.equals(this._mode);
    }

    /**
     * No input with the exception of the individual setter methods.
     * All values are suitable for the mode chosen and all required flag values
     * must be set by the user, using the individual setter methods, if required.
     */
    public PrintAccountSelectionMode() {
        // setMode runs first and sets the action to PERSONAL, which the later
        // setAccountChargeAction call replaces. A new instance therefore ends in
        // AUTO_CHARGE_TO_PERSONAL_ACCOUNT mode with a SHARED charge action.
        this.setMode(PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);

        this.setSelectFromList(true);
        this.setSelectByPin(true);
        this.setPrintAsUser(true);
        this.setChargePersonal(true);
        this.setAccountChargeAction(PersonalOrSharedEnum.SHARED);
        // Both shared account ids start at -1 rather than the field default of 0.
        this.setAutoSharedAccountId(-1);
        this.setDefaultSharedAccountId(-1);
    }

    private PrintAccountSelectionModeEnum _mode;
    private boolean _selectFromList;
    private boolean _selectByPin;
    private boolean _printAsUser;
    private boolean _chargePersonal;
    private long _autoSharedAccountId;
    private long _defaultSharedAccountId;
    private PersonalOrSharedEnum _accountChargeAction;
    private boolean _userConfiguredAccountNotAvailable;


}
