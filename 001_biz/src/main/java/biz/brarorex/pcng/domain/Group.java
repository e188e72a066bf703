/*
 * Maps a user group to the tbl_group table, holding its trimmed name, initial credit and
 * restriction flag, quota schedule period and amount, and a string attribute map stored in
 * tbl_group_attribute. Members are held as link entities to users, accounts and scan actions. The
 * group saves and deletes these links along with itself, and removing a link from a set deletes
 * it. The group is also the attribute factory for its own Attributes helper, and create() sets
 * whether each new attribute propagates by its key. Static helpers turn the three special internal
 * group names into localized display names and back, and also trim, sort and join group names.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.persistence.hibernate.types.SchedulePeriodUserType;
import biz.brarorex.pcng.service.attributes.NonPropagateHelper;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.StringDataUtils;

import com.google.common.collect.ImmutableSet;

import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Type;
import org.hibernate.type.YesNoConverter;

/**
 * The name index serves lookups by the trimmed name, and the modified_ticks index serves queries
 * on recently changed groups.
 */
@Entity
@Table(name = "tbl_group", indexes = {
    @Index(name = "ix_group_name", columnList = "group_name"),
    @Index(name = "ix_group_modified", columnList = "modified_ticks") })
public class Group extends AuditableBase //
    implements AttributeBase.AttributeFactory<GroupAttribute> {

  private static final long serialVersionUID = -297621266923304718L;

  // Set through setGroupName, which trims it, except in the copy constructor, which copies the
  // source value as it is. The mapped column is unique and not null.
  private String _groupName;
  private double _initialCredit;
  // Defaults to NONE, so a new group has no quota schedule. getNextCustomSchedulePeriod only looks
  // for a date when this is CUSTOM.
  private SchedulePeriodEnum _schedulePeriod = SchedulePeriodEnum.NONE;
  private double _scheduleAmount;
  private boolean _allowAccumulation;
  private double _maxAccumulationBalance;
  private boolean _resetStatistics;
  // New groups start restricted, while the other flags start false and the amounts start at 0.
  private boolean _initiallyRestricted = true;
  private boolean _initialSettingsEnabled;
  // Built with this group as its factory, so every attribute the helper creates goes through
  // create() and gets its propagate flag from the key.
  private Attributes<GroupAttribute> _attributes = new Attributes<GroupAttribute>(this);

  // All three link sets start empty, so getUsers and getScanActions work on a group that has not
  // been saved. The setters replace them when the entity is loaded.
  private Set<UserGroupLink> _userLinks = new HashSet<UserGroupLink>();

  private Set<AccountGroupLink> _accountLinks = new HashSet<AccountGroupLink>();

  private Set<ScanActionGroupLink> _scanActionGroupLinks = new HashSet<ScanActionGroupLink>();

  // Internal names of the three special groups. Every comparison against them ignores case, and
  // users see the localized text from Messages rather than these strings.
  public static final String ALL_USERS_GROUP_NAME = "!!All Users!!";
  public static final String INTERNAL_USERS_GROUP_NAME = "!!Internal Users!!";
  public static final String EMAIL_TO_PRINT_CREATED_USERS_GROUP_NAME = "!!Email to Print Created Users!!";

  // Length limit passed to setLongString when the limited shared account ids are stored.
  public static final int ATTRIB_MAX_LENGTH = 255;

  // STANDARD ATTRIBUTES

  public static final String ATTRIB_CUSTOM_QUOTA_PERIODS = "quota-custom-periods";

  public static final String ATTRIB_INITIAL_PRINT_ACCOUNT_SELECTION_MODE =
      "initial-print-account-selection-mode";

  public static final String ATTRIB_INITIAL_CAN_CHARGE_PRINTING_TO_PERSONAL_ACCOUNT =
      "initial-can-charge-printing-to-personal-account";

  public static final String ATTRIB_INITIAL_CAN_CHARGE_PRINTING_TO_OTHER_USERS =
      "initial-can-charge-printing-to-other-users";

  public static final String ATTRIB_INITIAL_CAN_CHARGE_PRINTING_TO_ACCOUNT_WITH_PIN =
      "initial-can-charge-printing-to-account-with-pin";

  public static final String ATTRIB_INITIAL_CAN_CHARGE_PRINTING_TO_ACCOUNT_FROM_LIST =
      "initial-can-charge-printing-to-account-from-list";

  public static final String ATTRIB_INITIAL_AUTO_CHARGE_SHARED_ACCOUNT_ID =
      "initial-auto-charge-shared-account-id";

  public static final String ATTRIB_INITIAL_DEFAULT_SHARED_ACCOUNT_ID =
      "initial-default-shared-account-id";

  public static final String ATTRIB_INITIAL_SELECT_ACCOUNT_CHARGE_ACTION =
      "initial-select-account-charge-action";

  public static final String ATTRIB_INITIAL_OVERRIDE_PRINTER_LEVEL_SETTINGS =
      "initial-override-printer-level-settings";

  public static final String ATTRIB_INITIAL_DONT_HOLD_JOBS_IN_RELEASE_STATION =
      "initial-dont-hold-jobs-in-release-station";

  public static final String ATTRIB_INITIAL_DONT_APPLY_PRINTER_FILTERS_RULES =
      "initial-dont-apply-printer-filter-rules";

  public static final String ATTRIB_INITIAL_APPLY_PRINTER_COST_ADJUSTMENT_RATE =
      "initial-apply-printer-cost-adjustment-rate";

  public static final String ATTRIB_INITIAL_PRINTER_COST_ADJUSTMENT_RATE_PERCENT =
      "initial-printer-cost-adjustment-rate-percent";

  public static final String ATTRIB_INITIAL_DONT_ARCHIVE = "initial-dont-archive";

  public static final String ATTRIB_INITIAL_DONT_ARCHIVE_SCAN = "initial-dont-archive-scan";

  public static final String ATTRIB_INITIAL_AUTO_RELEASE_JOBS = "initial-auto-release-jobs";

  public static final String ATTRIB_INITIAL_DONT_CACHE_PASSWORDS = "initial-dont-cache-passwords";

  public static final String ATTRIB_INITIAL_UNAUTHENTICATED = "initial-unauthenticated";

  public static final String ATTRIB_INITIAL_USE_GLOBAL_OVERDRAFT = "initial-use-global-overdraft";

  public static final String ATTRIB_INITIAL_OVERDRAFT = "initial-overdraft";

  public static final String ATTRIB_ADMIN_ACCESS_RIGHTS = "admin-access-rights";

  public static final String ATTRIB_ADMIN_LIMIT_USER_ACCESS_TO_GROUP =
      "admin-limit-user-access-to-group";

  public static final String ATTRIB_ADMIN_LIMIT_ACCESS_TO_PRINTERS =
      "admin-limit-access-to-printers";

  public static final String ATTRIB_ADMIN_LIMIT_ACCESS_TO_DEVICES =
      "admin-limit-access-to-devices";

  public static final String ATTRIB_RELEASE_MANAGER_LIMIT_ACCESS_TO_USER_GROUPS =
      "release-manager-limit-access-to-user-groups";

  public static final String ATTRIB_RELEASE_MANAGER_LIMIT_ACCESS_TO_PRINTER_GROUPS =
      "release-manager-limit-access-to-printer-groups";

  // Holds the comma-joined ids read and written by get/setAdminLimitAccessToSharedAccountIds.
  public static final String ATTRIB_ADMIN_LIMIT_USER_ACCESS_TO_SHARED_ACCOUNT =
      "admin-limit-user-access-to-shared-accounts";

  /**
   * Copy Constructor.
   */
  public Group(Group group) {
    // Only fields declared in this class are copied. The id and audit values inherited from
    // AuditableBase are not set here.
    _groupName = group._groupName;
    _initialCredit = group._initialCredit;
    _schedulePeriod = group._schedulePeriod;
    _scheduleAmount = group._scheduleAmount;
    _allowAccumulation = group._allowAccumulation;
    _maxAccumulationBalance = group._maxAccumulationBalance;
    _resetStatistics = group._resetStatistics;
    _initiallyRestricted = group._initiallyRestricted;
    _initialSettingsEnabled = group._initialSettingsEnabled;

    // A new Attributes helper is built from the source's helper, rather than both groups sharing
    // one reference.
    _attributes = new Attributes<GroupAttribute>(group._attributes);

    // Each link is rebuilt to point at this new group while keeping the same user. Reusing the
    // source's link objects would leave them pointing at the original group.
    for (UserGroupLink userLink : group._userLinks) {
      _userLinks.add(new UserGroupLink(userLink.getUser(), this));
    }

    for (AccountGroupLink accountLink : group._accountLinks) {
      _accountLinks.add(new AccountGroupLink(this, accountLink.getAccount()));
    }

    for (ScanActionGroupLink scanActionLink : group._scanActionGroupLinks) {
      _scanActionGroupLinks.add(new ScanActionGroupLink(this, scanActionLink.getScanAction()));
    }
  }

  // Read once when the class loads. create() checks it so that listed keys are stored with
  // propagate = false.
  private static final Set<String> NONPROPAGATE_KEYS =
      NonPropagateHelper.getNonPropagateKeys(Group.class);

  // No-argument constructor used by JPA when it loads rows.
  public Group() {
    // empty
  }

  // Goes through the setter so the given name is trimmed.
  public Group(String groupName) {
    setGroupName(groupName);
  }

  @Override
  public GroupAttribute create(String key, String value) {
    // A key found in NONPROPAGATE_KEYS gets isPropagate = false, and any other key gets true.
    return new GroupAttribute(key, value, !NONPROPAGATE_KEYS.contains(key));
  }

  // Ids come from the tbl_sequences row named tbl_group, starting at 1000. Because the allocation
  // size is 1000, ids are reserved in blocks of 1000 on each fetch from that table.
  @Override
  @Id
  @Column(name = "group_id")
  @GeneratedValue(strategy = GenerationType.TABLE, generator = "table-sequence-generator")
  @TableGenerator(name = "table-sequence-generator", table = "tbl_sequences",
      pkColumnName = "sequence_name", pkColumnValue = "tbl_group", valueColumnName = "sequence_next_hi_value",
      initialValue = 1000, allocationSize = 1000)
  public long getId() {
    return super.getId();
  }


  @Column(unique = true, nullable = false)
  public String getGroupName() {
    return _groupName;
  }

  public void setGroupName(String groupName) {
    // Trimming is null-tolerant (StringUtils.trim), so a null name stays null, and "  Staff " is
    // stored as "Staff".
    _groupName = normaliseGroupName(groupName);
  }

  @Column(nullable = false)
  public double getInitialCredit() {
    return _initialCredit;
  }

  public void setInitialCredit(double initialCredit) {
    _initialCredit = initialCredit;
  }


  @Column(nullable = false)
  @Convert(converter = YesNoConverter.class)
  public boolean getInitiallyRestricted() {
    return _initiallyRestricted;
  }

  public void setInitiallyRestricted(boolean initiallyRestricted) {
    _initiallyRestricted = initiallyRestricted;
  }

  // Written through SchedulePeriodUserType into a column of at most 10 characters.
  @Column(nullable = false, length = 10)
  @Type(SchedulePeriodUserType.class)
  public SchedulePeriodEnum getSchedulePeriod() {
    return _schedulePeriod;
  }

  public void setSchedulePeriod(SchedulePeriodEnum scheduleDay) {
    _schedulePeriod = scheduleDay;
  }

  @Column(nullable = false)
  public double getScheduleAmount() {
    return _scheduleAmount;
  }

  public void setScheduleAmount(double scheduleAmount) {
    _scheduleAmount = scheduleAmount;
  }

  @Column(name = "allow_accum", nullable = false)
  @Convert(converter = YesNoConverter.class)
  @Deprecated
  public boolean getAllowAccumulation() {
    return _allowAccumulation;
  }

  @Deprecated
  public void setAllowAccumulation(boolean allowAccumulation) {
    _allowAccumulation = allowAccumulation;
  }

  // Only a positive balance counts as a cap: 0 or a negative value gives false, and 50.0 gives
  // true.
  @Transient
  public boolean hasMaxAccumulationBalance() {
    return (_maxAccumulationBalance > 0);
  }

  @Column(name = "max_accum_balance", nullable = false)
  public double getMaxAccumulationBalance() {
    return _maxAccumulationBalance;
  }

  public void setMaxAccumulationBalance(double maxAccumulationBalance) {
    _maxAccumulationBalance = maxAccumulationBalance;
  }

  @Column(nullable = false)
  @Convert(converter = YesNoConverter.class)
  public boolean getResetStatistics() {
    return _resetStatistics;
  }

  public void setResetStatistics(boolean resetStatistics) {
    _resetStatistics = resetStatistics;
  }

  // The audit getters are overridden only to attach column mappings, and their values come from
  // AuditableBase.
  @Column(nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  @Override
  public Date getCreatedDate() {
    return super.getCreatedDate();
  }

  @Column(nullable = false)
  @Override
  public String getCreatedBy() {
    return super.getCreatedBy();
  }

  @Column(nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  @Override
  public Date getModifiedDate() {
    return super.getModifiedDate();
  }

  @Column(nullable = false)
  @Override
  public String getModifiedBy() {
    return super.getModifiedBy();
  }

  @Column(nullable = false)
  @Convert(converter = YesNoConverter.class)
  public boolean isInitialSettingsEnabled() {
    return _initialSettingsEnabled;
  }

  public void setInitialSettingsEnabled(boolean initialSettingsEnabled) {
    _initialSettingsEnabled = initialSettingsEnabled;
  }

  @Column(nullable = false)
  @Override
  public long getModifiedTicks() {
    return super.getModifiedTicks();
  }

  // The links load lazily. Saving, merging or deleting the group does the same to its links, and a
  // link removed from the set is deleted when the session is flushed.
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "group", orphanRemoval = true,
      cascade = {CascadeType.REMOVE, CascadeType.MERGE, CascadeType.PERSIST})
  public Set<UserGroupLink> getUserLinks() {
    return _userLinks;
  }

  public void setUserLinks(Set<UserGroupLink> members) {
    _userLinks = members;
  }

  @Transient
  public List<User> getUsers() {
    // Reads through the getter, so a lazily loaded set is initialised on first access. A new list
    // is returned each time, in the order the set iterates.
    Set<UserGroupLink> userLinks = getUserLinks();
    List<User> l = new ArrayList<>(userLinks.size());
    for (UserGroupLink link : userLinks) {
      l.add(link.getUser());
    }
    return l;
  }

  @OneToMany(fetch = FetchType.LAZY, mappedBy = "group", orphanRemoval = true,
      cascade = {CascadeType.REMOVE, CascadeType.MERGE, CascadeType.PERSIST})
  public Set<AccountGroupLink> getAccountLinks() {
    return _accountLinks;
  }

  public void setAccountLinks(Set<AccountGroupLink> accounts) {
    _accountLinks = accounts;
  }

  @OneToMany(fetch = FetchType.LAZY, mappedBy = "group", orphanRemoval = true,
      cascade = {CascadeType.REMOVE, CascadeType.MERGE, CascadeType.PERSIST})
  public Set<ScanActionGroupLink> getScanActionGroupLinks() {
    return _scanActionGroupLinks;
  }

  public void setScanActionGroupLinks(Set<ScanActionGroupLink> scanActionGroupLinks) {
    _scanActionGroupLinks = scanActionGroupLinks;
  }

  @Transient
  public List<ScanAction> getScanActions() {
    // Links to scan actions marked deleted are skipped, so the list can be shorter than the link
    // set.
    Set<ScanActionGroupLink> saLinks = getScanActionGroupLinks();
    List<ScanAction> l = new ArrayList<>(saLinks.size());
    for (ScanActionGroupLink link : saLinks) {
      ScanAction sa = link.getScanAction();
      if (!sa.isDeleted()) {
        l.add(sa);
      }
    }
    return l;
  }

  /**
   * The getGroupAttributeMap() and setGroupAttributeMap() methods are only used by Hibernate. Do not
   * call these methods in application code.
   *
   * @see #getAttributes()
   * @deprecated Do NOT use - instead use the getAttributes() method to return the {@link Attributes}
   *     helper class.
   */
  @ElementCollection
  @CollectionTable(name = "tbl_group_attribute",
      joinColumns = @JoinColumn(
          name = "group_id",
          foreignKey = @ForeignKey(name = "fk_group_attribute")),
      indexes = @Index(columnList = "attrib_name"))
  @MapKeyColumn(name = "attrib_name")
  @Column(name = "attrib_value")
  @Fetch(FetchMode.JOIN)
  @Deprecated
  public Map<String, GroupAttribute> getGroupAttributeMap() {
    return _attributes.getMap();
  }

  // Hibernate passes the loaded map here. The helper keeps its identity and only its map is
  // replaced.
  public void setGroupAttributeMap(Map<String, GroupAttribute> groupAttributeMap) {
    _attributes.setMap(groupAttributeMap);
  }

  @Transient
  public Attributes<GroupAttribute> getAttributes() {
    return _attributes;
  }

  @Transient
  public boolean isAllUsersGroup() {
    // The match ignores case, so a stored "!!all users!!" also counts as the all-users group.
    return isAllUsersGroupName(getGroupName());
  }

  @Transient
  public static boolean isAllUsersGroupName(String groupName) {
    return ALL_USERS_GROUP_NAME.equalsIgnoreCase(groupName);
  }

  @Transient
  public boolean isInternalUsersGroup() {
    return isInternalUsersGroupName(getGroupName());
  }

  @Transient
  public boolean isEmailToPrintCreatedUsersGroup() {
    return isEmailToPrintCreatedUsersGroupName(getGroupName());
  }

  @Transient
  public boolean isSpecialGroup() {
    // True if the name matches any one of the three special internal names.
    return isAllUsersGroup() || isInternalUsersGroup() || isEmailToPrintCreatedUsersGroup();
  }

  @Transient
  public static boolean isInternalUsersGroupName(String groupName) {
    return INTERNAL_USERS_GROUP_NAME.equalsIgnoreCase(groupName);
  }

  @Transient
  public static boolean isEmailToPrintCreatedUsersGroupName(String groupName) {
    return EMAIL_TO_PRINT_CREATED_USERS_GROUP_NAME.equalsIgnoreCase(groupName);
  }

  @Transient
  public String getDisplayName() {
    return getDisplayName(getGroupName(), null);
  }

  @Transient
  public String getDisplayName(Locale locale) {
    return getDisplayName(getGroupName(), locale);
  }

  @Transient
  public static String getDisplayName(String groupName, @Nullable Locale locale) {
    // Special names are replaced by their localized text, and any other name is returned
    // unchanged. A null locale is passed straight on to Messages.
    if (isAllUsersGroupName(groupName)) {
      return getAllUsersDisplayName(locale);
    } else if (isInternalUsersGroupName(groupName)) {
      return getInternalUsersDisplayName(locale);
    } else if (isEmailToPrintCreatedUsersGroupName(groupName)) {
      return getEmailToPrintCreatedUsersDisplayName(locale);
    } else {
      return groupName;
    }
  }

  @Transient
  public static String getAllUsersDisplayName(@Nullable Locale locale) {
    return Messages.getString(Group.class, locale, "Group.all-users-group");
  }

  @Transient
  public static String getInternalUsersDisplayName(@Nullable Locale locale) {
    return Messages.getString(Group.class, locale, "Group.internal-users-group");
  }

  @Transient
  public static String getEmailToPrintCreatedUsersDisplayName(@Nullable Locale locale) {
    return Messages.getString(Group.class, locale, "Group.email-to-print-created-users-group");
  }

  /**
   * Converts the supplied name to the canonical name (internal name) if it matches the display name
   * of a special group.
   */
  @Transient
  public static String getInternalName(final String groupName, @Nullable Locale locale) {
    // Blank or null input is returned as it is. Otherwise the name is compared, ignoring case,
    // with the display text for the given locale, so "all users" maps to the internal name
    // whenever that locale's display text is "All Users".
    if (StringUtils.isBlank(groupName)) {
      return groupName;
    } else if (groupName.equalsIgnoreCase(getAllUsersDisplayName(locale))) {
      return ALL_USERS_GROUP_NAME;
    } else if (groupName.equalsIgnoreCase(getInternalUsersDisplayName(locale))) {
      return INTERNAL_USERS_GROUP_NAME;
    } else if (groupName.equalsIgnoreCase(getEmailToPrintCreatedUsersDisplayName(locale))) {
      return EMAIL_TO_PRINT_CREATED_USERS_GROUP_NAME;
    } else {
      return groupName;
    }
  }

  /**
   * Returns the next quota period where this group is set to use the custom quota schedule period.
   *
   * @return Date of the next custom quota period, or null if the group is not using a custom quota
   *     period.
   */
  @Nullable
  @Transient
  public Date getNextCustomSchedulePeriod() {

    // Stays null unless the period is CUSTOM and a date at or after the current time is found.
    Date d = null;

    if (getSchedulePeriod().equals(SchedulePeriodEnum.CUSTOM)) {
      try {
        // A missing attribute becomes an empty string and so yields no dates. The set is sorted
        // ascending, so with dates t1 < t2 < t3 and the current time between t1 and t2, the loop
        // returns t2.
        SortedSet<Date> dates = DateTimeUtils.csvToSet(getAttributes().getString(ATTRIB_CUSTOM_QUOTA_PERIODS).orElse(""));
        for (Date date : dates) {
          // Uses >=, so a date equal to the current millisecond still counts as the next period.
          if (date.getTime() >= (new Date()).getTime()) {
            d = date;
            break;
          }
        }
      } catch (Exception e) {
        // do nothing - no valid custom quota period could be found
      }
    }
    return d;
  }

  @Override
  public String toString() {
    // Prints only the id, name and created date, which keeps the lazy link sets from being
    // touched.
    return createToStringBuilder().append("id", getId()).append("groupName", _groupName)
        .append("createdDate", getCreatedDate()).toString();
  }

  /**
   * Normalises a group name for insertion and lookup into the database.
   */
  public static String normaliseGroupName(String groupName) {
    // Only trims surrounding whitespace. Case is kept, so "Staff" and "staff" stay different
    // values.
    return StringUtils.trim(groupName);
  }

  public static void sortGroups(List<Group> groups) {
    // Sorts the list in place. The same reference compares equal, null entries go first, and other
    // groups are ordered by name ignoring case, so [beta, null, Alpha] becomes [null, Alpha,
    // beta].
    groups.sort((g1, g2) -> {
      if (g1 == g2) return 0;
      if (g1 == null) return -1;
      if (g2 == null) return 1;
      return String.CASE_INSENSITIVE_ORDER.compare(g1.getGroupName(), g2.getGroupName());
    });
  }

  public static String toString(List<Group> groups) {
    // Joins display names with ", ", so special groups appear under their default-locale text, and
    // an empty list gives an empty string.
    StringBuilder sb = new StringBuilder();
    for (Group g : groups) {
      if (!sb.isEmpty()) {
        sb.append(", ");
      }
      sb.append(g.getDisplayName());
    }
    return sb.toString();
  }

  public void setAdminLimitAccessToSharedAccountIds(Set<Long> ids) {
    // Joins the ids in set iteration order, so {3, 7} is stored as "3,7", with ATTRIB_MAX_LENGTH
    // passed as the limit.
    getAttributes().setLongString(ATTRIB_ADMIN_LIMIT_USER_ACCESS_TO_SHARED_ACCOUNT, StringUtils.join(ids, ","),
        ATTRIB_MAX_LENGTH);
  }

  @Transient
  public Set<Long> getAdminLimitAccessToSharedAccountIds() {
    // A missing or blank value gives an empty immutable set. Otherwise the parsed longs are copied
    // into an immutable set, which merges any duplicate ids.
    String limitedSharedAccounts =
        getAttributes().getLongString(ATTRIB_ADMIN_LIMIT_USER_ACCESS_TO_SHARED_ACCOUNT, "");
    return StringUtils.isNotBlank(limitedSharedAccounts)
        ? ImmutableSet.copyOf(StringDataUtils.stringToListOfLongs(limitedSharedAccounts))
        : ImmutableSet.of();
  }
}
