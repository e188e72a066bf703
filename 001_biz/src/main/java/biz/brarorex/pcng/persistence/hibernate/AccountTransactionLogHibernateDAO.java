/*
 * Reads account transaction log entries through HQL built as strings. findTransactions and the
 * transaction type summary go through doFilteredQuery, while the other summaries build their own
 * query; createWhereClause turns an AccountTransactionFilter into AND conditions and fills a
 * shared named-parameter map. The joins chosen in doFilteredQuery must supply the aliases the
 * where clause uses: u only when user fields are filtered, g only for a group name.
 * createWhereClause also writes the filter's personal-or-shared setting as it goes, so the order
 * of its checks decides which account-type condition ends up in the query, and the caller's filter
 * is left changed.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountBalanceHistoryEntry;
import biz.brarorex.pcng.domain.AccountTransactionDirection;
import biz.brarorex.pcng.domain.AccountTransactionFilter;
import biz.brarorex.pcng.domain.AccountTransactionLog;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.WebCashierOrder;
import biz.brarorex.pcng.persistence.AccountTransactionLogDAO;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;

/**
 * @see biz.brarorex.pcng.domain.AccountTransactionLog
 */
@Repository(value = "accountTransactionLogDAO")
public class AccountTransactionLogHibernateDAO extends FilterableHibernateDAOBase<AccountTransactionLog, AccountTransactionFilter> implements AccountTransactionLogDAO {

    public AccountTransactionLogHibernateDAO() {
        super(AccountTransactionLog.class);
    }

    /**
     * With no sort field, results default to newest first by transaction date, and the caller's
     * sortDescending is overridden. A blank field with false still gives descending order. A null
     * hqlExtra adds nothing after the order clause.
     */
    @Override
    public List<AccountTransactionLog> findTransactions(AccountTransactionFilter filter, int startIndex, int maxResults,
            @Nullable String sortField, boolean sortDescending) {
        if (StringUtils.isBlank(sortField)) {
            sortField = "transactionDate";
            sortDescending = true;
        }
        return this.doFilteredQuery(AccountTransactionLog.class, "select log", filter, sortField, sortDescending,
                startIndex, maxResults, null);
    }

    @Override
    public List<AccountBalanceHistoryEntry> getAccountBalanceHistoryForUser(final long userId, @Nonnull final List<AccountTypeEnum> accountTypes, final Date minDate) {
        // An empty type list returns at once, since no account could match it, and the query is
        // never built with an empty IN list.
        if (accountTypes.isEmpty()) {
            return Collections.emptyList();
        }
        
        final Map<String, Object> params = new HashMap<String, Object>();
        final StringBuilder hql = new StringBuilder();
        hql.append("SELECT new ");
        hql.append(AccountBalanceHistoryEntry.class.getName());
        // Each row pairs an account's current balance and creation date with one transaction's
        // balance and date, which come from the left join.
        hql.append("(ta.id, tat.balance, ta.balance, ta.createdDate, ta.accountType, tat.transactionDate) ");
        hql.append("FROM ").append(Account.class.getName()).append(" ta ");
        hql.append("JOIN ta.userLinks ul ");
        // LEFT JOIN keeps accounts with no transaction since minDate; they still return one row
        // whose transaction balance and date are null. The date test sits in the ON clause for the
        // same reason, because in WHERE it would drop those accounts.
        hql.append("LEFT JOIN ").append(domainClass.getName()).append(" tat ");
        hql.append("ON tat.account = ta ");
        hql.append("AND tat.transactionDate >= :minDate ");
        params.put("minDate", minDate);
        hql.append("WHERE ul.user.id = :userId ");
        params.put("userId", userId);
        hql.append("AND ta.accountType IN (:accountTypes) ");
        params.put("accountTypes", accountTypes);
        // Rows for one account stay together, newest transaction first, with the id breaking ties
        // between transactions that share a date.
        hql.append("ORDER BY ta.id, tat.transactionDate DESC, tat.id DESC");
        return findQuery(AccountBalanceHistoryEntry.class, hql.toString(), params, -1, -1);
    }

