/*
 * Hibernate-backed data access for groups: it looks groups up, saves and deletes them, lists and
 * counts members, runs filtered and paged group searches, and creates or removes user-group links.
 * Queries are built as HQL strings with named parameters collected in a map and run through the
 * inherited findQuery helper. Filters that add joins keep their WHERE conditions in a separate
 * builder, which is appended only after all joins. Deleting a group clears its link rows with bulk
 * HQL first. Unlinking either edits both in-memory link collections or issues a bulk delete,
 * depending on the caller.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.AccountGroupLink;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.GroupMemberFilter;
import biz.brarorex.pcng.domain.SchedulePeriodEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserGroupLink;
import biz.brarorex.pcng.persistence.GroupDAO;

import com.google.common.collect.Maps;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;

public final class GroupHibernateDAO extends HibernateDAOBase implements GroupDAO {

	private static final Log logger = LogFactory.getLog(GroupHibernateDAO.class);

	public Group getGroup(String groupName) {

		// The stored name is lowered in the query and the argument is normalised by
		// Group.normaliseGroupName and then lowercased, so letter case on either side does not
		// affect the match.
		String aString = "from Group g where LOWER(g.groupName) = :groupName";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupName", Group.normaliseGroupName(groupName).toLowerCase());
		return getSingleObject(findQuery(aString, params, 0, 0));
	}

	public Group getGroupById(final long id) {
		return (Group) getObjectById(id);
	}

	public void saveGroup(final Group group) {
		saveObject(group);
	}

	public void deleteGroup(final Group group) {
		logger.debug("Deleting group: " + group);
		// Account-group links, then user-group links, are removed before the group itself because
		// both reference it through their group property. These are bulk HQL deletes, so link
		// collections already loaded into memory are not updated by them.
		Integer deleted = (Integer) getHibernateTemplate().execute(
				new HibernateCallback() {
					public Object doInHibernate(Session session) throws HibernateException, SQLException {
						return session
								.createQuery("delete from " + AccountGroupLink.class.getName() + " where group = :group")
								.setEntity("group", group).executeUpdate();
					}
				});

		// executeUpdate returns the affected row count, which comes back boxed through the
		// callback's Object result.
		if (logger.isDebugEnabled()) {
			logger.debug("deleted " + deleted + " account-group links");
		}

		deleted = (Integer) getHibernateTemplate().execute(
				new HibernateCallback() {
					public Object doInHibernate(Session session) throws HibernateException, SQLException {
						return session
								.createQuery("delete from " + UserGroupLink.class.getName() + " where group = :group")
								.setEntity("group", group).executeUpdate();
					}
				});
		if (logger.isDebugEnabled()) {
			logger.debug("deleted " + deleted + " user-group links");
		}

		deleteObject(group);
	}

	public List<Group> getAllGroups() {
		// Ordering is done in Java by Group.sortGroups rather than with an ORDER BY clause.
		List<Group> groups = findQuery("from Group g");
		Group.sortGroups(groups);
		return groups;
	}

	public List<String> getGroupNames(int startIndex, int maxResults) {

		final StringBuilder hql = new StringBuilder();

		// Unlike filteredFind, this sorts on the raw column without LOWER, and it is paged by
		// startIndex and maxResults.
		hql.append("SELECT g.groupName from Group g");
		hql.append(" ORDER BY g.groupName");

		return findQuery(hql.toString(), null, startIndex, maxResults);
	}

	public List<User> getMembers(Group group) {
		// Only users whose deleted flag is 'N' are returned, ordered by user name.
		final String aString = "select u from Group g join g.userLinks ul join ul.user u where g = :pGroup "
				+ "and u.deleted = 'N' order by u.userName";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pGroup", group);
		return findQuery(aString, params, 0, 0);
	}

	/**
	 * Each row is [user id, id of the account of returnAccountType, user name]. With a group in
	 * the filter the query starts from that group's user links, otherwise from all users.
	 * acctNameMap records which HQL alias already joins each account type, so the balance and
	 * restricted filters reuse a join instead of adding another. For example, with
	 * returnAccountType USER and a restricted filter, the condition becomes acc.restricted with no
	 * extra join.
	 */
	public List<Object[]> getMemberBasics(final GroupMemberFilter filter, final AccountTypeEnum returnAccountType) {

		final Map<String, Object> params = new HashMap<String, Object>();
		StringBuilder hql = new StringBuilder();
		StringBuilder where = new StringBuilder();

		hql.append("SELECT u.id, acc.id, u.userName ");

		if (filter.getGroup() != null) {
			hql.append("FROM Group g JOIN g.userLinks ul JOIN ul.user u ");
		} else {
			hql.append("FROM User u ");
		}
		hql.append("JOIN u.accountLinks as ual ");
		hql.append("JOIN ual.account as acc ");
		// Conditions go into the separate where builder because later filters may still append
		// JOINs to hql; the two are joined only at the end.
		appendWhereClause(where, "u.deleted = 'N'");
		appendWhereClause(where, "acc.accountType = :accountType");
		Map<AccountTypeEnum, String> acctNameMap = Maps.newHashMap(); // keeps
		// track
		// of
		// joins
		// to
		// account
		// type
		// tables.
		params.put("accountType", returnAccountType);
		acctNameMap.put(returnAccountType, "acc");

		if (filter.getGroup() != null) {
			appendWhereClause(where, "g = :group");
			params.put("group", filter.getGroup());
		}

		if (filter.getBalance() != null) {
			String balAcct;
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
			// The 0.0001 margin makes comparisons tolerant of floating-point error. For a balance
			// of 10, less-than becomes balance < 9.9999, greater-than becomes balance > 10.0001,
			// and a null direction becomes an equality test via between 9.9999 and 10.0001.
			if (filter.getBalanceLessThan() != null) {
				if (filter.getBalanceLessThan()) {
					appendWhereClause(where, balAcct + ".balance < :balance");
					params.put("balance", filter.getBalance() - 0.0001);
				} else {
					appendWhereClause(where, balAcct + ".balance > :balance");
					params.put("balance", filter.getBalance() + 0.0001);
				}
			} else {
				appendWhereClause(where, balAcct + ".balance between :balLow and :balHigh");

				Double balLow = filter.getBalance() - 0.0001;
				Double balHigh = filter.getBalance() + 0.0001;
				params.put("balLow", balLow);
				params.put("balHigh", balHigh);
			}
		}

		if (filter.getRestricted() != null) {
			String biAcctName;
			if (acctNameMap.containsKey(AccountTypeEnum.USER)) {
				biAcctName = acctNameMap.get(AccountTypeEnum.USER);
			} else {
				// When no USER account join exists yet, one is added under the alias accBI and
				// filtered by the literal 'USER' rather than by a parameter.
				hql.append("JOIN u.accountLinks as ualBI ");
				hql.append("JOIN ualBI.account as accBI ");
				appendWhereClause(where, "accBI.accountType = 'USER'");
				biAcctName = "accBI";
				acctNameMap.put(AccountTypeEnum.USER, biAcctName);
			}

			// The restricted flag is inlined as the literal 'Y' or 'N'.
			appendWhereClause(where, biAcctName + ".restricted = " + (filter.getRestricted() ? "'Y'" : "'N'"));
		}

		if (filter.getDepartment() != null) {
			// The value is lowercased but given no wildcards, so the caller's own pattern decides
			// the LIKE match. A value without % acts as a case-insensitive equality test.
			appendWhereClause(where, "lower(u.department) LIKE :department");
			params.put("department", filter.getDepartment().toLowerCase());
		}
		if (filter.getOffice() != null) {
			appendWhereClause(where, "lower(u.office) LIKE :office");
			params.put("office", filter.getOffice().toLowerCase());
		}

		// A non-null hasActivity takes precedence: the min and max activity dates are then
		// ignored.
		if (filter.getHasActivity() == null) {
			if (filter.getMinActivityDate() != null) {
				appendWhereClause(where, "u.lastUserActivity >= :minActivityDate");
				params.put("minActivityDate", filter.getMinActivityDate());
			}
			if (filter.getMaxActivityDate() != null) {
				appendWhereClause(where, "u.lastUserActivity <= :maxActivityDate");
				params.put("maxActivityDate", filter.getMaxActivityDate());
			}
		} else {
			if (filter.getHasActivity()) {
				appendWhereClause(where, "u.lastUserActivity IS NOT NULL");
			} else {
				appendWhereClause(where, "u.lastUserActivity IS NULL");
			}
		}

		hql.append(where);

		return findQuery(hql.toString(), params, 0, 0);
	}

	public List<String> getMemberUserNames(Group group) {
		final String aString = "select u.userName from Group g join g.userLinks ul join ul.user u where g = :pGroup "
				+ "and u.deleted = 'N' order by u.userName";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pGroup", group);
		return findQuery(aString, params, 0, 0);
	}

	public int getMemberUserCount(Group group) {
		// Counts the same non-deleted members that getMembers lists; getCountResultFromList turns
		// the result list into an int.
		final String aString = "select count(*)  from Group g join g.userLinks ul join ul.user u where g = :pGroup "
				+ "and u.deleted = 'N'";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pGroup", group);
		return getCountResultFromList(findQuery(aString, params, 0, 0));
	}

	public List<Group> getUsersGroups(User user) {
		// Returns every group the user is linked to, ordered by group name.
		final String aString = "select g from Group g join g.userLinks ul join ul.user u where u = :pUser"
				+ " order by g.groupName";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pUser", user);
		return findQuery(aString, params, 0, 0);
	}

	public Class<Group> getPersistentClass() {
		return Group.class;
	}

	/**
	 * Builds "<selectClause> FROM <Group entity name> g", then optional conditions, then an
	 * optional order. An empty selectClause yields Group entities and "select count(*)" yields a
	 * count. nameText is matched as a case-insensitive substring, for example "ab" becomes "%ab%".
	 */
	private List<Group> doFilteredQuery(final String selectClause, final String nameText,
			final SchedulePeriodEnum schedulerPeriod, final String sortField, final boolean sortDescending,
			final int startIndex, final int maxResults) {
		final StringBuilder hql = new StringBuilder();
		final Map<String, Object> params = new HashMap<String, Object>();

		hql.append(selectClause);
		hql.append(" FROM ");
		hql.append(getPersistentClass().getName());
		hql.append(" g ");

		final StringBuilder where = new StringBuilder();

		if (StringUtils.isNotEmpty(nameText)) {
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

			// A sort field containing "(" is taken as a full expression such as LOWER(g.groupName)
			// and used without an alias; a plain property name is qualified with g.
			if (sortField.contains("(")) {
				hql.append(buildOrderClause(null, sortField, sortDescending));
			} else {
				hql.append(buildOrderClause("g", sortField, sortDescending));
			}

			// secondary sort on group name
			final String currentSortLower = StringUtils.substringAfter(StringUtils.lowerCase(hql.toString()),
					"order by");
			if (!currentSortLower.contains("groupname")) {
				hql.append(", LOWER(g.groupName)");
			}
		}

		return findQuery(hql.toString(), params, startIndex, maxResults);
	}

	public List<Group> filteredFind(final String nameText, final SchedulePeriodEnum schedulePeriod,
			String orderOn, final boolean orderDecending, final int startIndex, final int maxResults) {
		// The default LOWER(g.groupName) contains "(" and already names groupname, so it is used
		// as is and gets no secondary sort.
		if (StringUtils.isBlank(orderOn)) {
			orderOn = "LOWER(g.groupName)";
		}

		return doFilteredQuery("", nameText, schedulePeriod, orderOn, orderDecending, startIndex, maxResults);
	}

	public int filteredCount(final String nameText, final SchedulePeriodEnum schedulePeriod) {
		// A null sort field leaves out ORDER BY for the count query; the returned list holds the
		// count row, which getCountResultFromList converts.
		final List<Group> result = doFilteredQuery("select count(*)", nameText, schedulePeriod, null, true, 0, 0);

		return getCountResultFromList(result);
	}

	public void createUserGroupLink(Group group, User user) {
		UserGroupLink link = new UserGroupLink(user, group);
		saveObject(link);
	}

	/**
	 * An unknown group id throws, while an unknown or deleted user only logs and returns false.
	 */
	public boolean linkGroupToUser(long groupId, String userName) {
		Group group = getGroupById(groupId);
		if (group == null) {
			throw new IllegalArgumentException("Cannot link user to group.  Group Id does not exist: " + groupId);
		}

		User user = getUser(userName);
		if (user == null) {
			logger.debug("User '" + userName + "' doesn't exist in DB, not linking to group.");
			return false;
		}

		createUserGroupLink(group, user);

		return true;
	}

	private User getUser(String userName) {
		Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("userName", userName);
		// Returns null unless exactly one non-deleted user has this name, so both zero and several
		// matches give null.
		List l = findQuery("from User u where u.deleted = 'N' AND u.userName = :userName", params, -1, -1);

		if (l.size() != 1) {
			return null;
		}

		return (User) l.get(0);
	}

	/**
	 * With dbOnly false, the link is removed from the group's and the user's in-memory collections
	 * and the link entity is deleted, which keeps loaded objects consistent. With dbOnly true, a
	 * bulk HQL delete is issued and those collections are left as they are.
	 */
	private void unlinkGroupToUser(final Group group, final User user, final boolean dbOnly) {
		if (logger.isDebugEnabled()) {
			logger.debug("Unlinking group and user: " + group.getGroupName() + ", " + user.getUserName());
		}
		if (!dbOnly) {
			UserGroupLink linkToDelete = null;
			// Each loop removes only the first matching link. The entity deleted is the one found
			// in the user's collection if there is one, otherwise the one found in the group's.
			for (Iterator<UserGroupLink> iter = group.getUserLinks().iterator(); iter.hasNext();) {
				UserGroupLink link = iter.next();
				if (link.getUser().getId() == user.getId()) {
					linkToDelete = link;
					iter.remove();
					break;
				}
			}
			for (Iterator<UserGroupLink> iter = user.getGroupLinks().iterator(); iter.hasNext();) {
				UserGroupLink link = iter.next();
				if (link.getGroup().getId() == group.getId()) {
					linkToDelete = link;
					iter.remove();
					break;
				}
			}

			// If neither collection held a matching link, nothing is deleted.
			if (linkToDelete != null) {
				deleteObject(linkToDelete);
			}
			return;
		}
		getHibernateTemplate().execute(new HibernateCallback() {
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				session.createQuery(
						"delete from " + UserGroupLink.class.getName() + " where user = :linkedUser and "
								+ "group = :linkedGroup").setEntity("linkedUser", user)
						.setEntity("linkedGroup", group).executeUpdate();
				return null;
			}
		});
	}

	public void unlinkGroupToUser(Group group, User user) {
		unlinkGroupToUser(group, user, false);
	}

	/**
	 * An unknown group id throws and an unknown user returns silently. Otherwise the bulk-delete
	 * path runs, so link collections of already-loaded objects are not updated.
	 */
	public void unlinkGroupToUser(long groupId, String userName) {
		Group group = getGroupById(groupId);
		if (group == null) {
			throw new IllegalArgumentException("Cannot unlink user to group.  Group Id does not exist: " + groupId);
		}
		User user = getUser(userName);
		if (user == null) {
			return;
		}
		unlinkGroupToUser(group, user, true);
	}
}
