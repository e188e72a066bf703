/*
 * Holds a set of user-search criteria as plain mutable fields, each read and written through its
 * own getter and setter, with no validation, copying or cross-field checks. No constructor sets
 * anything, so a new filter starts with every boxed Boolean, Double, Date, String and List field
 * null and the two primitive booleans false. Calls may come in any order, and a later setter call
 * simply overwrites the earlier value.
 */
package biz.brarorex.pcng.domain;

import java.util.Date;
import java.util.List;

/**
 * Defines a filter for a list of users.
 */
public class UserListFilter {
    private String _groupName;
    private String _likeName;
    /**
     * Primitive, so unlike most criteria here it cannot be null and starts as false.
     */
    private boolean _likeNameSearchesUserNameOnly;
    /**
     * The boxed Boolean gives three states (null, true, false), and the class only stores
     * whichever one the caller picks.
     */
    private Boolean _accountRestrictionStatus;
    /**
     * The minimum and maximum balances are stored independently, so nothing stops a caller from
     * setting a minimum of 50.0 with a maximum of 10.0.
     */
    private Double _maxBalance;
    private Double _minBalance;
    private String _departmentName;
    private String _officeName;
    private String _likeNotes;
    private Boolean _hasActivity;
    /**
     * The setters keep the caller's own Date instance, so mutating that Date afterwards also
     * changes the range this filter reports.
     */
    private Date _minActivityDate;
    private Date _maxActivityDate;
    private Boolean _disabledPrinting;
    private Boolean _disabledNet;
    /**
     * This field is boxed while the card-number flag below is primitive, so its getter can return
     * null and unboxing it directly in a condition would throw NullPointerException.
     */
    private Boolean _usersWithNoGroupOnly;

    /**
     * If not null - A list of departments to match users against.
     * If null - Department not used in search.
     */
    private List<String> _departmentList;

    /**
     * If not null - A list of offices to match users against.
     * If null - Office not used in search.
     */
    private List<String> _officeList;

    private boolean _usersWithNoCardNumber;

    public String getLikeNotes() {
        return _likeNotes;
    }

    public void setLikeNotes(String likeNotes) {
        this._likeNotes = likeNotes;
    }

    public String getDepartmentName() {
        return _departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this._departmentName = departmentName;
    }

    public String getOfficeName() {
        return _officeName;
    }

    public void setOfficeName(String officeName) {
        this._officeName = officeName;
    }

    public String getGroupName() {
        return _groupName;
    }

    public void setGroupName(String groupName) {
        this._groupName = groupName;
    }

    public String getLikeName() {
        return _likeName;
    }

    public void setLikeName(String likeName) {
        this._likeName = likeName;
    }

    public final boolean isLikeNameSearchesUserNameOnly() {
        return _likeNameSearchesUserNameOnly;
    }

    /**
     * Declared final, so a subclass can override the other accessors but not this pair.
     */
    public final void setLikeNameSearchesUserNameOnly(final boolean likeNameSearchesUserNameOnly) {
        _likeNameSearchesUserNameOnly = likeNameSearchesUserNameOnly;
    }

    public Boolean getAccountRestrictionStatus() {
        return _accountRestrictionStatus;
    }

    public void setAccountRestrictionStatus(Boolean accountRestrictionStatus) {
        this._accountRestrictionStatus = accountRestrictionStatus;
    }

    public Double getMaxBalance() {
        return _maxBalance;
    }

    public void setMaxBalance(Double maxBalance) {
        this._maxBalance = maxBalance;
    }

    public Double getMinBalance() {
        return _minBalance;
    }

    public void setMinBalance(Double minBalance) {
        this._minBalance = minBalance;
    }

    public Boolean getHasActivity() {
        return _hasActivity;
    }

    public void setHasActivity(Boolean hasActivity) {
        _hasActivity = hasActivity;
    }

    public Date getMinActivityDate() {
        return _minActivityDate;
    }

    public void setMinActivityDate(Date minActivityDate) {
        _minActivityDate = minActivityDate;
    }

    public Date getMaxActivityDate() {
        return _maxActivityDate;
    }

    public void setMaxActivityDate(Date maxActivityDate) {
        _maxActivityDate = maxActivityDate;
    }

    public Boolean getDisabledPrinting() {
        return _disabledPrinting;
    }

    public void setDisabledPrinting(Boolean disabledPrinting) {
        _disabledPrinting = disabledPrinting;
    }

    public Boolean getUsersWithNoGroupOnly() {
        return _usersWithNoGroupOnly;
    }

    public void setUsersWithNoGroupOnly(Boolean usersWithNoGroupOnly) {
        _usersWithNoGroupOnly = usersWithNoGroupOnly;
    }

    public List<String> getDepartmentList() {
        return _departmentList;
    }

    /**
     * Keeps the list reference itself, so later edits to the caller's list change this filter, and
     * the getter hands back that same list.
     */
    public void setDepartmentList(List<String> departmentList) {
        this._departmentList = departmentList;
    }

    public List<String> getOfficeList() {
        return _officeList;
    }

    /**
     * Like the department list, this stores and returns the caller's list reference unchanged.
     */
    public void setOfficeList(List<String> officeList) {
        this._officeList = officeList;
    }

    public void setUsersWithNoCardNumber(boolean usersWithNoCardNumber) {
        this._usersWithNoCardNumber = usersWithNoCardNumber;
    }

    public boolean isUsersWithNoCardNumber() {
        return _usersWithNoCardNumber;
    }

    /**
     * Accepts null, which the boxed type keeps distinct from false.
     */
    public void setDisabledNet(Boolean disabledNet) {
        this._disabledNet = disabledNet;
    }

    public Boolean getDisabledNet() {
        return _disabledNet;
    }
}
