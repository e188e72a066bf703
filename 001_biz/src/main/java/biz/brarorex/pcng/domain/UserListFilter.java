package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * The User List Filter is used to filter, sort and select subsets of users within the List of users page. It also allows you to drive
 * server side searches for users too.
 */
public class UserListFilter {

    /**
     * The Escape character used in LIKE SQL expressions.
     */
    public static final String LIKE_ESCAPE_CHAR = "|";

    /**
     * This starts as an empty list, so getGroupNames works on a new filter. After
     * setGroupNames(null), the copy in getGroupNames throws NullPointerException.
     */
    private Collection<String> _groupNames = new ArrayList<>();

    private String _likeName;

    private boolean _likeNameSearchesUserNameOnly;

    /**
     * Null means no filtering on restriction status.
     */
    private Boolean _accountRestrictionStatus;

    private Double _maxBalance;

    private Double _minBalance;

    private String _departmentName;

    private String _officeName;

    private String _likeNotes;

    private Boolean _hasActivity;

    private Date _minActivityDate;

    private Date _maxActivityDate;

    private Boolean _disabledPrinting;

    private Boolean _usersWithNoGroupOnly;

    private List<String> _departmentList;

    private List<String> _officeList;

    private boolean _usersWithNoCardNumber;

    /**
     * Return a LIKE clause for notes.
     *
     * @return the like notes
     */
    public String getLikeNotes() {
        return _likeNotes;
    }

    /**
     * Sets the LIKE clause for notes.
     *
     * @param likeNotes
     *            the like notes
     */
    public void setLikeNotes(String likeNotes) {
        this._likeNotes = likeNotes;
    }

    /**
     * Return the department's name.
     *
     * @return the department's name
     */
    public String getDepartmentName() {
        return _departmentName;
    }

    /**
     * Sets the department's name associated with this filter.
     *
     * @param departmentName
     *            the department's name
     */
    public void setDepartmentName(String departmentName) {
        this._departmentName = departmentName;
    }

    /**
     * Return the office's name.
     *
     * @return the office's name
     */
    public String getOfficeName() {
        return _officeName;
    }

    /**
     * Sets the office's name associated with this filter.
     *
     * @param officeName
     *            the office's name
     */
    public void setOfficeName(String officeName) {
        this._officeName = officeName;
    }

    /**
     * Sets the group associated with this filter.
     *
     * @param groupNames
     *            the name of group of users to be returned
     */
    public void setGroupNames(Collection<String> groupNames) {
        // The collection is stored by reference, so later changes made by the caller show through
        // the filter.
        this._groupNames = groupNames;
    }

    /**
     * @return the name of the group of users to be returned. Sorted in case insensitive fashion.
     */
    public Collection<String> getGroupNames() {
        // The result is a copy, so sorting it or changing it never alters the filter. For example,
        // ["beta", "Alpha"] comes back as ["Alpha", "beta"].
        List<String> l = Lists.newArrayList(_groupNames);
        l.sort(String.CASE_INSENSITIVE_ORDER);
        return l;
    }

    /**
     * Helper method to set a single group name for users group membership filter. Replaces any group names set before.
     *
     * @param groupName
     *            the group that a user must belong to in able to be accepted
     */
    public void setGroupName(String groupName) {
        // A blank name gives an empty set. Because a set is used, a later setGroupNames call is
        // needed to add more than one name.
        _groupNames = StringUtils.isBlank(groupName)
                ? Sets.<String>newHashSet() :
                Sets.newHashSet(groupName);
    }

    /**
     * @return the Like name.
     */
    public String getLikeName() {
        return _likeName;
    }

    /**
     * Setting the Like name will enable the 'SQL Like' search which can include SQL wildcards (%, _).
     *
     * @param likeName
     *            the Like name
     */
    public void setLikeName(String likeName) {
        // The term is kept as given, so % and _ act as wildcards. Pass it through
        // escapeLikeWildcards to match those characters literally.
        this._likeName = likeName;
    }

    /**
     * Escapes the LIKE wildcards in the term. The escape character itself is escaped first so that the escapes added for the
     * wildcards are not doubled.
     */
    public static String escapeLikeWildcards(String likeTerm) {
        // For example, "50%_a|b" becomes "50|%|_a||b". A null term throws NullPointerException.
        return likeTerm
                .replace(
                        LIKE_ESCAPE_CHAR,
                        LIKE_ESCAPE_CHAR + LIKE_ESCAPE_CHAR)
                .replace(
                        "%",
                        LIKE_ESCAPE_CHAR + "%")
                .replace(
                        "_",
                        LIKE_ESCAPE_CHAR + "_");
    }

    /**
     * @return flag to express the intent to enable a like search for the id name (user-name)
     */
    public final boolean isLikeNameSearchesUserNameOnly() {
        return _likeNameSearchesUserNameOnly;
    }

    /**
     * @param likeNameSearchesUserNameOnly
     *            express the intent to enable a like search for the id name (user-name)
     */
    public final void setLikeNameSearchesUserNameOnly(boolean likeNameSearchesUserNameOnly) {
        this._likeNameSearchesUserNameOnly = likeNameSearchesUserNameOnly;
    }

    /**
     * Gets the account restriction status. If set to true, only restricted accounts will be returned. If set to false, only unrestricted
     * accounts will be returned. If null, this filter is ignored.
     *
     * @return the account restriction status
     */
    public Boolean getAccountRestrictionStatus() {
        return _accountRestrictionStatus;
    }

