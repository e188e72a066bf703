/*
 * Carries a set of optional changes to apply to accounts, where a field left null, or a list left
 * null or empty, means that aspect is left alone. Callers fill it through the setters and read it
 * back through the getters. hasUpdateValues reports whether any change was given at all; the class
 * itself applies nothing.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.web.util.DisableUntilPeriodEnum;

import java.util.List;

public class AccountUpdateTemplate
{
    /**
     * Boxed Boolean so that null can mean no change, as distinct from an explicit true or false.
     */
    private Boolean _restricted;
    
    private DisableUntilPeriodEnum _disabledUntil;
    
    private AccountInvoiceOption _invoicing;
    
    private AccountCommentOption _comments;
    
    private String _notes;
    
    private String _pin;
    
    private SchedulePeriodEnum _schedulePeriod;
    
    /**
     * Primitive amount defaulting to 0.0, so unlike the boxed fields an unset value cannot be told
     * apart from an explicit zero.
     */
    private double _scheduleAmount;
    
    private String _customSchedulePeriod;
    
    private double _maxAccumulationAmount;

    /**
     * The four membership lists are read by hasUpdateValues only for emptiness, so a null list and
     * an empty list count the same.
     */
    private List<Group> _addGroup;
    
    private List<User> _addUser;

    private List<Group> _removeGroup;

    private List<User> _removeUser;

    /**
     * Returns true once any one of the nullable settings is non-null or any of the four lists
     * holds at least one entry. The two double amounts and the custom period string are not
     * checked, so a template holding only a schedule amount of 5.0 returns false. Likewise, a
     * template with only an empty add-user list and every other field null returns false.
     */
    public boolean hasUpdateValues()
    {
        return _restricted != null || _disabledUntil != null || _invoicing != null || _comments != null ||
                _notes != null || _pin != null || _schedulePeriod != null || (_addUser != null && _addUser.size() > 0) ||
                (_addGroup != null && _addGroup.size() > 0) || (_removeUser != null && _removeUser.size() > 0) ||
                (_removeGroup != null && _removeGroup.size() > 0);
    }
    
    public AccountCommentOption getComments()
    {
        return _comments;
    }

    public void setComments(AccountCommentOption comments)
    {
        _comments = comments;
    }

    public DisableUntilPeriodEnum getDisabledUntil()
    {
        return _disabledUntil;
    }

    public void setDisabledUntil(DisableUntilPeriodEnum disabledUntil)
    {
        _disabledUntil = disabledUntil;
    }

    public AccountInvoiceOption getInvoicing()
    {
        return _invoicing;
    }

    public void setInvoicing(AccountInvoiceOption invoicing)
    {
        _invoicing = invoicing;
    }

    public String getNotes()
    {
        return _notes;
    }

    public void setNotes(String notes)
    {
        _notes = notes;
    }

    public String getPin()
    {
        return _pin;
    }

    public void setPin(String pin)
    {
        _pin = pin;
    }

    public Boolean getRestricted()
    {
        return _restricted;
    }

    public void setRestricted(Boolean restricted)
    {
        _restricted = restricted;
    }

    public List<Group> getAddGroup()
    {
        return _addGroup;
    }

    public void setAddGroup(List<Group> addGroup)
    {
        _addGroup = addGroup;
    }

    public List<User> getAddUser()
    {
        return _addUser;
    }

    public void setAddUser(List<User> addUser)
    {
        _addUser = addUser;
    }

    public List<Group> getRemoveGroup()
    {
        return _removeGroup;
    }

    public void setRemoveGroup(List<Group> removeGroup)
    {
        _removeGroup = removeGroup;
    }

    public List<User> getRemoveUser()
    {
        return _removeUser;
    }

    public void setRemoveUser(List<User> removeUser)
    {
        _removeUser = removeUser;
    }

    public SchedulePeriodEnum getSchedulePeriod()
    {
        return _schedulePeriod;
    }

    public void setSchedulePeriod(SchedulePeriodEnum schedulePeriod)
    {
        _schedulePeriod = schedulePeriod;
    }

    public double getScheduleAmount()
    {
        return _scheduleAmount;
    }

    public void setScheduleAmount(double scheduleAmount)
    {
        _scheduleAmount = scheduleAmount;
    }

    public String getCustomSchedulePeriod()
    {
        return _customSchedulePeriod;
    }

    public void setCustomSchedulePeriod(String customSchedulePeriod)
    {
        _customSchedulePeriod = customSchedulePeriod;
    }

    public double getMaxAccumulationAmount()
    {
        return _maxAccumulationAmount;
    }

    public void setMaxAccumulationAmount(double maxAccumulationAmount)
    {
        _maxAccumulationAmount = maxAccumulationAmount;
    }
}
