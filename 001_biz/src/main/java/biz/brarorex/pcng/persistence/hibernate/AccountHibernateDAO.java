/*
 * Reads and writes Account entities through Hibernate by building HQL strings and passing them,
 * with named parameters, to the base class's findQuery. It covers lookups by name, pin, id, user,
 * attribute and date; paged filtered searches; soft deletion that reaches a shared account's links
 * and children; and the creation and removal of account-group and account-user links. Id and name
 * lists are written into the HQL as literals by appendInClause and appendInStringClause. On
 * Oracle, lists at or above the limit are split into OR-joined chunks. The per-user queries select
 * tuples so that DISTINCT can be combined with ordering, and then keep only the Account from each
 * row.
 */
package biz.brarorex.pcng.persistence.hibernate;

import static com.google.common.base.Preconditions.checkState;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.StringUtils.lowerCase;
import static org.apache.commons.lang.StringUtils.trimToEmpty;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountGroupLink;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Domain;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserAccountLink;
import biz.brarorex.pcng.persistence.AccountDAO;
import biz.brarorex.pcng.persistence.tools.SupportedDatabases;
import biz.brarorex.pcng.server.ServerConfig;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository(value = "accountDAO")
public class AccountHibernateDAO extends FilterableHibernateDAOBase<Account, SharedAccountFilter> implements AccountDAO {

    private static final Logger logger = LoggerFactory.getLogger(AccountHibernateDAO.class);

    /**
     * Oracle rejects an IN list with more than 1000 expressions. On Oracle, id and name lists with
     * at least this many entries are therefore split into chunks of this size and joined with OR.
     */
    private static final int ORACLE_IN_CLAUSE_LIMIT = 1000;

    public AccountHibernateDAO() {
        super(Account.class);
    }

    /**
     * Same lookup as the three-argument form, with no restriction on account ids.
     */
    @Override
    @Nullable
    public Account getSharedAccount(final String parentName, final @Nullable String subName) {
        return getSharedAccount(parentName, subName, null);
    }

    /**
     * Finds a live shared account whose lower-cased parent and sub names equal the trimmed,
     * lower-cased arguments, optionally limited to the given ids. A blank parent name returns null
     * without querying. When several rows match, getSingleAccount picks the one with the lowest
     * id.
     */
    @Override
    @Nullable
    public Account getSharedAccount(final String parentName, final @Nullable String subName, final @Nullable List<Long> accountIds) {
        if (StringUtils.isBlank(parentName)) {
            return null;
        }
        Map<String, Object> params = new HashMap<>();
        StringBuilder query = new StringBuilder(100);
        query.append("from Account a where a.deleted = 'N'");
        query.append(" and a.accountType = :accountType");
        query.append(" and a.parentNameLower = :parentName");

        // The ids are written into the HQL as literals rather than bound. An empty list adds no
        // restriction, just as null does.
        if (accountIds != null && !accountIds.isEmpty()) {
            appendInClause(query, accountIds, idValues -> " a.id in (" + idValues + ")");
        }

        // Null, empty or whitespace-only sub names take this branch. It matches only accounts
        // whose stored sub name is empty or null, and no subName parameter is bound.
        if (StringUtils.isBlank(subName)) {
            query.append(" and (a.subNameLower = '' or a.subNameLower is null)");
        } else {
            query.append(" and a.subNameLower = :subName");
            params.put("subName", StringUtils.trimToEmpty(subName).toLowerCase());
        }

        params.put("parentName", StringUtils.trimToEmpty(parentName).toLowerCase());
        params.put("accountType", AccountTypeEnum.SHARED);

        return getSingleAccount(parentName, subName, findQuery(query.toString(), params, 0, 0));
    }

    /**
     * Returns live shared accounts whose lower-cased parent name is in the list. There is no
     * parent-or-child condition, so both parents and their sub-accounts come back. Names are
     * lower-cased but not trimmed. An empty list returns null rather than an empty list, and a
     * null list throws NullPointerException at isEmpty.
     */
    @Override
    public List<Account> getParentChildAccountsByParentNames(List<String> parentNames) {
        if (parentNames.isEmpty()) {
            return null;
        }
        Map<String, Object> params = new HashMap<>();
        StringBuilder query = new StringBuilder();
        query.append("from Account a where a.deleted = 'N'");
        query.append(" and a.accountType = :accountType");

        // Lowercase each parentName in the parentNames list
        List<String> parentNamesLower = parentNames.stream()
                .map(String::toLowerCase)
                .collect(Collectors.toList());
        // The names are inlined as quoted literals. For example, ["Sales", "O'Brien"] becomes "
        // a.parentNameLower IN ('sales','o''brien')".
        appendInStringClause(query, parentNamesLower, names -> " a.parentNameLower IN (" + names + ")");

        params.put("accountType", AccountTypeEnum.SHARED);

        // Execute the query
        return findQuery(query.toString(), params, -1, -1);
    }

    /**
     * Returns every non-shared account linked to the user through userLinks. Neither the account
     * nor the user deleted flag is checked. A null user throws NullPointerException from
     * checkNotNull before any query runs.
     */
    @Override
    public List<Account> getUserAccounts(final User user) {
        Preconditions.checkNotNull(user, "User cannot be null");

        String hql = "SELECT a " +
                "FROM " + domainClass.getName() + " a " +
                " INNER JOIN a.userLinks ul INNER JOIN ul.user u " +
                " WHERE u = :user " +
                " AND a.accountType != :accountType";

        HashMap<String, Object> params = new HashMap<>();
        params.put("user", user);
        params.put("accountType", AccountTypeEnum.SHARED);
        return findQuery(hql, params, -1, -1);
    }

    /**
     * Returns the single account of the given type linked to the user, reduced to one object by
     * getSingleObject. Deleted flags are not filtered here.
     */
    @Override
    public Account getUserAccount(final User user, final AccountTypeEnum userAccountType) {
        Preconditions.checkNotNull(user, "user cannot be null");

        String hql = "SELECT a " +
                "FROM " + domainClass.getName() + " a " +
                " INNER JOIN a.userLinks ul INNER JOIN ul.user u " +
                " WHERE u = :user " +
                " AND a.accountType = :accountType";

        HashMap<String, Object> params = new HashMap<>();
        params.put("user", user);
        params.put("accountType", userAccountType);

        return getSingleObject(findQuery(hql, params, -1, -1));
    }

    /**
     * Same lookup as the User overload, but by user name and only over non-deleted accounts and
     * users. The name is trimmed and lower-cased before binding, so " Alice " is compared as
     * "alice". A blank name returns null without a query.
     */
    @Override
    public Account getUserAccount(final String username, final AccountTypeEnum userAccountType) {
        if (StringUtils.isBlank(username)) {
            return null;
        }

        String hql = "SELECT a " +
                "FROM " + domainClass.getName() + " a " +
                " INNER JOIN a.userLinks ul INNER JOIN ul.user u " +
                " WHERE a.deleted = 'N' AND u.deleted = 'N' " +
                " AND u.userName = :userName " +
                " AND a.accountType = :accountType";

        HashMap<String, Object> params = new HashMap<>();
        params.put("userName", StringUtils.trimToEmpty(username).toLowerCase());
        params.put("accountType", userAccountType);

        return getSingleObject(findQuery(hql, params, -1, -1));
    }