    /**
     * Sets the account restriction status. To turn on/off this filter specify either true or false, null indicates no filtering.
     *
     * @param accountRestrictionStatus
     *            the account restriction filter
     */
    public void setAccountRestrictionStatus(Boolean accountRestrictionStatus) {
        this._accountRestrictionStatus = accountRestrictionStatus;
    }

    /**
     * Get the maximum user balance value that is acceptable.
     *
     * @return The maximum user balance.
     */
    public Double getMaxBalance() {
        return _maxBalance;
    }

    /**
     * Sets the upper limit for account balances acceptable to the filter.
     *
     * @param maxBalance
     *            The maximum account balance.
     */
    public void setMaxBalance(Double maxBalance) {
        this._maxBalance = maxBalance;
    }

    /**
     * Gets the lower limit for account balances acceptable to the filter.
     *
     * @return The minimum account balance.
     */
    public Double getMinBalance() {
        return _minBalance;
    }

    /**
     * Sets the lower limit for account balances acceptable to the filter.
     *
     * @param minBalance
     *            The minimum account balance.
     */
    public void setMinBalance(Double minBalance) {
        this._minBalance = minBalance;
    }

    /**
     * Gets a flag indicating whether the user must have had any usage activity or none for it to be accepted.
     *
     * @return The activity status of the user for it to be accepted.
     */
    public Boolean getHasActivity() {
        return _hasActivity;
    }

    /**
     * Sets a flag indicating whether the user must have had any usage activity or none for it to be accepted.
     *
     * @param hasActivity
     *            The activity status of the user for it to be accepted.
     */
    public void setHasActivity(Boolean hasActivity) {
        this._hasActivity = hasActivity;
    }

    /**
     * Gets the minimum activity date allowable as being the date of minimum of any activity associated with a user for it to be
     * accepted.
     *
     * @return The minimum date.
     */
    public Date getMinActivityDate() {
        return _minActivityDate;
    }

    /**
     * Sets the minimum activity date allowable as being the date of minimum of any activity associated with a user for it to be
     * accepted.
     *
     * @param minActivityDate
     *            The minimum date.
     */
    public void setMinActivityDate(Date minActivityDate) {
        this._minActivityDate = minActivityDate;
    }

    /**
     * Gets the maximum activity date allowable as being the date of maximum of any activity associated with a user for it to be
     * accepted.
     *
     * @return The maximum date.
     */
    public Date getMaxActivityDate() {
        return _maxActivityDate;
    }

    /**
     * Sets the maximum activity date allowable as being the date of maximum of any activity associated with a user for it to be
     * accepted.
     *
     * @param maxActivityDate
     *            The maximum date.
     */
    public void setMaxActivityDate(Date maxActivityDate) {
        this._maxActivityDate = maxActivityDate;
    }

    /**
     * Gets the disabled printing status used by this filter.
     *
     * @return the disabled printing status
     */
    public Boolean getDisabledPrinting() {
        return _disabledPrinting;
    }

    /**
     * Sets the disabled printing status used by this filter.
     *
     * @param disabledPrinting
     *            the disabled printing filter
     */
    public void setDisabledPrinting(Boolean disabledPrinting) {
        this._disabledPrinting = disabledPrinting;
    }

    /**
     * Used to perform the search against user who are not associated with a group (null is the default value)
     *
     * @return the usersWithNoGroupOnly
     */
    public Boolean getUsersWithNoGroupOnly() {
        return _usersWithNoGroupOnly;
    }

    /**
     * @param usersWithNoGroupOnly
     *            the usersWithNoGroupOnly to set
     */
    public void setUsersWithNoGroupOnly(Boolean usersWithNoGroupOnly) {
        this._usersWithNoGroupOnly = usersWithNoGroupOnly;
    }

    /**
     * Gets list of departments associated with this filter.
     *
     * @return <code>List<String></code>
     */
    public List<String> getDepartmentList() {
        // Returns the stored list itself, which is null until it has been set.
        return _departmentList;
    }

    /**
     * Sets list of departments associated with this filter.
     */
    public void setDepartmentList(List<String> departmentList) {
        this._departmentList = departmentList;
    }

    /**
     * Gets list of offices associated with this filter.
     *
     * @return <code>List<String></code>
     */
    public List<String> getOfficeList() {
        // Returns the stored list itself, which is null until it has been set.
        return _officeList;
    }

    /**
     * Sets list of offices associated with this filter.
     */
    public void setOfficeList(List<String> officeList) {
        this._officeList = officeList;
    }

    /**
     * Sets whether only users without a card number are selected.
     */
    public void setUsersWithNoCardNumber(boolean usersWithNoCardNumber) {
        _usersWithNoCardNumber = usersWithNoCardNumber;
    }

    /**
     *
     * @return true if usersWithNoCardNumber is selected
     */
    public boolean isUsersWithNoCardNumber() {
        return _usersWithNoCardNumber;
    }

    /**
     * @return Generated string for the filter for logging.
     */
    @Override
    public String toString() {
        // This lists every field by reflection, so new fields show up in the output without any
        // change here.
        return ReflectionToStringBuilder.toString(
                this,
                ObjectUtils.TO_STRING_STYLE);
    }
}
