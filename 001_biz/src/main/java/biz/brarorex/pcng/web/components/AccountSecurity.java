/*
 * Tapestry component that edits which groups and users an account is shown to. When an account is
 * set and the cycle is not rewinding, loadAccountData reloads the account and fills two lists of
 * unselected items: group display names sorted case-insensitively, and users in their natural
 * order. It also clears the add fields. groupFormSubmit and userFormSubmit both require
 * CanEditSharedAccounts and then act on the pressed button: REMOVE unlinks every ticked item, and
 * ADD links the named group or user unless it is already linked. After a change each handler
 * writes an application log entry, updates the shared-account modified time for non-template
 * accounts, flushes and clears the session, and reloads the lists.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountSecurityAppliesToEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.web.pages.ErrorAccessDenied;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AccountSecurity extends BaseComponent implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(AccountSecurity.class);

    public abstract AccountManager getAccountManager();

    public abstract GroupManager getGroupManager();

    public abstract UserManager getUserManager();

    public abstract ApplicationLogManager getApplicationLogManager();

    /**
     * Group items use the locale-specific display name as their key, which the remove path
     * converts back to an internal name.
     */
    public abstract List<SelectableItem> getShowAccountToGroups();

    public abstract void setShowAccountToGroups(List<SelectableItem> items);

    public abstract String getAddGroup();

    public abstract void setAddGroup(String group);

    /**
     * User items are keyed by user name, which the remove path uses for the user lookup.
     */
    public abstract List<SelectableItem> getShowAccountToUsers();

    public abstract void setShowAccountToUsers(List<SelectableItem> items);

    public abstract String getAddUser();

    public abstract void setAddUser(String userName);

    public abstract Account getAccount();

    public abstract String getSelectedButton();

    public abstract void setUserNotFoundError(boolean flag);

    /**
     * With no account bound, nothing is loaded and the lists keep their current values.
     */
    public void pageBeginRender(PageEvent event) {
        if (getAccount() == null) {
            return;
        }

        if (!event.getRequestCycle().isRewinding()) {
            loadAccountData();
        }
    }

    /**
     * Reloads the account by ID rather than using the bound object, so the lists reflect what is
     * stored; if the account is gone the lists are left untouched.
     */
    private void loadAccountData() {
        Account acc = getAccountManager().getAccountById(getAccount().getId());
        if (acc == null) {
            return;
        }

        List<Group> groups = acc.getGroups();
        List<SelectableItem> groupItems = new ArrayList<>(groups.size());
        List<String> groupNames = new ArrayList<>(groups.size());
        for (Group group : groups) {
            // Names are gathered first so they can be sorted before the items are built.
            groupNames.add(group.getDisplayName(getPage().getLocale()));
        }
        // Case-insensitive ordering sorts "alpha", "Beta" and "gamma" in that order rather than
        // putting capitals first.
        groupNames.sort(String.CASE_INSENSITIVE_ORDER);
        for (String groupName : groupNames) {
            groupItems.add(new SelectableItem(groupName, false));
        }
        setShowAccountToGroups(groupItems);

        List<User> users = acc.getUsers();
        List<SelectableItem> userItems = new ArrayList<>(users.size());
        // Sorts the list returned by acc.getUsers() in place, using User's own compareTo ordering.
        Collections.sort(users);
        for (User user : users) {
            // The item key is the user name and the label is the display name; every item starts
            // unselected, so a reload clears previous ticks.
            userItems.add(new SelectableItem(user.getUserName(), user.getDisplayName(), false));
        }
        setShowAccountToUsers(userItems);

        // Resetting the add fields after each load empties the text boxes once an add has
        // succeeded.
        setAddGroup("");
        setAddUser("");
    }

    /**
     * Only the LIST_AND_PIN setting selects the list-and-PIN message; any other value, including
     * one getEnum does not recognise, gives the list-only message.
     */
    public String getAppliesToMessage() {
        String appliesToSetting = getConfigManager().getString(
                "account.security.applies-to");
        AccountSecurityAppliesToEnum appliesTo = AccountSecurityAppliesToEnum
                .getEnum(appliesToSetting);
        if (appliesTo == AccountSecurityAppliesToEnum.LIST_AND_PIN) {
            return getMessage("security-applies-to-list-and-pin");
        }
        return getMessage("security-applies-to-list");
    }

    /**
     * Both the group form and the user form check this same right before doing anything.
     */
    private boolean canEdit() {
        return getPaperCutPage().getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanEditSharedAccounts);
    }

    public void groupFormSubmit(IRequestCycle cycle) {
        logger.debug("Account security group form submit");

        if (!canEdit()) {
            getPaperCutPage().addWarningMessage(
                    ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        // Removing item
        if ("REMOVE".equals(getSelectedButton())) {
            logger.debug("Group remove");

            // The account is fetched once for all ticked items; an item is skipped if the account
            // is missing or its group cannot be resolved, and the loop continues with the rest.
            Account acc = getAccountManager().getAccountById(getAccount().getId());
            for (SelectableItem item : getShowAccountToGroups()) {
                if (item.isSelected()) {
                    logger.debug("Attempting to remove group {}", item.getItem());

                    // The item holds a localized display name, so it is converted back to the
                    // internal group name before the group lookup.
                    Group group = getGroupManager().getGroup(
                            Group.getInternalName(item.getItem(), getPage().getLocale()));
                    if (acc != null && group != null) {
                        getAccountManager().unlinkAccountToGroupTxn(acc.getId(), group.getId());
                        getApplicationLogManager().log(
                                getClass(),
                                ApplicationLogLevelEnum.INFORMATION,
                                "AccountSecurity.REMOVE_GROUP",
                                new String[] {
                                        group.getDisplayName(),
                                        acc.getAccountDetailedDisplayName(),
                                        getPaperCutPage().getPaperCutVisit().getUserName() });
                        // Template accounts do not update the shared-account last-modified time;
                        // all other accounts do after each unlink.
                        if (!acc.isTemplateAccount()) {
                            getAccountManager().updateSharedAccountLastModifiedTime();
                        }
                    }
                }
            }
            // Flush, clear and reload run even when no item was ticked, so the lists are rebuilt
            // from stored data either way.
            getAccountManager().flushAndClearSession();
            loadAccountData();

        }

        // Adding item
        else if ("ADD".equals(getSelectedButton())) {
            logger.debug("Adding group");

            // The typed display name is mapped to an internal name; if that name is empty, an
            // empty-name error is shown instead.
            String groupName = Group.getInternalName(getAddGroup(), getPage().getLocale());
            if (StringUtils.isNotEmpty(groupName)) {
                Account acc = getAccountManager().getAccountById(getAccount().getId());
                if (acc == null) {
                    return;
                }

                // check if group already exists
                boolean exists = false;
                // The duplicate check compares internal group names; if the group is already
                // linked the handler does nothing, with no message and no reload.
                for (Group g : acc.getGroups()) {
                    if (g.getGroupName().equals(groupName)) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    Group g = getGroupManager().getGroup(groupName);
                    // A name that resolves to no group shows an error, and nothing is linked.
                    if (g == null) {
                        getPaperCutPage().addErrorMessage(
                                getMessages().getMessage("group-not-found-error"));
                        return;
                    }
                    getAccountManager().linkAccountToGroupTxn(acc.getId(), g.getId());
                    getApplicationLogManager().log(
                            getClass(),
                            ApplicationLogLevelEnum.INFORMATION,
                            "AccountSecurity.ADD_GROUP",
                            new String[] {
                                    g.getDisplayName(),
                                    acc.getAccountDetailedDisplayName(),
                                    getPaperCutPage().getPaperCutVisit().getUserName() });
                    if (!acc.isTemplateAccount()) {
                        getAccountManager().updateSharedAccountLastModifiedTime();
                    }
                    // The session is flushed and cleared only after a successful link, and then
                    // the lists are rebuilt.
                    getAccountManager().flushAndClearSession();
                    loadAccountData();
                }
            }
            else {
                getPaperCutPage().addErrorMessage(
                        getMessages().getMessage("empty-user-or-group"));
            }
        }
        else {
            // Reached when the pressed button is neither REMOVE nor ADD; only a log line is
            // written.
            logger.error("Unknown form submit type");
        }
    }

    /**
     * Follows the same structure as groupFormSubmit, but matches users by user name and reports a
     * blank or unknown name by setting the user-not-found flag.
     */
    public void userFormSubmit(IRequestCycle cycle) {
        logger.debug("Account security user form submit");

        if (!canEdit()) {
            getPaperCutPage().addWarningMessage(
                    ErrorAccessDenied.getGeneralAccessDeniedMsg(cycle));
            return;
        }

        // Removing item
        if ("REMOVE".equals(getSelectedButton())) {
            logger.debug("Removing user(s)");

            Account acc = getAccountManager().getAccountById(getAccount().getId());
            for (SelectableItem item : getShowAccountToUsers()) {
                if (item.isSelected()) {
                    String userName = item.getItem();
                    logger.debug("Attempting to remove user {}", userName);

                    // Each ticked item's key is a user name, used directly for the lookup; unknown
                    // users are skipped.
                    User user = getUserManager().getUser(userName);
                    if (acc != null && user != null) {
                        getAccountManager().unlinkAccountToUserTxn(acc.getId(), user.getId());
                        getApplicationLogManager().log(
                                getClass(),
                                ApplicationLogLevelEnum.INFORMATION,
                                "AccountSecurity.REMOVE_USER",
                                new String[] {
                                        userName,
                                        acc.getAccountDetailedDisplayName(),
                                        getPaperCutPage().getPaperCutVisit().getUserName() });
                        // As with groups, template accounts do not update the shared-account
                        // last-modified time.
                        if (!acc.isTemplateAccount()) {
                            getAccountManager().updateSharedAccountLastModifiedTime();
                        }
                    }
                }
            }
            getAccountManager().flushAndClearSession();
            loadAccountData();
        }

        // Adding item
        else if ("ADD".equals(getSelectedButton())) {
            logger.debug("Adding user");
            String userName = getAddUser();
            // A blank name (null, empty or whitespace) shows the empty-name error and sets the
            // user-not-found flag before any lookup.
            if (StringUtils.isBlank(userName)) {
                getPaperCutPage().addErrorMessage(getMessages().getMessage("empty-user-or-group"));
                setUserNotFoundError(true);
                return;
            }

            User user = getUserManager().getUser(userName);
            if (user == null) {
                getPaperCutPage().addErrorMessage(
                        getMessages().getMessage("user-not-found-error"));
                setUserNotFoundError(true);
                return;
            }

            Account acc = getAccountManager().getAccountById(getAccount().getId());

            // check if user already exists
            boolean exists = false;
            // Compares user names; a user who is already linked is ignored, with no message and no
            // reload.
            for (User u : acc.getUsers()) {
                if (u.getUserName().equals(user.getUserName())) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                // Linking, logging, the modified-time update and the reload happen only for a user
                // who is not yet linked.
                getAccountManager().linkAccountToUserTxn(acc.getId(), user.getId());
                getApplicationLogManager().log(
                        getClass(),
                        ApplicationLogLevelEnum.INFORMATION,
                        "AccountSecurity.ADD_USER",
                        new String[] {
                                userName,
                                acc.getAccountDetailedDisplayName(),
                                getPaperCutPage().getPaperCutVisit().getUserName() });
                if (!acc.isTemplateAccount()) {
                    getAccountManager().updateSharedAccountLastModifiedTime();
                }
                getAccountManager().flushAndClearSession();
                loadAccountData();
            }
        }
    }
}
