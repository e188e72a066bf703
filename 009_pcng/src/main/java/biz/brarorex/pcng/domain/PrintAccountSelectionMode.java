/*
 * Holds how a print job's account is chosen: a mode, the allowed selection routes, and shared
 * account ids for automatic and default charging. Setting the mode can force the charged account
 * type, and the type setter rejects anything but a shared or built-in user account, so the order
 * of setter calls decides the final state.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.ObjectUtils;

import org.apache.commons.lang.builder.ToStringBuilder;

public class PrintAccountSelectionMode {
    
    private PrintAccountSelectionModeEnum _mode;

    private boolean _selectFromList;
    
    private boolean _selectByPin;
    
    private boolean _printAsUser;
    
    private boolean _chargePersonal;
    
    private long _autoSharedAccountId;

    private long _defaultSharedAccountId;

    private AccountTypeEnum _accountToCharge;

    /**
     * setMode first sets the account type to USER, then setAccountToCharge replaces it with
     * SHARED. A new instance therefore has the auto-charge-personal mode but SHARED as the account
     * to charge. The default shared id stays 0, while the automatic one is -1.
     */
    public PrintAccountSelectionMode()
    {
        setMode(PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
        setSelectFromList(true);
        setSelectByPin(true);
        setPrintAsUser(true);
        setChargePersonal(true);
        setAccountToCharge(AccountTypeEnum.SHARED);
        setAutoSharedAccountId(-1);
    }

    public PrintAccountSelectionModeEnum getMode()
    {
        return _mode;
    }

    /**
     * Both personal-account modes force USER, and any other mode keeps the previous type. A later
     * setMode with one of these two modes therefore overwrites an earlier setAccountToCharge.
     */
    public void setMode(PrintAccountSelectionModeEnum mode)
    {
        _mode = mode;

        if (mode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT)
            setAccountToCharge(AccountTypeEnum.USER);
        else if (mode == PrintAccountSelectionModeEnum.CHARGE_TO_PERSONAL_ACCOUNT_WITH_CONFIRMATION)
            setAccountToCharge(AccountTypeEnum.USER);
    }

    public boolean isSelectFromList()
    {
        return _selectFromList;
    }

    public void setSelectFromList(boolean selectFromList)
    {
        _selectFromList = selectFromList;
    }

    public boolean isSelectByPin()
    {
        return _selectByPin;
    }

    public void setSelectByPin(boolean selectByPin)
    {
        _selectByPin = selectByPin;
    }
    
    public boolean isPrintAsUser()
    {
        return _printAsUser;
    }

    public void setPrintAsUser(boolean printAsUser)
    {
        _printAsUser = printAsUser;
    }

    public boolean isChargePersonal()
    {
        return _chargePersonal;
    }

    public void setChargePersonal(boolean chargePersonal)
    {
        _chargePersonal = chargePersonal;
    }

    public AccountTypeEnum getAccountToCharge()
    {
        return _accountToCharge;
    }

    /**
     * Throws IllegalArgumentException for any type that is neither shared nor a built-in user
     * account, leaving the previous value in place.
     */
    public void setAccountToCharge(AccountTypeEnum accountToCharge)
    {
        if (accountToCharge.isSharedAccount() || accountToCharge.isBuiltInUserAccount())
            _accountToCharge = accountToCharge;
        else
            throw new IllegalArgumentException("Invalid account type - must be SHARED or USER.");
    }
    
    public long getAutoSharedAccountId()
    {
        return _autoSharedAccountId;
    }

    public void setAutoSharedAccountId(long autoAccountId)
    {
        _autoSharedAccountId = autoAccountId;
    }

    public long getDefaultSharedAccountId()
    {
        return _defaultSharedAccountId;
    }

    public void setDefaultSharedAccountId(long defaultAccountId)
    {
        this._defaultSharedAccountId = defaultAccountId;
    }

    /**
     * Prints only the mode name, or an empty string when no mode is set.
     */
    public String toString()
    {
        ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this);
        tsb.append("mode", _mode == null ? "" : _mode.getName());
        return tsb.toString();
    }

}
