/*
 * Models a user group: its name, its credit and quota schedule settings, flags for how users
 * imported through it start out, a string map of named settings, and link sets to users and
 * accounts. Two reserved names mark the built-in all-users and internal-users groups. Static
 * helpers recognise these names ignoring case and swap in localised display text from the message
 * bundle. Names are trimmed on every set, and getNextCustomSchedulePeriod reads custom quota dates
 * out of the named settings. Further static helpers sort a group list by name and join display
 * names into one string.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

public class Group extends AuditableBase
{
    private String _groupName;

    private double _initialCredit = 0d;
    
    /**
     * Defaults to NONE rather than null, because getNextCustomSchedulePeriod calls equals on this
     * value.
     */
    private SchedulePeriodEnum _schedulePeriod = SchedulePeriodEnum.NONE;

    private double _scheduleAmount = 0d;

    private boolean _allowAccumulation = false;

    /**
     * A value of 0 or less means no cap, as tested by hasMaxAccumulationBalance.
     */
    private double _maxAccumulationBalance = 0d;
    
    private boolean _resetStatistics = false;

    /**
     * Determines the initial restricted setting for users when first imported into the system.
     */
    private boolean _initiallyRestricted = true;
    
    /**
     * Allows fine control over which settings are included in the "initial" settings for users on import (defined
     * by the "initial-"-prefixed "named settings").
     */
    private boolean _initialSettingsEnabled = false;
    
    /**
     * "named-settings" of the group.
     */
    private Attributes _attributes = new Attributes(new HashMap<String, String>());
    
    /**
     * Both link sets start empty rather than null, so getUsers can iterate without a null check;
     * the setters may replace them.
     */
    private Set<UserGroupLink> _userLinks = new HashSet<UserGroupLink>();
    
    private Set<AccountGroupLink> _accountLinks = new HashSet<AccountGroupLink>();
    
    /**
     * Reserved names are matched ignoring case by the static checks below, and getDisplayName
     * replaces them with localised text.
     */
    public static final String ALL_USERS_GROUP_NAME = "!!All Users!!";
    
    public static final String INTERNAL_USERS_GROUP_NAME = "!!Internal Users!!";

    public static final int ATTRIB_MAX_LENGTH = 255;
    
    /**
     * Key into the named settings whose value getNextCustomSchedulePeriod parses with
     * DateTimeUtils.csvToSet.
     */
    public static final String ATTRIB_CUSTOM_QUOTA_PERIODS = "quota-custom-periods";
    
    public static final String ATTRIB_INITIAL_PRINT_ACCOUNT_SELECTION_MODE = "initial-print-account-selection-mode";
    
    public static final String ATTRIB_INITIAL_CAN_CHARGE_PRINTING_TO_PERSONAL_ACCOUNT = "initial-can-charge-printing-to-personal-account";
    
    public static final String ATTRIB_INITIAL_CAN_CHARGE_PRINTING_TO_OTHER_USERS = "initial-can-charge-printing-to-other-users";
    
    public static final String ATTRIB_INITIAL_CAN_CHARGE_PRINTING_TO_ACCOUNT_WITH_PIN = "initial-can-charge-printing-to-account-with-pin";
    
    public static final String ATTRIB_INITIAL_CAN_CHARGE_PRINTING_TO_ACCOUNT_FROM_LIST = "initial-can-charge-printing-to-account-from-list";
    
    public static final String ATTRIB_INITIAL_AUTO_CHARGE_SHARED_ACCOUNT_ID = "initial-auto-charge-shared-account-id";
    
    public static final String ATTRIB_INITIAL_DEFAULT_SHARED_ACCOUNT_ID = "initial-default-shared-account-id";
    
    public static final String ATTRIB_INITIAL_SELECT_ACCOUNT_CHARGE_ACTION = "initial-select-account-charge-action";
    
    public static final String ATTRIB_INITIAL_OVERRIDE_PRINTER_LEVEL_SETTINGS = "initial-override-printer-level-settings";
    
    public static final String ATTRIB_INITIAL_DONT_HOLD_JOBS_IN_RELEASE_STATION = "initial-dont-hold-jobs-in-release-station";

    public static final String ATTRIB_INITIAL_DONT_APPLY_PRINTER_FILTERS_RULES = "initial-dont-apply-printer-filter-rules";

    public static final String ATTRIB_INITIAL_APPLY_PRINTER_COST_ADJUSTMENT_RATE = "initial-apply-printer-cost-adjustment-rate";
    
    public static final String ATTRIB_INITIAL_PRINTER_COST_ADJUSTMENT_RATE_PERCENT = "initial-printer-cost-adjustment-rate-percent";
    
    public static final String ATTRIB_INITIAL_UNAUTHENTICATED = "initial-unauthenticated";
    
    public static final String ATTRIB_INITIAL_USE_GLOBAL_OVERDRAFT = "initial-use-global-overdraft";
    
    public static final String ATTRIB_INITIAL_OVERDRAFT = "initial-overdraft";
    
    /**
     * The admin keys live in the same named-settings map as the initial-prefixed import defaults.
     */
    public static final String ATTRIB_ADMIN_ACCESS_RIGHTS = "admin-access-rights";
    
    public static final String ATTRIB_ADMIN_LIMIT_USER_ACCESS_TO_GROUP = "admin-limit-user-access-to-group";
    
    public static final String ATTRIB_ADMIN_LIMIT_ACCESS_TO_PRINTERS = "admin-limit-access-to-printers";

    public Group() {
        super();
    }
    
    /**
     * Goes through setGroupName, so the stored name is trimmed just as with the setter.
     */
    public Group(String groupName) {
        super();
        setGroupName(groupName);
    }
    
    public long getId()
    {
        return super.getId();
    }
    
    public String getGroupName()
    {
        return _groupName;
    }

    /**
     * Trims via normaliseGroupName, so "  Staff " is stored as "Staff" and null stays null.
     */
    public void setGroupName(String groupName)
    {
        _groupName = normaliseGroupName(groupName);
    }

    public double getInitialCredit()
    {
        return _initialCredit;
    }

    public void setInitialCredit(double initialCredit)
    {
        _initialCredit = initialCredit;
    }
    
    public boolean getInitiallyRestricted()
    {
        return _initiallyRestricted;
    }
    
    public void setInitiallyRestricted(boolean initiallyRestricted)
    {
        _initiallyRestricted = initiallyRestricted;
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

    public boolean getAllowAccumulation()
    {
        return _allowAccumulation;
    }

    public void setAllowAccumulation(boolean allowAccumulation)
    {
        _allowAccumulation = allowAccumulation;
    }

    /**
     * True only for a strictly positive cap: 0 gives false, 10.0 gives true.
     */
    public boolean hasMaxAccumulationBalance()
    {
        return _maxAccumulationBalance > 0;
    }
    
    public double getMaxAccumulationBalance()
    {
        return _maxAccumulationBalance;
    }

    public void setMaxAccumulationBalance(double maxAccumulationBalance)
    {
        _maxAccumulationBalance = maxAccumulationBalance;
    }
    
    public boolean getResetStatistics()
    {
        return _resetStatistics;
    }

    public void setResetStatistics(boolean resetStatistics)
    {
        _resetStatistics = resetStatistics;
    }

    public Date getCreatedDate()
    {
        return super.getCreatedDate();
    }

    public String getCreatedBy()
    {
        return super.getCreatedBy();
    }
    
    public Date getModifiedDate()
    {
        return super.getModifiedDate();
    }

    public String getModifiedBy()
    {
        return super.getModifiedBy();
    }
    
    public boolean isInitialSettingsEnabled()
    {
        return _initialSettingsEnabled;
    }
    
    public void setInitialSettingsEnabled(boolean initialSettingsEnabled)
    {
        _initialSettingsEnabled = initialSettingsEnabled;
    }

    public Set<UserGroupLink> getUserLinks()
    {
        return _userLinks;
    }

    public void setUserLinks(Set<UserGroupLink> members)
    {
        _userLinks = members;
    }
    
    /**
     * Builds a fresh list on each call from the user links, in the link set's iteration order.
     * Adding to or removing from the returned list leaves the links untouched.
     */
    public List<User> getUsers()
    {
        Set<UserGroupLink> userLinks = getUserLinks();
        List<User> l = new ArrayList<User>(userLinks.size());
        for (UserGroupLink link : userLinks)
            l.add(link.getUser());
        return l;
    }

    public Set<AccountGroupLink> getAccountLinks()
    {
        return _accountLinks;
    }
    
    /**
     * Package-private, so only classes in this package can swap the account link set.
     */
    void setAccountLinks(Set<AccountGroupLink> accounts)
    {
        _accountLinks = accounts;
    }    

    /**
     * The map belongs to the current Attributes object. setGroupAttributeMap swaps the map inside
     * that object, whereas setAttributes replaces the Attributes object itself.
     */
    public Map<String, String> getGroupAttributeMap()
    {
        return _attributes.getMap();
    }

    public void setGroupAttributeMap(Map<String, String> groupAttributeMap)
    {
        _attributes.setMap(groupAttributeMap);
    }
    
    public Attributes getAttributes()
    {
        return _attributes;
    }

    public void setAttributes(Attributes groupAttributes)
    {
        _attributes = groupAttributes;
    }
    
    public boolean isAllUsersGroup()
    {
        return isAllUsersGroupName(getGroupName());
    }
    
    /**
     * equalsIgnoreCase returns false for null, so a null name is never special, while "!!all
     * users!!" matches.
     */
    public static boolean isAllUsersGroupName(String groupName)
    {
        return ALL_USERS_GROUP_NAME.equalsIgnoreCase(groupName);
    }

    public boolean isInternalUsersGroup()
    {
        return isInternalUsersGroupName(getGroupName());
    }
    
    /**
     * True when the name matches either reserved name, ignoring case.
     */
    public boolean isSpecialGroup() {
        return isAllUsersGroup() || isInternalUsersGroup();
    }
    
    public static boolean isInternalUsersGroupName(String groupName)
    {
        return INTERNAL_USERS_GROUP_NAME.equalsIgnoreCase(groupName);
    }

    public String getDisplayName()
    {
        return getDisplayName(getGroupName(), null);
    }
    
    public String getDisplayName(Locale locale)
    {
        return getDisplayName(getGroupName(), locale);
    }

    /**
     * Reserved names become localised text, and any other name, including null, comes back
     * unchanged. The no-locale overload passes null as the locale.
     */
    public static String getDisplayName(String groupName, Locale locale)
    {
        if (isAllUsersGroupName(groupName))
            return getAllUsersDisplayName(locale);
        else if (isInternalUsersGroupName(groupName))
            return getInternalUsersDisplayName(locale);
        else
            return groupName;
    }

    public static String getAllUsersDisplayName(Locale locale)
    {
        return Messages.getString(Group.class, locale, "Group.all-users-group");
    }

    public static String getInternalUsersDisplayName(Locale locale)
    {
        return Messages.getString(Group.class, locale, "Group.internal-users-group");
    }

    /**
     * Returns null unless the schedule period is CUSTOM. Otherwise it parses the stored dates and
     * returns the first one, in the set's order, that is not before the current instant. If no
     * date qualifies it returns null; if reading or parsing throws, the exception is swallowed and
     * null is also returned. For example, a list holding only past dates yields null.
     */
    public Date getNextCustomSchedulePeriod()
    {
        Date d = null;
        if (getSchedulePeriod().equals(SchedulePeriodEnum.CUSTOM)) {
            try {
                SortedSet<Date> dates = DateTimeUtils.csvToSet(getAttributes().getString(ATTRIB_CUSTOM_QUOTA_PERIODS, ""));
                for (Date date : dates) {
                    // A date equal to the current millisecond still counts because the test is >=.
                    if (date.getTime() >= new Date().getTime()) {
                        d = date;
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }
        return d;
    }
    
    /**
     * Prints only the id, the name and the creation date.
     */
    public String toString()
    {
        ToStringBuilder tsb = createToStringBuilder();
        tsb.append("id", getId());
        tsb.append("groupName", _groupName);
        tsb.append("createdDate", getCreatedDate());
        return tsb.toString();
    }

    public static String normaliseGroupName(String groupName)
    {
        return StringUtils.trim(groupName);
    }
    
    /**
     * Sorts in place by name, ignoring case. A null entry sorts before any group, and two
     * references to the same object compare equal without reading their names.
     */
    public static void sortGroups(List<Group> groups)
    {
        Collections.sort(groups, new Comparator<Group>()
        {
            public int compare(Group g1, Group g2)
            {
                if (g1 == g2)
                    return 0;
                if (g1 == null)
                    return -1;
                if (g2 == null)
                    return 1;
                return String.CASE_INSENSITIVE_ORDER.compare(g1.getGroupName(), g2.getGroupName());
            }
        });
    }
    
    /**
     * Joins display names with ", " using the null locale. An empty list yields "", and [Staff,
     * !!All Users!!] yields "Staff, " followed by the localised all-users text.
     */
    public static String toString(List<Group> groups)
    {
        StringBuilder sb = new StringBuilder();
        for (Group g : groups) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(g.getDisplayName());
        }
        return sb.toString();
    }
}
