/*
 * Loads, checks and lists User entities through Hibernate by building HQL strings with
 * named-parameter maps and passing them to the inherited findQuery helpers. Most queries keep only
 * users whose deleted flag is 'N'; the deleted-user reports read 'Y' rows, and delete flags a user
 * instead of removing the row. The filtered user list, its count and the plain User list all go
 * through doFilteredQuery. That method assembles the select, joins, where, group by and order by
 * from a UserListFilter and the enabled account types. Account-info results are positional
 * Object[] rows whose column order callers depend on, and each call builds its own parameter map,
 * leaving only the static logger shared.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDB;
import biz.brarorex.pcng.domain.DeletedUserReportFilter;
import biz.brarorex.pcng.domain.EmailVerificationStatus;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserBalanceReportFilter;
import biz.brarorex.pcng.domain.UserEmailAddress;
import biz.brarorex.pcng.domain.UserEmailFilter;
import biz.brarorex.pcng.domain.UserListFilter;
import biz.brarorex.pcng.domain.UserSourceType;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.persistence.UserDAO;
import biz.brarorex.pcng.persistence.UserDAOGroupJoinFilter;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Hibernate DAO for {@link User} objects.
 */
@Repository("userDAO")
public class UserHibernateDAO extends HibernateDAOBase<User> implements UserDAO {

    private static final Logger logger = LoggerFactory.getLogger(UserHibernateDAO.class);

    /**
     * Chooses what doFilteredQuery selects: Object[] rows of user columns plus a balance, whole
     * User entities, or a single count of user ids.
     */
    private enum UserSelectType {
        UserAndAccountInfo,
        UserOnly,
        Count
    }


	/**
	 * Constructor.
	 */
	public UserHibernateDAO() {
		super(User.class);
	}


	/**
	 * Matches the normalised username exactly. If several live rows share it, getSingleUser
	 * returns the one with the lowest id and logs a warning, so the caller still gets one user.
	 */
	@Override
	public User getUser(final String userName) {
		// @formatter:off
		String query = "from User u "
                     + "where u.deleted = 'N' "
                     + "AND u.userName = :userName";
        Map<String, Object> params = new HashMap<>();
		// @formatter:on
		params.put("userName", UserUtils.normaliseUsername(userName));
		return getSingleUser(userName, findQuery(query, params, 0, 0));
	}

	/**
	 * Case-insensitive exact match on the full name: the argument is trimmed and lowercased and
	 * compared with lower(u.fullName). A null argument becomes the empty string rather than being
	 * rejected.
	 */
	@Override
	public List<User> getUsersWithFullName(final String fullName) {
		// @formatter:off
		String query = "from User u "
					 + "where u.deleted = 'N' "
					 + "AND lower(u.fullName) = :fullName";
        Map<String, Object> params = new HashMap<>();
		// @formatter:on
		params.put("fullName", StringUtils.trimToEmpty(fullName).toLowerCase());
		return findQuery(query, params, 0, 0);
	}


	/**
	 * Sanity-check a query designed to get a single unique user. Output errors
	 * if the returned list isn't unique.
	 *
	 * @param userName The username used in the query (for logging purposes).
	 * @param list List of objects returned from the query, or null
	 * @return a single user object, or null
	 */
	@Nullable
    private User getSingleUser(String userName, @Nullable List<User> list) {
		if (list == null) {
			return null;
		}
		// An empty or null list gives null, one row is returned as is, and anything longer falls
		// to the default branch.
		switch (list.size()) {
		case 0:
			return null;
		case 1:
			return list.getFirst();
		default:
			// Keeps the row with the smallest id. Example: ids 7, 3 and 9 give the user with id 3,
			// and the warning reports 3 users and id 3.
			User oldest = list.getFirst();
			for (User obj : list) {
				if (obj.getId() < oldest.getId()) {
					oldest = obj;
				}
			}
			logger.warn("Found {} users with username: {} using id: {} List: {}", list.size(), userName, oldest.getId(), list);
			return oldest;
		}
	}


	/**
	 * Selects only ids instead of whole entities, since the caller needs nothing beyond whether
	 * any live row has the normalised username.
	 */
	@Override
	public boolean userExists(final String userName) {
		// @formatter:off
		String query = "select u.id from User u "
					 + "where u.deleted = 'N' "
					 + "AND u.userName = :userName";
        Map<String, Object> params = new HashMap<>();
		// @formatter:on
		params.put("userName", UserUtils.normaliseUsername(userName));
		List<Long> l = findQuery(Long.class, query, params, 0, 0);
		return !l.isEmpty();
	}


	/**
	 * Blank input returns null without querying. Otherwise the number is trimmed and lowercased
	 * and matched against both card fields, so a user is found by either card.
	 */
	@Nullable
    @Override
	public User getUserByCardNumber(@Nullable String cardNumber) {
		cardNumber = StringUtils.trimToNull(cardNumber);
		if (cardNumber == null) {
			return null;
		}

		cardNumber = StringUtils.lowerCase(cardNumber);

		// Input longer than 100 characters is cut to its first 100 before matching. Example: a
		// 120-character string is looked up by its first 100 characters.
		if (cardNumber.length() > 100) {
			logger.debug("Card lookup longer than 100 characters, truncate for DB lookup. Original: {}", cardNumber);
			cardNumber = StringUtils.left(cardNumber, 100);
		}

		// @formatter:off
		String query = "from User u "
					 + "where u.deleted = 'N' "
                     + "AND (u.cardNumber = :cardNumber OR u.cardNumber2 = :cardNumber)";
        Map<String, Object> params = new HashMap<>();
		// @formatter:on
		params.put("cardNumber", cardNumber);
		return getSingleObject(findQuery(query, params, 0, 0));
	}


	/**
	 * Tries the primary email first, lowercased on both sides. Only when that finds nothing are
	 * verified additional addresses searched, so a primary-address match always wins.
	 */
	@Nullable
    @Override
	public User getUserByEmail(@Nullable final String email) {
		if (StringUtils.isBlank(email)) {
			return null;
		}

		final String emailLC = StringUtils.lowerCase(email);
        Map<String, Object> params = new HashMap<>();
		String hql = "SELECT u from User u " + "  WHERE u.deleted = 'N' " + "and lower(u.email) = :email";
		params.put("email", emailLC);
		List<User> users = findQuery(hql, params, 0, 0);
		// Duplicates are only logged here; picking among them is left to getSingleObject.
		if (users.size() > 1) {
			logger.warn("Found {} users with email: {}", users.size(), emailLC);
		}
		// Return if found
		User u = getSingleObject(users);
		if (u != null) {
			return u;
		}

		// check email logins too

		String query = "select ue.user from UserEmailAddress ue "
					 + "WHERE ue.user.deleted = 'N' "
					 + "and lower(ue.emailAddress) = :email  and ue.emailStatus = :emailStatus";

		// The params map is reused, so :email keeps its lowercased value and only the status is
		// added for the second query.
		params.put("emailStatus", EmailVerificationStatus.VERIFIED);
		users = findQuery(query, params, 0, 0);
		if (users.size() > 1) {
			logger.warn("Found {} users with email: {}", users.size(), emailLC);
		}

		return getSingleObject(users);
	}

