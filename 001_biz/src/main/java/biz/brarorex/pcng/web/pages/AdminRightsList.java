/*
 * Lists the groups and users that hold admin rights and lets an admin add, edit or remove them,
 * but only while a recent authentication time in the HTTP session is fresh. Each non-rewind render
 * checks that time and logs the visitor out when it is missing or older than two minutes.
 * Otherwise the render rebuilds the sorted holder list and stores the session's unique ID as the
 * form's CSRF value. Form submissions and the remove listeners check a CSRF value first; then form
 * submissions, edits and removes refresh the session time before calling the authentication, user
 * and group managers. Adding a user, removing a user and removing a group are written to the
 * application log; the nested table model pages through the list held in the page property.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.UserManager;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple List page for users / groups which have 'Admin' rights.
 *
 */
public abstract class AdminRightsList extends OptionsPage implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(AdminRightsList.class);

    /**
     * Session key holding the epoch-millisecond time last written by updateAuthToken;
     * pageBeginRender treats it as the start of the re-authentication window.
     */
    public static final String SESSION_AUTH_TIME = "authTime";
    /**
     * Length of that window: 2 * 60 * 1000 = 120000 ms, two minutes. With a stored time of
     * 1000000, a render at 1120000 passes and one at 1120001 forces logout.
     */
    public static final long SESSION_AUTH_EXPIRY = 2 * 60 * 1000;

    /**
     * One table model per page instance; it reads the admin list property on each call instead of
     * keeping its own copy of the rows.
     */
    private final IBasicTableModel _tableModel = new AdminList();

    public abstract List<AdminRightsHolder> getAdminList();

    public abstract void setAdminList(List<AdminRightsHolder> adminList);

    public abstract AuthenticationManager getAuthenticationManager();

    public abstract UserManager getUserManager();

    public abstract GroupManager getGroupManager();

    public abstract ApplicationLogManager getApplicationLogManager();

    /**
     * The postback session unique id, to prevent back & forth
     */
    public abstract String getCsrfID();

    public abstract void setCsrfID(String ID);

    /**
     * The form tree clicked button parameter
     */
    public abstract String getSelectedButton();

    public abstract String getAddUser();

    public abstract void setAddUser(String user);

    public abstract String getAddGroup();

    public abstract void setAddGroup(String group);

    public abstract void setUserNotFoundError(boolean v);

    /**
     * Only visitors holding CanAccessAdminRightsSection may open this page.
     */
    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessAdminRightsSection);
    }

    @Override
    public void pageBeginRender(PageEvent event) {
        // The freshness check and list load are skipped during the rewind phase, when Tapestry
        // replays a submitted form instead of drawing the page.
        if (!getRequestCycle().isRewinding()) {
            // Require recent login
            HttpSession session = event.getRequestCycle().getRequestContext().getSession();

            // Fails when the attribute is absent or when now exceeds the stored time plus
            // SESSION_AUTH_EXPIRY; the attribute must be a Long, as written by updateAuthToken or
            // by the reset below.
            if (session.getAttribute(SESSION_AUTH_TIME) == null
                    || System.currentTimeMillis() > (((Long)session.getAttribute(SESSION_AUTH_TIME)).longValue()
                                    + SESSION_AUTH_EXPIRY)) {
                // Resetting to 0 makes every later render fail the check until some call writes a
                // fresh time.
                session.setAttribute(SESSION_AUTH_TIME, 0L);
                session.setAttribute("reauthenticationRequired", "true");
                getPaperCutVisit().logout();
                // Page validation is run again against the now logged-out visit, and the early
                // return skips loading the list and setting the CSRF ID.
                pageValidate(event);
                return;
            }
            loadAdminList();
            // The session's unique ID becomes the expected form token; validateUniqueSessionID
            // later compares it with the token sent back.
            setCsrfID(getPaperCutVisit().getSessionUniqueID());
        }
    }

    /**
     * Builds holders for admin groups and then admin users, sorts them so groups come first, each
     * ordered by name, and stores the result in the page property read by the table model and
     * getAdminList(Type). Example: users bob and al plus group staff end up as staff, al, bob.
     */
    void loadAdminList() {
        List<AdminRightsHolder> adminList = new ArrayList<AdminRightsHolder>();

        for (Group g : getAuthenticationManager().getAdminGroups()) {
            AdminRightsHolder adminRightsHolder = new AdminRightsHolder(AdminRightsHolder.Type.Group, g.getId(),
                    g.getGroupName());
            adminList.add(adminRightsHolder);
        }

        for (User u : getAuthenticationManager().getAdminUsers()) {
            AdminRightsHolder adminRightsHolder = new AdminRightsHolder(AdminRightsHolder.Type.User, u.getId(),
                    u.getUserName());
            // Only user holders carry a full name; group holders leave it null, which
            // isDisplayUserFullName treats as blank.
            adminRightsHolder.setUserFullName(u.getFullName());
            adminList.add(adminRightsHolder);
        }

        // Sort the lists
        adminList.sort(AdminRightsHolder.getComparator());
        setAdminList(adminList);
    }

    public void editAdminList() {
        getRequestCycle().activate(this);
    }

    /**
     * Listener for form submissions, when adjusting admin rights
     */
    public void formSubmit(IRequestCycle cycle) {
        // The CSRF check comes first, so a rejected submission neither refreshes the auth time nor
        // changes any admin rights.
        if (!validateUniqueSessionID()) {
            return;
        }

        // Every accepted submission, Cancel included, restarts the two-minute window.
        updateAuthToken(cycle.getRequestContext().getSession());

        if ("CANCEL".equals(getSelectedButton())) {
            logger.debug("admin rights changes canceled by user");
            cycle.activate("OptionsGeneral");
            return; // Return early
        }

        // At most one add runs per submission, chosen by the clicked button; any other button
        // value changes nothing. The list is rebuilt from the managers on the next non-rewind
        // render.
        if ("ADD_GROUP".equals(getSelectedButton())) {
            addAdminGroup();
        } else if ("ADD_USER".equals(getSelectedButton())) {
            addAdminUser();
        }
    }

    /**
     * Returns false and queues the invalid-session message when the submitted token differs from
     * the CSRF ID stored at render time.
     */
    boolean validateUniqueSessionID() {
        if (!StringUtils.equals(getCsrfID(), getCsrfToken())) {
            addErrorMessage(getMessages().getMessage("invalid-session"));
            return false;
        }
        return true;
    }

    /**
     * Blank input is ignored; an unknown group name is only written to the server log, with no
     * message shown to the user and no rights granted.
     */
    private void addAdminGroup() {
        String groupName = getAddGroup();

        if (StringUtils.isBlank(groupName)) {
            return;
        }

        logger.debug("Adding admin group: {}", groupName);

        Group group = getGroupManager().getGroup(groupName);
        if (group == null) {
            logger.error("Unable to add admin group '{}' - group not found.", groupName);
            return;
        }
        getAuthenticationManager().addAdminGroup(group);
    }

    /**
     * AdminRightsList.tapestry.html uses this function
     */
    public boolean isDisplayUserFullName(String fullName) {
        return StringUtils.isNotBlank(fullName);
    }

    /**
     * Unlike the group path, a missing user queues a visible error and sets the user-not-found
     * flag for the template.
     */
    private void addAdminUser() {
        String userName = getAddUser();

        if (StringUtils.isBlank(userName)) {
            return;
        }

        logger.debug("Adding admin user: {}", userName);

        // The lookup uses the normalised name, not the raw input; the raw input appears only in
        // the debug log above.
        userName = UserUtils.normaliseUsername(userName);
        User user = getUserManager().getUser(userName);

        if (user == null) {
            addErrorMessage(getMessages().getMessage("user-not-found-error"));
            setUserNotFoundError(true);
            return;
        }

        getAuthenticationManager().addAdminUser(user);

        // The ADD_ADMINS message receives the granted user's stored name followed by the acting
        // admin's name, in that order.
        final String[] msgArgs = new String[] {user.getUserName(), getPaperCutVisit().getUserName()};
        getApplicationLogManager().log(this.getClass(), ApplicationLogLevelEnum.INFORMATION,
                "AdminRightsList.ADD_ADMINS", msgArgs);
    }

    /**
     * Filters the already sorted list, so within one type the name order from loadAdminList is
     * kept.
     */
    public List<AdminRightsHolder> getAdminList(AdminRightsHolder.Type type) {
        return this.getAdminList().stream().filter(admin -> admin.getType() == type)
                .collect(Collectors.toList());
    }

    /**
     * A user has full access only if every admin permission is granted and no group, printer,
     * device or shared-account limit is set. An empty admin-access-rights attribute skips the
     * permission loop and counts as all permissions. For example, a user with all permissions but
     * a printer limit returns false.
     */
    public boolean isAdminUserFullAccess(Long id) {
        User u = getUserManager().getUserById(id);

        String limitAcccessToDevices = "";
        String userAccessRights = u.getAttributes().getLongString("admin-access-rights", "");

        if (!StringUtils.isBlank(userAccessRights)) {
            AccessRightList adminRights = new AccessRightList();
            adminRights.parseAndAdd(userAccessRights);

            for (AccessRight right : AccessRight.getAllAdminPermissions()) {
                boolean hasRight = adminRights.hasAccessRight(right);
                if (!hasRight) {
                    return false;
                }
            }
        }

        String limitGroups = u.getAttributes().getLongString("admin-limit-user-access-to-group", "");
        String limitAcccessToPrinters = u.getAttributes().getLongString("admin-limit-access-to-printers", "");
        // Device limits count only while external device integration is on; otherwise
        // limitAcccessToDevices stays empty and cannot block full access.
        if (isEnableExternalDeviceIntegration()) {
            limitAcccessToDevices = u.getAttributes().getLongString("admin-limit-access-to-devices", "");
        }

        boolean hasRight = StringUtils.isBlank(limitGroups) && StringUtils.isBlank(limitAcccessToPrinters)
                && StringUtils.isBlank(limitAcccessToDevices) && u.getAdminLimitAccessToSharedAccountIds().isEmpty();

        return hasRight;
    }

    public boolean isEnableExternalDeviceIntegration() {
        return getConfigManager().getBoolean("ext-device.integration-enabled");
    }

    /**
     * Same rule as isAdminUserFullAccess, except that the group's admin-access-rights string is
     * always parsed and checked against every admin permission, even when empty.
     */
    public boolean isAdminGroupFullAccess(Long id) {
        boolean hasRight = true;
        String limitAcccessToDevices = "";
        Group g = getGroupManager().getGroupById(id);

        String groupAccessRights = g.getAttributes().getLongString("admin-access-rights", "");

        AccessRightList adminRights = new AccessRightList();
        adminRights.parseAndAdd(groupAccessRights);

        for (AccessRight right : AccessRight.getAllAdminPermissions()) {
            hasRight = adminRights.hasAccessRight(right);
            if (!hasRight) {
                return false;
            }
        }

        String limitGroup = g.getAttributes().getLongString("admin-limit-user-access-to-group", "");
        String limitAcccessToPrinters = g.getAttributes().getLongString("admin-limit-access-to-printers", "");
        if (isEnableExternalDeviceIntegration()) {
            limitAcccessToDevices = g.getAttributes().getLongString("admin-limit-access-to-devices", "");
        }
        hasRight = StringUtils.isBlank(limitGroup) && StringUtils.isBlank(limitAcccessToPrinters)
                && StringUtils.isBlank(limitAcccessToDevices) && g.getAdminLimitAccessToSharedAccountIds().isEmpty();

        return hasRight;
    }

    /**
     * Refreshes the auth window, then hands the id from the first service parameter and the type
     * name "User" to the AdminRightsEdit page; that parameter must be a Long or the cast fails.
     */
    public void editAdminUser(IRequestCycle cycle) {
        updateAuthToken(cycle.getRequestContext().getSession());

        Long userId = (Long) cycle.getServiceParameters()[0];
        AdminRightsEdit page = (AdminRightsEdit) cycle.getPage("AdminRightsEdit");
        page.editAdminRights(userId, AdminRightsHolder.Type.User.toString());
    }

    public void editAdminGroup(IRequestCycle cycle) {
        updateAuthToken(cycle.getRequestContext().getSession());

        Long groupId = (Long) cycle.getServiceParameters()[0];
        AdminRightsEdit page = (AdminRightsEdit) cycle.getPage("AdminRightsEdit");
        page.editAdminRights(groupId, AdminRightsHolder.Type.Group.toString());
    }

    /**
     * The message is escaped for a JavaScript string literal, so quotes or line breaks in the
     * translated text cannot end the confirm() argument early.
     */
    public String getConfirmDeleteUserJS() {
        return "return confirm('" + StringEscapeUtils.escapeJavaScript(getMessages().getMessage("confirm-delete-user"))
                + "');";
    }

    public String getConfirmDeleteGroupJS() {
        return "return confirm('"
                + StringEscapeUtils.escapeJavaScript(getMessages().getMessage("confirm-delete-group")) + "');";
    }

    /**
     * Expects the admin's id as the first service parameter and the CSRF token as the second; with
     * only one parameter, a null token is validated.
     */
    public void removeAdminUser(IRequestCycle cycle) {
        Object[] params = cycle.getServiceParameters();
        if (!validateCsrfToken(params.length > 1 ? (String) params[1] : null)) {
            return;
        }

        // The auth time is refreshed only after the token passes.
        updateAuthToken(cycle.getRequestContext().getSession());

        Long id = (Long) cycle.getServiceParameters()[0];
        User user = getUserManager().getUserById(id);

        if (user == null) {
            logger.error("Unable to remove admin user with id '{}' - user not found.", id);
            return;
        }
        // Removal here is by id, whereas removeAdminGroup passes the loaded Group object.
        getAuthenticationManager().removeAdminUser(id);

        // Only the acting admin's name is logged, not the user who lost rights.
        final String[] msgArgs = new String[] {getPaperCutVisit().getUserName()};
        getApplicationLogManager().log(this.getClass(), ApplicationLogLevelEnum.INFORMATION,
                "AdminRightsList.CHANGE_ADMINS", msgArgs);
    }

    /**
     * Same sequence as removeAdminUser: token check, auth-time refresh, lookup by the first
     * parameter, removal, then a CHANGE_ADMINS log entry.
     */
    public void removeAdminGroup(IRequestCycle cycle) {
        Object[] params = cycle.getServiceParameters();
        if (!validateCsrfToken(params.length > 1 ? (String) params[1] : null)) {
            return;
        }

        updateAuthToken(cycle.getRequestContext().getSession());

        Long id = (Long) cycle.getServiceParameters()[0];
        Group group = getGroupManager().getGroupById(id);

        if (group == null) {
            logger.error("Unable to remove admin group with id '{}' - group not found.", id);
            return;
        }
        getAuthenticationManager().removeAdminGroup(group);

        final String[] msgArgs = new String[] {getPaperCutVisit().getUserName()};
        getApplicationLogManager().log(this.getClass(), ApplicationLogLevelEnum.INFORMATION,
                "AdminRightsList.CHANGE_ADMINS", msgArgs);
    }

    /**
     * Localises the group name via Group.getDisplayName, then wraps it in the group-name message
     * pattern.
     */
    public String formatGroupName(String groupName) {
        return format("group-name", Group.getDisplayName(groupName, getLocale()));
    }

    public IBasicTableModel getTableModel() {
        return _tableModel;
    }

    /**
     * Row object shared by groups and users; id and name hold the group's or user's id and name as
     * returned by the managers.
     */
    public static class AdminRightsHolder {

        public static enum Type {
            Group, User
        }

        private Type _type;
        private long _id;
        private String _name;
        private String _userFullName;

        /**
         * Orders holders with null first, groups before users, and same-type holders by name with
         * String.compareTo, which is case-sensitive, so "Zed" sorts before "adam".
         */
        private static final Comparator<AdminRightsHolder> ADMIN_RIGHTS_HOLDER_COMPARATOR = (o1, o2) -> {
            if (o1 == o2) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            }

            // Same class
            if (o1.getType() == o2.getType()) {
                return o1.getName().compareTo(o2.getName());
            }

            if (o1.getType() == Type.Group) {
                return -1; // In this case return groups as first
            }
            return 1;
        };

        public AdminRightsHolder(Type type, long id, String name) {
            _type = type;
            _id = id;
            _name = name;
        }

        public boolean isGroup() {
            return this.getType() == Type.Group;
        }

        public boolean isUser() {
            return this.getType() == Type.User;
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

        public static Comparator<AdminRightsHolder> getComparator() {
            return ADMIN_RIGHTS_HOLDER_COMPARATOR;
        }
    }

    /**
     * Paged view over the page's admin list; the sort column and order passed in are ignored
     * because loadAdminList already sorted the list.
     */
    private class AdminList implements IBasicTableModel {
        /**
         * -1 means no cached count; getRowCount fills it, and getCurrentPageRows clears it so the
         * next count re-reads the list.
         */
        private int _adminCount = -1;

        @Override
        public int getRowCount() {
            if (_adminCount < 0) {
                _adminCount = getAdminList().size();
            }

            return _adminCount;
        }

        public Iterator<AdminRightsHolder> getCurrentPageRows(final int nFirst, final int nPageSize, final ITableColumn objSortColumn,
                final boolean bSortOrder) {
            List<AdminRightsHolder> r = getAdminList();
            _adminCount = -1;
            // Offsets are clamped to the list. With 7 holders, nFirst 5 and page size 5 give rows
            // 5 to 6; nFirst 10 gives from 7 to 7, an empty page; negative values act as 0.
            int from = Math.min(Math.max(nFirst, 0), r.size());
            int to = Math.min(from + Math.max(nPageSize, 0), r.size());
            return r.subList(from, to).iterator();
        }
    }

    /**
     * Stores the current time as a Long, the type pageBeginRender casts the attribute to; callers
     * invoke it after each accepted action so the two-minute window restarts.
     */
    public static void updateAuthToken(HttpSession session) {
        session.setAttribute(SESSION_AUTH_TIME, System.currentTimeMillis());
    }
}
