/*
 * Declares Group persistence operations on the filterable DAO contract, counting with a
 * GroupFilter. Member-name lookups and unlinking each have overloads taking either entity objects
 * or a group id or name with a user name, and linking offers the same two forms under two method
 * names.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.GroupFilter;
import biz.brarorex.pcng.domain.GroupMemberFilter;
import biz.brarorex.pcng.domain.SchedulePeriodEnum;
import biz.brarorex.pcng.domain.User;

import java.util.List;

public interface GroupDAO extends FilterableDAO<Group, GroupFilter> {

    Group getGroup(String name);

    List<Group> getAllGroups();

    /**
     * Takes paging arguments first and max, as the three-argument getMemberUserNames does.
     */
    List<String> getGroupNames(int first, int max);

    List<User> getMembers(Group group);

    List<Object []> getMemberBasics(GroupMemberFilter filter, AccountTypeEnum accountType);

    List<String> getMemberUserNames(Group group);

    List<String> getMemberUserNames(String groupName);

    List<String> getMemberUserNames(String groupName, int first, int max);

    int getMemberUserCount(Group group);

    List<Group> getUsersGroups(User user);

    List<Group> filteredFind(String groupName, SchedulePeriodEnum schedulePeriod, String orderBy,
                             boolean ascending, int first, int max);

    void createUserGroupLink(Group group, User user);

    /**
     * Unlike createUserGroupLink, this takes raw identifiers and returns a boolean result.
     */
    boolean linkGroupToUser(long groupId, String userName);

    void unlinkGroupToUser(Group group, User user);

    void unlinkGroupToUser(long groupId, String userName);
}