    /**
     * Shorthand for the full overload with includeDisablePrinting false, so account-info rows use
     * the shorter column list.
     */
    private <U> List<U> doFilteredQuery(Class<U> clazz, UserSelectType selectType, @Nullable UserListFilter filter, List<AccountTypeEnum> enabledUserAccounts, @Nullable String sortFieldName, boolean sortDescending, int startIndex, int maxResults) {
        return doFilteredQuery(clazz, selectType, filter, enabledUserAccounts, sortFieldName, sortDescending, startIndex, maxResults, false);
    }

    /**
     * Collects select and joins in hql, conditions in where, and bound values in params. It then
     * joins them as select, joins, where, group by and order by, and runs the result typed as
     * clazz. The caller's selectType, sort and paging pass straight through, except that a
     * multi-account count with a balance filter is rewritten into a grouped query whose row count
     * is returned.
     */
    @SuppressWarnings("ConstantConditions")
    private <U> List<U> doFilteredQuery(Class<U> clazz,
                                        UserSelectType selectType,
                                        @Nullable UserListFilter filter,
                                        List<AccountTypeEnum> enabledUserAccounts,
                                        @Nullable String sortFieldName,
                                        boolean sortDescending, int startIndex,
                                        int maxResults,
                                        boolean includeDisablePrinting) {

        // A balance filter exists when either bound is set; one bound alone still triggers the
        // balance handling below.
        boolean hasBalanceFilter = (filter != null) &&
                                   (filter.getMaxBalance() != null
                                    || filter.getMinBalance() != null);

        // Example for needsMultiAccountBalance: two enabled account types with UserAndAccountInfo
        // give true, while a single enabled type gives false whatever the filter.
        boolean hasRestrictionFilter = filter != null && filter.getAccountRestrictionStatus() != null;

        //Multiple accounts are enabled and we have an order by or a balance filter.
        //Have to do a join on each account type with an end value for grouping calculation.
        //Or the count select type and we want to filter by balance or you have another group_by clause *hack*
        boolean needsMultiAccountBalance = enabledUserAccounts.size() > 1 && (selectType == UserSelectType.UserAndAccountInfo || hasBalanceFilter);

        // The built-in USER account is joined when its columns are read (account-info rows or the
        // restriction filter), or when single-account mode can apply the balance bounds to it
        // directly, or when a user-only list sorts by restricted or balance. needsMultiAccountBalance
        // means more than one enabled account type plus either account-info rows or a balance filter.
        boolean doUserBuiltInAccountJoin = hasRestrictionFilter || (selectType == UserSelectType.UserAndAccountInfo) || (!needsMultiAccountBalance && hasBalanceFilter)
                || (selectType == UserSelectType.UserOnly && ("restricted".equalsIgnoreCase(sortFieldName) || "balance".equalsIgnoreCase(sortFieldName)));
        //The order of the select fields is assumed elsewhere in the code.
        //If you change it make sure to verify/update all dependencies.
        String groupByFields = !includeDisablePrinting ? "u.id, u.userName, u.fullName, u.email, u.department, " +
                               "u.office, u.cardNumber, u.notes, u.printStatistics.totalPages, " +
                               "u.printStatistics.totalJobs, u.netStatistics.totalMegabytes, " +
                               "u.netStatistics.totalTimeHours, u.lastUserActivity, " +
                               "u.createdDate, u.internal, u.cardNumber2, u.secondaryUserName, " +
                               "bi_acc.restricted, bi_acc.useGlobalOverdraft, bi_acc.overdraft" :
                               "u.id, u.userName, u.fullName, u.email, u.department, " +
                               "u.office, u.cardNumber, u.notes, u.printStatistics.totalPages, " +
                               "u.printStatistics.totalJobs, u.netStatistics.totalMegabytes, " +
                               "u.netStatistics.totalTimeHours, u.lastUserActivity, " +
                               "u.createdDate, u.internal, u.cardNumber2, u.secondaryUserName, " +
                               "u.disabledPrinting, u.disabledPrintingUntil, " +
                               "bi_acc.restricted, bi_acc.useGlobalOverdraft, bi_acc.overdraft";

        // Example: a Count with two enabled account types and a minBalance meets all three
        // conditions, so the count becomes a grouped select of u.id with a summed balance, and
        // each returned row stands for one user.
        boolean doCountUsingHack = false;
        if (selectType == UserSelectType.Count && needsMultiAccountBalance && hasBalanceFilter) {
            //Have to hack it to do a group to get the correct count. #facepalm
            //We can't count distinct u.id as it looks ugly:
            //i.e. count(distinct u.id, sum(bal_acc.balance)).
            //So instead intercept and convert to a grouped user query.
            doCountUsingHack = true;
            // Only u.id is grouped. doUserBuiltInAccountJoin was already decided for a Count, so
            // bi_acc is joined here only when a restriction filter is set, and the bi_acc columns
            // must not appear in this select.
            groupByFields = "u.id";
            // Switching the type makes the switch below build the grouped select. The earlier join
            // decisions keep their Count values.
            selectType = UserSelectType.UserAndAccountInfo;
        }

        //Only restrict distinctness to user ids iff we need to join ugl and grp
        //To test properly the distinct applies to the whole select, not just the first field
        String distinct = "";
        // Example: with groups {a, b}, a user in both matches two group links and would otherwise
        // come back twice, or be counted twice.
        if (filter != null && filter.getGroupNames().size() > 1) {
            distinct = " distinct ";
        }

        StringBuilder hql = new StringBuilder();
        StringBuilder where = new StringBuilder();
        Map<String, Object> params = Maps.newHashMap();

        // True only for multi-account account-info rows outside the count rewrite. The per-user
        // total then comes from a left-joined sum subquery rather than a group by.
        boolean withTotalBalanceCalculation = false;
        String groupByClause = "";

        switch (selectType) {
            case UserAndAccountInfo:
                if (needsMultiAccountBalance) {
                    if (doCountUsingHack) {
                        // The group by text is kept apart and appended after the where clause. It
                        // is set only on this count-rewrite path, so the other queries are never
                        // grouped.
                        groupByClause = " group by " + groupByFields + " ";
                        hql.append("select ")
                                .append(groupByFields)
                                .append(", sum(bal_acc.balance) AS total_balance");
                    } else {
                        // COALESCE turns a missing subquery row into 0, so a user with no account
                        // of an enabled type still appears, with a zero total.
                        withTotalBalanceCalculation = true;
                        hql.append("select ")
                                .append(groupByFields)
                                .append(", COALESCE(bal_summary.total_balance, 0) AS total_balance");
                    }

                    // More than one group name is dropped in multi-account mode. Because the same
                    // filter object is read by the group join below, that join is skipped and all
                    // users are returned; the caller's filter keeps the emptied set.
                    if (filter != null && filter.getGroupNames().size() > 1) {
                        logger.debug("Multiple accounts enabled. Cannot filter user list to groups: {}. Return all users.",
                                     filter.getGroupNames());
                        filter.setGroupNames(Collections.emptySet());
                    }
                } else {
                    // Single-account rows add only the USER account balance. It follows
                    // groupByFields, so it sits at index 20, or at index 22 with
                    // includeDisablePrinting; the multi-account total_balance takes the same
                    // position.
                    hql.append("select ")
                            .append(distinct)
                            .append(groupByFields)
                            .append(", bi_acc.balance");
                }
                break;
            case UserOnly:
                // Returns whole entities. The same joins and where clause still apply, so
                // restricted and balance sorts can use bi_acc.
                hql.append("select ").append(distinct).append(" u");
                break;
            case Count:
                // Counts user ids, distinct when several groups are listed, so a user matching
                // more than one group is counted once.
                hql.append("select count(").append(distinct).append(" u.id").append(") ");
                break;
            default:
                break;
        }

        hql.append(" from User u ");
        where.append(" where u.deleted = 'N' ");

        // This join and its USER type condition mean restricted, useGlobalOverdraft, overdraft and
        // the single-account balance all come from the user's USER account.
        if (doUserBuiltInAccountJoin) {
            hql.append(" join u.accountLinks as ual_bi ");
            hql.append(" join ual_bi.account as bi_acc ");

            where.append(" and bi_acc.accountType = 'USER' ");

            // Add LEFT JOIN only if we need total balance
            if (withTotalBalanceCalculation) {
                // withTotalBalanceCalculation is only set for UserAndAccountInfo, which always
                // makes doUserBuiltInAccountJoin true, so this subquery is never skipped when the
                // total_balance column is selected.
                hql.append("LEFT JOIN (");
                hql.append(" SELECT u2.id as userId, SUM(bal_acc.balance) AS total_balance");
                hql.append(" FROM User u2");
                hql.append(" JOIN u2.accountLinks ual_bal");
                hql.append(" JOIN ual_bal.account bal_acc");
                // Account types are written into the HQL as quoted literals from
                // toCommaDelimitedString, not as bound parameters.
                hql.append(" WHERE bal_acc.accountType IN (").append(toCommaDelimitedString(enabledUserAccounts)).append(")");
                hql.append(" GROUP BY u2.id");
                hql.append(") as bal_summary ON bal_summary.userId = u.id");
            }

            if (hasRestrictionFilter) {
                where.append(" and bi_acc.restricted = :restricted ");
                params.put("restricted", filter.getAccountRestrictionStatus());
            }
            // With a single account type the USER account balance is the whole balance, so the
            // bounds go on bi_acc.balance. In multi-account mode they go on the summed total below
            // instead.
            if (hasBalanceFilter && !needsMultiAccountBalance) {
                if (filter.getMinBalance() != null) {
                    where.append(" and bi_acc.balance >= :minBalance");
                    params.put("minBalance", filter.getMinBalance());
                }
                if (filter.getMaxBalance() != null) {
                    where.append(" and bi_acc.balance <= :maxBalance");
                    params.put("maxBalance", filter.getMaxBalance());
                }
            }
        }

        if (needsMultiAccountBalance) {
            if (doCountUsingHack) {
                // Joins one row per enabled account of each user. Grouping by u.id in the count
                // rewrite then collapses these into one row per user with their summed balance.
                hql.append(" join u.accountLinks as ual_bal ");
                hql.append(" join ual_bal.account as bal_acc ");
                where.append(" and bal_acc.accountType IN (").append(toCommaDelimitedString(enabledUserAccounts)).append(") ");
            }
            // Bounds are checked against the subquery's total_balance, or against balance on the
            // count-rewrite path. Both bounds are inclusive.
            if (hasBalanceFilter) {
                if (filter.getMinBalance() != null) {
                    if (withTotalBalanceCalculation) {
                        where.append(" AND total_balance >= :minBalance");
                    } else {
                        where.append(" AND balance >= :minBalance");
                    }
                    params.put("minBalance", filter.getMinBalance());
                }
                if (filter.getMaxBalance() != null) {
                    if (withTotalBalanceCalculation) {
                        where.append(" AND total_balance <= :maxBalance");
                    } else {
                        where.append(" AND balance <= :maxBalance");
                    }
                    params.put("maxBalance", filter.getMaxBalance());
                }
            }
        }


        // Joins group links only when group names remain, which in multi-account mode is at most
        // one name after the clearing above.
        if (filter != null && !filter.getGroupNames().isEmpty()) {
            hql.append(" join u.groupLinks as ugl ");
            hql.append(" join ugl.group as grp ");

            // One name uses equality; several become numbered placeholders. Example: {staff, lab}
            // gives grp.groupName in (:groupName0, :groupName1) with groupName0 = staff and
            // groupName1 = lab, in the set's iteration order.
            if (filter.getGroupNames().size() == 1) {
                where.append(" and grp.groupName = :groupName ");
                params.put("groupName", filter.getGroupNames().iterator().next());
            } else {
                where.append(" and grp.groupName in (");
                int i = 0;
                for (String groupName : filter.getGroupNames()) {
                    if (i > 0) {
                        where.append(", ");
                    }
                    where.append(":groupName").append(i);
                    params.put("groupName" + i, groupName);
                    i++;
                }
                where.append(")");
            }
        }
        if (filter != null) {
            // The search text goes into like patterns with '|' as escape character. No % is added
            // around it here, unlike the notes filter below.
            if (StringUtils.isNotBlank(filter.getLikeName())) {
                // Username-only search checks the normalised text against u.userName and nothing
                // else.
                if (filter.isLikeNameSearchesUserNameOnly()) {
                    where.append(" and u.userName like :userName escape '|'");
                    params.put("userName", UserUtils.normaliseUsername(filter.getLikeName()));

                } else {
                    where.append(" and (u.userName like :userName escape '|' or ")
                            .append("lower(u.fullName) like :fullName escape '|' or ")
                            .append("lower(u.email) like :email escape '|'");

                    // do sub query using additional email login
                    Map<String, Object> subQueryParams = new HashMap<>();
                    // A separate query runs first against verified additional addresses, with the
                    // pattern bound as given. Its ids are then written into the main query.
                    subQueryParams.put("email", filter.getLikeName());
                    subQueryParams.put("emailStatus", EmailVerificationStatus.VERIFIED);
                    // At most 500 ids are taken, which caps the length of the inlined id list.
                    int maxSubqueryResults = 500;
                    List<Long> sqResult = findQuery(
                        Long.class,
                        "select distinct ue.user.id from UserEmailAddress ue  " +
                        "where ue.emailAddress like :email and ue.emailStatus = :emailStatus",
                        subQueryParams, 0, maxSubqueryResults);
                    // Added only when ids were found, so no empty in () list is built. Example:
                    // ids 4 and 9 add OR u.id in (4, 9) inside the parenthesised OR group, which
                    // is closed right after.
                    if (!sqResult.isEmpty()) {
                        where.append(" OR u.id in (")
                             .append(Joiner.on(", ").join(sqResult))
                             .append(")");
                    }

                    where.append(")");

                    // Need a param for each operation.
                    params.put("userName", UserUtils.normaliseUsername(filter.getLikeName()));
                    // Each placeholder in the OR group needs its own binding. Full name and email
                    // are lowercased to match the lower() columns they are compared with.
                    params.put("fullName", filter.getLikeName().toLowerCase());
                    params.put("email", filter.getLikeName().toLowerCase());
                }
            }
            // Department and office use like with the lowercased text and no added wildcards.
            if (StringUtils.isNotBlank(filter.getDepartmentName())) {
                where.append(" and lower(u.department) like :department ");
                params.put("department", filter.getDepartmentName().toLowerCase());
            }
            if (StringUtils.isNotBlank(filter.getOfficeName())) {
                where.append(" and lower(u.office) like :office ");
                params.put("office", filter.getOfficeName().toLowerCase());
            }
            // Builds one parenthesised OR group of exact, case-insensitive office matches.
            // Example: [North, South] gives (LOWER(u.office) = :office0 OR LOWER(u.office) =
            // :office1) with office0 = north and office1 = south.
            if (filter.getOfficeList() != null && !filter.getOfficeList().isEmpty()) {
                StringBuilder orClause = new StringBuilder();
                int numOffice = 0;
                for (String officeName : filter.getOfficeList()) {
                    if (!orClause.isEmpty()) {
                        orClause.append(" OR LOWER(u.office) = :office").append(numOffice);
                        params.put("office" + numOffice, officeName.toLowerCase());
                    } else {
                        orClause.append(" (LOWER(u.office) = :office").append(numOffice);
                        params.put("office" + numOffice, officeName.toLowerCase());
                    }
                    numOffice++;
                }
                orClause.append(")");
                appendWhereClause(where, orClause.toString());
            }
            // Same shape as the office list, with placeholders named department0, department1 and
            // so on. These differ from the single :department placeholder above, so both filters
            // can be used together.
            if (filter.getDepartmentList() != null && !filter.getDepartmentList().isEmpty()) {
                StringBuilder orClause = new StringBuilder();
                int numDepartment = 0;
                for (String departmentName : filter.getDepartmentList()) {
                    if (!orClause.isEmpty()) {
                        orClause.append(" OR LOWER(u.department) = :department").append(numDepartment);
                        params.put("department" + numDepartment, departmentName.toLowerCase());
                    } else {
                        orClause.append(" (LOWER(u.department) = :department").append(numDepartment);
                        params.put("department" + numDepartment, departmentName.toLowerCase());
                    }
                    numDepartment++;
                }
                orClause.append(")");
                appendWhereClause(where, orClause.toString());
            }
            if (StringUtils.isNotBlank(filter.getLikeNotes())) {
 				where.append(" and lower(u.notes) like :notes ");
				// Wrapping in % makes the notes filter a case-insensitive substring match.
				params.put("notes", "%" + filter.getLikeNotes().toLowerCase() + "%");
			}
			// A null hasActivity means the optional date bounds apply, both inclusive. True or
			// false checks only whether lastUserActivity is set, and any dates are then ignored.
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
            if (filter.getDisabledPrinting() != null) {
                appendWhereClause(where, "u.disabledPrinting = :disabledPrinting");
                params.put("disabledPrinting", filter.getDisabledPrinting());
            }
            // A user counts as having no card only when both card fields are empty or null.
            if (filter.isUsersWithNoCardNumber()) {
                appendWhereClause(where, "(u.cardNumber = '' OR u.cardNumber is NULL) " +
                        "AND (u.cardNumber2 = '' OR u.cardNumber2 is NULL)");
            }
            // Any non-null value adds the same condition: the user must have exactly one group
            // link that joins to a group.
            if (filter.getUsersWithNoGroupOnly() != null) {
                where.append(" and ( select count(*) " +
                        "from u.groupLinks as ugl " +
                        "inner join ugl.group " +
                        " where ugl.user.id = u.id) = 1 ");
            }
        }

        // Conditions were collected separately so every join could be appended first. The where
        // text has to follow the last join.
        hql.append(where);

        // groupByClause stays empty except on the count-rewrite path.
        if (needsMultiAccountBalance) {
            hql.append(groupByClause);
        }

        // Count queries are never sorted; every other type needs a non-blank sort field to get an
        // order by.
        if (StringUtils.isNotBlank(sortFieldName) && selectType != UserSelectType.Count) {
            if ("restricted".equalsIgnoreCase(sortFieldName)) {
                // Restricted always sorts on the USER account row. The UserOnly join rule above
                // makes sure bi_acc is joined for this sort.
                hql.append(buildOrderClause("bi_acc", sortFieldName, sortDescending));
            } else if ("balance".equalsIgnoreCase(sortFieldName)) {
                // In multi-account mode the balance sort uses the summed total_balance alias, with
                // no entity prefix.
                if (needsMultiAccountBalance) {
                    hql.append(buildOrderClause("", "total_balance", sortDescending));
                } else {
                    hql.append(buildOrderClause("bi_acc", sortFieldName, sortDescending));
                }
            } else if ("totalJobs".equalsIgnoreCase(sortFieldName) || "totalPages".equalsIgnoreCase(sortFieldName)) {
                // Print and network totals are embedded statistics components, so their sort paths
                // need the component prefix.
                hql.append(buildOrderClause("u.printStatistics", sortFieldName, sortDescending));
            } else if ("totalMegabytes".equalsIgnoreCase(sortFieldName) || "totalTimeHours".equalsIgnoreCase(sortFieldName)) {
                hql.append(buildOrderClause("u.netStatistics", sortFieldName, sortDescending));
            } else {
                hql.append(buildOrderClause("u", sortFieldName, sortDescending));
            }
            // When the lowercased text after the first order by lacks username, u.userName is
            // added as a last sort key. Rows with equal sort values then keep a fixed order across
            // pages.
            String currentSortLower = StringUtils.substringAfter(StringUtils.lowerCase(hql.toString()), "order by");
            if (!currentSortLower.contains("username")) {
                hql.append(", u.userName");
            }
        }

        // startIndex and maxResults go to findQuery unchanged, so paging applies to the rows of
        // whichever query was built, including the grouped rows of the count rewrite.
        List<U> r = findQuery(clazz, hql.toString(), params, startIndex, maxResults);

        if (doCountUsingHack) {
            // The query returns one row per grouped user, so the row count is the user count.
            return Collections.singletonList(clazz.cast(r.size()));
        }

        return r;
    }


