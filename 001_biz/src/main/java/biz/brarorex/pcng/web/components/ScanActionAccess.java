/*
 * Lets a page link groups and users to one scan action and unlink them. When a render is not a
 * rewind, the component fetches the scan action by id and builds sorted lists of SelectableItem,
 * where each item holds an entity id as a string and its display text. It also clears the two add
 * fields. The two submit handlers read which button was pressed, then change the matching
 * in-memory list: they either add one looked-up entity or drop the checked items. Only when that
 * list changed do they fetch the scan action again, compare its stored ids with the list, unlink
 * and link through ScanActionManager, save, call flushAndClearSession, reload the lists and post a
 * status message.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.UserManager;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ScanActionAccess extends BaseComponent implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(ScanActionAccess.class);

    public abstract ScanActionManager getScanActionManager();

    public abstract GroupManager getGroupManager();

    public abstract UserManager getUserManager();

    public abstract ScanAction getScanAction();

    public abstract String getAddGroup();

    public abstract void setAddGroup(String name);

    public abstract List<SelectableItem> getSelectedGroups();

    public abstract void setSelectedGroups(List<SelectableItem> items);

    public abstract void setGroupNotFoundError(boolean b);

    public abstract String getAddUser();

    public abstract void setAddUser(String name);

    public abstract List<SelectableItem> getSelectedUsers();

    public abstract void setSelectedUsers(List<SelectableItem> items);

    public abstract String getSelectedButton();

    public abstract void setUserNotFoundError(boolean userNotFoundError);


    /**
     * @inheritDoc
     */
    @Override
    public void pageBeginRender(PageEvent event) {
        // With no scan action bound, both lists are set to empty so the component never holds null
        // lists, and the method returns before loadScanActionData, which needs an id.
        if (getScanAction() == null) {
            setSelectedGroups(new ArrayList<>());
            setSelectedUsers(new ArrayList<>());
            return;
        }

        // In a rewind the submitted form is applied to the current lists, so loading here would
        // replace them with stored data before the submit handlers read the checked items.
        if (!event.getRequestCycle().isRewinding()) {
            loadScanActionData();
        }
    }

    private void loadScanActionData() {
        // Fetches a fresh copy by id instead of using the bound object, so the lists show what is
        // stored. The add fields are cleared so text typed for an earlier add does not stay in
        // them.
        ScanAction scanAction = getScanActionManager().getScanActionById(getScanAction().getId());
        setSelectedGroups(getGroupList(scanAction.getGroups()));
        setSelectedUsers(getUserList(scanAction.getUsers()));
        setAddGroup("");
        setAddUser("");
    }

    /**
     * Called when the group form is submitted.
     *
     * @param cycle the request cycle
     */
    public void groupFormSubmit(IRequestCycle cycle) {
        // Both flags test the same string, so at most one is true. If neither matches,
        // updateRequired stays false and the else branch reports "group.remove-empty", because
        // addGroup is false.
        boolean addGroup = "ADD_GROUP".equals(getSelectedButton());
        boolean removeGroup = "REMOVE_GROUP".equals(getSelectedButton());
        boolean updateRequired = false;

        if (addGroup) {
            logger.debug("Adding group");

            // The typed text is converted to an internal name with the locale before the blank
            // check and the lookup. A blank result stops the submit and sets the not-found flag.
            String groupName = Group.getInternalName(getAddGroup(), getLocale());
            if (StringUtils.isBlank(groupName)) {
                getPaperCutPage().addErrorMessage(getMessages().getMessage("empty-group"));
                setGroupNotFoundError(true);
                return;
            }
            Group group = getGroupManager().getGroup(groupName);
            if (group == null) {
                logger.debug("Group does not exist with name: {}", groupName);
                getPaperCutPage().addErrorMessage(getMessages().getMessage("group-not-found-error"));
                setGroupNotFoundError(true);
                return;
            }
            // Duplicates are checked by id string. Adding a group already in the list leaves
            // updateRequired false, which leads to the "group.add-existing" error.
            boolean alreadyExists = SelectableItem.isExistsByItem(getSelectedGroups(), String.valueOf(group.getId()));
            if (!alreadyExists) {
                SelectableItem selectableItem = new SelectableItem(String.valueOf(group.getId()),
                        group.getDisplayName(getLocale()), false);
                getSelectedGroups().add(selectableItem);
                updateRequired = true;
            }
        }
        if (removeGroup) {
            logger.debug("Removing group");

            // removeIf returns true only if at least one checked item was removed. Pressing remove
            // with nothing checked therefore ends in "group.remove-empty".
            updateRequired = getSelectedGroups().removeIf(SelectableItem::isSelected);
        }
        // user have made changes to domain
        if (updateRequired) {
            // The order matters here. updateGroups compares the stored links with the edited list,
            // the save and flushAndClearSession run next, and only then does loadScanActionData
            // fetch the scan action again by id and rebuild both lists.
            ScanAction scanAction = getScanActionManager().getScanActionById(getScanAction().getId());
            updateGroups(scanAction);
            getScanActionManager().saveScanAction(scanAction);
            getScanActionManager().flushAndClearSession();
            // load new domain
            loadScanActionData();

            logger.debug("ScanAction modified group, id: {}", scanAction.getId());
            // When an update happened, the only way addGroup can be false is a remove, so the
            // message is either add-success or remove-success.
            String actionMsg = addGroup ? "add-success" : "remove-success";
            getPaperCutPage().addStatusMessage(getMessage(actionMsg));

        } else {
            String actionMsg = addGroup ? "group.add-existing" : "group.remove-empty";
            getPaperCutPage().addErrorMessage(getMessage(actionMsg));
        }
    }

    /**
     * Called when the user form is submitted.
     *
     * @param cycle the request cycle
     */
    public void userFormSubmit(IRequestCycle cycle) {
        // Works the same way as groupFormSubmit, except that the user is looked up by the raw
        // typed name with no locale conversion.
        boolean addUser = "ADD_USER".equals(getSelectedButton());
        boolean removeUser = "REMOVE_USER".equals(getSelectedButton());
        boolean updateRequired = false;
        if (addUser) {
            logger.debug("Adding user");

            String userName = getAddUser();
            if (StringUtils.isBlank(userName)) {
                getPaperCutPage().addErrorMessage(getMessages().getMessage("empty-user"));
                setUserNotFoundError(true);
                return;
            }
            User user = getUserManager().getUser(userName);
            if (user == null) {
                getPaperCutPage().addErrorMessage(getMessages().getMessage("user-not-found-error"));
                setUserNotFoundError(true);
                return;
            }
            boolean alreadyExists = SelectableItem.isExistsByItem(getSelectedUsers(), String.valueOf(user.getId()));
            if (!alreadyExists) {
                SelectableItem selectableItem = new SelectableItem(String.valueOf(user.getId()), user.getDisplayName(),
                        false);
                getSelectedUsers().add(selectableItem);
                updateRequired = true;
            }
        }
        if (removeUser) {
            logger.debug("Removing user");
            // Returns true only when a checked item was removed. Removing with nothing checked
            // gives "user.remove-empty".
            updateRequired = getSelectedUsers().removeIf(SelectableItem::isSelected);
        }
        // user have made changes to domain
        if (updateRequired) {
            // Same sequence as for groups: compare and link, save, flushAndClearSession, then
            // reload the lists from a fresh fetch.
            ScanAction scanAction = getScanActionManager().getScanActionById(getScanAction().getId());
            updateUsers(scanAction);
            getScanActionManager().saveScanAction(scanAction);
            getScanActionManager().flushAndClearSession();
            // load new domain
            loadScanActionData();

            logger.debug("ScanAction modified group, id: {}", scanAction.getId());
            String actionMsg = addUser ? "add-success" : "remove-success";
            getPaperCutPage().addStatusMessage(getMessage(actionMsg));
        } else {
            String actionMsg = addUser ? "user.add-existing" : "user.remove-empty";
            getPaperCutPage().addErrorMessage(getMessage(actionMsg));
        }
    }

    /**
     * Converts a set of groups to a sorted list of selectable items.
     *
     * @param groups a collection of Group objects.
     * @return the selectable group list.
     */
    public List<SelectableItem> getGroupList(Set<Group> groups) {
        // Each item holds the group id as a string and its locale display name. The sort ignores
        // case, so "beta" and "Alpha" come out as Alpha, beta.
        List<SelectableItem> groupItems = new ArrayList<>(groups.size());
        for (Group group : groups) {
            groupItems.add(new SelectableItem(String.valueOf(group.getId()), group.getDisplayName(getLocale()), false));
        }
        // sort ascending
        groupItems.sort((o1, o2) -> o1.getDisplayText().compareToIgnoreCase(o2.getDisplayText()));
        return groupItems;
    }

    /**
     * Display text is "userName - fullName" when the full name is not blank, otherwise just the
     * user name. This sort uses plain String order, which is case-sensitive, so "Zed" sorts before
     * "adam".
     */
    public List<SelectableItem> getUserList(Set<User> users) {
        List<SelectableItem> groupItems = new ArrayList<>(users.size());
        for (User user : users) {
            String displayText =
                    StringUtils.isNotBlank(user.getFullName()) ? user.getUserName() + " - " + user.getFullName() :
                            user.getUserName();
            groupItems.add(new SelectableItem(String.valueOf(user.getId()), displayText, false));
        }
        // sort ascending
        groupItems.sort(Comparator.comparing(SelectableItem::getDisplayText));
        return groupItems;
    }

    /**
     * Updates users of Scan Action.
     * It will sync user list in scan action domain with selected users in UI.
     *
     * @param scanAction the domain.
     */
    private void updateUsers(ScanAction scanAction) {
        // Sets.newHashSet copies the stored ids, so removing through the iterator changes only
        // this local set. After the first loop the set holds only ids that are kept, and the
        // second loop links the selected ids that are not in it. For example, stored {1,2} and
        // selected [2,3] unlinks 1 and links 3.
        List<Long> selectedUserIds = getSelectedUserIds();
        Set<Long> currentUserIds = Sets.newHashSet(scanAction.getUserIds());

        // remove any users no longer selected
        Iterator<Long> currentUsersIter = currentUserIds.iterator();
        while (currentUsersIter.hasNext()) {
            Long currentUserId = currentUsersIter.next();
            if (!selectedUserIds.contains(currentUserId)) {
                User userToUnlink = getUserManager().getUserById(currentUserId);
                // If the user no longer exists, the link is still removed, using the bare ids.
                if (userToUnlink == null) {
                    logger.error("User with id {} doesn't exist anymore.", currentUserId);

                    getScanActionManager().unlinkScanActionFromUser(scanAction.getId(), currentUserId);
                } else {
                    getScanActionManager().unlinkScanActionFromUser(scanAction, userToUnlink);
                }
                // remove from currentUserIds list
                currentUsersIter.remove();
            }
        }

        // add any new selected user links
        for (Long selectedUserId : selectedUserIds) {
            if (!currentUserIds.contains(selectedUserId)) {
                User userToLink = getUserManager().getUserById(selectedUserId);
                // A selected id whose user is gone is logged and skipped, so no link is made for
                // it.
                if (userToLink == null) {
                    logger.error("User with id {} doesn't exist anymore.", selectedUserId);
                    continue;
                }
                getScanActionManager().linkScanActionToUser(scanAction, userToLink);
            }
        }
    }

    /**
     * Updates groups of Scan Action.
     * It will sync group list in scan action domain with selected groups in UI.
     *
     * @param scanAction the domain.
     */
    private void updateGroups(ScanAction scanAction) {
        // Uses the same two-pass comparison as updateUsers. For example, stored groups {4,5} and
        // selected [5] unlinks 4 and links nothing.
        List<Long> selectedGroupIds = getSelectedGroupIds();
        Set<Long> currentGroupIds = Sets.newHashSet(scanAction.getGroupIds());

        // remove any groups no longer selected
        Iterator<Long> currentGroupsIter = currentGroupIds.iterator();
        while (currentGroupsIter.hasNext()) {
            Long currentGroupId = currentGroupsIter.next();
            if (!selectedGroupIds.contains(currentGroupId)) {
                Group groupToUnlink = getGroupManager().getGroupById(currentGroupId);
                // If the group no longer exists, the link is removed by scan action id and group
                // id alone.
                if (groupToUnlink == null) {
                    logger.error("Group with id {} doesn't exist anymore.", currentGroupId);

                    getScanActionManager().unlinkScanActionFromGroup(scanAction.getId(), currentGroupId);
                } else {
                    getScanActionManager().unlinkScanActionFromGroup(scanAction, groupToUnlink);
                }
                // remove from currentGroupIds list
                currentGroupsIter.remove();
            }
        }

        // add any new selected group links
        for (Long selectedGroupId : selectedGroupIds) {
            if (!currentGroupIds.contains(selectedGroupId)) {
                Group groupToLink = getGroupManager().getGroupById(selectedGroupId);
                // A selected group that can no longer be found is logged and skipped instead of
                // being linked.
                if (groupToLink == null) {
                    logger.error("Group with id {} doesn't exists anymore.", selectedGroupId);
                    continue;
                }
                getScanActionManager().linkScanActionToGroup(scanAction, groupToLink);
            }
        }
    }


    private List<Long> getSelectedGroupIds() {
        // Parses each item back to a Long. Items are built with String.valueOf(id), so the ids
        // round-trip, but a non-numeric item would throw NumberFormatException.
        return getSelectedGroups().stream()
                .map(selectableItem -> Long.valueOf(selectableItem.getItem()))
                .collect(Collectors.toList());
    }
    private List<Long> getSelectedUserIds() {
        return getSelectedUsers().stream()
                .map(selectableItem -> Long.valueOf(selectableItem.getItem()))
                .collect(Collectors.toList());
    }

}
