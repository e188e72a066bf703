/*
 * Reads and writes User records through Hibernate HQL, building on HibernateDAOBase helpers such
 * as findQuery, saveObject, buildOrderClause and appendWhereClause. The HQL queries written here
 * keep only rows with deleted = 'N', except getDeletedUsers, which selects 'Y'. deleteUser only
 * sets that flag and a date, so a deleted user drops out of the other queries but stays stored.
 * The user list, its count and the user-only list all go through doFilteredQuery, which turns a
 * UserListFilter and the enabled account types into HQL text plus a named-parameter map. Sort
 * field names are checked by isPropertyName before they are concatenated into HQL, and filter
 * values are passed as named parameters, while account type names are written inline.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDB;
import biz.brarorex.pcng.domain.DeletedUserReportFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserBalanceReportFilter;
import biz.brarorex.pcng.domain.UserListFilter;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.persistence.UserDAO;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ListUtils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements UserDAO for the User entity; getPersistentClass supplies the class name that several
 * queries here splice into their from clause.
 */
public class UserHibernateDAO extends HibernateDAOBase implements UserDAO {

    private static final Log logger = LogFactory.getLog(UserHibernateDAO.class);

    public User getUser(String userName) {
        // Matches the stored, normalised username exactly, so the lookup is only as case- or
        // format-insensitive as UserUtils.normaliseUsername makes it.
        final String query = "from User u where u.deleted = 'N' AND u.userName = :userName";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userName", UserUtils.normaliseUsername(userName));

        // The raw userName, not the normalised one, is passed on so that the duplicate warning
        // shows what the caller asked for.
        return getSingleUser(userName, findQuery(query, params, 0, 0));
    }

    public List<User> getUsersWithFullName(String fullName) {
        // Compares lower(fullName) to a trimmed, lowercased argument, so " Jane Doe " matches a
        // stored "jane doe"; a null argument becomes "" through trimToEmpty.
        final String query = "from User u where u.deleted = 'N' AND lower(u.fullName) = :fullName";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("fullName", StringUtils.trimToEmpty(fullName).toLowerCase());

        return findQuery(query, params, 0, 0);
    }

    /**
     * Turns a query result into at most one User: null for a null or empty list, the sole element
     * for one match, and the lowest-id match when there are several.
     */
    private User getSingleUser(String userName, List<User> list) {
        if (list == null) {
            return null;
        } else if (list.size() == 1) {
            return list.get(0);
        } else if  (list.size() == 0) {
            return null;
        } else {
            // Several users matched: return the earliest created user based
            // on the ID.
            User oldest = list.get(0);
            // Lowest id wins; for matches with ids 7, 3 and 12 the loop keeps 3, on the assumption
            // that ids grow with creation order.
            for (User obj : list) {
                if(obj.getId() < oldest.getId()) {
                    oldest = obj;
                }
            }

            logger.warn("Found " + list.size() + " users with username: " + userName + " using id: " + oldest.getId() + " List: " + list);
            return oldest;
        }
    }

    public boolean userExists(String userName) {
        // Selects only the id rather than whole entities, since only the existence of a row
        // matters here.
        final String query = "select u.id from User u where u.deleted = 'N' AND u.userName = :userName";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userName", UserUtils.normaliseUsername(userName));

        List l = findQuery(query, params, 0, 0);
        // Any matching row, even one of several duplicates, counts as existing.
        return l.size() > 0;
    }

    public User getUserByCardNumber(String cardNumber) {
        // Blank or null card numbers return null before any query is built, so an empty card never
        // matches users whose card fields are empty.
        cardNumber = StringUtils.trimToNull(cardNumber);
        if (cardNumber == null) return null;
        // Lowercased before lookup, so the query only matches stored card numbers that are
        // themselves in lower case.
        cardNumber = StringUtils.lowerCase(cardNumber);

        // Input is cut to its first 100 characters, the longest value looked up here, so a
        // 120-character swipe is searched by its first 100.
        if (cardNumber.length() > 100) {
            logger.debug("Card lookup longer than 100 characters, truncate for DB lookup. Original: " + cardNumber);
            cardNumber = StringUtils.left(cardNumber, 100);
        }

        // One named parameter is checked against both card columns, so a user is found by either
        // card.
        final String query = "from User u where u.deleted = 'N' AND (u.cardNumber = :cardNumber OR u.cardNumber2 = :cardNumber)";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("cardNumber", cardNumber);
        
        return getSingleObject(findQuery(query, params, 0, 0));
    }

