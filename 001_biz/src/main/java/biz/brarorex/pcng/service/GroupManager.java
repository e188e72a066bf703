/*
 * Declares management of user groups. It covers lookup by name or id (both may return null),
 * creation, saving and deletion, adding and removing members, and listing members, member names
 * and groups. Several list methods page their results with firstResult and maxResults. The Txn
 * variants take a group id and a user name instead of entity objects.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.GroupMemberFilter;
import biz.brarorex.pcng.domain.User;

import java.util.List;

import javax.annotation.Nullable;

public interface GroupManager {

    @Nullable
    Group getGroup(String groupName);

    @Nullable
    Group getGroupById(long groupId);

    Group createGroup(String groupName);

    void saveGroup(Group groupEditing);

    void deleteGroup(Group group);

    List<Group> getUsersGroups(User user);

    void setupInternalUsersGroupTxn();

    void addUserToGroup(
        Group group,
        User user
    );

    /**
     * Returns a boolean, while the other add and remove methods return nothing.
     */
    boolean addUserToGroupTxn(
        long groupId,
        String userName
    );

    void removeUserFromGroup(
        Group group,
        User user
    );

    void removeUserFromGroupTxn(
        long groupId,
        String userName
    );

    List<User> getGroupMembers(Group group);

    /**
     * Returns rows as Object arrays, filtered by the member filter and the account type.
     */
    List<Object[]> getMemberBasics(
        GroupMemberFilter groupMemberFilter,
        AccountTypeEnum accountTypeEnum
    );

    List<String> getGroupMemberUserNames(Group group);

    List<String> getGroupMemberUserNames(
        String groupName
    );

    List<String> getGroupMemberUserNames(
        String groupName,
        int firstResult,
        int maxResults
    );

    /**
     * The parameter is named groupName but takes a Group.
     */
    int getGroupMemberCount(Group groupName);

    List<Group> getAllGroups();

    List<String> getGroupNames(
        int firstResult,
        int maxResults
    );

    List<Group> getAllGroups(boolean includeDisabled);

    List<Group> findGroups(
        String searchField,
        String searchText,
        boolean includeDisabled,
        int firstResult,
        int maxResults
    );

    int countGroups(
        String searchText
    );

}
