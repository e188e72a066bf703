package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.GroupMemberFilter;
import biz.brarorex.pcng.domain.User;

import java.util.List;

import javax.annotation.Nullable;

public interface GroupManager
{

    /**
     * Looks up by name. getGroupById is the lookup marked as able to return null.
     */
    Group getGroup(final String name);

    @Nullable
    Group getGroupById(long groupId);

    Group createGroup(String groupName);

    void saveGroup(final Group group);

    void deleteGroup(final Group group);

    /**
     * Lookup all the groups that a user belongs to.
     *
     * @param user the user to find parent groups for
     * @return list of groups that contain the user
     */
    List<Group> getUsersGroups(User user);

    /**
     * The Txn methods take a group id and user id, unlike the entity-based methods beside them.
     */
    void setupInternalUsersGroupTxn();

    void addUserToGroup(Group group, User user);

    /**
     * @return true if the user was added to the group (even if it was already a member of that group), false otherwise
     */
    boolean addUserToGroupTxn(long groupId, String userId);

    void removeUserFromGroup(Group group, User user);

    void removeUserFromGroupTxn(long groupId, String userId);

    List<User> getGroupMembers(Group group);

    List<Object[]> getMemberBasics(GroupMemberFilter gmFilter, AccountTypeEnum accType);

    List<String> getGroupMemberUserNames(Group g);

    public int getGroupMemberCount(Group group);

    List<Group> getAllGroups();

    /**
     * Pages through group names, starting at index firstResult and returning at most maxResults
     * names.
     */
    List<String> getGroupNames(int firstResult, int maxResults);

    List<Group> getAllGroups(boolean oneAtATime);

    List<Group> findGroups(String groupNameFilter, String descriptionFilter,
                           boolean excludeNonVisible, int firstResult, int maxResults);

    /**
     * Counts with only the name filter, so the total can differ from findGroups when a description
     * filter or excludeNonVisible is used.
     */
    int countGroups(String groupNameFilter);

}
