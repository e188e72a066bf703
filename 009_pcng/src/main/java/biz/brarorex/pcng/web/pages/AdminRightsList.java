/*
 * Backs the options page that lists the groups and users holding administrator rights, adds and
 * removes them, and links to AdminRightsEdit for per-holder settings. On every non-rewind render,
 * pageBeginRender rebuilds the list from AuthenticationManager as AdminRightsHolder rows, sorted
 * with groups first and then by name. The AdminList table model and getAdminList(Type) both read
 * that stored list. formSubmit dispatches on the selected button to cancel or to add a group or
 * user. The remove and edit actions take the holder id from the first service parameter.
 * isAdminUserFullAccess and isAdminGroupFullAccess derive a full-access flag from the holder's
 * stored rights and limit attributes.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

/**
 * Viewing or changing administrators requires the CanAccessAdminRightsSection right.
 */
public abstract class AdminRightsList extends OptionsPage implements
    PageRenderListener {
  private static final Log logger = LogFactory
      .getLog(AdminRightsList.class);

  public abstract List<AdminRightsHolder> getAdminList();

  public abstract void setAdminList(List<AdminRightsHolder> adminList);

  public abstract AuthenticationManager getAuthenticationManager();

  public abstract UserManager getUserManager();

  public abstract GroupManager getGroupManager();

  public abstract ApplicationLogManager getApplicationLogManager();

  public abstract String getSelectedButton();

  public abstract String getAddUser();

  public abstract void setAddUser(String addUser);

  public abstract String getAddGroup();

  public abstract void setAddGroup(String addGroup);

  public abstract void setUserNotFoundError(boolean b);

  public AccessRightList getPageAccessRights() {
    return new AccessRightList(AccessRight.CanAccessAdminRightsSection);
  }

  //
  // Table Model
  //
  private IBasicTableModel _tableModel = new AdminList();

  /**
   * The row count is cached until the rows are fetched. getCurrentPageRows resets it, so the next
   * count reads the list again. Rows of the requested page are returned in loadAdminList order;
   * the sort arguments are ignored.
   */
  private class AdminList implements IBasicTableModel {
    /**
     * A value of -1 means the count has not been read since the last page fetch.
     */
    private int _adminCount = -1;

    public int getRowCount() {
      if (_adminCount < 0) {
        _adminCount = getAdminList().size();
      }
      return _adminCount;
    }

    public Iterator<AdminRightsHolder> getCurrentPageRows(int nFirst,
        int nPageSize, ITableColumn objSortColumn, boolean bSortOrder) {
      List<AdminRightsHolder> r = getAdminList();
      _adminCount = -1;
      // Both bounds are clamped into the list. For example, with 25 admins, nFirst 20 and page
      // size 10 give from 20 and to 25, so 5 rows are returned. A negative nFirst starts at 0, and
      // an nFirst past the end yields an empty page.
      int from = Math.min(Math.max(nFirst, 0), r.size());
      int to = Math.min(from + Math.max(nPageSize, 0), r.size());
      return r.subList(from, to).iterator();
    }
  }

  public void pageBeginRender(PageEvent event) {

    // The list is rebuilt on each render, so adds and removes made in the preceding listener are
    // shown straight away.
    if (!getRequestCycle().isRewinding()) {
      loadAdminList();
    }
  }

  private void loadAdminList() {
    List<AdminRightsHolder> adminList = new ArrayList<AdminRightsHolder>();

    // Groups are added before users, but the sort below sets the final order: groups first, each
    // type ordered by name.
    for (Group g : getAuthenticationManager().getAdminGroups()) {
      AdminRightsHolder adminRightsHolder = new AdminRightsHolder(
          AdminRightsHolder.Type.Group, g.getId(), g.getGroupName());
      adminList.add(adminRightsHolder);
    }
    for (User u : getAuthenticationManager().getAdminUsers()) {
      AdminRightsHolder adminRightsHolder = new AdminRightsHolder(
          AdminRightsHolder.Type.User, u.getId(), u.getUserName());
      // Only user rows carry a full name; group rows leave it null, which isDisplayUserFullName
      // treats as blank.
      adminRightsHolder.setUserFullName(u.getFullName());
      adminList.add(adminRightsHolder);
    }
    Collections.sort(adminList, AdminRightsHolder.getComparator());

    setAdminList(adminList);
  }

  public void editAdminList() {
    getRequestCycle().activate(this);
  }

  public void formSubmit(IRequestCycle cycle) {
    // This handles the button events of the admin edit rights form.
    if ("CANCEL".equals(getSelectedButton())) {
      logger.debug("admin rights changes canceled by user");
      // Cancel leaves for the general options page without changing anything.
      cycle.activate("OptionsGeneral");

      return;
    }

    if ("ADD_GROUP".equals(getSelectedButton())) {
      addAdminGroup();

      return;
    }

    if ("ADD_USER".equals(getSelectedButton())) {
      addAdminUser();

      return;
    }
  }

  /**
   * Blank input is ignored. An unknown group name is only logged, with no message shown to the
   * user, unlike addAdminUser.
   */
  private void addAdminGroup() {
    String groupName = getAddGroup();

    if (StringUtils.isBlank(groupName)) {
      return;
    }

    logger.debug("Adding admin group: " + groupName);
    Group group = getGroupManager().getGroup(groupName);
    if (group == null) {
      logger.error("Unable to add admin group '" + groupName + "' - group not found.");
      return;
    }
    getAuthenticationManager().addAdminGroup(group);
  }

  public boolean isDisplayUserFullName(String fullName) {
    if (StringUtils.isNotBlank(fullName)) {
      return true;
    } else {
      return false;
    }
  }

  private void addAdminUser() {
    String userName = getAddUser();

    if (StringUtils.isBlank(userName)) {
      return;
    }

    logger.debug("Adding admin user: " + userName);

    // The name is normalised before lookup, so the lookup uses the same form that UserUtils
    // produces elsewhere.
    userName = UserUtils.normaliseUsername(userName);

    User user = getUserManager().getUser(userName);

    // The error flag lets the template mark the user field, alongside the page error message.
    if (user == null) {
      addErrorMessage(getMessages().getMessage("user-not-found-error"));
      setUserNotFoundError(true);
      return;
    }

    getAuthenticationManager().addAdminUser(user);
  }

  /**
   * Filters the stored, already sorted list, so each type keeps its name order.
   */
  public List<AdminRightsHolder> getAdminList(AdminRightsHolder.Type type) {
    List<AdminRightsHolder> admins = new ArrayList<AdminRightsHolder>();

    for (AdminRightsHolder admin : getAdminList()) {
      if (admin.getType() == type) {
        admins.add(admin);
      }
    }

    return admins;
  }

  /**
   * Full access means two things: the admin-access-rights attribute grants every admin permission,
   * and no group, printer or device limit is set. A blank rights attribute skips the permission
   * check entirely. It returns false at the first missing permission.
   */
  public boolean isAdminUserFullAccess(Long id) {
    User u = getUserManager().getUserById(id);

    boolean hasRight = true;
    String limitAcccessToDevices = "";

    // Admin access rights
    String userAccessRights = u.getAttributes().getLongString(
        "admin-access-rights", "");

    if (!StringUtils.isBlank(userAccessRights)) {

      AccessRightList adminRights = new AccessRightList();
      adminRights.parseAndAdd(userAccessRights);

      for (AccessRight right : AccessRight.getAllAdminPermissions()) {
        hasRight = adminRights.hasAccessRight(right);
        if (!hasRight) {
          return hasRight;
        }
      }
    }

    String limitGroup = u.getAttributes().getString(
        "admin-limit-user-access-to-group", "");
    String limitAcccessToPrinters = u.getAttributes().getLongString(
        "admin-limit-access-to-printers", "");
    
    // The device limit only counts when external device integration is enabled; otherwise it stays
    // empty and is ignored.
    if(isEnableExternalDeviceIntegration()) {
      limitAcccessToDevices= u.getAttributes().getLongString(
          "admin-limit-access-to-devices", "");      
    }

    if (StringUtils.isBlank(limitGroup)
        && StringUtils.isBlank(limitAcccessToPrinters)
        && StringUtils.isBlank(limitAcccessToDevices)) {
      hasRight = true;
    } else {
      hasRight = false;
    }

    return hasRight;
  }

  public boolean isEnableExternalDeviceIntegration() {
    return getConfigManager().getBoolean(
        "ext-device.integration-enabled");
  }

  /**
   * Same rule as isAdminUserFullAccess, except that the rights string is always parsed, with no
   * shortcut for a blank value.
   */
  public boolean isAdminGroupFullAccess(Long id) {
    boolean hasRight = true;
    String limitAcccessToDevices = "";

    Group g = getGroupManager().getGroupById(id);

    // Admin access rights
    String groupAccessRights = g.getAttributes().getLongString(
        "admin-access-rights", "");

    AccessRightList adminRights = new AccessRightList();
    adminRights.parseAndAdd(groupAccessRights);

    for (AccessRight right : AccessRight.getAllAdminPermissions()) {
      hasRight = adminRights.hasAccessRight(right);

      if (!hasRight) {
        return hasRight;
      }
    }

    String limitGroup = g.getAttributes().getString(
        "admin-limit-user-access-to-group", "");
    String limitAcccessToPrinters = g.getAttributes().getLongString(
        "admin-limit-access-to-printers", "");
    
    if(isEnableExternalDeviceIntegration()) {
      limitAcccessToDevices= g.getAttributes().getLongString(
          "admin-limit-access-to-devices", "");      
    }
    
    if (StringUtils.isBlank(limitGroup)
        && StringUtils.isBlank(limitAcccessToPrinters)
        && StringUtils.isBlank(limitAcccessToDevices)) {
      hasRight = true;
    } else {
      hasRight = false;
    }

    return hasRight;
  }

  public void editAdminUser(IRequestCycle cycle) {
    // The first service parameter is expected to be the holder id as a Long.
    Long userId = (Long) cycle.getServiceParameters()[0];

    AdminRightsEdit page = (AdminRightsEdit) cycle
        .getPage("AdminRightsEdit");
    page.editAdminRights(userId, AdminRightsHolder.Type.User.toString());
  }

  public void editAdminGroup(IRequestCycle cycle) {
    Long groupId = (Long) cycle.getServiceParameters()[0];

    AdminRightsEdit page = (AdminRightsEdit) cycle
        .getPage("AdminRightsEdit");
    page.editAdminRights(groupId, AdminRightsHolder.Type.Group.toString());
  }

  public String getConfirmDeleteUserJS() {
    // The localized message is placed inside single quotes in the generated confirm call.
    return "return confirm('"
        + getMessages().getMessage("confirm-delete-user") + "');";
  }

  public String getConfirmDeleteGroupJS() {
    return "return confirm('"
        + getMessages().getMessage("confirm-delete-group") + "');";
  }

  /**
   * Removes the user's admin rights and writes an audit entry naming the acting user. An unknown
   * id is only logged.
   */
  public void removeAdminUser(IRequestCycle cycle) {
    Long id = (Long) cycle.getServiceParameters()[0];

    User user = getUserManager().getUserById(id);

    if (user == null) {
      logger.error("Unable to remove admin user with id '" + id
          + "' - user not found.");

      return;
    }

    getAuthenticationManager().removeAdminUser(user);

    getApplicationLogManager().log(getClass(),
        ApplicationLogLevelEnum.INFORMATION, "AdminRightsList.CHANGE_ADMINS",
        new String[] { getPaperCutVisit().getUserName() });
  }

  /**
   * Group counterpart of removeAdminUser, with the same audit entry.
   */
  public void removeAdminGroup(IRequestCycle cycle) {
    Long id = (Long) cycle.getServiceParameters()[0];

    Group group = getGroupManager().getGroupById(id);

    if (group == null) {
      logger.error("Unable to remove admin group with id '" + id
          + "' - group not found.");

      return;
    }

    getAuthenticationManager().removeAdminGroup(group);

    getApplicationLogManager().log(getClass(),
        ApplicationLogLevelEnum.INFORMATION, "AdminRightsList.CHANGE_ADMINS",
        new String[] { getPaperCutVisit().getUserName() });
  }

  public String formatGroupName(String groupName) {
    return format("group-name",
        Group.getDisplayName(groupName, getLocale()));
  }

  public IBasicTableModel getTableModel() {
    return _tableModel;
  }

  /**
   * A table row for one admin holder: the type, the user or group id, the name, and, for users
   * only, the full name.
   */
  public static class AdminRightsHolder {
    private Type _type;
    private long _id;
    private String _name;
    private String _userFullName;

    public enum Type {
      Group, User
    }

    public AdminRightsHolder(Type type, long id, String name) {
      _type = type;
      _id = id;
      _name = name;
    }

    public boolean isGroup() {
      return getType() == Type.Group;
    }

    public boolean isUser() {
      return getType() == Type.User;
    }

    public Type getType() {
      return _type;
    }

    public void setType(Type type) {
      _type = type;
    }

    public long getId() {
      return _id;
    }

    public void setId(long id) {
      _id = id;
    }

    public String getName() {
      return _name;
    }

    public void setName(String name) {
      _name = name;
    }

    public String getUserFullName() {
      return _userFullName;
    }

    public void setUserFullName(String userFullName) {
      _userFullName = userFullName;
    }

    /**
     * Null holders sort first, then groups before users. Within a type, names are compared with
     * String.compareTo, which is case-sensitive. For example, group "staff" comes before user
     * "alice", and user "Bob" comes before user "alice" because uppercase letters sort first.
     */
    public static Comparator<AdminRightsHolder> getComparator() {
      return new Comparator<AdminRightsHolder>() {
        public int compare(AdminRightsHolder o1, AdminRightsHolder o2) {
          if (o1 == o2) {
            return 0;
          }
          if (o1 == null) {
            return -1;
          }
          if (o2 == null) {
            return 1;
          }
          if (o1.getType() == o2.getType()) {
            // same type so just compare names
            return o1.getName().compareTo(o2.getName());
          }
          // group types first
          if (o1.getType() == Type.Group) {
            return -1;
          }
          return 1;
        }
      };
    }
  }
}