    /**
     * Builds "selectClause FROM log JOIN account a", then adds user and group joins as the filter
     * needs, the where clause, an optional order clause and finally hqlExtra. It runs the result
     * with the paging values. A null filter is replaced by an empty one so every check below can
     * read it.
     */
    @Override
    protected <U> List<U> doFilteredQuery(final Class<U> clazz, final String selectClause, @Nullable AccountTransactionFilter filter,
            @Nullable String sortField, final boolean sortDescending, final int startIndex, final int maxResults, @Nullable final String hqlExtra) {
        StringBuilder hql = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();
        
        if (filter == null) {
            filter = new AccountTransactionFilter();
        }
        
        hql.append(selectClause);
        hql.append(" FROM ");
        hql.append(domainClass.getName()).append(" log ");
        hql.append(" JOIN log.account a ");

        // Any user-side filter needs the alias u, so the user joins are added and the filter is
        // switched to personal accounts; createWhereClause may later clear or reset that setting.
        if (filter.getGroupName() != null
        || filter.getUserId() != null
        || filter.getUserList() != null) {
            hql.append(" JOIN a.userLinks ul ");
            hql.append(" JOIN ul.user u ");
            filter.setPersonalOrShared(PersonalOrSharedEnum.PERSONAL);
        }
        // Group joins hang off u, and they are valid only because a group name also triggered the
        // user joins above.
        if (filter.getGroupName() != null) {
            hql.append(" JOIN u.groupLinks gl ");
            hql.append(" JOIN gl.group g ");
        }
        
        hql.append(createWhereClause(filter, params));

        if (StringUtils.isNotBlank(sortField)) {
            hql.append(' ');
            // transType is accepted, case-insensitively, as a short name for the transactionType
            // property.
            if (sortField.equalsIgnoreCase("transType")) {
                sortField = "transactionType";
            }
            // For example, two entries at the same time with ids 7 and 9, sorted descending,
            // always come back as 9 then 7.
            if (sortField.equalsIgnoreCase("transactionDate")) {
                // order by the date then by the ID.  When this ordering is used, we want to ensure ties are consistently broken
                hql.append(buildOrderClause("log", new String[]{sortField, "id"}, new boolean[]{sortDescending, sortDescending}));
            } else {
                hql.append(buildOrderClause("log", sortField, sortDescending));
            }
        }

        // hqlExtra is appended after any ORDER BY. Callers that need GROUP BY must pass a null
        // sort field and put their own ordering inside hqlExtra, as the transaction type summary
        // does.
        if (StringUtils.isNotEmpty(hqlExtra)) {
            hql.append(' ').append(hqlExtra).append(' ');
        }
        return findQuery(clazz, hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Starts with WHERE 1 = 1 so every optional condition can begin with AND, whichever comes
     * first. Each condition binds a named parameter into params.
     */
    private String createWhereClause(AccountTransactionFilter filter, Map<String, Object> params) {
        StringBuilder where = new StringBuilder();

        where.append("WHERE 1 = 1 ");

        if (filter.getMinDate() != null) {
            where.append(" AND log.transactionDate >= :minDate");
            params.put("minDate", filter.getMinDate());
        }

        if (filter.getMaxDate() != null) {
            where.append(" AND log.transactionDate <= :maxDate");
            params.put("maxDate", filter.getMaxDate());
        }

        if (filter.getAccountId() != null) {
            where.append(" AND log.account.id = :accountId");
            params.put("accountId", filter.getAccountId());
        }

        // A blank transactedBy, including whitespace only, is ignored; otherwise it must match
        // exactly.
        if (StringUtils.isNotBlank(filter.getTransactedBy())) {
            where.append(" AND log.transactedBy = :transactedBy");
            params.put("transactedBy", filter.getTransactedBy());
        }

        if (filter.getGroupName() != null) {
            where.append(" AND g.groupName = :groupName");
            params.put("groupName", filter.getGroupName());
        }

        // A specific account type makes the personal-or-shared restriction redundant, so it is
        // cleared here; a positive user id below sets it back to personal.
        if (filter.getAccountType() != null) {
            where.append(" AND a.accountType = :accountType");
            params.put("accountType", filter.getAccountType());
            filter.setPersonalOrShared(null);
        }

        // Only a positive id adds a condition. A non-null id of zero or less adds none here,
        // though it has already added the user joins.
        if (filter.getUserId() != null && filter.getUserId().longValue() > 0) {
            where.append(" AND u.id = :userId");
            params.put("userId", filter.getUserId());
            filter.setPersonalOrShared(PersonalOrSharedEnum.PERSONAL);
        }

        // The value left after the steps above picks one condition: SHARED limits to the shared
        // account type, and any other value limits to types starting with USER.
        if (filter.getPersonalOrShared() != null) {
            final PersonalOrSharedEnum pos = filter.getPersonalOrShared();
            if (pos == PersonalOrSharedEnum.SHARED) {
                where.append(" AND a.accountType = 'SHARED'");
            } else {
                where.append(" AND a.accountType LIKE 'USER%'");
            }
        }

        if (filter.getPersonalAccountType() != null) {
            where.append(" AND a.accountType = :accountType");
            params.put("accountType", filter.getPersonalAccountType());
        }

        // Builds one parenthesised OR group. For example, users [Ann, bob] give (LOWER(u.userName)
        // LIKE :userName0 OR LOWER(u.userName) LIKE :userName1) with ann and bob bound. The length
        // test puts OR before every term but the first, since the builder holds only "(" before
        // the first term.
        if (filter.getUserList() != null) {
            StringBuilder orClause = new StringBuilder();
            int numUsers = 0;
            orClause.append("(");
            for (String userName : filter.getUserList()) {
                orClause.append(orClause.length() > 1 ? " OR " : "");
                orClause.append("LOWER(u.userName) LIKE :userName").append(numUsers);
                // Names are lowercased to match LOWER on the column; because this is LIKE, any %
                // or _ in a name acts as a wildcard.
                params.put("userName" + numUsers, userName.toLowerCase());
                ++numUsers;
            }
            orClause.append(")");
            appendWhereClause(where, orClause.toString());
        }

        if (filter.getTransactionDirection() != null) {
            // The direction maps onto the boolean credit column: CREDIT binds true, and any other
            // direction binds false.
            boolean isCredit = (filter.getTransactionDirection() == AccountTransactionDirection.CREDIT);
            where.append(" AND log.credit = :isCredit");
            params.put("isCredit", isCredit);
        }

        if (filter.getTransactionType() != null) {
            where.append(" AND log.transactionType = :transType");
            params.put("transType", filter.getTransactionType());
        }

        if (filter.getExtDeviceId() != null && filter.getExtDeviceId().longValue() > 0) {
            where.append(" AND log.extDevice.id = :extDeviceId");
            params.put("extDeviceId", filter.getExtDeviceId());
        }

        if (StringUtils.isNotBlank(filter.getLikeCommentText())) {
            where.append(" AND LOWER(log.comment) like :commentText");
            // The text is trimmed, lowercased and wrapped in % so it matches anywhere in the
            // comment, in any case.
            params.put("commentText", "%" + filter.getLikeCommentText().trim().toLowerCase() + "%");
        }

        // The usage log id alone is not enough. The class check confines the match to web cashier
        // orders, so another usage log type with the same id is not picked up.
        if (filter.getWebcashierOrderId() != null) {
            where.append(" AND log.usageLog.id = :webcashierID");
            params.put("webcashierID", filter.getWebcashierOrderId());
            where.append(" AND log.usageLog.class = :usageLogType ");
            params.put("usageLogType", WebCashierOrder.class);
        }

        return where.toString();
    }

    /**
     * Reshapes the grouped rows into one row per transaction type: [type, credit sum, credit
     * count, debit sum, debit count]. The query orders by type, which keeps the rows of one type
     * next to each other, and the loop relies on that.
     */
    @Override
    public List<Object[]> getTransactionSummaryByTransactionType(AccountTransactionFilter filter) {
        // Every transaction type needs to be represented, so we do _not_ use the OrderBy field and we do _not_
        // pass in the paging parameters because we want the whole result set.
        List<Object[]> oldRows = doFilteredQuery(Object[].class,
                                                 "SELECT log.transactionType, sum(log.amount), log.credit, count(log)",
                                                 filter,
                                                 null,
                                                 false,
                                                 0,
                                                 0,
                                                 " GROUP BY log.transactionType, log.credit ORDER BY log.transactionType, log.credit");
        List<Object[]> newRows = new ArrayList<Object[]>();
        Object[] newRow = new Object[5];
        // For example, (PRINT, 5.0, true, 2) and (PRINT, -12.0, false, 3) become [PRINT, 5.0, 2,
        // -12.0, 3]. A type with only debits keeps nulls in its credit slots.
        for (Object[] oldRow : oldRows) {
            // A new type starts a fresh row. The previous row is saved only if it has a type, so
            // the empty starting row is never added.
            if (newRow[0] != oldRow[0]) {
                if (newRow[0] != null) {
                    newRows.add(newRow);
                }
                newRow = new Object[]{oldRow[0], null, null, null, null};
            }
            if ((Boolean) oldRow[2]) {
                newRow[1] = oldRow[1];
                newRow[2] = oldRow[3];
            } else {
                newRow[3] = oldRow[1];
                newRow[4] = oldRow[3];
            }
        }

        // The loop saves a row only when the next type begins, so the last type is added here;
        // with no input rows nothing is added.
        if (newRow[0] != null) {
            newRows.add(newRow);
        }
        return newRows;
    }

    /**
     * <b>Attention:</b> you have to use "group by" and "order by"
     * in the same direction so postgres only normally works correctly
     *
     * @param filter the filter
     * @return list of object
     */
    @Override
    public List<Object[]> getTransactionSummaryByGroupByUserByTransactionType(AccountTransactionFilter filter) {
        // Groups by group, user, transaction type and credit flag, returning [groupName, userName,
        // fullName, transactionType, credit, sum, count]. Inner joins drop transactions on
        // accounts with no linked user and users in no group. A user in several groups is counted
        // once per group.
        StringBuilder hql = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();

        // must use inner join
        hql.append("SELECT g.groupName, u.userName, u.fullName, log.transactionType, log.credit, sum(log.amount), count(log)");
        hql.append(" FROM ").append(domainClass.getName()).append(" log ");
        hql.append(" INNER JOIN log.account a ");
        hql.append(" INNER JOIN a.userLinks ul ");
        hql.append(" INNER JOIN ul.user u ");
        hql.append(" INNER JOIN u.groupLinks gl ");
        hql.append(" INNER JOIN gl.group g ");

        // The shared where clause may refer to u and g, which always exist here. An extra
        // user-type condition leaves shared accounts out.
        StringBuilder where = new StringBuilder(createWhereClause(filter, params));
        appendWhereClause(where, " a.accountType LIKE 'USER%'");

        // where
        hql.append(where);

        // the group by and order by are in the exact same order so some
        // database system will work
        hql.append(" GROUP BY g.groupName, u.userName, u.fullName, log.transactionType, log.credit ");

        // Group names are ordered case-insensitively, then by user, type and credit flag.
        String order = buildOrderClause("LOWER(g.groupName), u.userName, log.transactionType, log.credit ", null, null, null, false);
        hql.append(order);
        return findQuery(Object[].class, hql.toString(), params, 0, 0);
    }

    /**
     * @param filter the filter
     * @return list of object
     */
    @Override
    public List<Object[]> getDeviceTransactionSummary(AccountTransactionFilter filter) {
        // Sums amounts and counts transactions per external device, returning [displayName,
        // location, sum, count]. Only the date range and device id are taken from the filter,
        // which must not be null because its fields are read directly. Rows are keyed by name and
        // location, so two devices that share both fall into one row.
        StringBuilder hql = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();

        hql.append("SELECT log.extDevice.displayName, log.extDevice.location, sum(log.amount), count(log) ");
        hql.append("FROM ").append(domainClass.getName()).append(" log ");
        hql.append("JOIN log.extDevice ");
        // Transactions with no external device are excluded.
        hql.append("WHERE log.extDevice IS NOT NULL ");

        if (filter.getMinDate() != null) {
            hql.append("AND log.transactionDate >= :minDate ");
            params.put("minDate", filter.getMinDate());
        }

        if (filter.getMaxDate() != null) {
            hql.append("AND log.transactionDate <= :maxDate ");
            params.put("maxDate", filter.getMaxDate());
        }

        if (filter.getExtDeviceId() != null) {
            hql.append("AND log.extDevice.id = :extDeviceId ");
            params.put("extDeviceId", filter.getExtDeviceId());
        }

        hql.append("GROUP BY log.extDevice.displayName, log.extDevice.location");

        return findQuery(Object[].class, hql.toString(), params, 0, 0);

    }


    /**
     * Returns the charge entries for one printer usage log in id order. Only negative amounts
     * count, so credits on the same usage log are left out. The class check stops ids belonging to
     * other usage log types from matching.
     */
    @Override
    public List<AccountTransactionLog> getTransactionsForPrinterUsageCharges(final long usageLogId) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Query for account transaction log entries, selecting the account alongside each entry.
        final String hql =
                "SELECT log, a FROM " + domainClass.getName() +
                        " log JOIN log.account a WHERE log.usageLog.id = :usageLogId AND log.usageLog.class = :usageLogType AND log.amount < 0.0 ORDER BY log.id";

        params.put("usageLogId", usageLogId);
        params.put("usageLogType", PrinterUsageLog.class);
        final List<Object[]> rows = findQuery(Object[].class, hql, params, 0, 0);

        // Just return the account transaction log entry.        
        List<AccountTransactionLog> r = Lists.newArrayListWithCapacity(rows.size());
        // Each row holds the log entry and its account; only the entry is kept.
        for (final Object[] row : rows) {
            r.add((AccountTransactionLog) row[0]);
        }
        return r;
    }    
}