    /**
     * Chooses the result shape of doFilteredQuery: UserAndAccountInfo returns Object[] rows whose
     * last column is the balance, UserOnly returns User entities, and Count returns a single
     * count.
     */
    private enum UserSelectType { UserAndAccountInfo, UserOnly, Count }

    /**
     * This query is fairly hairy.  It makes use of the built in URP builtIn
     * user accounts for some properties, and then does a join over the users
     * Balance Accounts for balance info, or a single optional query if the
     * there are no enabled Balance accounts.
     */
    private List doFilteredQuery(UserSelectType selectType,
                                 UserListFilter filter,
                                 final List<AccountTypeEnum> enabledUserAccounts,
                                 String sortFieldName,
                                 boolean sortDescending,
                                 int startIndex,
                                 int maxResults) {

        // A filter with only a minimum or only a maximum balance still counts as a balance filter.
        final boolean hasBalanceFilter = filter != null &&
                                                (filter.getMaxBalance() != null ||
                                                filter.getMinBalance() != null);
        final boolean hasRestrictionFilter = filter != null && filter.getAccountRestrictionStatus() != null;

        // Is this a many to one join, or one to one join
        final boolean needsMultiAccountBalance = enabledUserAccounts.size() > 1 &&
                (selectType == UserSelectType.UserAndAccountInfo || hasBalanceFilter);

        // if there are no restricted filters, and its a multi account join then
        // we don't need to do the builtIn account join here as we'll do the
        // join during the User to Account join.
        boolean doUserBuiltInAccountJoin =
                hasRestrictionFilter ||
                selectType == UserSelectType.UserAndAccountInfo ||
                (!needsMultiAccountBalance && hasBalanceFilter) ||
                (selectType == UserSelectType.UserOnly
                        && ("restricted".equalsIgnoreCase(sortFieldName) || "balance".equalsIgnoreCase(sortFieldName)));

        // These columns are both the selected row layout for UserAndAccountInfo and the group by
        // list; every non-aggregate selected column must appear in the group by, so the two must
        // stay identical. The bi_acc columns rely on the built-in account join.
        String groupByFields = "u.id,"
                + " u.userName,"
                + " u.fullName,"
                + " u.email, u.department,"
                + " u.office,"
                + " u.cardNumber,"
                + " u.notes,"
                + " u.printStatistics.totalPages,"
                + " u.printStatistics.totalJobs,"
                + " u.netStatistics.totalMegabytes,"
                + " u.netStatistics.totalTimeHours,"
                + " u.lastUserActivity,"
                + " u.createdDate,"
                + " u.internal,"
                + " u.cardNumber2,"
                + " bi_acc.restricted,"
                + " bi_acc.useGlobalOverdraft,"
                + " bi_acc.overdraft";

        boolean doCountUsingHack = false;

        // Only on Derby are the balance bounds left out of the having clause and applied in Java
        // after the query instead.
        boolean doManualHavingFilter = needsMultiAccountBalance
                    && hasBalanceFilter
                    && ServerConfig.getInstance().getDatabaseType().equals("Derby");

        // doUserBuiltInAccountJoin was already computed while selectType was still Count, so
        // switching it to UserAndAccountInfo here does not add the built-in join. groupByFields
        // shrinks to u.id, giving rows of [u.id, sum(balance)], one per matching user.
        if (selectType == UserSelectType.Count && needsMultiAccountBalance && hasBalanceFilter) {
            // Instead of a count(*) with a grouped having clause, fetch the
            // grouped user ids and count the resulting rows afterwards.
            doCountUsingHack = true;
            groupByFields = "u.id";
            selectType = UserSelectType.UserAndAccountInfo;
        }

        StringBuilder hql = new StringBuilder();
        StringBuilder where = new StringBuilder();
        StringBuilder having = new StringBuilder();

        Map<String, Object> params = new HashMap<String, Object>();

        // Stays empty unless the multi-account branch below fills it, so the later append of
        // groupByClause adds nothing for single-account queries.
        String groupByClause = "";
        switch (selectType) {
            case Count: hql.append("select count(*) "); break;
            case UserAndAccountInfo:
                hql.append("select ");
                hql.append(groupByFields);

                if (needsMultiAccountBalance) {
                    groupByClause = " group by " + groupByFields + " ";                    
                    hql.append(", sum(bal_acc.balance)");
                } else {
                    // With a single account the balance comes straight from the built-in USER
                    // account row, so no aggregation is needed.
                    hql.append(", bi_acc.balance");
                }
                break;
            case UserOnly: hql.append("select u"); break;
        }

        hql.append(" from User u ");
        where.append(" where u.deleted = 'N' ");

        // Each user is joined to its account of type USER, which supplies the restricted,
        // overdraft and single-account balance columns.
        if (doUserBuiltInAccountJoin) {
            hql.append(" join u.accountLinks as ual_bi ");
            hql.append(" join ual_bi.account as bi_acc ");
            where.append(" and bi_acc.accountType = 'USER' ");

            if (hasRestrictionFilter) {
                where.append(" and bi_acc.restricted = :restricted ");
                params.put("restricted", filter.getAccountRestrictionStatus());
            }

            // For single-account queries the bounds go into the where clause; the multi-account
            // case needs them on the sum instead, in the having clause below.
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

        // A second, separate join over the same account links, aliased bal_acc, returns one row
        // per enabled account so that sum(bal_acc.balance) adds them up per user.
        if (needsMultiAccountBalance) {
            hql.append(" join u.accountLinks as ual_bal ");
            hql.append(" join ual_bal.account as bal_acc ");

            StringBuilder inValue = new StringBuilder();
            for (AccountTypeEnum acctType : enabledUserAccounts) {
                if (inValue.length() > 0) {
                    inValue.append(", ");
                }
                // Each name is quoted and comma-joined, so [USER, X] becomes 'USER', 'X' inside
                // the IN list.
                inValue.append('\'').append(acctType.getName()).append('\'');
            }
            where.append(" and bal_acc.accountType IN (" + inValue.toString() + ") ");

            // The having clause is built as one chain: the first bound opens it with "having" and
            // a second is joined with "and", so min 10 and max 50 give "having sum >= :minBalance
            // and sum <= :maxBalance".
            if (hasBalanceFilter) {
                if (!doManualHavingFilter) {
                    if (filter.getMinBalance() != null) {
                        having.append(" having sum(bal_acc.balance) >= :minBalance");
                        params.put("minBalance", filter.getMinBalance());
                    }
                    if (filter.getMaxBalance() != null) {
                        if (having.length() > 0) {
                            having.append(" and ");
                        } else {
                            having.append(" having ");
                        }

                        having.append(" sum(bal_acc.balance) <= :maxBalance");
                        params.put("maxBalance", filter.getMaxBalance());
                    }
                }
            }
        }

        // Joining through group links keeps only users in the named group; the join is added only
        // when a group name is given, so users without groups are not dropped otherwise.
        if (filter != null && StringUtils.isNotBlank(filter.getGroupName())) {
            hql.append(" join u.groupLinks as ugl ");
            hql.append(" join ugl.group as grp ");

            if (StringUtils.isNotBlank(filter.getGroupName())) {
                where.append(" and grp.groupName = :groupName ");
                params.put("groupName", filter.getGroupName());
            }
        }

        if (filter != null) {
            if (StringUtils.isNotBlank(filter.getLikeName())) {
                // The like value is used as given after normalising, without added wildcards, so
                // any % must come from the caller; the full-name variant lowercases it to match
                // lower(u.fullName).
                if (filter.isLikeNameSearchesUserNameOnly()) {
                    where.append(" and u.userName like :userName");
                    params.put("userName", UserUtils.normaliseUsername(filter.getLikeName()));
                } else {
                    where.append(" and (u.userName like :userName or lower(u.fullName) like :fullName)");

                    params.put("userName", UserUtils.normaliseUsername(filter.getLikeName()));
                    params.put("fullName", filter.getLikeName().toLowerCase());
                }
            }

            if (StringUtils.isNotBlank(filter.getDepartmentName())) {
                where.append(" and lower(u.department) like :department ");
                params.put("department", filter.getDepartmentName().toLowerCase());
            }

            if (StringUtils.isNotBlank(filter.getOfficeName())) {
                where.append(" and lower(u.office) like :office ");
                params.put("office", filter.getOfficeName().toLowerCase());
            }

            // Builds one bracketed OR group with numbered parameters, so ["A", "B"] gives
            // "(LOWER(u.office) = :office0 OR LOWER(u.office) = :office1)" with values "a" and
            // "b". An empty list adds no clause because numOffice stays 0.
            if (filter.getOfficeList() != null) {
                StringBuilder orClause = new StringBuilder();
                int numOffice = 0;
                for (String officeName : filter.getOfficeList()) {
                    if (orClause.length() > 0) {
                        orClause.append(" OR LOWER(u.office) = :office" + numOffice);
                        params.put("office" + numOffice, officeName.toLowerCase());
                    } else {
                        orClause.append(" (LOWER(u.office) = :office" + numOffice);
                        params.put("office" + numOffice, officeName.toLowerCase());
                    }
                    numOffice++;
                }
                if (numOffice > 0) {
                    orClause.append(")");
                    appendWhereClause(where, orClause.toString());
                }
            }

            // Same numbered OR group as for offices, applied to departments with parameters
            // department0, department1 and so on.
            if (filter.getDepartmentList() != null) {
                StringBuilder orClause = new StringBuilder();
                int numDepartment = 0;
                for (String departmentName : filter.getDepartmentList()) {
                    if (orClause.length() > 0) {
                        orClause.append(" OR LOWER(u.department) = :department" + numDepartment);
                        params.put("department" + numDepartment, departmentName.toLowerCase());
                    } else {
                        orClause.append(" (LOWER(u.department) = :department" + numDepartment);
                        params.put("department" + numDepartment, departmentName.toLowerCase());
                    }
                    numDepartment++;
                }
                if (numDepartment > 0) {
                    orClause.append(")");
                    appendWhereClause(where, orClause.toString());
                }
            }

            if (StringUtils.isNotBlank(filter.getLikeNotes())) {
                where.append(" and lower(u.notes) like :notes ");
                // Unlike the other like filters, notes are wrapped in % on both sides, so "vip"
                // matches any note containing it.
                params.put("notes", '%' + filter.getLikeNotes().toLowerCase() + '%');
            }

            // hasActivity is a three-state switch: null applies the optional activity date range,
            // true keeps users with any recorded activity, and false keeps users with none,
            // ignoring the dates.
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

            if (filter.getDisabledNet() != null) {
                appendWhereClause(where, "u.disabledNet = :disabledNet");
                params.put("disabledNet", filter.getDisabledNet());
            }

            // A card field counts as missing when it is either an empty string or NULL, and both
            // card fields must be missing.
            if (filter.isUsersWithNoCardNumber()) {
                appendWhereClause(where, "(u.cardNumber = '' OR u.cardNumber is NULL) AND (u.cardNumber2 = '' OR u.cardNumber2 is NULL)");
            }

            if (Boolean.TRUE.equals(filter.getUsersWithNoGroupOnly())) {
                // Use count sub-query as I haven't worked out a better way to do this query with HQL
                where.append(" and ( select count(*) from u.groupLinks as ugl inner join ugl.group  where ugl.user.id = u.id) = 1 ");
            }
        }

        // The where text must be placed after all the join text gathered in hql and before group
        // by, having and order by, which is why it was collected separately.
        hql.append(where.toString());

        if (needsMultiAccountBalance) {
            hql.append(groupByClause);
            hql.append(having);
        }

        // Count queries skip ordering, and the sort name is checked with isPropertyName before
        // being concatenated into HQL, because it cannot be passed as a parameter.
        if (StringUtils.isNotBlank(sortFieldName) && selectType != UserSelectType.Count) {
            if (!isPropertyName(sortFieldName)) {
                throw new IllegalArgumentException("Invalid sort field: " + sortFieldName);
            }
            // restricted and balance belong to the account rather than the user, and balance over
            // several accounts must sort on the summed expression, not on a column.
            if (sortFieldName.equalsIgnoreCase("restricted")) {
                hql.append(buildOrderClause("bi_acc", sortFieldName, sortDescending));
                
            } else if (sortFieldName.equalsIgnoreCase("balance")) {
                if (needsMultiAccountBalance) {
                    hql.append(buildOrderClause("", "sum(bal_acc.balance)", sortDescending));
                } else {    
                    hql.append(buildOrderClause("bi_acc", sortFieldName, sortDescending));
                }

            } else if (sortFieldName.equalsIgnoreCase("totalJobs") ||
                       sortFieldName.equalsIgnoreCase("totalPages")) {
                hql.append(buildOrderClause("u.printStatistics", sortFieldName, sortDescending));

            } else if (sortFieldName.equalsIgnoreCase("totalMegabytes") ||
                       sortFieldName.equalsIgnoreCase("totalTimeHours")) {
                hql.append(buildOrderClause("u.netStatistics", sortFieldName, sortDescending));
            } else {
                hql.append(buildOrderClause("u", sortFieldName, sortDescending));
            }

          // Only the text after "order by" is checked. When the chosen sort already names
          // username, no tie-breaker is added; otherwise ", u.userName" is appended so that equal
          // values, such as equal balances, list in user name order.
          String currentSortLower = StringUtils.substringAfter(StringUtils.lowerCase(hql.toString()), "order by");
          // Add username onto the end of the sort as long as we're not already sorting by username otherwise, we can order by 
          // username first and then some other value meaning we aren't ordering by username on its own which is what the user is 
          // expecting in most cases.
          if (!currentSortLower.contains("username")) {
              hql.append(", u.userName");        
          }
        }
            
        List r;
        // Passing -1 for both index and limit fetches every row, so that paging can be applied
        // after the Java-side balance filter.
        if (doManualHavingFilter && maxResults > 0) {
            // We can't do limit/offset if we manually filter because there are additional
            // filtered rows removed in the code below.  Using filter of -1 means that
            // we'll end up with the limit and offset applied to the results manually later.
            r = findQuery(hql.toString(), params, -1, -1);

        } else {
            r = findQuery(hql.toString(), params, startIndex, maxResults);
        }

        if (doManualHavingFilter) {
            // Build a new list manually filtering the rows on the summed
            // balance (the last column), then apply limit/offset if requested.
            logger.debug("Performing manual filtering to work-around derby bug.");
            List tmp = r;
            r = Lists.newArrayListWithCapacity(r.size());
            for (Object rowObj : tmp) {
                Object[] row = (Object[]) rowObj;
                // The balance is the last selected column in both the full row layout and the
                // [u.id, sum] count layout, so reading row.length-1 works for both. Example: min
                // 10 and max 50 drop a row with sum 60 and keep one with 25.
                double balance = ((Number) row[row.length-1]).doubleValue();

                if ((filter.getMaxBalance() != null && balance > filter.getMaxBalance()) ||
                    (filter.getMinBalance() != null && balance < filter.getMinBalance())) {
                        continue;
                    }

                r.add(row);
            }
            logger.debug("Filtered results from " + tmp.size() + " to " + r.size());

            // Paging is applied only after filtering, so a page is counted over the rows that
            // passed.
            if (maxResults > 0) {
                logger.debug("Applying limit/offet");
                r = ListUtils.applyOffsetAndLimit(r, startIndex, maxResults);
            }
        }

        // Wraps the number of grouped rows in a single-element list, matching the shape a plain
        // count(*) query would return, so getCountResultFromList reads both the same way.
        if (doCountUsingHack) {
            // Remap the fetched rows into the expected count result.
            return Arrays.asList(r.size());
        }

        return r;
    }

    public List<User> getAllUsers() {
        StringBuilder hql = new StringBuilder();

        hql.append("from ");
        hql.append(getPersistentClass().getName());
        // Ordered by user name, so the list comes back sorted without further work by callers.
        hql.append(" where deleted = 'N' order by userName");

        return findQuery(hql.toString());
    }

    public List<BasicUserDetailsFromDB> getAllUsersBasicDetails() {
        StringBuilder hql = new StringBuilder();

        hql.append("select ");
        // The column order of this select fixes the array positions read below: index 0 is
        // userName and index 9 is cardNumber2; adding or moving a column means changing both
        // places.
        hql.append("userName, externalUserName, fullName, email, notes, office, department, cardNumber, internal, cardNumber2");
        hql.append(" from ");
        hql.append(getPersistentClass().getName());
        hql.append(" where deleted = 'N' order by userName");

        // Rows are read through an iterator with no offset or limit, so every non-deleted user is
        // turned into a lightweight BasicUserDetailsFromDB rather than a full User.
        Iterator<Object[]> it = findQueryAsIterator(hql.toString(), null, -1, -1);

        // 1000 is only the starting capacity; the list grows as needed.
        List<BasicUserDetailsFromDB> users = new ArrayList<BasicUserDetailsFromDB>(1000);
        while (it.hasNext()) {
            Object[] o = it.next();

            BasicUserDetailsFromDB ud = new BasicUserDetailsFromDB();

            ud.setUserName((String) o[0]);
            ud.setExternalUserName((String) o[1]);
            ud.setFullName((String) o[2]);
            ud.setEmail((String) o[3]);
            ud.setNotes((String) o[4]);
            ud.setOffice((String) o[5]);
            ud.setDepartment((String) o[6]);
            ud.setCardNumber((String) o[7]);
            ud.setInternal((Boolean) o[8]);
            ud.setCardNumber2((String) o[9]);

            users.add(ud);
        }

        return users;
    }

    public List<Object[]> getUsersWithAccountInfo(UserListFilter filter,
                                                  List<AccountTypeEnum> enabledUserAccounts,
                                                  int startIndex,
                                                  int maxResults,
                                                  String sortField,
                                                  boolean sortDescending) {
        // A blank sort falls back to user name ascending, overriding any sortDescending the caller
        // passed.
        if (StringUtils.isBlank(sortField)) {
            sortField = "userName";
            sortDescending = false;
        }
        return doFilteredQuery(UserSelectType.UserAndAccountInfo,
                                filter, 
                                enabledUserAccounts,
                                sortField,
                                sortDescending,
                                startIndex,
                                maxResults);
    }

    public List<Object[]> getDeletedUsers(DeletedUserReportFilter filter, 
                                          List<AccountTypeEnum> enabledUserAccounts, 
                                          int startIndex, 
                                          int maxResults, 
                                          String sortField, 
                                          boolean sortDescending) {
        if (StringUtils.isBlank(sortField)) {
            sortField = "userName";
            sortDescending = false;
        }

        // Used both as the select list and as the group by list, so the two cannot drift apart; it
        // has its own column order, which differs from the active-user query.
        String groupByFields = " u.id, u.userName, u.fullName, bi_acc.restricted, u.deletedDate, u.modifiedBy, u.email, u.department, u.office, u.cardNumber, u.notes, u.internal, u.createdDate, u.cardNumber2 ";
        String selectClause = "select " + groupByFields;

        StringBuilder hql = new StringBuilder();
        StringBuilder where = new StringBuilder();

        Map<String, Object> params = new HashMap<String, Object>();

        // Unlike doFilteredQuery, any two or more enabled account types trigger the summed
        // balance, because this report always returns the balance.
        final boolean needsMultiAccountBalance = enabledUserAccounts.size() > 1;

        hql.append(selectClause);
        String groupByClause = "";
        if (needsMultiAccountBalance) {
            groupByClause = " group by " + groupByFields + " ";
            hql.append(", sum(bal_acc.balance)");
        } else {
            hql.append(", bi_acc.balance");
        }

        hql.append(" from User u ");
        // Select deleted users on this query
        where.append(" where u.deleted = 'Y' ");

        // The built-in USER account is always joined here, since the restricted flag and
        // single-account balance come from it.
        hql.append(" join u.accountLinks as ual_bi ");
        hql.append(" join ual_bi.account as bi_acc ");
        where.append(" and bi_acc.accountType = 'USER' ");

        if (needsMultiAccountBalance) {
            hql.append(" join u.accountLinks as ual_bal ");
            hql.append(" join ual_bal.account as bal_acc ");

            StringBuilder inValue = new StringBuilder();
            for (AccountTypeEnum acctType : enabledUserAccounts) {
                if (inValue.length() > 0) {
                    inValue.append(", ");
                }
                inValue.append('\'').append(acctType.getName()).append('\'');
            }
            where.append(" and bal_acc.accountType IN (" + inValue.toString() + ") ");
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

            // The deletedBy value is used as a like pattern as given, with no wildcards added.
            if (StringUtils.isNotBlank(filter.getDeletedBy())) {
                appendWhereClause(where, "u.modifiedBy like :deletedBy");
                params.put("deletedBy", filter.getDeletedBy());
            }
        }      

        hql.append(where.toString());
        if (needsMultiAccountBalance) {
            hql.append(groupByClause);
        }

        // Validated before concatenation, as in doFilteredQuery; every sort here is on a u
        // property, with no account or statistics mapping.
        if (!isPropertyName(sortField)) {
            throw new IllegalArgumentException("Invalid sort field: " + sortField);
        }
        hql.append(buildOrderClause("u", sortField, sortDescending));

        return findQuery(hql.toString(), params, startIndex, maxResults);
    }

    public List<Object[]> getUserBalanceReportData(UserBalanceReportFilter filter,
                                                   List<AccountTypeEnum> enabledUserAccountTypes,
                                                   int startIndex,
                                                   int maxResults,
                                                   String sortField,
                                                   boolean sortDescending) {
        if (StringUtils.isBlank(sortField)) {
            sortField = "userName";
            sortDescending = false;
        }

        // Returns one [User, account] pair per enabled account of each matching user, so a user
        // with three enabled accounts fills three rows.
        String selectClause = "select u, acc ";

        StringBuilder hql = new StringBuilder();
        StringBuilder where = new StringBuilder();

        Map<String, Object> params = new HashMap<String, Object>();

        hql.append(selectClause);

        hql.append(" from User u ");
         where.append(" where u.deleted = 'N' ");
        hql.append(" join u.accountLinks as ual ");
        hql.append(" join ual.account as acc ");

        // The group join is made only when a group name is set, so users without groups stay in
        // the report otherwise.
        if (filter != null && StringUtils.isNotBlank(filter.getGroupName())) {
            hql.append(" join u.groupLinks as ugl ");
            hql.append(" join ugl.group as grp ");

            if (StringUtils.isNotBlank(filter.getGroupName())) {
                where.append(" and grp.groupName = :groupName ");
                params.put("groupName", filter.getGroupName());
            }
        }

        StringBuilder inValue = new StringBuilder();
        for (AccountTypeEnum acctType : enabledUserAccountTypes) {
            if (inValue.length() > 0) {
                inValue.append(", ");
            }
            inValue.append('\'').append(acctType.getName()).append('\'');
        }
        where.append(" and acc.accountType IN (" + inValue.toString() + ") ");

        if (filter != null) {            
            if (filter.getOfficeList() != null) {
                StringBuilder orClause = new StringBuilder();
                int numOffice = 0;
                for (String officeName : filter.getOfficeList()) {
                    if (orClause.length() > 0) {
                        orClause.append(" OR LOWER(u.office) = :office" + numOffice);
                        params.put("office" + numOffice, officeName.toLowerCase());
                    } else {
                        orClause.append(" (LOWER(u.office) = :office" + numOffice);
                        params.put("office" + numOffice, officeName.toLowerCase());
                    }
                    numOffice++;
                }
                orClause.append(")");
                appendWhereClause(where, orClause.toString());
            }

            if (filter.getDepartmentList() != null) {
                StringBuilder orClause = new StringBuilder();
                int numDepartment = 0;
                for (String departmentName : filter.getDepartmentList()) {
                    if (orClause.length() > 0) {
                        orClause.append(" OR LOWER(u.department) = :department" + numDepartment);
                        params.put("department" + numDepartment, departmentName.toLowerCase());
                    } else {
                        orClause.append(" (LOWER(u.department) = :department" + numDepartment);
                        params.put("department" + numDepartment, departmentName.toLowerCase());
                    }
                    numDepartment++;
                }
                orClause.append(")");
                appendWhereClause(where, orClause.toString());
            }
        }

        hql.append(where.toString());
        // Rows are ordered by user name and then account type, so each user's accounts sit next to
        // each other.
        hql.append(buildOrderClause(null, "u.userName, acc.accountType", sortDescending));

        return findQuery(hql.toString(), params, startIndex, maxResults);
    }

    public int getUsersWithAccountInfoCount(UserListFilter filter, List<AccountTypeEnum> enabledUserAccounts) {
        // A null sort name makes doFilteredQuery skip the order by, and index and limit of 0 are
        // passed through to findQuery unchanged.
        List result = doFilteredQuery(UserSelectType.Count,
                                      filter,
                                      enabledUserAccounts,
                                      null,
                                      true,
                                      0,
                                      0);
        return getCountResultFromList(result);
    }
    
    public List<User> getUserList(UserListFilter filter,
                                  List<AccountTypeEnum> enabledUserAccounts,
                                  int startIndex,
                                  int maxResults,
                                  String sortField,
                                  boolean sortDescending) {
        // Defaults to user name ascending when no sort is given, like the other listing methods.
        if (StringUtils.isBlank(sortField)) {
            sortField = "userName";
            sortDescending = false;
        }
        
        return doFilteredQuery(UserSelectType.UserOnly,
                               filter,
                               enabledUserAccounts,
                               sortField,
                               sortDescending,
                               startIndex,
                               maxResults);
    }

    /*
     *  The card number should be PUBLIC_IDENTIFIER_MAX_LENGTH or less always i.e. stored in the DB
     */
    public boolean isCardNumberUnique(String userName, String cardNumber) {
        // A blank card number is always treated as unique, so many users may have no card.
        if(StringUtils.isBlank(cardNumber)) {
            return true;
        }

        StringBuilder hql = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();

        hql.append("select userName from ");
        hql.append(getPersistentClass().getName());
        hql.append(" where deleted = 'N' and (cardNumber = :cardNumber or cardNumber2 = :cardNumber)");
        params.put("cardNumber", cardNumber);
        // At most two matching names are fetched; that is enough to find one holder other than the
        // given user, even if that user also matches.
        List<String> r = findQuery(hql.toString(), params, 0, 2);

        // Unique means no holder other than the given user: a card held only by "alice" is unique
        // when checking for "alice", and not unique when checking for "bob".
        if (r.size() > 0) {
            // Normalised before comparing, because stored user names are looked up in normalised
            // form elsewhere here.
            userName = UserUtils.normaliseUsername(userName);
            for (String resultUserName : r) {
                if (!resultUserName.equals(userName)) {
                    logger.debug("Duplicate card number detected for user: " + userName +
                                 " User: " + resultUserName + " already has card: " + cardNumber);
                    return false;
                }
            }
        }

        return true;
    }

    public void saveUser(User user) {
        saveObject(user);
    }

    /**
     * A soft delete: the record is kept with deleted set and a timestamp, which getDeletedUsers
     * later filters on, and every query here that requires deleted = 'N' stops returning it.
     */
    public void deleteUser(User user) {
        if (logger.isDebugEnabled()) {
            logger.debug("Delete the user: " + user.getUserName());
        }

        user.setDeleted(true);
        user.setDeletedDate(new Date());
        saveObject(user);
    }

    public List<String> getAllUserNames() {
        // Only names are selected, in user name order, which avoids loading whole entities.
        return findQuery("select u.userName from User u where u.deleted = 'N' order by u.userName");
    }

    public List<String> getAllInternalUserNames() {
        return findQuery("select u.userName from User u where u.deleted = 'N' and u.internal = 'Y' order by u.userName");
    }

    /**
     * Paged variant of getAllUserNames; a stable order by user name keeps pages from overlapping
     * between calls.
     */
    public List<String> getUserNames(int startIndex, int maxResults) {
        StringBuilder hql = new StringBuilder();
        hql.append("SELECT u.userName from User u");
        hql.append("  WHERE u.deleted = 'N'");
        hql.append("  ORDER BY u.userName");
        return findQuery(hql.toString(), null, startIndex, maxResults);
    }

     /**
      * Counts by loading every non-deleted User entity and taking the size of that list.
      */
     public int getTotalUsers() {
        return getAllUsers().size();
    }
    
    public User getUserById(long id) {
        return (User) getObjectById(id);
    }

    /**
     * Finds users which have a user-defined-attribute with the given value
     * @param attributeName the name of the attribute to search for
     * @param attributeValue the value to be compared to
     * @return a list of users which have the given user-defined-attribute
     * set to the passed attributeValue
     */
      public List<User> getUsersWithAttribute(String attributeName, String attributeValue) {
        final StringBuilder hql = new StringBuilder();
        final Map<String, Object> params = new HashMap<String, Object>();

        hql.append("from ");
        hql.append(getPersistentClass().getName());
        hql.append(" u ");
        hql.append(" where u.deleted = 'N'");
        // Indexing the attribute map with a named parameter for the key matches users whose value
        // for that one key equals the given value.
        hql.append(" AND u.userAttributeMap[:name] = :value");

        hql.append(buildOrderClause("u", "userName", false));

         params.put("name", attributeName);
         params.put("value", attributeValue);
        
         // Starts at index 0, and -1 is passed as the limit, the value doFilteredQuery uses when
         // it wants every row.
         List<User> r = findQuery(hql.toString(), params, 0 , -1);
         return r;
    }

    public Class<User> getPersistentClass() {
        return User.class;
    }

    /**
     * Accepts dotted identifiers such as "printStatistics.totalPages": each dot-separated part
     * must start with a letter or underscore and go on with letters, digits or underscores only.
     * split with limit -1 keeps empty parts, so "a.", ".a" and "a..b" fail, as do "" and anything
     * containing spaces or brackets.
     */
    private static boolean isPropertyName(String name) {
        for (String part : name.split("\\.", -1)) {
            if (part.length() == 0 || !(Character.isLetter(part.charAt(0)) || part.charAt(0) == '_')) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                char c = part.charAt(i);
                if (!(Character.isLetterOrDigit(c) || c == '_')) {
                    return false;
                }
            }
        }
        return true;
    }

}