    /**
     * Returns null for an empty group list. Otherwise it returns join and where fragments with
     * every alias and parameter name prefixed by aliasUserName, so several such filters with
     * different aliases can share one query without clashes.
     */
    @Override
    public UserDAOGroupJoinFilter generateUserDAOGroupJoinFilter(final String aliasUserName,
                                                                 final Collection<String> groupNames) {
        String persistentClass = domainClass.getName();
        if (groupNames.isEmpty()) {
            return null;
        }

        final String aliasGroupLinksName = String.format("%s_ugl", aliasUserName);
        final String aliasGroupName = String.format("%s_grp", aliasUserName);
        String joinClause = String.format(" %1$s as %2$s " +
                                          "join %2$s.groupLinks as %3$s " +
                                          "join %3$s.group as %4$s ",
                                          persistentClass,
                                          aliasUserName,
                                          aliasGroupLinksName,
                                          aliasGroupName);

        StringBuilder whereClause = new StringBuilder();
        Map<String, Object> params = Maps.newHashMap();

        // Ties the join aliases to one another and excludes deleted users. Example: alias u1 with
        // groups [a, b] adds u1_grp.groupName in (:u1_groupName0, :u1_groupName1).
        whereClause.append(String.format(" %s.id = %s.user.id ", aliasUserName, aliasGroupLinksName));
        whereClause.append(String.format(" AND %s.id = %s.group.id ", aliasGroupName, aliasGroupLinksName));
        whereClause.append(String.format(" AND %s.deleted = 'N' ", aliasUserName));

        whereClause.append(String.format(" AND %s.groupName in (", aliasGroupName));
        int i = 0;
        for (String groupName : groupNames) {
            if (i > 0) {
                whereClause.append(", ");
            }
            whereClause.append(String.format(":%s_groupName%d", aliasUserName, i));
            params.put(String.format("%s_groupName%d", aliasUserName, i), groupName);
            i++;
        }
        whereClause.append(")");

        return new UserDAOGroupJoinFilter(persistentClass, aliasUserName, joinClause, whereClause.toString(), params);
    }


