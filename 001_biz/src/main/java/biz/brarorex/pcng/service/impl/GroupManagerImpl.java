/*
 * Manages user groups, mostly by passing calls through to the injected GroupDAO. Around the DAO it
 * caches the all-users group id, gives new groups default settings, lowercases the internal and
 * email-to-print group names before lookup, and writes removal timestamps into the ConfigManager.
 * The setters inject the DAO, config and log managers, and init needs the config manager already
 * set. After init, every update of "internal-users.enable" runs setupInternalUsersGroupTxn, which
 * creates or deletes the internal users group.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.GroupAttribute;
import biz.brarorex.pcng.domain.GroupFilter;
import biz.brarorex.pcng.domain.GroupMemberFilter;
import biz.brarorex.pcng.domain.PrintAccountSelectionModeEnum;
import biz.brarorex.pcng.domain.SchedulePeriodEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.persistence.GroupDAO;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.GroupManager;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupManagerImpl implements GroupManager {
  private static final Logger logger = LoggerFactory.getLogger(GroupManagerImpl.class);

  private GroupDAO _groupDAO;
  private ConfigManager _configManager;
  /**
   * Id of the all-users group, or -1 until getGroup first finds that group by name; afterwards it
   * is looked up by id.
   */
  private long _allUsersGroupId = -1;
  private ApplicationLogManager _applicationLogManager;

  @PostConstruct
  public void init() {
    // The callback ignores the config manager and key it is given and re-reads the flag itself
    // inside setupInternalUsersGroupTxn.
    _configManager.addConfigUpdateObserver("internal-users.enable",
        (cm, key) -> setupInternalUsersGroupTxn(), false);
  }

  @Override
  public Group getGroup(String groupName) {

    // Null, empty or whitespace-only names return null without a DAO query.
    if (StringUtils.isBlank(groupName)) {
      return null;
    }

    if (Group.isAllUsersGroupName(groupName)) {
      // The id is cached only when the group is found, so a missing group is queried by name again
      // on the next call.
      if (_allUsersGroupId < 0) {
        Group g = _groupDAO.getGroup(groupName);
        if (g != null) {
          _allUsersGroupId = g.getId();
        }
        return g;
      } else {
        return _groupDAO.findById(_allUsersGroupId);
      }
    } else if (Group.isInternalUsersGroupName(groupName)
        || Group.isEmailToPrintCreatedUsersGroupName(groupName)) {

      // Match ignoring case
      String grpLowerCase = groupName.toLowerCase(Locale.US);
      // Locale.US keeps the lowercasing independent of the default locale, where a Turkish locale,
      // for example, would map "I" to a dotless "ı".
      return _groupDAO.getGroup(grpLowerCase);
    } else {
      return _groupDAO.getGroup(groupName);
    }
  }

  @Override
  public Group getGroupById(long id) {
    return _groupDAO.findById(id);
  }

  @Override
  public Group createGroup(String groupName) {
    // Only null or empty names are rejected here; a whitespace-only name gets through, unlike in
    // getGroup.
    if (StringUtils.isEmpty(groupName)) {
      throw new IllegalArgumentException("The groupName is blank.");
    }
    Group g = new Group(groupName);

    // Set up initial end user settings
    Attributes<GroupAttribute> attrs = g.getAttributes();
    // New groups start with initial settings turned off, zero starting credit, restricted users
    // and no scheduled credit.
    g.setInitialSettingsEnabled(false);
    g.setInitialCredit(0.0);
    g.setInitiallyRestricted(true);

    // No scheduled credit by default
    g.setScheduleAmount(0.0);
    g.setSchedulePeriod(SchedulePeriodEnum.NONE);

    // Set up the default general settings:
    attrs.setEnum("initial-print-account-selection-mode",
        PrintAccountSelectionModeEnum.AUTO_CHARGE_TO_PERSONAL_ACCOUNT);
    attrs.setBoolean("initial-can-charge-printing-to-account-from-list", true);
    attrs.setBoolean("initial-can-charge-printing-to-account-with-pin", true);
    attrs.setBoolean("initial-can-charge-printing-to-other-users", false);
    attrs.setBoolean("initial-can-charge-printing-to-personal-account", true);

    // The group is saved before the log entry is written, so a save that throws leaves no
    // "created" message.
    saveGroup(g);
    _applicationLogManager.log(this.getClass(), ApplicationLogLevelEnum.INFORMATION,
        "GroupManager.created-group", new String[] {g.getDisplayName()});
    return g;
  }

  @Override
  public List<User> getGroupMembers(Group group) {
    return _groupDAO.getMembers(group);
  }

  @Override
  public List<Object[]> getMemberBasics(GroupMemberFilter filter, AccountTypeEnum accountType) {
    return _groupDAO.getMemberBasics(filter, accountType);
  }

  @Override
  public List<String> getGroupMemberUserNames(Group group) {
    return _groupDAO.getMemberUserNames(group);
  }

  @Override
  public List<String> getGroupMemberUserNames(String groupName) {
    return _groupDAO.getMemberUserNames(groupName);
  }

  @Override
  public List<String> getGroupMemberUserNames(String groupName, int startIndex, int maxResults) {
    return _groupDAO.getMemberUserNames(groupName, startIndex, maxResults);
  }

  @Override
  public int getGroupMemberCount(Group group) {
    return _groupDAO.getMemberUserCount(group);
  }

  @Override
  public List<Group> getAllGroups() {
    return _groupDAO.getAllGroups();
  }

  @Override
  public List<String> getGroupNames(int startIndex, int maxResults) {
    return _groupDAO.getGroupNames(startIndex, maxResults);
  }

  @Override
  public List<Group> getAllGroups(boolean includeAllUsersGroup) {
    List<Group> groups = _groupDAO.getAllGroups();
    if (!includeAllUsersGroup) {
      // The DAO's list is changed in place, so it must support remove. The entry is matched by
      // Group.equals against the group getGroup returns; if no all-users group exists,
      // remove(null) leaves the list unchanged.
      groups.remove(getGroup("!!All Users!!"));
    }
    return groups;
  }

  @Override
  public List<Group> getUsersGroups(User user) {
    return _groupDAO.getUsersGroups(user);
  }

  /**
   * Synchronized so that overlapping config notifications cannot both see no group and create two.
   * When the flag is off, a group that still has members is kept, and it is only deleted by a
   * later call after the last member has left.
   */
  public synchronized void setupInternalUsersGroupTxn() {

    boolean internalUsersEnabled = _configManager.getBoolean("internal-users.enable");

    Group g = getGroup("!!Internal Users!!");

    if (internalUsersEnabled) {
      if (g == null) {
        logger.info("Creating internal users group.");
        g = new Group("!!Internal Users!!");

        // Set up default initial settings to be (loosely) sensible...
        g.setInitialSettingsEnabled(true);

        saveGroup(g);
      }
    } else {
      if (g != null) {
        // Only delete this group when all the users have left it.
        int members = getGroupMemberUserNames(g).size();
        if (members == 0) {
          logger.info("Deleting internal users group.");
          deleteGroup(g);
        }
      }
    }
  }

  /**
   * Follows the same create-or-delete-when-empty rule as setupInternalUsersGroupTxn, but for the
   * email-to-print group, and is also driven by the "internal-users.enable" flag.
   */
  private synchronized void setupEmailToPrintCreatedUsersGroupTxn() {
    Group group = getGroup("!!Email to Print Created Users!!");
    boolean enabled = _configManager.getBoolean("internal-users.enable");
    if (enabled) {
      if (group == null) {
        logger.info("Creating 'Email to Print Created Users' group.");
        group = new Group("!!Email to Print Created Users!!");
        // Set up default initial settings to be (loosely) sensible...
        group.setInitialSettingsEnabled(true);
        saveGroup(group);
      }
    } else {
      // The null check comes first, so the member query runs only for an existing group.
      if ((group != null) && getGroupMemberUserNames(group).isEmpty()) {
        logger.info("Deleting 'Email to Print Created Users' group.");
        deleteGroup(group);
      }
    }
  }

  @Override
  public boolean addUserToGroupTxn(long groupId, String userName) {
    return _groupDAO.linkGroupToUser(groupId, userName);
  }

  @Override
  public void addUserToGroup(Group group, User user) {
    _groupDAO.createUserGroupLink(group, user);
  }

  @Override
  public void removeUserFromGroupTxn(long groupId, String userName) {
    _groupDAO.unlinkGroupToUser(groupId, userName);
    // Stores the removal time in milliseconds under the user-group link key, the same key
    // deleteGroup writes.
    _configManager.setLong("system.link-row-remove-ticks.user-group", System.currentTimeMillis());
  }

  @Override
  public void removeUserFromGroup(Group group, User user) {
    _groupDAO.unlinkGroupToUser(group, user);
    _configManager.setLong("system.link-row-remove-ticks.user-group", System.currentTimeMillis());
  }

  @Override
  public void saveGroup(Group group) {
    _groupDAO.save(group);
  }

  @Override
  public List<Group> findGroups(String nameText, String orderOn, boolean orderDescending,
      int startIndex, int maxResults) {
    // Sorting and paging are left to the DAO; startIndex and maxResults pass through unchanged.
    return _groupDAO.filteredFind(nameText, null, orderOn, orderDescending, startIndex, maxResults);
  }

  @Override
  public int countGroups(String nameText) {
    // Builds the filter from the same name text and null second value that findGroups passes, so
    // the count covers the rows findGroups pages through.
    GroupFilter filter = new GroupFilter(nameText, null);
    return _groupDAO.count(filter);
  }

  public void setGroupDAO(GroupDAO groupDAO) {
    _groupDAO = groupDAO;
  }

  @Override
  public void deleteGroup(Group group) {
    _groupDAO.delete(group);
    // One timestamp is taken so that all five removal keys get exactly the same value.
    long currentTimeMillis = System.currentTimeMillis();
    _configManager.setLong("system.row-remove-ticks.group", currentTimeMillis);

    _configManager.setLong("system.link-row-remove-ticks.user-group", currentTimeMillis);
    _configManager.setLong("system.link-row-remove-ticks.account-group", currentTimeMillis);
    _configManager.setLong("system.link-row-remove-ticks.scan-action-group", currentTimeMillis);
    _configManager.setLong("system.row-remove-ticks.group-attribute", currentTimeMillis);

    // The display name is read from the in-memory object after the DAO delete has already run.
    _applicationLogManager.log(this.getClass(), ApplicationLogLevelEnum.INFORMATION,
        "GroupManager.deleted-group", new String[] {group.getDisplayName()});
  }

  public final void setConfigManager(ConfigManager configManager) {
    _configManager = configManager;
  }

  public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
    _applicationLogManager = applicationLogManager;
  }
}