    /**
     * Reduces a name lookup result to one account: null or empty gives null, and a single row
     * gives that row. With several rows it logs a warning and returns the lowest id. For ids 42,
     * 17 and 30 the loop starts at 42, replaces it with 17, keeps 17 when it reaches 30, and
     * returns 17.
     */
    @Nullable
    private Account getSingleAccount(final String parentName,
                                     final @Nullable String subName,
                                     final @Nullable List<Account> list) {

        if (list == null) {
            return null;
        }
        if (list.size() == 1) {
            return list.getFirst();
        } else if (list.isEmpty()) {
            return null;
        }
        Account oldest = list.getFirst();
        for (Account obj : list) {
            if (obj.getId() < oldest.getId()) {
                oldest = obj;
            }
        }
        logger.warn("Found {} accounts with name: {} using id: {} List: {}", list.size(), Account.makeDisplayName(parentName, subName, null), oldest.getId(), list);
        return oldest;

    }

    /**
     * Paged, sorted search over shared accounts. It delegates to the filter-aware doFilteredQuery,
     * selecting only the account alias and adding no extra HQL.
     */
    @Override
    public List<Account> getSharedAccounts(final @Nullable SharedAccountFilter filter,
                                           final @Nullable String sortField,
                                           final boolean sortDescending,
                                           final int startIndex,
                                           final int maxResults) {
        return doFilteredQuery(Account.class,
                "SELECT a ",
                filter,
                sortField,
                sortDescending,
                startIndex,
                maxResults,
                null);
    }

    /**
     * Keeps the parent name and parent pin on sub-accounts equal to their parent's values. For a
     * parent, every child row is updated and saved; the query has no deleted or type condition, so
     * deleted children are included. For a child, the values are copied from its parent onto the
     * passed object only. Non-shared accounts are left untouched.
     */
    @Override
    public void fixupParentChildNamesAndPin(final Account account) {
        // Each child should also have the parent name and pin set.
        if (account.isSharedAccount()) {
            if (account.isParentAccount()) {
                // get all children
                String query = "from Account a where a.parent = :parentAccount";
                Map<String, Object> params = new HashMap<>();
                params.put("parentAccount", account);
                List<Account> l = findQuery(
                        "from Account a where a.parent = :parentAccount", params, 0, 0);

                // iterate over them and save them
                for (Account child : l) {
                    logger.debug("Updating child {} with parent name {}", child.getId(), account.getDisplayName());
                    child.setParentName(account.getParentName());
                    child.setParentPin(account.getParentPin());
                    // Each child is saved one by one; the parent itself is not saved here.
                    save(child);
                }
            } else {
                logger.debug("Updating parent name and pin on child account record");

                // make sure the parent name is ok also
                Account parent = account.getParent();
                account.setParentName(parent.getParentName());
                // A sub-account is expected to have a loaded parent. A null getParent() throws
                // NullPointerException here, and saving the child is left to the caller.
                account.setParentPin(parent.getParentPin());
            }
        }
    }

    /**
     * Soft-deletes an account: it sets the deleted flag and date and saves the row instead of
     * removing it. An account whose parent name is exactly "!!template account!!" is never
     * deleted. An account that is already deleted returns early, which also keeps the recursive
     * child deletion from redoing work.
     */
    @Override
    public void delete(final Account account) {
        if (account.getParentName().equals("!!template account!!")) {
            return;
        }

        // Check for deleting something that has already been deleted
        if (account.isDeleted()) {
            logger.debug("Account already deleted: {}", account.getDisplayName());
            return;
        }

        logger.debug("Delete the account: {}", account.getDisplayName());
        Date deleteDate = new Date();
        account.setDeleted(true);
        account.setDeletedDate(deleteDate);
        save(account);

        // for a shared account, remove its group and user links and delete its child accounts too
        if (account.isSharedAccount()) {
            // Remove all the account-group links explicitly
            int deleted = getCurrentHibernateSession()
                    .createMutationQuery("delete from AccountGroupLink where account.id = :accountId")
                    .setParameter("accountId", account.getId())
                    .executeUpdate();

            // These link removals are HQL mutation queries, so they change only the database. Any
            // groupLinks or userLinks collections already loaded on the account are not updated by
            // them.
            logger.debug("deleted {} account-group links", deleted);

            // Remove all the user-account links explicitly
            deleted = getCurrentHibernateSession()
                    .createMutationQuery("delete from UserAccountLink where account.id = :accountId")
                    .setParameter("accountId", account.getId())
                    .executeUpdate();

            logger.debug("deleted {} account-user links", deleted);

            // Only a parent's children are loaded and passed back into this method. Each child
            // therefore also goes through the template, already-deleted and link-removal steps.
            if (account.isParentAccount()) {
                // get all children
                String query = "from Account a where a.parent = :parentAccount";
                Map<String, Object> params = new HashMap<>();
                params.put("parentAccount", account);
                List<Account> l = findQuery(
                        "from Account a where a.parent = :parentAccount", params, 0, 0);

                // iterate over them and delete them
                int childAccountsDeleted = 0;
                // Every child returned is counted, including already-deleted ones that return
                // early. flushAndClearSession runs after each 100th child; for 250 children it
                // runs after the 100th and the 200th.
                for (Account child : l) {
                    logger.debug("Deleting child {}", child.getId());
                    delete(child); // delete recursively
                    childAccountsDeleted++;

                    if (childAccountsDeleted % 100 == 0) {
                        logger.debug("Deleted {} child accounts of {}", childAccountsDeleted, account);

                        //periodically flush and clear session
                        flushAndClearSession();
                    }
                }
            }
        }
    }

    /**
     * Returns live top-level shared accounts (no parent), excluding the template account, sorted
     * by parent name and then sub name.
     */
    @Override
    public List<Account> getTopLevelAccounts() {
        Map<String, Object> params = new HashMap<>();
        String query = "from Account a where a.parent is null and a.deleted = 'N' and a.accountType = :accountType and a.parentNameLower != :templateAccountName order by a.parentName, a.subName";
        params.put("accountType", AccountTypeEnum.SHARED);
        params.put("templateAccountName", "!!template account!!");
        return findQuery(query, params, 0, 0);
    }