    @SuppressWarnings("unchecked")
	@Override
	public List<User> getAllUsers() {
		// WARNING: need all fields and must be ordered by userName
		String hql = "from " + domainClass.getName() + " where deleted = 'N' order by userName";
		return findQuery(hql);
	}


	/**
	 * Each row carries sixteen fields in a fixed order. The left join with the card-pin key keeps
	 * users without a PIN, whose PIN column is null.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<BasicUserDetailsFromDB> getAllUsersBasicDetails() {
		// @formatter:off
		String hql =
			"select user.userName, user.externalUserName, user.fullName, user.email, user.notes, " +
			"user.office, user.department, user.cardNumber, user.internal, user.cardNumber2, " +
			"user.secondaryUserName, user.homeDirectory, attributes.value, user.primaryUserSourceType, " +
			"user.secondaryUserSourceType, user.secondaryExternalUserName " +
			"from " + domainClass.getName() + " as user " +
			" left join user.userAttributes as attributes with attributes.key.name = 'card-pin' " +
			"where deleted = 'N' order by user.userName";
		// @formatter:on

		// Query only the needed fields rather than loading whole User objects.
		Iterator<Object[]> it = findQueryAsIterator(Object[].class, hql, null, -1, -1);

		// 1000 is only the starting capacity; the list grows with the rows read.
		List<BasicUserDetailsFromDB> users = new ArrayList<>(1000);
		while (it.hasNext()) {
			Object[] o = it.next();

			// Index 8 is internal and is passed to the constructor with the username. The
			// remaining indexes map to setters in select order.
			BasicUserDetailsFromDB ud = new BasicUserDetailsFromDB((String) o[0], (Boolean) o[8]);
			ud.setExternalUserName((String) o[1]);
			ud.setFullName((String) o[2]);
			ud.setEmail((String) o[3]);
			ud.setNotes((String) o[4]);
			ud.setOffice((String) o[5]);
			ud.setDepartment((String) o[6]);
			ud.setCardNumber((String) o[7]);
			ud.setCardNumber2((String) o[9]);
			ud.setSecondaryUserName((String) o[10]);
			ud.setHomeDirectory((String) o[11]);
			ud.setUserPin((String) o[12]);
			ud.setPrimaryUserSourceType((UserSourceType) o[13]);
			ud.setSecondaryUserSourceType((UserSourceType) o[14]);
			ud.setSecondaryExternalUserName((String) o[15]);
			users.add(ud);
		}
		return users;
	}


    /**
     * A blank sort field becomes ascending userName, and any sortDescending given with it is
     * reset.
     */
    @Override
    public List<Object[]> getUsersWithAccountInfo(UserListFilter filter, List<AccountTypeEnum> enabledUserAccounts, int startIndex, int maxResults, @Nullable String sortField, boolean sortDescending) {
        if (StringUtils.isBlank(sortField)) {
            sortField = "userName";
            sortDescending = false;
        }
        return doFilteredQuery(Object[].class, UserSelectType.UserAndAccountInfo, filter, enabledUserAccounts, sortField, sortDescending, startIndex, maxResults);
    }

