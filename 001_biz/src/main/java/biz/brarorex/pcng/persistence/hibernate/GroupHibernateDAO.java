/*
 * Persists groups and their user links, answers membership questions and runs the filtered,
 * sorted, paged group listing. Most reads build HQL with named parameters and hand it to the
 * inherited findQuery. Member queries reach users through a group's userLinks and leave out users
 * whose deleted flag is not 'N'. Linking and unlinking first resolve a group by id and a
 * non-deleted user by exact name. delete clears the group's link rows before removing the group.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.GroupFilter;
import biz.brarorex.pcng.domain.GroupMemberFilter;
import biz.brarorex.pcng.domain.SchedulePeriodEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserGroupLink;
import biz.brarorex.pcng.persistence.GroupDAO;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository(value = "groupDAO")
public class GroupHibernateDAO extends FilterableHibernateDAOBase<Group, GroupFilter> implements GroupDAO {
    private static final Logger logger = LoggerFactory.getLogger(GroupHibernateDAO.class);

    public GroupHibernateDAO() {
        super(Group.class);
    }

    /**
     * Matches case-insensitively: the name is normalised and lowercased, then compared with the
     * lowercased column, and the result comes from getSingleObject.
     */
    @Override
    public Group getGroup(String groupName) {
        String query = "from Group g where LOWER(g.groupName) = :groupName";
        Map<String, Object> params = new HashMap<>();
        params.put("groupName", Group.normaliseGroupName(groupName).toLowerCase());

        return getSingleObject(findQuery("from Group g where LOWER(g.groupName) = :groupName", params, 0, 0));
    }

    @Override
    public void delete(final Group group) {
        logger.debug("Deleting group: {}", group);
        // Account, user and scan-action links are bulk-deleted by group id first, so no link row
        // still points at the group when the base delete removes it. Each deleted count is logged
        // at debug level.
        int deleted = getCurrentHibernateSession().createMutationQuery("delete from AccountGroupLink where group.id = :groupId")
                .setParameter("groupId", group.getId())
                .executeUpdate();
        logger.debug("deleted {} account-group links", deleted);
        deleted = getCurrentHibernateSession().createMutationQuery("delete from UserGroupLink where group.id = :groupId")
                .setParameter("groupId", group.getId())
                .executeUpdate();
        logger.debug("deleted {} user-group links", deleted);
        deleted = getCurrentHibernateSession().createMutationQuery("delete from ScanActionGroupLink where group.id = :groupId")
                .setParameter("groupId", group.getId())
                .executeUpdate();
        logger.debug("deleted {} scan-action-group links", deleted);


        super.delete(group);
    }

    @Override
    public List<Group> getAllGroups() {
        List<Group> groups = findQuery("from Group g");
        // Ordering is done in memory by Group.sortGroups, not in the query.
        Group.sortGroups(groups);

        return groups;
    }

    @Override
    public List<String> getGroupNames(int startIndex, int maxResults) {
        String hql = "SELECT g.groupName from Group g ORDER BY g.groupName";

        // Names come back in name order, windowed by startIndex and maxResults.
        return findQuery(String.class, hql, null, startIndex, maxResults);
    }

    /**
     * Returns only users whose deleted flag is 'N', sorted by user name.
     */
    @Override
    public List<User> getMembers(Group group) {
        String query = "select u from Group g join g.userLinks ul join ul.user u where g = :pGroup and u.deleted = 'N' order by u.userName";
        Map<String, Object> params = new HashMap<>();
        params.put("pGroup", group);

        return findQuery(User.class, "select u from Group g join g.userLinks ul join ul.user u where g = :pGroup and u.deleted = 'N' order by u.userName", params, 0, 0);
    }

    /**
     * Returns one row per matching user as [user id, account id, user name], where the account is
     * the user's account of returnAccountType. The filter must not be null. Conditions are
     * collected in a separate where builder, so the JOINs needed later for balance or restriction
     * checks can still be added to hql. The conditions are then appended at the end.
     */
    @Override
    public List<Object[]> getMemberBasics(GroupMemberFilter filter, final AccountTypeEnum returnAccountType) {
        Map<String, Object> params = new HashMap<>();
        StringBuilder hql = new StringBuilder();
        StringBuilder where = new StringBuilder();

        hql.append("SELECT u.id, acc.id, u.userName ");
        // With a group, users come through its user links; without one, every user is a candidate.
        if (filter.getGroup() != null) {
            hql.append("FROM Group g JOIN g.userLinks ul JOIN ul.user u ");
        } else {
            hql.append("FROM User u ");
        }
        hql.append("JOIN u.accountLinks as ual ");
        hql.append("JOIN ual.account as acc ");
        appendWhereClause(where, "u.deleted = 'N'");
        appendWhereClause(where, "acc.accountType = :accountType");

        // Maps each account type already joined to its alias, so the balance and restriction
        // checks reuse an existing join instead of joining the same type again.
        Map<AccountTypeEnum, String> acctNameMap = Maps.newHashMap();
        params.put("accountType", returnAccountType);
        acctNameMap.put(returnAccountType, "acc");

        if (filter.getGroup() != null) {
            appendWhereClause(where, "g = :group");
            params.put("group", filter.getGroup());
        }
        // Each name gets its own numbered parameter, is OR-ed inside parentheses and is matched
        // case-insensitively. For ['Ann', 'bob'] this gives '(LOWER(u.userName) = :username0 OR
        // LOWER(u.userName) = :username1)' with 'ann' and 'bob' bound. An empty list gives '(1 =
        // 0)', which matches nobody, while a null list adds no condition.
        if (filter.getUserList() != null) {

            StringBuilder orClause = new StringBuilder();
            int numUserName = 0;
            for (String username : filter.getUserList()) {
                orClause.append(!orClause.isEmpty() ? " OR " : " (");

                orClause.append("LOWER(u.userName) = :username").append(numUserName);
                params.put("username" + numUserName, username.toLowerCase());
                numUserName++;
            }
            orClause.append(orClause.isEmpty() ? " (1 = 0)" : ")");
            appendWhereClause(where, orClause.toString());
        }
        if (filter.getBalance() != null) {
            String balAcct;
            // A balance on the returned account type reuses acc. Any other type gets its own join,
            // aliased accBal, limited to that type and recorded in the map.
            if (acctNameMap.containsKey(filter.getBalanceAccountType())) {
                balAcct = acctNameMap.get(filter.getBalanceAccountType());
            } else {
                hql.append("JOIN u.accountLinks as ualBal ");
                hql.append("JOIN ualBal.account as accBal ");
                appendWhereClause(where, "accBal.accountType = :accountTypeBal");
                params.put("accountTypeBal", filter.getBalanceAccountType());

                balAcct = "accBal";
                acctNameMap.put(filter.getBalanceAccountType(), balAcct);
            }
            // Balances are compared with a tolerance of 0.0001. For a balance of 10, less-than
            // tests < 9.9999 and greater-than tests > 10.0001. With no direction set, the range
            // 9.9999 to 10.0001 acts as equality.
            if (filter.getBalanceLessThan() != null) {
                if (filter.getBalanceLessThan()) {
                    appendWhereClause(where, balAcct + ".balance < :balance");
                    params.put("balance", filter.getBalance() - 0.0001d);
                } else {
                    appendWhereClause(where, balAcct + ".balance > :balance");
                    params.put("balance", filter.getBalance() + 0.0001d);
                }
            } else {
                appendWhereClause(where, balAcct + ".balance between :balLow and :balHigh");
                Double balLow = filter.getBalance() - 0.0001d;
                Double balHigh = filter.getBalance() + 0.0001d;
                params.put("balLow", balLow);
                params.put("balHigh", balHigh);
            }
        }
        // Restriction is read from the USER account. If the returned or balance account is already
        // USER its alias is reused; otherwise a further join aliased accBI is added.
        if (filter.getRestricted() != null) {
            String biAcctName;
            if (acctNameMap.containsKey(AccountTypeEnum.USER)) {
                biAcctName = acctNameMap.get(AccountTypeEnum.USER);
            } else {
                hql.append("JOIN u.accountLinks as ualBI ");
                hql.append("JOIN ualBI.account as accBI ");
                appendWhereClause(where, "accBI.accountType = 'USER'");
                biAcctName = "accBI";
                acctNameMap.put(AccountTypeEnum.USER, biAcctName);
            }
            appendWhereClause(where, biAcctName + ".restricted = " + (filter.getRestricted() ? "'Y'" : "'N'"));
        }
        if (filter.getDepartment() != null) {
            // The lowercased value is used as the LIKE pattern as given; no wildcards are added
            // here. The office filter below works the same way.
            appendWhereClause(where, "lower(u.department) LIKE :department");
            params.put("department", filter.getDepartment().toLowerCase());
        }
        if (filter.getOffice() != null) {
            appendWhereClause(where, "lower(u.office) LIKE :office");
            params.put("office", filter.getOffice().toLowerCase());
        }
        // A set hasActivity flag takes precedence: true or false only tests whether
        // lastUserActivity is present. The date bounds apply only when the flag is null.
        if (filter.getHasActivity() == null) {
            if (filter.getMinActivityDate() != null) {
                appendWhereClause(where, "u.lastUserActivity >= :minActivityDate");
                params.put("minActivityDate", filter.getMinActivityDate());
            }
            if (filter.getMaxActivityDate() != null) {
                appendWhereClause(where, "u.lastUserActivity <= :maxActivityDate");
                params.put("maxActivityDate", filter.getMaxActivityDate());
            }
        } else if (filter.getHasActivity()) {
            appendWhereClause(where, "u.lastUserActivity IS NOT NULL");
        } else {
            appendWhereClause(where, "u.lastUserActivity IS NULL");
        }

        // The conditions go in last, after every join added above.
        hql.append(where);

        return findQuery(Object[].class, hql.toString(), params, 0, 0);
    }

    /**
     * Same membership rule as getMembers, but only the user names are returned.
     */
    @Override
    public List<String> getMemberUserNames(Group group) {
        String query = "select u.userName from Group g join g.userLinks ul join ul.user u where g = :pGroup and u.deleted = 'N' order by u.userName";
        Map<String, Object> params = new HashMap<>();
        params.put("pGroup", group);

        return findQuery(String.class,
                "select u.userName from Group g join g.userLinks ul join ul.user u where g = :pGroup and u.deleted = 'N' order by u.userName", params, 0, 0);
    }

    @Override
    public List<String> getMemberUserNames(String groupName) {
        return getMemberUserNames(groupName, 0, 0);
    }

    @Override
    public List<String> getMemberUserNames(String groupName, int startIndex, int maxResults) {
        // Unlike getGroup, the group name is matched exactly, with no normalising or lowercasing.
        String query = "select u.userName from Group g join g.userLinks ul join ul.user u where g.groupName = :groupName and u.deleted = 'N' order by u.userName";
        Map<String, Object> params = new HashMap<>();
        params.put("groupName", groupName);

        return findQuery(String.class,
                "select u.userName from Group g join g.userLinks ul join ul.user u where g.groupName = :groupName and u.deleted = 'N' order by u.userName", params,
                startIndex, maxResults);
    }

    @Override
    public int getMemberUserCount(Group group) {
        String query = "select count(*)  from Group g join g.userLinks ul join ul.user u where g = :pGroup and u.deleted = 'N'";
        Map<String, Object> params = new HashMap<>();
        params.put("pGroup", group);


        // Counts non-deleted members through a count query limited to one row and read by
        // getCountResultFromList.
        return getCountResultFromList(findQuery(Number.class, "select count(*)  from Group g join g.userLinks ul join ul.user u where g = :pGroup and u.deleted = 'N'", params, 0, 1));
    }

    @Override
    public List<Group> getUsersGroups(User user) {
        String query = "select g from Group g join g.userLinks ul join ul.user u where u = :pUser order by g.groupName";
        Map<String, Object> params = new HashMap<>();
        params.put("pUser", user);

        return findQuery("select g from Group g join g.userLinks ul join ul.user u where u = :pUser order by g.groupName", params, 0, 0);
    }

    @Override
    protected <U> List<U> doFilteredQuery(
            final Class<U> clazz,
            final String selectClause,
            @Nullable final GroupFilter filter,
            @Nullable final String sortField,
            final boolean sortDescending,
            final int startIndex,
            final int maxResults,
            @Nullable final String hqlExtra) {

        // A null filter becomes an empty one, so with neither name text nor period set the query
        // has no conditions.
        GroupFilter appliedFilter = filter == null ? new GroupFilter(null, null) : filter;

        String nameText = appliedFilter.getNameText();
        SchedulePeriodEnum schedulerPeriod = appliedFilter.getSchedulerPeriod();

        StringBuilder hql = new StringBuilder();
        Map<String, Object> params = new HashMap<>();

        hql.append(selectClause);
        hql.append(" FROM ");
        hql.append(this.domainClass.getName());
        hql.append(" g ");

        StringBuilder where = new StringBuilder();
        if (StringUtils.isNotEmpty(nameText)) {
            // Case-insensitive substring match: both sides are lowercased and the text is wrapped
            // in %.
            appendWhereClause(where, "LOWER(g.groupName) LIKE :groupName");
            params.put("groupName", "%" + nameText.toLowerCase() + "%");
        }
        if (schedulerPeriod != null) {
            appendWhereClause(where, "g.schedulePeriod = :schedulePeriod");
            params.put("schedulePeriod", schedulerPeriod);
        }
        hql.append(where);
        hql.append(' ');
        if (StringUtils.isNotEmpty(sortField)) {
            // A field containing a parenthesis is taken as a complete expression such as
            // LOWER(g.groupName) and is not qualified with the g alias. A plain field name is
            // qualified.
            if (sortField.contains("(")) {
                hql.append(buildOrderClause(null, sortField, sortDescending));
            } else {
                hql.append(buildOrderClause("g", sortField, sortDescending));
            }
            // Adds the lowercased group name as a final sort key unless the text after 'order by'
            // already mentions groupname, so rows that tie on the chosen field keep a fixed order
            // across pages. For sortField 'schedulePeriod' that text has no 'groupname', so ',
            // LOWER(g.groupName)' is appended.
            String currentSortLower = StringUtils.substringAfter(StringUtils.lowerCase(hql.toString()), "order by");
            if (!currentSortLower.contains("groupname")) {
                hql.append(", " + "LOWER(g.groupName)");
            }
        }

        return findQuery(clazz, hql.toString(), params, startIndex, maxResults);
    }

    @Override
    public List<Group> filteredFind(final String nameText, final SchedulePeriodEnum schedulePeriod, String orderOn, final boolean orderDecending, final int startIndex, final int maxResults) {
        // A blank sort defaults to LOWER(g.groupName). That value takes the expression path in
        // doFilteredQuery and already names the group, so no second name key is added.
        if (StringUtils.isBlank(orderOn)) {
            orderOn = "LOWER(g.groupName)";
        }
        return this.doFilteredQuery(Group.class, "", new GroupFilter(nameText, schedulePeriod), orderOn, orderDecending, startIndex, maxResults, null);
    }

    @Override
    public void createUserGroupLink(Group group, User user) {
        UserGroupLink link = new UserGroupLink(user, group);
        saveAny(link);
    }

    @Override
    public boolean linkGroupToUser(long groupId, String userName) {
        // An unknown group id throws IllegalArgumentException. A user that cannot be resolved is
        // logged and reported as false instead.
        Group group = findById(groupId);
        if (group == null) {
            throw new IllegalArgumentException("Cannot link user to group.  Group Id does not exist: " + groupId);
        }

        User user = getUser(userName);
        if (user == null) {
            logger.debug("User '{}' doesn't exist in DB, not linking to group.", userName);

            return false;
        }

        createUserGroupLink(group, user);
        return true;
    }

    /**
     * Looks up a non-deleted user by exact name and returns null unless exactly one row matches,
     * so zero matches and several matches are treated alike.
     */
    private User getUser(String userName) {
        Map<String, Object> params = new HashMap<String, Object>(1);
        params.put("userName", userName);
        List<User> l = this.findQuery(User.class, "from User u where u.deleted = 'N' AND u.userName = :userName", params, -1, -1);
        if (l.size() != 1) {
            return null;
        }
        return l.getFirst();
    }

    /**
     * With dbOnly false, the link is removed from both the group's and the user's loaded link
     * collections, keeping those objects in step, and the link entity is then deleted. With dbOnly
     * true, a bulk HQL delete removes the row by user and group id and leaves any loaded
     * collections untouched.
     */
    private void unlinkGroupToUser(final Group group, final User user, boolean dbOnly) {
        logger.debug("Unlinking group and user: {}, {}", group.getGroupName(), user.getUserName());

        if (!dbOnly) {
            UserGroupLink linkToDelete = null;
            for (Iterator<UserGroupLink> iter = group.getUserLinks().iterator(); iter.hasNext(); ) {
                UserGroupLink link = iter.next();
                if (link.getUser().getId() == user.getId()) {
                    linkToDelete = link;
                    iter.remove();
                    break;
                }
            }
            for (Iterator<UserGroupLink> iter = user.getGroupLinks().iterator(); iter.hasNext(); ) {
                UserGroupLink link = iter.next();
                if (link.getGroup().getId() == group.getId()) {
                    linkToDelete = link;
                    iter.remove();
                    break;
                }
            }
            if (linkToDelete != null) {
                deleteAnyDomain(linkToDelete);
            }
        } else {
            this.getCurrentHibernateSession()
                    .createMutationQuery("delete from " + UserGroupLink.class.getName()
                            + " link where link.user.id = :linkedUserId and link.group.id = :linkedGroupId")
                    .setParameter("linkedUserId", user.getId())
                    .setParameter("linkedGroupId", group.getId())
                    .executeUpdate();
        }
    }

    @Override
    public void unlinkGroupToUser(final Group group, final User user) {
        // Works on the loaded objects, so their link collections are updated as well.
        unlinkGroupToUser(group, user, false);
    }

    @Override
    public void unlinkGroupToUser(long groupId, String userName) {
        // A missing group throws, but a user that cannot be resolved is silently ignored, unlike
        // linkGroupToUser, which returns false.
        Group group = findById(groupId);
        if (group == null) {
            throw new IllegalArgumentException("Cannot unlink user to group.  Group Id does not exist: " + groupId);
        }

        User user = getUser(userName);
        if (user == null) {
            return;
        }

        // Uses the bulk delete, so only the database row is removed.
        unlinkGroupToUser(group, user, true);
    }
}