    /**
     * Counterpart of getTopLevelAccounts for sub-accounts: only rows that have a parent, with the
     * same filters and ordering.
     */
    @Override
    public List<Account> getSharedSubAccounts() {
        Map<String, Object> params = new HashMap<>();
        String query = "from Account a where a.parent is not null and a.deleted = 'N' and a.accountType = :accountType and a.parentNameLower != :templateAccountName order by a.parentName, a.subName";
        params.put("accountType", AccountTypeEnum.SHARED);
        params.put("templateAccountName", "!!template account!!");
        return findQuery(query, params, 0, 0);
    }

    /**
     * Returns the live shared children of the given account, ordered by sub name.
     */
    @Override
    public List<Account> getChildAccounts(final Account account) {
        Map<String, Object> params = new HashMap<>();
        String query = "from Account a where a.parent = :parentAccount and a.deleted = 'N' and a.accountType = :accountType order by a.subName";
        params.put("parentAccount", account);
        params.put("accountType", AccountTypeEnum.SHARED);
        return findQuery(query, params, 0, 0);
    }

    /**
     * Builds and runs the filterable account query from three buffers: the SELECT and FROM, a join
     * buffer that only the group filter fills, and the WHERE buffer. These are concatenated in
     * that order, followed by the ORDER BY from translateColAndBuildOrderBy. With a null filter,
     * all live shared accounts are returned.
     */
    @Override
    protected <U> List<U> doFilteredQuery(final Class<U> clazz,
                                          final String selectClause,
                                          final @Nullable SharedAccountFilter filter,
                                          final @Nullable String sortField,
                                          final boolean sortDescending,
                                          final int startIndex,
                                          final int maxResults,
                                          final @Nullable String hqlExtra) {

        StringBuilder hql = new StringBuilder();
        Map<String, Object> params = new HashMap<>();
        hql.append(selectClause);
        hql.append(" FROM ");
        hql.append(domainClass.getName());
        hql.append(" a");

        StringBuilder join = new StringBuilder();
        StringBuilder where = new StringBuilder();
        where.append(" WHERE a.deleted = 'N'");
        where.append(" AND a.accountType = :accountType");
        params.put("accountType", AccountTypeEnum.SHARED);

        // Each filter field that is set adds one AND condition, so criteria narrow the result
        // together.
        if (filter != null) {
            // The filter must include either parent or child accounts - the simplest check is to
            // verify both aren't specified as what does that mean to have no parent or child accounts?
            if (!filter.isIncludeParentAccounts() && !filter.isIncludeSubAccounts()) {
                // Excluding both kinds would add both "parent IS NOT NULL" and "parent IS NULL"
                // below, which can never match, so this combination is rejected up front.
                throw new IllegalArgumentException("Filter was set to not include both parent and sub accounts");
            }

            // The value is lower-cased and wrapped in %, so "ab" becomes "%ab%" and matches either
            // name part containing "ab" anywhere. An empty string still adds a condition, matching
            // "%%".
            if (filter.getNameLike() != null) {
                where.append(" AND (a.parentNameLower LIKE :parentName OR a.subNameLower LIKE :subName) ");
                params.put("parentName", "%" + filter.getNameLike().toLowerCase() + "%");
                params.put("subName", "%" + filter.getNameLike().toLowerCase() + "%");
            }
            // Exact match on the lower-cased parent name. Null, empty or whitespace-only values
            // add nothing.
            if (isNotBlank(filter.getParentAccountName())) {
                where.append(" AND a.parentNameLower = :parentNameFilter");
                params.put("parentNameFilter", filter.getParentAccountName().toLowerCase());
            }

            // Pin patterns are bound exactly as given, with no added wildcards or case change, so
            // callers supply their own % characters.
            if (filter.getParentCodeLike() != null) {
                where.append(" AND (a.parentPin LIKE :parentPin) ");
                params.put("parentPin", filter.getParentCodeLike());
            }

            if (filter.getSubCodeLike() != null) {
                where.append(" AND (a.subPin LIKE :subPin) ");
                params.put("subPin", filter.getSubCodeLike());
            }
            // TRUE selects restricted = 'Y', FALSE selects 'N', and null adds no condition.
            if (filter.getAccountRestrictionStatus() != null) {
                if (filter.getAccountRestrictionStatus()) {
                    where.append(" AND (a.restricted = 'Y') ");
                } else {
                    where.append(" AND (a.restricted = 'N') ");
                }
            }

            if (filter.getAccountIdList() != null) {
                appendInClause(where, filter.getAccountIdList(), idValues -> " a.id in (" + idValues + ")");
            }

            // The same literal list is used twice, so an account matches if it is listed itself or
            // if its parent is listed. In the Oracle split, each chunk repeats the pair.
            if (filter.getAccountOrParentAccountIdList() != null) {
                appendInClause(where, new ArrayList<>(filter.getAccountOrParentAccountIdList()),
                        idValues -> " (a.id in (" + idValues + ") or a.parent.id in (" + idValues + ")) ");
            }

            // Both balance bounds are inclusive and independent of each other; a minimum above the
            // maximum returns nothing.
            if (filter.getMinBalance() != null) {
                where.append(" AND (a.balance >= :minBalance) ");
                params.put("minBalance", filter.getMinBalance());
            }

            if (filter.getMaxBalance() != null) {
                where.append(" AND (a.balance <= :maxBalance) ");
                params.put("maxBalance", filter.getMaxBalance());
            }

            // The inner join through groupLinks drops accounts with no group link. The group name
            // is compared with =.
            if (filter.getGroupName() != null) {
                join.append(" INNER JOIN a.groupLinks gl INNER JOIN gl.group g");
                where.append(" AND (g.groupName = :group)");
                params.put("group", filter.getGroupName());
            }

            // The template account is excluded unless the filter asks for it, matched on the
            // lower-cased parent name.
            if (!filter.isIncludeTemplateAccount()) {
                where.append(" AND a.parentNameLower != :templateAccountName");
                params.put("templateAccountName", "!!template account!!");
            }

            // At most one of these two conditions is added, because the check at the top rejects
            // excluding both.
            if (!filter.isIncludeParentAccounts()) {
                where.append(" AND a.parent IS NOT NULL");
            }

            if (!filter.isIncludeSubAccounts()) {
                where.append(" AND a.parent IS NULL");
            }

            // Unlike the conditions above, which append their own " AND", these go through
            // appendWhereClause.
            if (filter.getDisabled() != null) {
                if (filter.getDisabled()) {
                    appendWhereClause(where, "a.disabled = 'Y'");
                } else {
                    appendWhereClause(where, "a.disabled = 'N'");
                }
            }
        }

        // The order is required: the join must come before WHERE, and the ORDER BY goes last.
        hql.append(join);
        hql.append(where);
        hql.append(translateColAndBuildOrderBy(sortField, sortDescending));

        return findQuery(clazz, hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Turns strings into comma-separated single-quoted HQL literals, doubling embedded quotes;
     * ["a", "b'c"] gives 'a','b''c'. An empty list yields '', which is a single empty literal.
     */
    private String formatStringsListForQuery(final List<String> inStrList) {
        // quote each value as a string literal, escaping embedded quotes
        return inStrList.stream().map(s -> s.replace("'", "''")).collect(Collectors.joining("','", "'", "'"));
    }

    /**
     * Adds an id IN condition built by inClauseFunction from the comma-joined ids; [3, 7, 9] gives
     * "3,7,9" and then " a.id in (3,7,9)". The split path is taken only when the list has at least
     * ORACLE_IN_CLAUSE_LIMIT entries and the server is configured for Oracle. Every other case
     * produces one IN list.
     */
    private void appendInClause(final StringBuilder where,
                                final List<Long> inIdList,
                                final Function<String, String> inClauseFunction) {
        if (inIdList.size() >= ORACLE_IN_CLAUSE_LIMIT && ServerConfig.getInstance().getDatabaseType() == SupportedDatabases.ORACLE) {
            appendWhereClause(where,
                              buildPartitionedInClause(inIdList, inClauseFunction));
        } else {
            String accountIds = StringUtils.join(inIdList, ',');
            appendWhereClause(where, inClauseFunction.apply(accountIds));
        }
    }

    /**
     * String counterpart of appendInClause, quoting the values with formatStringsListForQuery
     * before they reach inClauseFunction.
     */
    private void appendInStringClause(final StringBuilder where,
                                      final List<String> inStrList,
                                      final Function<String, String> inClauseFunction) {
        if (inStrList.size() >= ORACLE_IN_CLAUSE_LIMIT && ServerConfig.getInstance().getDatabaseType() == SupportedDatabases.ORACLE) {
            appendWhereClause(where,
                              buildPartitionedInStringClause(inStrList, inClauseFunction));
        } else {
            String inStr = formatStringsListForQuery(inStrList);
            appendWhereClause(where, inClauseFunction.apply(inStr));
        }
    }

    /**
     * Splits the ids into consecutive chunks of ORACLE_IN_CLAUSE_LIMIT and ORs one clause per
     * chunk. For example, 2500 ids become chunks of 1000, 1000 and 500, giving "( a.id in (…) OR
     * a.id in (…) OR a.id in (…))". The outer parentheses keep the ORs grouped when the result is
     * ANDed with other conditions.
     */
    private String buildPartitionedInClause(final List<Long> ids,
                                            final Function<String, String> partialClauseFunction) {
        List<List<Long>> idLists = Lists.partition(ids, ORACLE_IN_CLAUSE_LIMIT);

        StringBuilder partitionedInClause = new StringBuilder("(");
        for (int i = 0; i < idLists.size(); i++) {
            if (i > 0) {
                partitionedInClause.append(" OR ");
            }

            String idValues = StringUtils.join(idLists.get(i), ',');
            partitionedInClause.append(partialClauseFunction.apply(idValues));
        }
        return partitionedInClause.append(")").toString();
    }

    /**
     * Same splitting for strings. Each chunk is quoted on its own, so no single IN list exceeds
     * the limit.
     */
    private String buildPartitionedInStringClause(final List<String> inStrList,
                                                  final Function<String, String> partialClauseFunction) {
        List<List<String>> strList = Lists.partition(inStrList, ORACLE_IN_CLAUSE_LIMIT);

        StringBuilder partitionedInClause = new StringBuilder("(");
        for (int i = 0; i < strList.size(); i++) {
            if (i > 0) {
                partitionedInClause.append(" OR ");
            }
            String inStr = formatStringsListForQuery(strList.get(i));
            partitionedInClause.append(partialClauseFunction.apply(inStr));
        }
        return partitionedInClause.append(")").toString();
    }

    /**
     * Name search over live accounts, restricted to one type only when accountType is non-null. A
     * blank name filter adds no name condition.
     */
    private List<Account> doFilteredQuery(final @Nullable AccountTypeEnum accountType,
                                          final String accountNameFilter,
                                          @Nullable String sortFieldName,
                                          boolean sortDescending,
                                          int startIndex,
                                          int maxResults) {

        StringBuilder hql = new StringBuilder();
        hql.append("from ");
        hql.append(domainClass.getName());
        hql.append(" a ");
        hql.append(" where a.deleted = 'N' ");

        Map<String, Object> params = new HashMap<>();
        if (accountType != null) {
            hql.append(" and a.accountType = :accountType");
            params.put("accountType", accountType);
        }

        if (StringUtils.isNotBlank(accountNameFilter)) {
            // The regex matches a single backslash, used as the separator between parent and sub
            // name. "Sales\East" gives two parts and matches parent like %sales% and sub like
            // %east%. Any other part count, as with "Sales" or "a\b\c", searches the whole string
            // in either name. "Sales\" also takes that path, because split drops trailing empty
            // strings.
            String[] accountNames = accountNameFilter.split("[\\\\]");

            if (accountNames.length == 2) {
                hql.append(" and a.parentNameLower like :parentName and a.subNameLower like :subName ");
                params.put("parentName", "%" + accountNames[0].toLowerCase() + "%");
                params.put("subName", "%" + accountNames[1].toLowerCase() + "%");
            } else {
                hql.append(" and (a.parentNameLower like :parentName or a.subNameLower like :subName) ");
                params.put("parentName", "%" + accountNameFilter.toLowerCase() + "%");
                params.put("subName", "%" + accountNameFilter.toLowerCase() + "%");
            }
        }

        hql.append(translateColAndBuildOrderBy(sortFieldName, sortDescending));

        return findQuery(hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Wrapper restricted to shared accounts. Its argument order differs from the private method,
     * which takes the sort arguments before the paging arguments.
     */
    @Override
    public List<Account> filteredSharedAccountFind(final String accountName,
                                                   final int startIndex,
                                                   final int maxResults,
                                                   final @Nullable String sortField,
                                                   final boolean sortDescending) {
        return doFilteredQuery(AccountTypeEnum.SHARED, accountName, sortField, sortDescending, startIndex, maxResults);
    }

    /**
     * Returns true when no other live shared account has the same lower-cased parent and sub name.
     * A blank parent name returns false. A blank sub name matches only empty or null stored sub
     * names, as in getSharedAccount.
     */
    @Override
    public boolean checkSharedAccountNameForUniqueness(final Account account) {
        if (StringUtils.isBlank(account.getParentName())) {
            return false;
        }

        StringBuilder hql = new StringBuilder();
        Map<String, Object> params = new HashMap<>();
        hql.append("from ").append(domainClass.getName()).append(" a ");
        hql.append(" where a.deleted = 'N' ");
        hql.append(" and a.accountType = :accountType");
        hql.append(" and a.parentNameLower = :parentName");

        if (StringUtils.isBlank(account.getSubName())) {
            hql.append(" and (a.subNameLower = '' or a.subNameLower is null)");
        } else {
            hql.append(" and a.subNameLower = :subName");
            params.put("subName", StringUtils.lowerCase(account.getSubName()));
        }

        params.put("accountType", AccountTypeEnum.SHARED);
        params.put("parentName", StringUtils.lowerCase(account.getParentName()));

        // At most two rows are fetched, which is enough to find one with a different id even when
        // the other row is the account itself.
        List<Account> r = findQuery(hql.toString(), params, 0, 2);
        if (!r.isEmpty()) {
            // if we find the account, then this mean dupes
            // unless that account matches the original

            for (Account acc : r) {
                // A match with a different id is a duplicate. A match on the account's own id, as
                // when re-checking a saved account, is allowed.
                if (acc.getId() != account.getId()) {
                    logger.debug("duplicate account name detected");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Checks the pin within the scope where pins must differ. A parent's pin is compared with all
     * live top-level accounts, of any type. A sub-account's pin is compared with live siblings
     * under the same parent. Pins are trimmed first. An empty pin, or an account that is neither
     * parent nor sub, counts as unique without a query.
     */
    @Override
    public boolean checkPinForUniqueness(final Account account) {
        String parentPin = trimToEmpty(account.getParentPin());
        String subPin = trimToEmpty(account.getSubPin());

        String hqlStr = null;
        Map<String, Object> params = null;

        if (account.isParentAccount() && !parentPin.isEmpty()) {
            StringBuilder hql = new StringBuilder();
            params = new HashMap<>();

            hql.append("from ").append(domainClass.getName()).append(" a ");
            hql.append(" where a.deleted = 'N'");
            hql.append(" and a.parent is null and a.parentPin = :parentPin");

            params.put("parentPin", parentPin);
            hqlStr = hql.toString();
        } else if (account.isSubAccount() && !subPin.isEmpty()) {
            StringBuilder hql = new StringBuilder();
            params = new HashMap<>();

            hql.append("from ").append(domainClass.getName()).append(" a ");
            hql.append(" where a.deleted = 'N'");
            hql.append(" and a.parent = :parent and a.subPin = :subPin");

            params.put("parent", account.getParent());
            params.put("subPin", subPin);
            hqlStr = hql.toString();
        }

        if (hqlStr != null) {
            // If we find the account, then we have a dupe
            // unless that account matches the original

            List<Account> r = findQuery(hqlStr, params, 0, 2);
            // Same two-row limit and own-id exception as in checkSharedAccountNameForUniqueness.
            if (!CollectionUtils.isEmpty(r)) {
                for (Account acc : r) {
                    if (acc.getId() != account.getId()) {
                        logger.debug("duplicate account pin detected");
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Resolves a pin typed as one string and stops at the first hit. It first tries the whole
     * value as a top-level parent pin, then, if allowed, as a sub pin of any child, and finally by
     * guessed splits. Each step needs exactly one match, because getSharedAccountByPinInternal
     * returns null when two rows match.
     */
    @Override
    public Account getSharedAccountByFullPin(final String fullPin, final boolean allowExactMatchOnSubPin) {
        String fullPinTrimmed = trimToEmpty(fullPin);

        if (fullPinTrimmed.isEmpty()) {
            return null;
        }

        // First try for exact match for pin
        Account account = getSharedAccountByPinInternal(fullPinTrimmed, "");
        if (account != null) {
            logger.debug("Found exact match on parent pin");
            return account;
        }

        // Second try for exact match for sub pin (when asked to)
        if (allowExactMatchOnSubPin) {
            account = getSharedAccountByPinInternal("", fullPinTrimmed);
            if (account != null) {
                logger.debug("Found exact match on sub pin");
                return account;
            }
        }

        // Third try for fuzzy searching, by looking for potential account
        // separators (and taking a guess what the parent pin and sub pin
        // values were, and doing a look up of that account).
        String possibleSeparators = "-.\\/, ";
        // Separators are tried in the order '-', '.', '\', '/', ',' and space, each only at its
        // first occurrence. For "1.2-3" the '-' split runs first, with parent "1.2" and sub "3",
        // and '.' is tried only if that fails. A separator at index 0 is skipped.
        for (int i = 0; i < possibleSeparators.length(); i++) {
            char sep = possibleSeparators.charAt(i);
            int index = fullPinTrimmed.indexOf(sep);

            if (index > 0) {
                String parent = trimToEmpty(fullPinTrimmed.substring(0, index));
                // Both halves are trimmed, so "12 - 34" splits at '-' into "12" and "34". An empty
                // half, as in "12-", skips this separator.
                String sub = trimToEmpty(fullPinTrimmed.substring(index + 1));

                if (!parent.isEmpty() && !sub.isEmpty()) {
                    account = getSharedAccountByPinInternal(parent, sub);
                    if (account != null) {
                        logger.debug("Found fuzzy pin match by splitting the pin: {} using:{}", fullPinTrimmed, sep);
                        return account;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the live shared account with this id, or null. Only one row is requested.
     */
    @Override
    @Nullable
    public Account getSharedAccountById(final long accountId) {
        Map<String, Object> params = new HashMap<>();

        String hql = "from " + domainClass.getName() + " a where a.id = :accountId and a.deleted = 'N' and a.accountType = :accountType";
        params.put("accountId", accountId);
        params.put("accountType", AccountTypeEnum.SHARED);
        return getSingleObject(findQuery(Account.class, hql, params, 0, 1));
    }

    /**
     * Sets the new names and then checks uniqueness against other live shared accounts. On
     * failure, the IllegalArgumentException leaves the new names on the unsaved object. A blank
     * parent name skips the check. After saving, fixupParentChildNamesAndPin pushes the parent
     * name to the children.
     */
    @Override
    public Account renameSharedAccount(final Account account,
                                       final String parentName,
                                       final String subName) {
        String oldDisplayName = account.getDisplayName();

        account.setParentName(parentName);
        account.setSubName(subName);

        if (StringUtils.isNotBlank(account.getParentName()) && !checkSharedAccountNameForUniqueness(account)) {
            throw new IllegalArgumentException("An account with the name '" + account.getDisplayName() + "' already exists.");
        }

        save(account);

        fixupParentChildNamesAndPin(account);

        logger.info("Renamed shared account from '{}' to '{}'", oldDisplayName, account.getDisplayName());
        return account;
    }

    /**
     * This public lookup requires a parent pin: both pins are trimmed, and an empty parent pin
     * returns null. Within this class, a lookup by sub pin alone happens only through
     * getSharedAccountByFullPin.
     */
    @Override
    @Nullable
    public Account getSharedAccountByPin(String parentPin, String subPin, final @Nullable List<Long> accountIds) {
        parentPin = trimToEmpty(parentPin);
        subPin = trimToEmpty(subPin);

        if (parentPin.isEmpty() && subPin.isEmpty()) {
            return null;
        }
        if (parentPin.isEmpty()) {
            // a parent pin is required for this lookup
            return null;

        }
        return getSharedAccountByPinInternal(parentPin, subPin, accountIds);
    }

    @Nullable
    private Account getSharedAccountByPinInternal(final String parentPin, final String subPin) {
        return getSharedAccountByPinInternal(parentPin, subPin, null);
    }

    /**
     * The query shape depends on which pins are non-blank. Both pins mean a child with both
     * values; a parent pin alone means a top-level account; a sub pin alone means any child with
     * that sub pin, across all parents. At most two rows are fetched. An account is returned only
     * when exactly one row matches; zero or two rows give null.
     */
    @Nullable
    private Account getSharedAccountByPinInternal(final String parentPin, final String subPin, final @Nullable List<Long> accountIds) {
        if (isBlank(parentPin) && isBlank(subPin)) {
            // insist at least one is passed in
            return null;
        }

        StringBuilder hql = new StringBuilder();
        Map<String, Object> params = new HashMap<>();

        hql.append("from ").append(domainClass.getName()).append(" a ");
        hql.append(" where a.deleted = 'N' ");
        hql.append(" and a.accountType = :accountType");

        // A null or empty id list leaves the pin lookup unrestricted.
        if (accountIds != null && !accountIds.isEmpty()) {
            appendInClause(hql, accountIds, idValues -> " a.id in (" + idValues + ")");
        }

        if (isNotBlank(parentPin) && isNotBlank(subPin)) {
            hql.append(" and a.parent is not null ");
            hql.append(" and a.parentPin = :parentPin and a.subPin = :subPin ");
            params.put("parentPin", parentPin);
            params.put("subPin", subPin);
        } else if (isNotBlank(parentPin)) {
            hql.append(" and a.parent is null ");
            hql.append(" and a.parentPin = :parentPin ");
            params.put("parentPin", parentPin);
        } else {
            hql.append(" and a.parent is not null ");
            hql.append(" and a.subPin = :subPin ");
            params.put("subPin", subPin);
        }

        params.put("accountType", AccountTypeEnum.SHARED);

        List<Account> r = findQuery(hql.toString(), params, 0, 2);
        if (r.size() == 1) {
            return r.getFirst();
        }
        if (r.size() > 1) {
            logger.debug("Multiple matches to pin lookup.");
        }
        return null;
    }

    @Override
    public void linkAccountToGroup(final Account account, final Group group) {
        linkAccountToGroup(account, group, false);
    }

    /**
     * With dbOnly false, the new link is also added to both sides' in-memory collections so that
     * loaded entities match the database. With dbOnly true, used by the id-based overload whose
     * entities were just read, only the link row is saved.
     */
    private void linkAccountToGroup(final Account account, final Group group, final boolean dbOnly) {
        logger.debug("Linking Account and group: {}, {}", account.getDisplayName(), group.getGroupName());

        AccountGroupLink link = new AccountGroupLink(group, account);

        if (!dbOnly) {
            group.getAccountLinks().add(link);
            account.getGroupLinks().add(link);
        }

        saveAny(link);
    }

    @Override
    public void linkAccountToGroup(final long accountId, final long groupId) {
        Account account = readExistingObject(Account.class, accountId);
        Group group = readExistingObject(Group.class, groupId);
        linkAccountToGroup(account, group, true);
    }

    /**
     * Removes the link from the account's collection and then from the group's. Each search
     * matches on the other side's id and stops at the first hit. The link found last is deleted
     * from the database; if neither collection holds a match, nothing is deleted.
     */
    @Override
    public void unlinkAccountToGroup(final Account account, final Group group) {
        logger.debug("Un-linking Account and group: {}, {}", account.getDisplayName(), group.getGroupName());
        AccountGroupLink link = null;

        Iterator<AccountGroupLink> iter = account.getGroupLinks().iterator();
        while (iter.hasNext()) {
            AccountGroupLink candidate = iter.next();
            if (candidate.getGroup().getId() == group.getId()) {
                link = candidate;
                iter.remove();
                break;
            }
        }

        Iterator<AccountGroupLink> iter1 = group.getAccountLinks().iterator();
        while (iter1.hasNext()) {
            AccountGroupLink candidate = iter1.next();
            if (candidate.getAccount().getId() == account.getId()) {
                link = candidate;
                iter1.remove();
                break;
            }
        }

        if (link != null) {
            deleteAnyDomain(link);
        }
    }

    /**
     * Deletes every matching link row with one HQL mutation query. No in-memory collection is
     * updated.
     */
    @Override
    public void unlinkAccountToGroup(final long accountId, final long groupId) {
        logger.debug("Un-linking Account and group: {}, {}", accountId, groupId);
        Account account = readExistingObject(Account.class, accountId);
        Group group = readExistingObject(Group.class, groupId);

        getCurrentHibernateSession()
                .createMutationQuery("delete from " + AccountGroupLink.class.getName() + " where account = :account and group = :group")
                .setParameter("account", account)
                .setParameter("group", group)
                .executeUpdate(); // ignore integer return
    }

    @Override
    public void linkAccountToUser(final Account account, final User user) {
        linkAccountToUser(account, user, false);
    }

    /**
     * dbOnly has the same meaning as in linkAccountToGroup.
     */
    private void linkAccountToUser(final Account account, final User user, final boolean dbOnly) {
        UserAccountLink link = new UserAccountLink(user, account);
        if (!dbOnly) {
            user.getAccountLinks().add(link);
            account.getUserLinks().add(link);
        }
        saveAny(link);
    }

    /**
     * Mirror of the object-based unlinkAccountToGroup for user links, with the same matching and
     * delete rules.
     */
    @Override
    public void unlinkAccountToUser(final Account account, final User user) {
        logger.debug("Unlink account and user: {}, {}", account.getDisplayName(), user.getUserName());
        UserAccountLink link = null;

        Iterator<UserAccountLink> iter = account.getUserLinks().iterator();
        while (iter.hasNext()) {
            UserAccountLink candidate = iter.next();
            if (candidate.getUser().getId() == user.getId()) {
                link = candidate;
                iter.remove();
                break;
            }
        }

        Iterator<UserAccountLink> iter1 = user.getAccountLinks().iterator();
        while (iter1.hasNext()) {
            UserAccountLink candidate = iter1.next();
            if (candidate.getAccount().getId() == account.getId()) {
                link = candidate;
                iter1.remove();
                break;
            }
        }

        if (link != null) {
            deleteAnyDomain(link);
        }
    }

    @Override
    public void linkAccountToUser(final long accountId, final long userId) {
        Account account = readExistingObject(Account.class, accountId);
        User user = readExistingObject(User.class, userId);
        linkAccountToUser(account, user, true);
    }

    /**
     * Bulk HQL delete of the matching user links, like the id-based group version; loaded
     * collections are untouched.
     */
    @Override
    public void unlinkAccountToUser(final long accountId, final long userId) {
        logger.debug("Un-linking Account and user: {}, {}", accountId, userId);
        Account account = readExistingObject(Account.class, accountId);
        User user = readExistingObject(User.class, userId);

        getCurrentHibernateSession()
                .createMutationQuery("delete from " + UserAccountLink.class.getName() + " where account = :account and user = :user")
                .setParameter("account", account)
                .setParameter("user", user)
                .executeUpdate(); // ignore integer return
    }

    /**
     * Builds extra AND conditions for per-user queries and binds their values into params, so the
     * caller must run the query with the same map. The search string is lower-cased and used as a
     * LIKE pattern without added wildcards. For example, with returnParentsOnly false, pin search
     * on and "ab%", it gives " and (a.parentNameLower LIKE :parentNameOrPin OR a.subNameLower LIKE
     * :subNameOrPin OR a.parentPin LIKE :parentNameOrPin OR a.subPin LIKE :subNameOrPin)".
     */
    private String buildUserSharedAccountsSearch(final Map<String, Object> params,
                                                 @Nullable String accountSearchString,
                                                 final boolean returnParentsOnly,
                                                 final boolean alsoSearchPinCode) {
        String hql = "";
        if (returnParentsOnly) {
            hql = " and a.parent is null";
        }

        if (isNotBlank(accountSearchString)) {
            String pinSearch1 = "";
            String pinSearch2 = "";
            String parentSearch1 = "a.parentNameLower LIKE :parentNameOrPin";
            String parentSearch2 = "";

            accountSearchString = lowerCase(accountSearchString);
            params.put("parentNameOrPin", accountSearchString);

            // Pins are matched against the lower-cased string as well.
            if (alsoSearchPinCode) {
                pinSearch1 = " OR a.parentPin LIKE :parentNameOrPin";
            }

            // With returnParentsOnly, sub names and sub pins are never searched, since only rows
            // without a parent come back.
            if (!returnParentsOnly) {
                params.put("subNameOrPin", accountSearchString);
                parentSearch2 = " OR a.subNameLower LIKE :subNameOrPin";
                if (alsoSearchPinCode) {
                    pinSearch2 = " OR a.subPin LIKE :subNameOrPin";
                }
            }

            hql = hql + " and (" + parentSearch1 + parentSearch2 + pinSearch1 + pinSearch2 + ")";
        }

        return hql;
    }

    @Override
    public List<Account> getSharedAccountsForUsersDirectly(final User user,
                                                           final @Nullable String accountSearchString,
                                                           boolean returnParentsOnly,
                                                           final boolean alsoSearchPinCode,
                                                           final int startIndex,
                                                           final int maxResults) {
        return getAccounts(user, accountSearchString, returnParentsOnly, alsoSearchPinCode, null, startIndex, maxResults);
    }

    @Override
    public List<Account> getSharedAccountsForUsersDirectly(final User user,
                                                           final @Nullable String accountSearchString,
                                                           final boolean returnParentsOnly,
                                                           final boolean alsoSearchPinCode,
                                                           final @Nullable List<Long> accountIds,
                                                           final int startIndex,
                                                           final int maxResults) {
        return getAccounts(user, accountSearchString, returnParentsOnly, alsoSearchPinCode, accountIds, startIndex, maxResults);
    }

    /**
     * Looks up accounts linked to the user directly through userLinks, not through groups.
     */
    private List<Account> getAccounts(final User user,
                                      final @Nullable String accountSearchString,
                                      final boolean returnParentsOnly,
                                      final boolean alsoSearchPinCode,
                                      final @Nullable List<Long> accountIds,
                                      final int startIndex,
                                      final int maxResults) {
        final String query = userAccountsDirectQuery();
        return getAccountsWithQuery(query, user, accountSearchString, returnParentsOnly, alsoSearchPinCode, accountIds, startIndex, maxResults);
    }

    /**
     * Appends the template, user, search and id conditions to a base per-user query and runs it as
     * a tuple query. The template name is compared with parentName here, not parentNameLower. The
     * ORDER BY repeats the second selected expression; with SELECT DISTINCT, databases such as
     * PostgreSQL require ordered expressions to appear in the select list.
     */
    private List<Account> getAccountsWithQuery(
            final String query,
            final User user,
            final @Nullable String accountSearchString,
            final boolean returnParentsOnly,
            final boolean alsoSearchPinCode,
            final @Nullable List<Long> accountIds,
            final int startIndex,
            final int maxResults) {
        Map<String, Object> params = new HashMap<>();

        StringBuilder hql = new StringBuilder(query);
        hql.append(" AND a.parentName != :templateAccountName");
        hql.append(" AND u.id = :userId");
        hql.append(buildUserSharedAccountsSearch(params, accountSearchString, returnParentsOnly, alsoSearchPinCode));

        // A null or empty id list adds no id restriction.
        if (accountIds != null && !accountIds.isEmpty()) {
            appendInClause(hql, accountIds, idValues -> " a.id in (" + idValues + ")");
        }

        hql.append(" ORDER BY a.parentNameLower").append(", COALESCE(a.subNameLower, '!!!')");

        params.put("userId", user.getId());
        params.put("templateAccountName", "!!template account!!");
        return findQueryWithTuples(hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Extracts the Account from the first position of a result tuple; the other positions exist
     * only for ordering. checkState throws IllegalStateException if the row is empty, starts with
     * null, or starts with an object of another class.
     */
    private Account accountFromTupleResult(final Object[] result) {
        checkState(result.length > 0, "Query result is expected to be a non empty array of values");
        checkState(result[0] != null, "Query result expected to be non null");

        checkState(domainClass.isAssignableFrom(result[0].getClass()),
                   "Query result is expected to return target object of type '%s' as first value but got '%s'",
                   domainClass, result[0].getClass()
        );

        return domainClass.cast(result[0]);
    }

    /**
     * Maps each tuple row with the given function, keeping the query's order.
     */
    private static <T extends Domain> List<T> convertToDomainResults(
            final List<Object[]> aggregatedResults,
            final Function<Object[], T> mapperFunction) {

        return aggregatedResults.stream()
                .map(mapperFunction)
                .collect(Collectors.toList());
    }

    /**
     * Base query for direct user links. The COALESCE column is the sort key used with DISTINCT,
     * and the SHARED type is written as a literal rather than bound.
     */
    private String userAccountsDirectQuery() {
        return "SELECT DISTINCT a, COALESCE(a.subNameLower, '!!!') " +
                "FROM " + domainClass.getName() + " a " +
                " INNER JOIN a.userLinks AS ul " +
                " INNER JOIN ul.user AS u " +
                " WHERE a.deleted = 'N' " +
                " AND a.accountType = 'SHARED'";
    }

    @Override
    public List<Account> getSharedAccountsForUsersGroups(final User user,
                                                         final @Nullable String accountSearchString,
                                                         boolean returnParentsOnly,
                                                         final boolean alsoSearchPinCode,
                                                         final int startIndex,
                                                         final int maxResults) {
        return getSharedAccountsForUsersGroups(user, accountSearchString, returnParentsOnly, alsoSearchPinCode, null, startIndex, maxResults);
    }

    /**
     * Finds accounts reachable through the user's groups along account, group link, group, group
     * user link and user. An account reachable through several groups appears once because of
     * DISTINCT.
     */
    @Override
    public List<Account> getSharedAccountsForUsersGroups(final User user,
                                                         final @Nullable String accountSearchString,
                                                         boolean returnParentsOnly,
                                                         final boolean alsoSearchPinCode,
                                                         final @Nullable List<Long> accountIds,
                                                         final int startIndex,
                                                         final int maxResults) {
        final String query = userAccountsInGroupsQuery();
        return getAccountsWithQuery(query, user, accountSearchString, returnParentsOnly, alsoSearchPinCode, accountIds, startIndex, maxResults);
    }

    /**
     * Runs the HQL expecting Object[] rows and keeps the Account from each row.
     */
    private List<Account> findQueryWithTuples(final String hql, final Map<String, Object> params, final int startIndex, final int maxResults) {
        final List<Object[]> aggregatedResults = findQuery(Object[].class, hql, params, startIndex, maxResults);
        return convertToDomainResults(aggregatedResults, this::accountFromTupleResult);
    }

    private String userAccountsInGroupsQuery() {
        return "SELECT DISTINCT a, COALESCE(a.subNameLower, '!!!') " +
                "FROM " + domainClass.getName() + " a " +
                " INNER JOIN a.groupLinks AS agl " +
                " INNER JOIN agl.group AS g " +
                " INNER JOIN g.userLinks AS ugl " +
                " INNER JOIN ugl.user AS u " +
                " WHERE a.deleted = 'N' " +
                " AND a.accountType = 'SHARED'";
    }

    /**
     * Returns the groups linked to the account, matched by id; the group's deleted flag is not
     * checked.
     */
    @Override
    public List<Group> getGroupsForAccount(final Account a) {
        final String hql =
                "select g " +
                        "from AccountGroupLink agl " +
                        " inner join agl.account as a " +
                        " inner join agl.group as g " +
                        " where a.id = :accountId";
        Map<String, Object> params = new HashMap<>();
        params.put("accountId", a.getId());
        return findQuery(Group.class, hql, params, -1, -1);
    }

    /**
     * Returns users linked directly to the account, skipping deleted users; group membership is
     * not considered.
     */
    @Override
    public List<User> getUsersForAccount(final Account a) {
        final String hql =
                "select u " +
                        "from UserAccountLink ugl " +
                        " inner join ugl.account as a " +
                        " inner join ugl.user as u " +
                        " where u.deleted = 'N' " +
                        " and a.id = :accountId";
        Map<String, Object> params = new HashMap<>();
        params.put("accountId", a.getId());
        return findQuery(User.class, hql, params, -1, -1);
    }

    /**
     * Returns live shared children of the parent that the user reaches through a group. There is
     * no ORDER BY and no paging.
     */
    @Override
    public List<Account> getChildAccountsForUsersGroups(final User user,
                                                        final Account parentAccount) {
        Map<String, Object> params = new HashMap<>();
        String hql = userAccountsInGroupsQuery()
                + " and a.parent.id = :parentAccountId and u.id = :userId";
        params.put("userId", user.getId());
        params.put("parentAccountId", parentAccount.getId());
        return findQueryWithTuples(hql, params, -1, -1);
    }

    /**
     * Turns a sort key into an ORDER BY clause; a blank key gives "". "accountName" sorts by
     * parent then sub name, and "pin" or "fullPin" by parent then sub pin. A key containing "(" is
     * used as written; any other key is treated as a property of a. The names are added as
     * tie-breakers when absent. Example: "balance" descending yields " ORDER BY a.balance desc ,
     * a.parentNameLower desc , coalesce(a.subNameLower, '!!!')".
     */
    private String translateColAndBuildOrderBy(final @Nullable String columnAlias,
                                               final boolean sortDescending) {
        if (isBlank(columnAlias)) {
            return "";
        }

        StringBuilder orderBy = new StringBuilder(" ORDER BY ");
        String order = (sortDescending ? " desc " : " asc ");

        // The coalesce term has no direction, so it sorts ascending; a null sub name is ordered as
        // the string '!!!'.
        if ("accountName".equalsIgnoreCase(columnAlias)) {
            orderBy.append("a.parentNameLower").append(order).append(", coalesce(a.subNameLower, '!!!')");
        } else if ("pin".equalsIgnoreCase(columnAlias) || "fullPin".equalsIgnoreCase(columnAlias)) {
            orderBy.append("a.parentPin").append(order).append(", a.subPin").append(order);
        } else if (columnAlias.contains("(")) {
            orderBy.append(columnAlias).append(order);
        } else {
            orderBy.append("a.").append(columnAlias).append(order);
        }

        // Ordering by name is always the final tie-breaker, so pages stay stable when the primary
        // key values are equal.
        if (!orderBy.toString().contains("parentNameLower") && !orderBy.toString().contains("subNameLower")) {
            orderBy.append(", a.parentNameLower").append(order).append(", coalesce(a.subNameLower, '!!!')");
        }

        return orderBy.toString();
    }

    /**
     * Returns live shared accounts, template excluded, whose attribute map entry under
     * attributeName has exactly attributeValue.
     */
    @Override
    public List<Account> getAccountsWithAttribute(final String attributeName, final String attributeValue) {
        String hql = "from " + domainClass.getName() + " a " +
                " where a.deleted = 'N' and a.accountAttributeMap[:attribName].value = :attribValue" +
                " and a.accountType = :accountType and a.parentNameLower != :templateAccountName";

        Map<String, Object> params = new HashMap<>();
        params.put("attribName", attributeName);
        params.put("attribValue", attributeValue);
        params.put("accountType", AccountTypeEnum.SHARED);
        params.put("templateAccountName", "!!template account!!");

        return findQuery(hql, params, -1, -1);
    }

    /**
     * Returns every live account of every type, including the template account.
     */
    @Override
    public List<Account> getAllAccounts() {
        String hql = "from " + domainClass.getName() + " where deleted = 'N'";

        return findQuery(hql);
    }

    /**
     * Returns accounts whose modified date falls within the range, inclusive at both ends, with no
     * deleted or type filter.
     */
    @Override
    public List<Account> getAccountsByModifiedDate(final Date from, final Date to) {
        Map<String, Object> params = new HashMap<>();
        String hql = "from " + domainClass.getName() + " where modifiedDate >= :fromDate and modifiedDate <= :toDate";

        params.put("fromDate", from);
        params.put("toDate", to);

        return findQuery(hql, params, 0, 0);
    }
}
