/*
 * Holds a partial set of changes to a user, where each field left null (or the reset flag left
 * false) means that attribute is not part of the update. Callers fill the fields through the
 * setters. containsUpdates then tells whether anything was set at all. toString lists only the set
 * fields, masking the card PIN and leaving out the password. No setter checks its argument.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.web.util.DisableUntilPeriodEnum;

import org.apache.commons.lang.builder.ToStringBuilder;

public class UserUpdateTemplate
{
    /**
     * The setting fields are boxed so that null can stand for unchanged; false or 0 is still a
     * real update, e.g. setRestriction(Boolean.FALSE) makes containsUpdates return true.
     */
    private Boolean _restriction;
    private Boolean _useGlobalOverdraft;
    private Double _overdraft;
    private PrintAccountSelectionMode _printAccountSelectionMode;
    private Boolean _overridePrinterSettings;
    private Boolean _dontHoldJobsInReleaseStation;
    private Boolean _dontApplyPrinterFilters;
    private Boolean _applyCostAdjustmentRate;
    private Integer _costAdjustmentRate;
    private Boolean _isUnauthenticated;
    private DisableUntilPeriodEnum _disablePrintingUntil;
    private DisableUntilPeriodEnum _disableNetUntil;
    /**
     * Unlike the other fields this is a primitive, so it has no unset state: false counts as no
     * update, and only true is reported by containsUpdates and toString.
     */
    private boolean _resetCounts;
    
    /**
     * Profile fields follow the same rule: any non-null value counts as a change, and null leaves
     * the attribute out of the update.
     */
    private String _fullName;
    private String _email;
    private String _department;
    private String _office;
    private String _notes;
    private String _cardNumber;
    /**
     * toString prints only a fixed mask for this field, so its value never appears in that text.
     */
    private String _cardPIN;
    /**
     * Counted by containsUpdates but never written by toString, so a template holding only a
     * password reports updates yet prints no field.
     */
    private String _password;
    private Boolean _internal;
    
    /**
     * Returns true as soon as any one field is set, through a single short-circuit OR; a field
     * added to the class but not to this expression would go unnoticed when it is the only change.
     */
    public boolean containsUpdates()
    {
        boolean b = 
            _restriction != null
            || _printAccountSelectionMode != null
            || _useGlobalOverdraft != null
            || _overdraft != null
            || _overridePrinterSettings != null
            || _dontHoldJobsInReleaseStation != null
            || _dontApplyPrinterFilters != null
            || _applyCostAdjustmentRate != null
            || _costAdjustmentRate != null
            || _isUnauthenticated != null
            || _disablePrintingUntil != null
            || _disableNetUntil != null
            || _resetCounts
            || _fullName != null
            || _email != null
            || _department != null
            || _office != null
            || _notes != null
            || _cardNumber != null
            || _cardPIN != null
            || _password != null
            || _internal != null
            ;
        
        return b;
    }

    public Boolean getRestriction()
    {
        return _restriction;
    }

    /**
     * Passing null clears this part of the update, so the template cannot express a change to
     * null.
     */
    public void setRestriction(Boolean restriction)
    {
        _restriction = restriction;
    }

    public Double getOverdraft()
    {
        return _overdraft;
    }

    public void setOverdraft(Double overdraft)
    {
        _overdraft = overdraft;
    }

    public Boolean getUseGlobalOverdraft()
    {
        return _useGlobalOverdraft;
    }

    public void setUseGlobalOverdraft(Boolean useGlobalOverdraft)
    {
        _useGlobalOverdraft = useGlobalOverdraft;
    }

    public PrintAccountSelectionMode getPrintAccountSelectionMode()
    {
        return _printAccountSelectionMode;
    }

    public void setPrintAccountSelectionMode(PrintAccountSelectionMode printAccountSelectionMode)
    {
        _printAccountSelectionMode = printAccountSelectionMode;
    }

    public Boolean getOverridePrinterSettings()
    {
        return _overridePrinterSettings;
    }

    public void setOverridePrinterSettings(Boolean overridePrinterSettings)
    {
        _overridePrinterSettings = overridePrinterSettings;
    }

    public Boolean getDontHoldJobsInReleaseStation()
    {
        return _dontHoldJobsInReleaseStation;
    }

    public void setDontHoldJobsInReleaseStation(Boolean dontHoldJobsInReleaseStation)
    {
        _dontHoldJobsInReleaseStation = dontHoldJobsInReleaseStation;
    }

    public Boolean getDontApplyPrinterFilters()
    {
        return _dontApplyPrinterFilters;
    }

    public void setDontApplyPrinterFilters(Boolean dontApplyPrinterFilters)
    {
        _dontApplyPrinterFilters = dontApplyPrinterFilters;
    }

    public Boolean getApplyCostAdjustmentRate()
    {
        return _applyCostAdjustmentRate;
    }

    public void setApplyCostAdjustmentRate(Boolean applyCostAdjustmentRate)
    {
        _applyCostAdjustmentRate = applyCostAdjustmentRate;
    }

    public Integer getCostAdjustmentRate()
    {
        return _costAdjustmentRate;
    }

    public void setCostAdjustmentRate(Integer costAdjustmentRate)
    {
        _costAdjustmentRate = costAdjustmentRate;
    }

    public Boolean getIsUnauthenticated()
    {
        return _isUnauthenticated;
    }

    public void setIsUnauthenticated(Boolean isUnauthenticated)
    {
        _isUnauthenticated = isUnauthenticated;
    }

    public DisableUntilPeriodEnum getDisablePrintingUntil()
    {
        return _disablePrintingUntil;
    }

    public void setDisablePrintingUntil(DisableUntilPeriodEnum disablePrintingUntil)
    {
        _disablePrintingUntil = disablePrintingUntil;
    }

    public DisableUntilPeriodEnum getDisableNetUntil()
    {
        return _disableNetUntil;
    }

    public void setDisableNetUntil(DisableUntilPeriodEnum disableNetUntil)
    {
        _disableNetUntil = disableNetUntil;
    }

    public boolean isResetCounts()
    {
        return _resetCounts;
    }

    public void setResetCounts(boolean resetCounts)
    {
        _resetCounts = resetCounts;
    }

    public String getDepartment()
    {
        return _department;
    }

    public void setDepartment(String department)
    {
        _department = department;
    }

    public String getEmail()
    {
        return _email;
    }

    public void setEmail(String email)
    {
        _email = email;
    }

    public String getFullName()
    {
        return _fullName;
    }

    public void setFullName(String fullName)
    {
        _fullName = fullName;
    }

    public String getOffice()
    {
        return _office;
    }

    public void setOffice(String office)
    {
        _office = office;
    }

    public String getNotes()
    {
        return _notes;
    }

    public void setNotes(String notes)
    {
        _notes = notes;
    }

    public String getCardNumber()
    {
        return _cardNumber;
    }

    public void setCardNumber(String cardNumber)
    {
        _cardNumber = cardNumber;
    }

    /**
     * Declared final, like the internal accessors, so subclasses cannot change how the PIN is read
     * or written.
     */
    public final String getCardPIN()
    {
        return _cardPIN;
    }

    public final void setCardPIN(String cardPIN)
    {
        _cardPIN = cardPIN;
    }

    public String getPassword()
    {
        return _password;
    }

    public void setPassword(String password)
    {
        _password = password;
    }
    
    public final Boolean getInternal()
    {
        return _internal;
    }

    public final void setInternal(Boolean internal)
    {
        _internal = internal;
    }

    /**
     * Starts from a builder made by ObjectUtils and appends only the set fields, so an empty
     * template prints whatever that builder gives with no fields appended.
     */
    public String toString()
    {
        ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this);
        addToStringIfNotNull(tsb, "restriction", _restriction);
        addToStringIfNotNull(tsb, "useGlobalOverdraft", _useGlobalOverdraft);
        addToStringIfNotNull(tsb, "overdraft", _overdraft);
        addToStringIfNotNull(tsb, "printAccountSelectionMode", _printAccountSelectionMode);
        addToStringIfNotNull(tsb, "overridePrinterSettings", _overridePrinterSettings);
        addToStringIfNotNull(tsb, "dontHoldJobsInReleaseStation", _dontHoldJobsInReleaseStation);
        addToStringIfNotNull(tsb, "dontApplyPrinterFilters", _dontApplyPrinterFilters);
        addToStringIfNotNull(tsb, "applyCostAdjustmentRate", _applyCostAdjustmentRate);
        addToStringIfNotNull(tsb, "costAdjustmentRate", _costAdjustmentRate);
        addToStringIfNotNull(tsb, "isUnauthenticated", _isUnauthenticated);
        addToStringIfNotNull(tsb, "disablePrintingUntil", _disablePrintingUntil);
        addToStringIfNotNull(tsb, "disableNetUntil", _disableNetUntil);
        // Handled inline because a primitive false would be autoboxed to a non-null value and so
        // always be printed by the helper.
        if (_resetCounts)
        {
            tsb.append("resetCounts", _resetCounts);
        }
        addToStringIfNotNull(tsb, "fullName", _fullName);
        addToStringIfNotNull(tsb, "email", _email);
        addToStringIfNotNull(tsb, "department", _department);
        addToStringIfNotNull(tsb, "office", _office);
        addToStringIfNotNull(tsb, "notes", _notes);
        addToStringIfNotNull(tsb, "cardNumber", _cardNumber);
        // The PIN is replaced by a fixed mask before it reaches the helper; a null PIN maps to
        // null and is skipped, so an unset PIN leaves no entry.
        addToStringIfNotNull(tsb, "cardPIN", _cardPIN == null ? null : "****");
        addToStringIfNotNull(tsb, "internal", _internal);
        
        return tsb.toString();
    }

    /**
     * Skips null values so that the printed text shows only the fields that form part of the
     * update.
     */
    private void addToStringIfNotNull(ToStringBuilder tsb, String name, Object value)
    {
        if (value != null)
        {
            tsb.append(name, value);
        }
    }
}
