/*
 * Holds one user's identity, profile, card numbers, printing and network disable state, and links
 * to groups and accounts. Equality, hashing and ordering all use only the normalised user name, so
 * renaming a user changes how it behaves in sets and sorted collections. Text setters cut input to
 * fixed maximum lengths, and card numbers are also trimmed and lowercased. Settings and rolling
 * statistics live as strings in one attribute map, which callers read and write through the
 * ATTRIB_ keys. Account links are kept on both the user and the account side, while group links
 * are held on the user side here.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.impl.RollingStatsUtils;
import biz.brarorex.pcng.util.Attributes;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class User extends AuditableBase implements Comparable<User> {

    private static final Log logger = LogFactory.getLog(User.class);

    private static final int MAX_FULL_NAME_LENGTH = 255;

    private static final int MAX_EMAIL_LENGTH = 255;

    private static final int MAX_NOTE_LENGTH = 255;

    private static final int MAX_DEPARTMENT_NAME_LENGTH = 200;

    private static final int MAX_OFFICE_NAME_LENGTH = 200;

    public static final int MAX_CARD_NUMBER_LENGTH = 100;

    /**
     * Always passed through UserUtils.normaliseUsername by the setter; it is the only field used
     * by equals, hashCode and compareTo.
     */
    private String _userName;

    /**
     * Stored exactly as given, so it can differ from the user name whenever normalisation changes
     * the input.
     */
    private String _externalUserName;

    /**
     * Starts as an empty string, but the setter stores null when given null, because
     * StringUtils.left returns null for null input; the same holds for email, notes, office and
     * department.
     */
    private String _fullName = "";

    private String _email = "";

    private String _notes = "";

    private String _office = "";

    private String _department = "";

    /**
     * Null means no card; any non-null value is trimmed, lowercased and capped at
     * MAX_CARD_NUMBER_LENGTH characters.
     */
    private String _cardNumber;

    private String _cardNumber2;

    private boolean _disabledPrinting;

    /**
     * Only meaningful while the printing-disabled flag is true: null then means disabled with no
     * end, and a date is the moment printing comes back on.
     */
    private Date _disabledPrintingUntil;

    private boolean _disabledNet;

    private Date _disabledNetUntil;

    private boolean _internal;

    private Date _lastUserActivity;

    /**
     * Both link sets are HashSets, so their iteration order is unspecified, and every lookup below
     * that returns the "first" match depends on it.
     */
    private Set<UserGroupLink> _groupLinks = new HashSet<UserGroupLink>();

    private Set<UserAccountLink> _accountLinks = new HashSet<UserAccountLink>();

    private PrintStatistics _printStatistics = new PrintStatistics();

    private NetStatistics _netStatistics = new NetStatistics();

    /**
     * Backed by a HashMap; this map holds the values stored under the ATTRIB_ keys, including the
     * serialised rolling statistics.
     */
    private Attributes _attributes = new Attributes(new HashMap<String, String>());

    /**
     * When true, toString adds a "deleted" entry; when false the entry is left out.
     */
    private boolean _deleted;

    private Date _deletedDate;

    /** Attributes keys */
    public static final int ATTRIB_MAX_LENGTH = 1000;

    //Client access

    public static final String ATTRIB_PRINT_ACCOUNT_SELECTION_MODE = "print-account-selection-mode";

    public static final String ATTRIB_CAN_CHARGE_PRINTING_TO_PERSONAL_ACCOUNT = "can-charge-printing-to-personal-account";

    public static final String ATTRIB_CAN_CHARGE_PRINTING_TO_OTHER_USERS = "can-charge-printing-to-other-users";

    public static final String ATTRIB_CAN_CHARGE_PRINTING_TO_ACCOUNT_WITH_PIN = "can-charge-printing-to-account-with-pin";

    public static final String ATTRIB_CAN_CHARGE_PRINTING_TO_ACCOUNT_FROM_LIST = "can-charge-printing-to-account-from-list";

    public static final String ATTRIB_AUTO_CHARGE_SHARED_ACCOUNT_ID = "auto-charge-shared-account-id";

    public static final String ATTRIB_DEFAULT_SHARED_ACCOUNT_ID = "default-shared-account-id";

    public static final String ATTRIB_SELECT_ACCOUNT_CHARGE_ACTION = "select-account-charge-action";

    public static final String ATTRIB_OVERRIDE_PRINTER_LEVEL_SETTINGS = "override-printer-level-settings";

    public static final String ATTRIB_DONT_HOLD_JOBS_IN_RELEASE_STATION = "dont-hold-jobs-in-release-station";

    public static final String ATTRIB_DONT_APPLY_PRINTER_FILTERS_RULES = "dont-apply-printer-filter-rules";

    public static final String ATTRIB_APPLY_PRINTER_COST_ADJUSTMENT_RATE = "apply-printer-cost-adjustment-rate";

    public static final String ATTRIB_PRINTER_COST_ADJUSTMENT_RATE_PERCENT =
            "printer-cost-adjustment-rate-percent";

    public static final String ATTRIB_DONT_ARCHIVE = "dont-archive";

    public static final String ATTRIB_ADMIN_ACCESS_RIGHTS = "admin-access-rights";

    public static final String ATTRIB_ADMIN_LIMIT_USER_ACCESS_TO_GROUP = "admin-limit-user-access-to-group";

    public static final String ATTRIB_ADMIN_LIMIT_ACCESS_TO_PRINTERS = "admin-limit-access-to-printers";

    public static final String ATTRIB_ADMIN_LIMIT_ACCESS_TO_DEVICES = "admin-limit-access-to-devices";

    public static final String ATTRIB_POPUP_PREFERRED_ACCOUNTS = "popup-preferred-accounts";

    public static final String ATTRIB_POPUP_RECENTLY_USED_ACCOUNTS = "popup-recently-used-accounts";

    //client-auth-cookie-hash
    public static final String ATTRIB_CLIENT_AUTH_COOKIE_HASH = "client-auth-cookie-hash";

    public static final String ATTRIB_MOBILE_RELEASE_AUTH_COOKIE_HASH =
            "mobile-release-auth-cookie-hash";

    public static final String ATTRIB_UNAUTHENTICATED = "unauthenticated";

    // The pin for card for this user
    public static final String ATTRIB_CARD_PIN = "card-pin";

    // The password for log into this user from systems and devices like
    // hardware, client, mobile release etc 
    public static final String ATTRIB_INTERNAL_PASSWORD = "internal-password";

    //Stats

    public static final String ATTRIB_STAT_ROLLING_MONTH_SHEETS = "stats.rolling-month.sheets";

    public static final String ATTRIB_STAT_ROLLING_WEEK_SHEETS = "stats.rolling-week.sheets";

    public static final String ATTRIB_STAT_ROLLING_MONTH_PAGES = "stats.rolling-month.pages";

    public static final String ATTRIB_STAT_ROLLING_WEEK_PAGES = "stats.rolling-week.pages";

    public static final String ATTRIB_STAT_ROLLING_MONTH_COSTS = "stats.rolling-month.costs";

    public static final String ATTRIB_STAT_REFUND_REQUESTS_APPROVED = "stats.refund-requests.approved";

    public static final String ATTRIB_STAT_REFUND_REQUESTS_REJECTED = "stats.refund-requests.rejected";

    public static final String ATTRIB_RELEASE_JOBS_FROM_OTHER_USERS =
            "release.jobs-from-other-users";
    public static final String ATTRIB_RELEASE_JOBS_FROM_OTHER_GROUPS =
            "release.jobs-from-other-groups";

    public static final String ATTRIB_RECENT_USED_RELEASE_PRINTERS =
            "stats.recently-released-from-printers";

    public static final String ATTRIB_JOB_LIST_VIEW_PREFERENCE = "job-list.view-preference";

    public static final String JOB_LIST_VIEW_DETAILS = "DETAILS";

    public static final String JOB_LIST_VIEW_THUMBNAILS = "THUMBNAILS";

    public static final String JOB_LIST_VIEW_HYBRID = "HYBRID";

    /** Constructors */
    public User() {
        // no-op
    }

    /**
     * Sets both names from the same input; only the user name is normalised, so the external name
     * keeps the caller's original form.
     */
    public User(String userName) {
        setUserName(userName);
        setExternalUserName(userName);
    }

    @Override
    public long getId() {
        return super.getId();
    }

    public String getUserName() {
        return _userName;
    }

    /**
     * The user name feeds hashCode, and link objects hash this user too, so renaming a user while
     * it sits in a hash-based set makes that entry hard to find.
     */
    public void setUserName(String userName) {
        _userName = UserUtils.normaliseUsername(userName);
    }

    public String getExternalUserName() {
        return _externalUserName;
    }

    public void setExternalUserName(String externalUserName) {
        _externalUserName = externalUserName;
    }

    public String getFullName() {
        return _fullName;
    }

    public void setFullName(String fullName) {
        // Keeps only the first 255 characters; a 300-character name is stored cut to its first
        // 255.
        _fullName = StringUtils.left(fullName, MAX_FULL_NAME_LENGTH);
    }

    public String getEmail() {
        return _email;
    }

    public void setEmail(String email) {
        _email = StringUtils.left(email, MAX_EMAIL_LENGTH);
    }

    public String getNotes() {
        return _notes;
    }

    public void setNotes(String notes) {
        _notes = StringUtils.left(notes, MAX_NOTE_LENGTH);
    }

    public PrintStatistics getPrintStatistics() {
        return _printStatistics;
    }

    public void setPrintStatistics(PrintStatistics printStatistics) {
        _printStatistics = printStatistics;
    }

    public boolean isDeleted() {
        return _deleted;
    }

    public void setDeleted(boolean deleted) {
        _deleted = deleted;
    }

    public Date getDeletedDate() {
        return _deletedDate;
    }

    public void setDeletedDate(Date deletedDate) {
        _deletedDate = deletedDate;
    }

    @Override
    public Date getCreatedDate() {
        return super.getCreatedDate();
    }

    @Override
    public String getCreatedBy() {
        return super.getCreatedBy();
    }

    @Override
    public Date getModifiedDate() {
        return super.getModifiedDate();
    }

    @Override
    public String getModifiedBy() {
        return super.getModifiedBy();
    }

    public String getDepartment() {
        return _department;
    }

    public void setDepartment(String department) {
        _department = StringUtils.left(department, MAX_DEPARTMENT_NAME_LENGTH);
    }

    public String getOffice() {
        return _office;
    }

    public void setOffice(String office) {
        _office = StringUtils.left(office, MAX_OFFICE_NAME_LENGTH);
    }

    public String getCardNumber() {
        return _cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        if (cardNumber == null) {
            _cardNumber = null;
        } else {
            // Whitespace is trimmed before lowercasing and cutting, so "  AB12 " becomes "ab12".
            // Input that is only whitespace becomes the empty string, not null.
            _cardNumber = StringUtils.left(StringUtils.lowerCase(StringUtils.trimToEmpty(cardNumber)),
                    MAX_CARD_NUMBER_LENGTH);
        }
    }

    public boolean isDisabledPrinting() {
        return _disabledPrinting;
    }

    public void setDisabledPrinting(boolean disabled) {
        _disabledPrinting = disabled;
    }

    /**
     * Stores the date pinting should be enable again. Can be null to indicate forever.
     */
    public Date getDisabledPrintingUntil() {
        return _disabledPrintingUntil;
    }

    public void setDisabledPrintingUntil(Date disabledUntil) {
        _disabledPrintingUntil = disabledUntil;
    }

    /**
     * A negative count disables printing with no end date. A positive count sets the end to now
     * plus that many minutes; for example, 30 gives an end date half an hour from the call. Zero
     * leaves the state unchanged.
     */
    public void disablePrinting(int disableMins) {
        if (disableMins == 0) {
            return; // Do nothing (this case probably shouldn't exist)
        }

        setDisabledPrinting(true);
        if (disableMins < 0) {
            setDisabledPrintingUntil(null);
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date()); // Now
            cal.add(Calendar.MINUTE, disableMins);
            setDisabledPrintingUntil(cal.getTime());
        }
    }

    /**
     * Returns true if printing is currently disabled for this account.
     * 
     * As a side effect, if the printing was disabled until a particular date and that date has
     * passed, this method will automatically enable the account.
     */
    public boolean isPrintingCurrentlyDisabled() {
        // Checks run in order: flag off, then no end date, then an expired end date. Only the last
        // check changes any state.
        if (!isDisabledPrinting()) {
            return false;
        }

        if (getDisabledPrintingUntil() == null) {
            return true;
        }

        // An end date equal to the current moment is not before it, so printing stays disabled
        // until the date has strictly passed. The reset happens only in memory, and the caller
        // must save the user for it to persist.
        if (getDisabledPrintingUntil().before(new Date())) {
            setDisabledPrinting(false);
            setDisabledPrintingUntil(null);
            return false;
        }
        return true;
    }

    /**
     * Decides visibility from three attributes, each with a default: the charge action (default
     * SHARED), the selection mode (default auto-charge to personal), and the personal-charge flag
     * (default true). A PERSONAL charge action always shows the balance. Otherwise, either popup
     * mode hides it only when the personal-charge flag is false, auto-charge to shared always
     * hides it, and every other mode shows it. With no attributes set, the result is visible.
     */
    public boolean isPersonalBalanceVisibleToUser() {
        Attributes attr = getAttributes();

        //If select-account-charge-action personal is set,
        //we'll always alow the user to see their personal account.
        boolean chargePersonalWhenSharedSelected =
                "PERSONAL".equals(attr.getString(ATTRIB_SELECT_ACCOUNT_CHARGE_ACTION,
                        "SHARED"));
        boolean isVisible = true;
        if (chargePersonalWhenSharedSelected) {
            isVisible = true;
        } else {
            PrintAccountSelectionModeEnum selectionMode =
                    (PrintAccountSelectionModeEnum) attr.getEnum(ATTRIB_PRINT_ACCOUNT_SELECTION_MODE,
                            PrintAccountSelectionModeEnum.class,
                            PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);

            //Only display personal if select popup option is enabled and the advanced role is allowed personal
            //or the main access control role is allowed personal
            if (selectionMode == PrintAccountSelectionModeEnum.SHOW_ADVANCED_ACCOUNT_SELECTION_POPUP
                    || selectionMode == PrintAccountSelectionModeEnum.SHOW_ACCOUNT_SELECTION_POPUP) {
                if (!attr.getBoolean(ATTRIB_CAN_CHARGE_PRINTING_TO_PERSONAL_ACCOUNT, true)) {
                    //Role is not allowed to see personal account or
                    //select shared if has permission picker is set to NO
                    isVisible = false;
                }
            } else if (selectionMode == PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_SHARED_ACCOUNT) {
                isVisible = false;
            }

        }
        return isVisible;
    }

    public NetStatistics getNetStatistics() {
        return _netStatistics;
    }

    public void setNetStatistics(NetStatistics netStatistics) {
        _netStatistics = netStatistics;
    }

    public boolean isDisabledNet() {
        return _disabledNet;
    }

    public void setDisabledNet(boolean disabled) {
        _disabledNet = disabled;
    }

    /**
     * Stores the date network should be enable again. Can be null to indicate forever.
     */
    public Date getDisabledNetUntil() {
        return _disabledNetUntil;
    }

    public void setDisabledNetUntil(Date disabledUntil) {
        _disabledNetUntil = disabledUntil;
    }

    public boolean isInternal() {
        return _internal;
    }

    public void setInternal(boolean internal) {
        _internal = internal;
    }

    public Date getLastUserActivity() {
        return _lastUserActivity;
    }

    public void setLastUserActivity(Date lastUserActivity) {
        _lastUserActivity = lastUserActivity;
    }
   
      
    /**
     * Returns the live set rather than a copy, so adding or removing links through it changes this
     * user directly.
     */
    public Set<UserGroupLink> getGroupLinks() {
        return _groupLinks;
    }

    /**
     * Package-private, so code outside this package cannot swap the whole set and must change
     * links through the returned set.
     */
    void setGroupLinks(Set<UserGroupLink> groups) {
        _groupLinks = groups;
    }

    public Set<UserAccountLink> getAccountLinks() {
        return _accountLinks;
    }

    void setAccountLinks(Set<UserAccountLink> accounts) {
        _accountLinks = accounts;
    }

    /**
     * Accounts marked deleted are dropped, so the list can be shorter than the link set. Its order
     * follows the HashSet and is not stable.
     */
    public List<Account> getAccounts() {
        Set<UserAccountLink> accLinks = getAccountLinks();
        List<Account> l = new ArrayList<Account>(accLinks.size());
        for (UserAccountLink link : accLinks) {
            Account account = link.getAccount();
            if (!account.isDeleted()) {
                l.add(account);
            }
        }
        return l;
    }

    /**
     * Unlike getAccounts, this applies no deleted filter; every linked group is returned.
     */
    public List<Group> getGroups() {
        Set<UserGroupLink> grpLinks = getGroupLinks();
        List<Group> l = new ArrayList<Group>(grpLinks.size());
        for (UserGroupLink link : grpLinks) {
            l.add(link.getGroup());
        }
        return l;
    }

    /**
     * Associates this user to an account.
     * 
     * If the account is already associated with this user, then this method does nothing
     * 
     * @param account the account to associate.
     */
    public void addAccount(Account account) {
        // Null is rejected before a link is built, so neither side ever holds a link to null.
        if (account == null) {
            throw new IllegalArgumentException("Cannot add a null account");
        }

        // One link object is added to both this user's set and the account's set, which keeps the
        // two sides pointing at the same object. The link's equality is by user and account, so
        // adding an already-linked account again leaves both sets unchanged.
        final UserAccountLink link = new UserAccountLink(this, account);
        getAccountLinks().add(link);
        account.getUserLinks().add(link);
    }

    /**
     * Returns the user account.
     * 
     * @deprecated Use {@link #getBuiltInUserAccount()} instead.
     * @return the user account.
     */
    @Deprecated
    public Account getUserAccount() {
        // Returns the first link whose account type is the built-in user account, and this
        // includes deleted accounts. It returns null, with a debug log, when there is none.
        for (UserAccountLink link : getAccountLinks()) {
            if (link.getAccount().getAccountType().isBuiltInUserAccount()) {
                return link.getAccount();
            }
        }
        logger.debug("User '" + getUserName() + "' does not have a user account");
        return null;
    }

    public Account getBuiltInUserAccount() {
        // Same search as getUserAccount, done with an explicit iterator. If more than one built-in
        // account is linked, which one comes back depends on set order.
        for (Iterator<UserAccountLink> iter = getAccountLinks().iterator(); iter.hasNext();) {
            UserAccountLink link = iter.next();
            if (link.getAccount().getAccountType().isBuiltInUserAccount()) {
                return link.getAccount();
            }
        }
        logger.debug("User '" + getUserName() + "' does not have a user account");
        return null;
    }

    /**
     * Goes through getAccounts, so a linked but deleted account reports false.
     */
    public boolean hasAccount(Account account) {
        return getAccounts().contains(account);
    }

    public void removeFromAllGroups() {
        // Clears only this user's link set; no Group object is touched here.
        getGroupLinks().clear();
    }

    public void removeAllSharedAccountLinks() {
        // Removal goes through the iterator, because removing from the set inside a for-each loop
        // would throw ConcurrentModificationException. Only the user side is changed; each
        // account's own user-link set still holds the removed link.
        for (Iterator<UserAccountLink> iter = getAccountLinks().iterator(); iter.hasNext();) {
            UserAccountLink userAccountLink = iter.next();
            if (userAccountLink.getAccount().isSharedAccount()) {
                iter.remove();
            }
        }
    }

    public Map<String, String> getUserAttributeMap() {
        return _attributes.getMap();
    }

    public void setUserAttributeMap(Map<String, String> userAttributeMap) {
        // Replaces the map inside the existing Attributes wrapper, whereas setAttributes swaps the
        // wrapper itself.
        _attributes.setMap(userAttributeMap);
    }

    /**
     * @return an instance
     */
    public Attributes getAttributes() {
        return _attributes;
    }

    /**
     * @param userAttributes the _userAttributes to set
     */
    public void setAttributes(Attributes userAttributes) {
        _attributes = userAttributes;
    }

    /**
     * Updates five rolling series in turn: weekly and monthly sheets, weekly and monthly pages,
     * and monthly cost. Each series is read from its attribute string, or from "" when missing,
     * and parsed with its period and retention count. The new value is added, and the series is
     * written back as a string. Weekly series keep 5 weeks and monthly series keep 4 months, and
     * cost has no weekly series. Only the in-memory attributes change.
     */
    public void recordRollingJobStatistics(int totalPages,
            int totalSheets,
            double cost) {
        final int WEEKS_TO_KEEP_WEEKLY_SHEET_STATS = 5;
        final int MONTHS_TO_KEEP_MONTHLY_SHEET_STATS = 4;
        final int WEEKS_TO_KEEP_WEEKLY_PAGE_STATS = 5;
        final int MONTHS_TO_KEEP_MONTHLY_PAGE_STATS = 4;
        final int MONTHS_TO_KEEP_MONTHLY_COST_STATS = 4;

        Attributes attributes = getAttributes();

        // Weekly sheets

        RollingStatsUtils.RollingIntStats weeklySheets =
                RollingStatsUtils.parseIntStats(
                        attributes.getString(ATTRIB_STAT_ROLLING_WEEK_SHEETS, ""),
                        RollingStatsUtils.Period.Weekly,
                        WEEKS_TO_KEEP_WEEKLY_SHEET_STATS);

        weeklySheets.add(totalSheets);
        attributes.setString(ATTRIB_STAT_ROLLING_WEEK_SHEETS, weeklySheets.serialiseToString());

        // Monthly sheets

        RollingStatsUtils.RollingIntStats monthlySheets =
                RollingStatsUtils.parseIntStats(
                        attributes.getString(ATTRIB_STAT_ROLLING_MONTH_SHEETS, ""),
                        RollingStatsUtils.Period.Monthly,
                        MONTHS_TO_KEEP_MONTHLY_SHEET_STATS);

        monthlySheets.add(totalSheets);
        attributes.setString(ATTRIB_STAT_ROLLING_MONTH_SHEETS, monthlySheets.serialiseToString());

        // Weekly pages

        RollingStatsUtils.RollingIntStats weeklyPages =
                RollingStatsUtils.parseIntStats(
                        attributes.getString(ATTRIB_STAT_ROLLING_WEEK_PAGES, ""),
                        RollingStatsUtils.Period.Weekly,
                        WEEKS_TO_KEEP_WEEKLY_PAGE_STATS);

        weeklyPages.add(totalPages);
        attributes.setString(ATTRIB_STAT_ROLLING_WEEK_PAGES, weeklyPages.serialiseToString());

        // Monthly pages

        RollingStatsUtils.RollingIntStats monthlyPages =
                RollingStatsUtils.parseIntStats(
                        attributes.getString(ATTRIB_STAT_ROLLING_MONTH_PAGES, ""),
                        RollingStatsUtils.Period.Monthly,
                        MONTHS_TO_KEEP_MONTHLY_PAGE_STATS);

        monthlyPages.add(totalPages);
        attributes.setString(ATTRIB_STAT_ROLLING_MONTH_PAGES, monthlyPages.serialiseToString());

        // Monthly costs

        RollingStatsUtils.RollingDoubleStats monthlyCosts =
                RollingStatsUtils.parseDoubleStats(
                        attributes.getString(ATTRIB_STAT_ROLLING_MONTH_COSTS, ""),
                        RollingStatsUtils.Period.Monthly,
                        MONTHS_TO_KEEP_MONTHLY_COST_STATS);

        monthlyCosts.add(cost);
        attributes.setString(ATTRIB_STAT_ROLLING_MONTH_COSTS, monthlyCosts.serialiseToString());
    }

    public void addPrinterToRecentlyUsedReleasePrinters(Printer recentPrinter, ConfigManager configManger) {
        Attributes attr = getAttributes();
        // A LinkedHashSet keeps insertion order and drops duplicates. Putting the new id first and
        // then the stored ids moves a repeated printer to the front instead of listing it twice.
        Set<String> newPrinterIds = Sets.newLinkedHashSet();
        newPrinterIds.add(String.valueOf(recentPrinter.getId()));
        newPrinterIds.addAll(Lists.newArrayList(
                attr.getStringArray(ATTRIB_RECENT_USED_RELEASE_PRINTERS, new String[] {})));

        // The list is cut to the configured maximum, 4 by default. For example, stored [7,3,9,2]
        // with a release on 5 becomes [5,7,3,9], while a release on 9 becomes [9,7,3,2].
        String[] toStore =
                Lists.newArrayList(Iterables.limit(newPrinterIds,
                        configManger.getInteger("mobile-release.max-recent-printers", 4)))
                        .toArray(new String[] {});
        attr.setStringArray(ATTRIB_RECENT_USED_RELEASE_PRINTERS, toStore);
    }

    @Override
    public String toString() {
        // Includes both card numbers along with id, names and creation details.
        ToStringBuilder tsb =
                createToStringBuilder().append("id", getId()).append("userName", _userName)
                        .append("fullName", _fullName).append("cardId", _cardNumber)
                        .append("cardId2", _cardNumber2).append("created", getCreatedDate())
                        .append("createdBy", getCreatedBy());
        if (_deleted) {
            tsb.append("deleted", _deleted);
        }
        return tsb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Any User instance, subclasses included, can be equal, and only the user name is
        // compared. Two users whose names are both null count as equal.
        if (obj == null || !(obj instanceof User)) {
            return false;
        } else if (this == obj) {
            return true;
        } else {
            User u = (User) obj;
            return new EqualsBuilder().append(_userName, u.getUserName()).isEquals();
        }
    }

    @Override
    public int hashCode() {
        final int seed1 = 93;
        final int seed2 = 135;
        // Built from the same single field as equals, so equal users always hash alike.
        return new HashCodeBuilder(seed1, seed2).append(_userName).toHashCode();
    }

    public int compareTo(User rhs) {
        // A null argument returns -1, which places this user before null. Otherwise the order
        // follows the user names, with a null name ordered before any non-null name.
        if (rhs == null) {
            return -1;
        } else {
            return new CompareToBuilder().append(_userName, rhs.getUserName()).toComparison();
        }
    }

    /**
     * Joins user names with ", ", so [alice, bob] gives "alice, bob" and an empty list gives "".
     * The list itself must not be null.
     */
    public static String toString(List<User> users) {
        StringBuilder sb = new StringBuilder();
        for (User u : users) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(u.getUserName());
        }
        return sb.toString();
    }

    public String getCardNumber2() {
        return _cardNumber2;
    }

    /**
     * Uses the same trim, lowercase and length rules as setCardNumber, so both card fields follow
     * one format.
     */
    public void setCardNumber2(String cardNumber) {
        if (cardNumber == null) {
            _cardNumber2 = null;
        } else {
            _cardNumber2 = StringUtils.left(StringUtils.lowerCase(StringUtils.trimToEmpty(cardNumber)),
                    MAX_CARD_NUMBER_LENGTH);
        }
    }

}