    /**
     * Same as the overload above, but passes includeDisablePrinting through, which moves the USER
     * account columns and the balance two places right.
     */
    @Override
    public List<Object[]> getUsersWithAccountInfo(UserListFilter filter, List<AccountTypeEnum> enabledUserAccounts, int startIndex, int maxResults, @Nullable String sortField, boolean sortDescending, boolean includeDisablePrinting) {
        if (StringUtils.isBlank(sortField)) {
            sortField = "userName";
            sortDescending = false;
        }
        return doFilteredQuery(Object[].class, UserSelectType.UserAndAccountInfo, filter, enabledUserAccounts, sortField, sortDescending, startIndex, maxResults, includeDisablePrinting);
    }

    /**
     * Lists deleted users with their USER account restricted flag and a balance. The balance is
     * the USER account balance, or the sum over every enabled type when more than one is enabled.
     */
    @Override
    public List<Object[]> getDeletedUsers(@Nullable DeletedUserReportFilter filter,
                                          List<AccountTypeEnum> enabledUserAccounts,
                                          int startIndex,
                                          int maxResults,
                                          @Nullable String sortField,
                                          boolean sortDescending) {
        if (StringUtils.isBlank(sortField)) {
            sortField = "userName";
            sortDescending = false;
        }
        // Fourteen columns, indexes 0 to 13, each also used as a group by key in multi-account
        // mode; the balance or sum follows at index 14.
        String groupByFields = " u.id, u.userName, u.fullName, bi_acc.restricted, " +
                               "u.deletedDate, u.modifiedBy, " +
                               "u.email, u.department, u.office, u.cardNumber, u.notes, " +
                               "u.internal, u.createdDate, u.cardNumber2 ";
        String selectClause = "select " + groupByFields;
        StringBuilder hql = new StringBuilder();
        StringBuilder where = new StringBuilder();
        Map<String, Object> params = new HashMap<>();
        boolean needsMultiAccountBalance = enabledUserAccounts.size() > 1;
        hql.append(selectClause);
        String groupByClause = "";
        if (needsMultiAccountBalance) {
            groupByClause = " group by " + groupByFields + " ";
            hql.append(", sum(bal_acc.balance)");
        } else {
            hql.append(", bi_acc.balance");
        }
        hql.append(" from User u ");
        where.append(" where u.deleted = 'Y' ");
        // The USER account join is unconditional here, so every listed user needs a USER account.
        hql.append(" join u.accountLinks as ual_bi ");
        hql.append(" join ual_bi.account as bi_acc ");
        where.append(" and bi_acc.accountType = 'USER' ");

        // The second link join yields one row per enabled account per user. Grouping by the
        // selected columns sums them into one row per user.
        if (needsMultiAccountBalance) {
            hql.append(" join u.accountLinks as ual_bal ");
            hql.append(" join ual_bal.account as bal_acc ");
            where.append(" and bal_acc.accountType IN (")
                    .append(toCommaDelimitedString(enabledUserAccounts))
                    .append(") ");
        }
        if (filter != null) {
            if (filter.getDeletdDateAfter() != null) {
                appendWhereClause(where, "u.deletedDate >= :deletedDateAfter");
                params.put("deletedDateAfter", filter.getDeletdDateAfter());
            }
            if (filter.getDeletedDateBefore() != null) {
                appendWhereClause(where, "u.deletedDate <= :deletedDateBefore");
                params.put("deletedDateBefore", filter.getDeletedDateBefore());
            }
            if (StringUtils.isNotBlank(filter.getDeletedBy())) {
                // Deleted-by uses like with the value as given, so the caller supplies any
                // wildcards.
                appendWhereClause(where, "u.modifiedBy like :deletedBy");
                params.put("deletedBy", filter.getDeletedBy());
            }
        }
        hql.append(where);

        if (needsMultiAccountBalance) {
            hql.append(groupByClause);
        }

        // Unlike doFilteredQuery, no username tie-breaker is added to the sort.
        hql.append(buildOrderClause("u", sortField, sortDescending));

        return findQuery(Object[].class, hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Several deleted rows can share a username, so this returns each as id, username and deleted
     * date, sorted by deleted date unless a sort field is given.
     */
    @Override
    public List<Object[]> getDeletedUser(final String userName, final int startIndex, final int maxResults, @Nullable String sortField, boolean sortDescending) {
        StringBuilder hql = new StringBuilder();
        hql.append("select u.id, u.userName, u.deletedDate ");
        hql.append("from User u where u.deleted = 'Y' AND u.userName = :userName ");
        Map<String, Object> params = new HashMap<>();
        params.put("userName", UserUtils.normaliseUsername(userName));

        if (StringUtils.isBlank(sortField)) {
            sortField = "deletedDate";
        }
        hql.append(buildOrderClause("u", sortField, sortDescending));
        return findQuery(Object[].class, hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Returns one [User, account] row for each pairing of a live user with a linked account,
     * narrowed by group, account type, office and department.
     */
    @Override
    public List<Object[]> getUserBalanceReportData(@Nullable UserBalanceReportFilter filter,
                                                   @Nullable List<AccountTypeEnum> enabledUserAccountTypes,
                                                   int startIndex,
                                                   int maxResults,
                                                   @Nullable String sortField,
                                                   boolean sortDescending) {
        // sortField is only checked for blank, which forces ascending. The order below is fixed:
        // username ascending, then account type in the sortDescending direction.
        if (StringUtils.isBlank(sortField)) {
            sortDescending = false;
        }
        String selectClause = "select u, acc ";
        StringBuilder hql = new StringBuilder();
        StringBuilder where = new StringBuilder();
        Map<String, Object> params = new HashMap<>();
        hql.append(selectClause);
        hql.append(" from User u ");
        where.append(" where u.deleted = 'N' ");
        hql.append(" join u.accountLinks as ual ");
        hql.append(" join ual.account as acc ");
        if (filter != null && StringUtils.isNotBlank(filter.getGroupName())) {
            hql.append(" join u.groupLinks as ugl ");
            hql.append(" join ugl.group as grp ");

            if (StringUtils.isNotBlank(filter.getGroupName())) {
                where.append(" and grp.groupName = :groupName ");
                params.put("groupName", filter.getGroupName());
            }
        }

        // A null type list adds no type condition, so every linked account is returned.
        if (enabledUserAccountTypes != null) {
            where.append(" and acc.accountType IN (")
                    .append(toCommaDelimitedString(enabledUserAccountTypes))
                    .append(") ");
        }
        if (filter != null) {
            if (filter.getOfficeList() != null && !filter.getOfficeList().isEmpty()) {
                StringBuilder orClause = new StringBuilder();
                int numOffice = 0;
                for (String officeName : filter.getOfficeList()) {
                    if (!orClause.isEmpty()) {
                        orClause.append(" OR LOWER(u.office) = :office").append(numOffice);
                        params.put("office" + numOffice, officeName.toLowerCase());
                    } else {
                        orClause.append(" (LOWER(u.office) = :office").append(numOffice);
                        params.put("office" + numOffice, officeName.toLowerCase());
                    }
                    numOffice++;
                }
                orClause.append(")");
                appendWhereClause(where, orClause.toString());
            }
            if (filter.getDepartmentList() != null && !filter.getDepartmentList().isEmpty()) {
                StringBuilder orClause = new StringBuilder();
                int numDepartment = 0;
                for (String departmentName : filter.getDepartmentList()) {
                    if (!orClause.isEmpty()) {
                        orClause.append(" OR LOWER(u.department) = :department").append(numDepartment);
                        params.put("department" + numDepartment, departmentName.toLowerCase());
                    } else {
                        orClause.append(" (LOWER(u.department) = :department").append(numDepartment);
                        params.put("department" + numDepartment, departmentName.toLowerCase());
                    }
                    numDepartment++;
                }
                orClause.append(")");
                appendWhereClause(where, orClause.toString());
            }
        }

        hql.append(where);

        // Sorting first by username keeps each user's accounts together, ordered by account type.
        hql.append(buildOrderClause(null, new String[] {"u.userName", "acc.accountType"}, new boolean[] {false, sortDescending}));

        return findQuery(Object[].class, hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Quotes each type name and joins them for an IN list. Example: types named A and B give 'A',
     * 'B'.
     */
    private static String toCommaDelimitedString(List<AccountTypeEnum> enabledUserAccountTypes) {
        return enabledUserAccountTypes.stream()
                .map(acctType -> "'" + acctType.getName() + "'")
                .collect(Collectors.joining(", "));
    }

    /**
     * Runs the filtered query as a count with no sort. Both the plain count and the count rewrite
     * return a one-element list holding a number.
     */
    @Override
	public int getUsersWithAccountInfoCount(@Nullable UserListFilter filter, List<AccountTypeEnum> enabledUserAccounts) {
        List<Object> result = doFilteredQuery(Object.class, UserSelectType.Count, filter, enabledUserAccounts, null, true, 0, 0);

        // Anything other than a single Number gives 0.
        return result.size() == 1 && result.getFirst() instanceof Number n ? n.intValue() : 0;
	}



	/**
	 * Same filter and sort rules as the account-info list, but it returns User entities, with
	 * userName ascending as the default sort.
	 */
	@Override
	public List<User> getUserList(UserListFilter filter, List<AccountTypeEnum> enabledUserAccounts, int startIndex, int maxResults, @Nullable String sortField, boolean sortDescending) {
		if (StringUtils.isBlank(sortField)) {
			sortField = "userName";
			sortDescending = false;
		}
		return doFilteredQuery(User.class, UserSelectType.UserOnly, filter, enabledUserAccounts, sortField, sortDescending, startIndex, maxResults);
	}


	/**
	 * A blank card counts as unique. Otherwise the card is unique when no live user other than
	 * userName holds it in either card field.
	 */
	@Override
	public boolean isCardNumberUnique(String userName, final String cardNumber) {
		if (StringUtils.isBlank(cardNumber)) {
			return true;
		}

        Map<String, Object> params = new HashMap<>();
		// @formatter:off
		String hql = "select userName from " + domainClass.getName() +
						" where deleted = 'N' and " +
						"(cardNumber = :cardNumber or cardNumber2 = :cardNumber)";
		// @formatter:on
		params.put("cardNumber", UserUtils.normaliseUserCardNumber(cardNumber));
		// Two rows are enough: if one belongs to the user being checked, a second must belong to
		// someone else.
		List<String> r = findQuery(String.class, hql, params, 0, 2);
		if (!r.isEmpty()) {
			// Normalised so the comparison matches the stored form of usernames returned by the
			// query.
			userName = UserUtils.normaliseUsername(userName);
			for (String resultUserName : r) {
				if (!resultUserName.equals(userName)) {
					logger.debug("Duplicate card number detected for user: {} User: {} already has card: {}", userName, resultUserName, cardNumber);
					return false;
				}
			}
		}

		return true;
	}


	/**
	 * A blank secondary name counts as unique. Otherwise it clashes with any other live user's
	 * username or secondary username, compared in lowercase.
	 */
	@Override
	public boolean isUserNameUnique(final String userName, final String secondaryUserName) {
		if (StringUtils.isBlank(secondaryUserName)) {
			return true;
		}

        Map<String, Object> params = new HashMap<>();
		// @formatter:off
		String hql = "select userName from " + domainClass.getName() +
						" where deleted = 'N' and " +
						"(secondaryUserName = :secondaryUserName or userName = :secondaryUserName)";
		// @formatter:on
		params.put("secondaryUserName", secondaryUserName.toLowerCase());
		List<String> r = findQuery(String.class, hql, params, 0, 2);
		if (!r.isEmpty()) {
			String normalisedUserName = UserUtils.normaliseUsername(userName);
			for (String resultUserName : r) {
				if (!resultUserName.equals(normalisedUserName)) {
					logger.debug("A user with username: {} already exists.", secondaryUserName);
					return false;
				}
			}
		}

		return true;
	}


	/**
	 * Blank input returns null; otherwise the trimmed, lowercased name is matched exactly.
	 */
	@Nullable
    @Override
	public User getUserBySecondaryUserName(@Nullable String secondaryUserName) {
		secondaryUserName = StringUtils.trimToNull(secondaryUserName);
		if (secondaryUserName == null) {
			return null;
		}

		String query = "from User u "
                     + "where u.deleted = 'N' "
                     + "AND u.secondaryUserName = :secondaryUserName";
        Map<String, Object> params = new HashMap<>();
		params.put("secondaryUserName", secondaryUserName.toLowerCase());
		return getSingleObject(findQuery(query, params, 0, 0));
	}

	/**
	 * primary chooses which external-name field is matched; the argument is lowercased before
	 * matching.
	 */
	@Nullable
    @Override
	public User getUserByExternalUserName(final String externalUserName, final boolean primary) {
		final String query = "from User u "
						   + "where u.deleted = 'N' "
						   + "AND " + (primary
								? "u.externalUserName"
								: "u.secondaryExternalUserName")
						   + " = :externalUserName";
        Map<String, Object> params = new HashMap<>();
		params.put("externalUserName", externalUserName.toLowerCase());
		return getSingleObject(findQuery(query, params, 0, 0));
	}


    /**
     * An email is unique when no other live user has it as primary email or as a verified
     * additional address. The user's own rows are excluded by username.
     */
    @Override
	public boolean isEmailUnique(@Nullable String userName, final String emailAddress) {
		if (StringUtils.isBlank(emailAddress)) {
			return true;
		}

		StringBuilder hql = new StringBuilder();
        Map<String, Object> params = new HashMap<>();

		// A null username becomes the empty string, so the <> :username condition still binds a
		// value and excludes no real user.
		userName = UserUtils.normaliseUsername(userName);
		if (userName == null) {
			userName = "";
		}

		// check main email address
		hql.append("SELECT u.userName from User u ");
		hql.append("  WHERE u.deleted = 'N' ");
		hql.append("and lower(u.email) = :email and u.userName <> :username");
		params.put("email", emailAddress.toLowerCase());
		params.put("username", userName);
 		if (isDuplicateEmail(userName, emailAddress, hql, params)) {
			return false;
		}

		// check email logins too
		StringBuilder query = new StringBuilder();
		query.append("select ue.user.userName from UserEmailAddress ue");
		query.append(" WHERE ue.user.deleted = 'N'");
		query.append(" and lower(ue.emailAddress) = :email  and ue.emailStatus = :emailStatus");
		query.append(" and ue.user.userName <> :username");
		// The same map carries over, so :email stays bound; only the status is added for the
		// second query.
		params.put("emailStatus", EmailVerificationStatus.VERIFIED);
		params.put("username", userName);
 		return !isDuplicateEmail(userName, emailAddress, query, params);
	}

	/**
	 * Runs the given query and reports whether it returned any usernames. Each match is logged
	 * only when a username was supplied.
	 */
	private boolean isDuplicateEmail(@Nullable String userName, final String emailAddress, StringBuilder hql, Map<String, Object> params) {
		List<String> result = findQuery(String.class, hql.toString(), params, 0, 0);
		if (!result.isEmpty()) {
			result.stream()
					.filter(resultUserName -> StringUtils.isNotBlank(userName))
					.forEachOrdered(resultUserName -> logger.debug("Duplicate email address detected for user: {} User: {} already has email Address: {}", userName, resultUserName, emailAddress));
			return true;
		}
		return false;
	}


	/**
	 * Returns UserEmailAddress rows matching the filter, ordered by address. A null filter adds no
	 * condition.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<UserEmailAddress> getEmails(UserEmailFilter filter) {
        Map<String, Object> params = new HashMap<>();
		String hql = "from UserEmailAddress ue  "
					+ createWhereClause(filter, params)
					+ " order by ue.emailAddress asc";
		return findQuery(UserEmailAddress.class, hql, params, 0, 0);
	}

	@Override
	public long countActiveUsers(Instant activeSince) {
		String query = "select count(u) from User u where u.deleted = 'N' and u.lastUserActivity >= :activeSince";
		Map<String, Object> params = Map.of("activeSince", Date.from(activeSince));
		// The count query yields a single row, so its first element is the number of live users
		// active at or after activeSince.
		return findQuery(Long.class, query, params, -1, -1).getFirst();
	}

	/**
	 * Adds one condition per set filter field and puts the matching bound values into the caller's
	 * params map, which must be the map the query later uses.
	 */
	private String createWhereClause(@Nullable UserEmailFilter filter, Map<String, Object> params) {
		StringBuilder where = new StringBuilder();

		if (filter != null) {
			if (filter.getEmail() != null) {
				appendWhereClause(where, "ue.emailAddress = :email");
				params.put("email", filter.getEmail()
					.toLowerCase());
			}
			if (StringUtils.isNotBlank(filter.getUsername())) {
				appendWhereClause(where, "ue.user.userName = :username");
				params.put("username", filter.getUsername()
					.toLowerCase());
				// Deleted owners are excluded only when filtering by username; other filters can
				// return addresses of deleted users.
				appendWhereClause(where, "ue.user.deleted = 'N'");
			}
			if (filter.isUserPopulated() != null) {
				if (Boolean.TRUE.equals(filter.isUserPopulated())) {
					appendWhereClause(where, "ue.user IS NOT NULL");
				} else {
					appendWhereClause(where, "ue.user IS NULL");
				}
			}
			if (filter.getVerificationStatus() != null) {
				appendWhereClause(where, "ue.emailStatus = :status");
				params.put("status", filter.getVerificationStatus());
			}
			if (filter.getNonce() != null) {
				appendWhereClause(where, "ue.verificationCode = :vCode");
				params.put("vCode", filter.getNonce());
			}
			if (filter.getVerificationSentTimeBefore() != null) {
				appendWhereClause(where, "ue.verificationSentTime < :time");
				params.put("time", filter.getVerificationSentTimeBefore());
			}
		}
		return where.toString();
	}

	/**
	 * Soft delete: the user is flagged and time-stamped and then saved, so the row stays available
	 * to the deleted-user reports.
	 */
	@Override
	public void delete(final User user) {
		logger.debug("Delete the user: {}", user.getUserName());
		user.setDeleted(true);
		user.setDeletedDate(new Date());
		save(user);
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<String> getAllUserNames() {
		String hql = "select u.userName from User u where u.deleted = 'N' order by u.userName";
		return findQuery(String.class, hql, null, -1, -1);
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<String> getAllInternalUserNames() {
		String hql = "select u.userName from User u where u.deleted = 'N' and u.internal = 'Y' order by u.userName";
		return findQuery(String.class, hql, null, -1, -1);
	}


	/**
	 * Username page for the given start and size, in username order so consecutive pages do not
	 * overlap.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<String> getUserNames(int startIndex, int maxResults) {
		String hql = "SELECT u.userName from User u  WHERE u.deleted = 'N'  ORDER BY u.userName";
		return findQuery(String.class, hql, null, startIndex, maxResults);
	}

	@Override
	public int getTotalUsers() {
		// @formatter:off
		String hql = "SELECT count(*) " +
						 "from " + domainClass.getName() + " " +
						 "where deleted = 'N'";
		// @formatter:on

		if (logger.isDebugEnabled()) {
			logger.debug("HQL: {}", hql);
		}

        // Runs directly on the current session and converts the single count to an int.
        return getCurrentHibernateSession().createQuery(hql, Long.class)
                .uniqueResult()
                .intValue();
	}




    /**
     * Matches users holding an attribute with the given key name and exact value, ordered by
     * username.
     */
    @Override
	public List<User> getUsersWithAttribute(final String attributeName, final String attributeValue) {
        Map<String, Object> params = new HashMap<>();
		String hql = "from "
					+ domainClass.getName()
					+ " u "
					+ "join u.userAttributes ua "
					+ "where ua.key.name = :name and ua.value = :value and u.deleted = 'N'"
					+ buildOrderClause("u", "userName", false)
			;
		params.put("name", attributeName);
		params.put("value", attributeValue);
		return findQuery(hql, params, 0, -1);
	}

	/**
	 * Both bounds are inclusive, and there is no deleted condition, so flagged users are returned
	 * too.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<User> getUsersByModifiedDate(Date from, Date to) {
        Map<String, Object> params = new HashMap<>();
		String hql = "from "
					+ domainClass.getName()
					+ " where modifiedDate >= :fromDate and modifiedDate <= :toDate"
			;
		params.put("fromDate", from);
		params.put("toDate", to);

		return findQuery(hql, params, 0, 0);
	}


	@Override
	public List<User> getUsersByIDs(final Collection<Long> ids) {
		// Returns early so no query with an empty id list is built.
		if (ids.isEmpty()) {
			return new ArrayList<>();
		}


		final String query = String.format("from %s where id in (:ids)", domainClass.getName());
		final Map<String, Object> params = new HashMap<>(1);
		params.put("ids", ids);
		return findQuery(query, params, 0, -1);
	}

}
