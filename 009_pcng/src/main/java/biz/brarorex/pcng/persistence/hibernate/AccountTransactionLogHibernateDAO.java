/*
 * Builds HQL queries over account transaction logs and runs them through the base class's
 * findQuery. Listing and counting both go through doFilteredQuery. It joins each log to its
 * account and adds user and group joins only when the filter needs them. It then appends one
 * named-parameter condition per filter field that is set, followed by an optional sort and a
 * trailing clause. The per-type summary reuses that builder with a GROUP BY and pivots its rows,
 * while the device summary and the printer-usage lookup write their own queries.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.AccountTransactionDirection;
import biz.brarorex.pcng.domain.AccountTransactionFilter;
import biz.brarorex.pcng.domain.AccountTransactionLog;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.persistence.AccountTransactionLogDAO;
import biz.brarorex.pcng.persistence.hibernate.types.UsageLogTypeMapperUserType;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AccountTransactionLogHibernateDAO extends HibernateDAOBase implements AccountTransactionLogDAO {

    /**
     * Reuses the filtered query with a count select and no sort, so the count matches the rows
     * findTransactions returns for the same filter; the single count value is then pulled out of
     * the result list.
     */
    public int countTransactions(final AccountTransactionFilter filter) {
        final List result = doFilteredQuery("select count(*)", filter, 0, 0, null, false, null);

        // extract result
        return getCountResultFromList(result);
    }

    public List<AccountTransactionLog> findTransactions(final AccountTransactionFilter filter,
                                                        final int startIndex,
                                                        final int maxResults,
                                                        String sortField,
                                                        boolean sortDescending) {
    
        // With no sort field the newest transactions come first, overriding whatever
        // sortDescending the caller passed.
        if (StringUtils.isBlank(sortField)) {
            sortField = "transactionDate";
            sortDescending = true;
        }

        return doFilteredQuery("select log", filter, startIndex, maxResults, sortField, sortDescending, null);
    }


    /**
     * Builds the HQL text and its parameter map together: each condition added to the text puts
     * its matching named parameter into the map, so the two must stay in step when a filter field
     * is added.
     */
    private List doFilteredQuery(final String selectClause,
                                 AccountTransactionFilter filter,
                                 final int startIndex,
                                 final int maxResults,
                                 String sortField,
                                 final boolean orderDecending, final String hqlExtra) {

        final StringBuilder hql = new StringBuilder();
        final Map<String, Object> params = new HashMap<>();

        // A null filter becomes an empty one so the checks below need no null guards; an empty
        // filter adds no conditions.
        if (filter == null) {
            filter = new AccountTransactionFilter();
        }
        
        hql.append(selectClause);
        hql.append(" FROM ");
        hql.append(getPersistentClass().getName());
        hql.append(" log ");
        hql.append(" JOIN log.account a ");

        // The user join serves both the group join and the user id condition. Either one also sets
        // the filter to personal, which later adds the USER% account type condition; this writes
        // to the caller's filter object.
        if (filter.getGroupName() != null || filter.getUserId() != null) {
            hql.append(" JOIN a.userLinks ul ");
            hql.append(" JOIN ul.user u ");
            filter.setPersonalOrShared(PersonalOrSharedEnum.PERSONAL);
        }

        if (filter.getGroupName() != null) {
            hql.append(" JOIN u.groupLinks gl ");
            hql.append(" JOIN gl.group g ");
        }

        // The always-true condition lets every later condition start with AND.
        hql.append("WHERE 1 = 1 ");

        if (filter.getMinDate() != null) {
            hql.append(" AND log.transactionDate >= :minDate");
            params.put("minDate", filter.getMinDate());
        }

        if (filter.getMaxDate() != null) {
            hql.append(" AND log.transactionDate <= :maxDate");
            params.put("maxDate", filter.getMaxDate());
        }

        if (filter.getAccountId() != null) {
            hql.append(" AND log.account.id = :accountId");
            params.put("accountId", filter.getAccountId());
        }

        if (StringUtils.isNotBlank(filter.getTransactedBy())) {
            hql.append(" AND log.transactedBy = :transactedBy");
            params.put("transactedBy", filter.getTransactedBy());
        }
        
        if (filter.getGroupName() != null) {
            hql.append(" AND g.groupName = :groupName");
            params.put("groupName", filter.getGroupName());
        }

        // An explicit account type replaces the personal/shared condition by clearing it on the
        // filter.
        if (filter.getAccountType() != null) {
            hql.append(" AND a.accountType = :accountType");
            params.put("accountType", filter.getAccountType());
            filter.setPersonalOrShared(null);
        }
        
        // This is checked after the account type, so a user id above zero sets the filter back to
        // personal even when an account type was given. A zero or negative id adds no condition,
        // although the user joins above were still added.
        if (filter.getUserId() != null && filter.getUserId() > 0l) {
            hql.append(" AND u.id = :userId");
            params.put("userId", filter.getUserId());
            filter.setPersonalOrShared(PersonalOrSharedEnum.PERSONAL);
        }
        
        if (filter.getPersonalOrShared() != null) {
            final PersonalOrSharedEnum pos = filter.getPersonalOrShared();

            /*
             * If account type wasn't explicitly stated, but person/share was
             * instead, then filter on that instead
             */
            if (pos == PersonalOrSharedEnum.SHARED) {
                hql.append(" AND a.accountType = 'SHARED'");
            } else {
                // Any value other than SHARED, PERSONAL included, matches account types that start
                // with USER.
                hql.append(" AND a.accountType LIKE 'USER%'");
            }
        }

        if (filter.getTransactionDirection() != null) {
            // The direction enum is reduced to the boolean credit flag stored on each log.
            final boolean isCredit = (filter.getTransactionDirection() == AccountTransactionDirection.CREDIT);
            hql.append(" AND log.credit = :isCredit");
            params.put("isCredit", isCredit);
        }

        if (filter.getTransactionType() != null) {
            hql.append(" AND log.transactionType = :transType");
            params.put("transType", filter.getTransactionType());
        }

        if ((filter.getExtDeviceId() != null) && (filter.getExtDeviceId() > 0l)) {
            hql.append(" AND log.extDevice.id = :extDeviceId");
            params.put("extDeviceId", filter.getExtDeviceId());
        }
        
        if (StringUtils.isNotBlank(filter.getLikeCommentText())) {
            hql.append(" AND LOWER(log.comment) like :commentText");
            // The text is trimmed, lowercased and wrapped in % so it matches anywhere within the
            // lowercased comment; for example "  Refund " becomes %refund%.
            params.put("commentText", "%" + filter.getLikeCommentText().trim().toLowerCase() + "%");
        }
        
        // sort clause
        if (StringUtils.isNotBlank(sortField)) {
            hql.append(' ');
            // transType is accepted as a short alias for the transactionType property.
            if (sortField.equalsIgnoreCase("transType")) {
                sortField = "transactionType";
            }
            
            if (sortField.equalsIgnoreCase("transactionDate")) {
                // Date sorts add the id, in the same direction, as a tie-breaker, so logs with
                // equal dates keep one order across pages.
                hql.append(buildOrderClause("log", new String[]{sortField, "id"}, new boolean[]{orderDecending, orderDecending}));
            } else {
                hql.append(buildOrderClause("log", sortField, orderDecending));
            }
        }

        // The extra clause goes after any sort clause, so a caller passing a GROUP BY gives no
        // sort field and puts its own ORDER BY in the extra text.
        if (StringUtils.isNotEmpty(hqlExtra)) {
            hql.append(' ').append(hqlExtra).append(' ');
        }
        
        return findQuery(hql.toString(), params, startIndex, maxResults);
    }

    public AccountTransactionLog getAccountTransactionById(final long id) {
        return (AccountTransactionLog) getObjectById(id);
    }

    public List<Object[]> getTransactionSummaryByTransactionType(final AccountTransactionFilter filter) {
        
        // Each raw row holds the type, amount sum, credit flag and count, one row per type and
        // direction pair.
        final String select = "SELECT log.transactionType, sum(log.amount), log.credit, count(log)";

        final String extra = " GROUP BY log.transactionType, log.credit ORDER BY log.transactionType, log.credit";
        // Ordering by type and then credit keeps a type's credit and debit rows next to each
        // other, which the merge below relies on.
        final List<Object[]> oldRows = this.doFilteredQuery(select, filter, 0, 0, null, false, extra);

        // Each result row holds:
        // 0 --> transaction type
        // 1 --> credit sum
        // 2 --> credit count
        // 3 --> debit sum
        // 4 --> debit count
        final List<Object[]> newRows = new ArrayList<>();
        Object[] newRow = new Object[5];
        for (final Object [] oldRow : oldRows) {
            // A new output row starts whenever the type differs from the one being built; the
            // initial all-null placeholder is never added because its type is null.
            if (newRow[0] != oldRow[0]) {
                // Then it's a new row.
                // add last one to new rows
                if (newRow[0] != null) {
                    newRows.add(newRow);
                }

                newRow = new Object[] {oldRow[0], null, null, null, null};
            }

            // For example, raw rows (T, 5.0, false, 3) and (T, 10.0, true, 2) merge into (T, 10.0,
            // 2, 5.0, 3); a type with rows in only one direction keeps nulls in the other pair.
            if ((Boolean) oldRow[2]) {
                newRow[1] = oldRow[1];
                newRow[2] = oldRow[3];
            } else {
                newRow[3] = oldRow[1];
                newRow[4] = oldRow[3];
            }
        }

        // add last row to new rows
        if (newRow[0] != null) {
            newRows.add(newRow);
        }

        return newRows;
    }
    
    public void delete(final AccountTransactionLog log) {
        deleteObject(log);
    }
    
    @Override
    public Class<AccountTransactionLog> getPersistentClass() {
        return AccountTransactionLog.class;
    }

    /**
     * Unlike doFilteredQuery, this reads the filter without a null check, so callers must pass
     * one; only its date range and device id are used. Rows hold the device display name,
     * location, amount sum and count for each name and location pair.
     */
    public List<Object[]> getDeviceTransactionSummary(final AccountTransactionFilter filter) {
       
        final StringBuilder hql = new StringBuilder();
        final Map<String, Object> params = new HashMap<>();

        hql.append("SELECT log.extDevice.displayName, log.extDevice.location, sum(log.amount), count(log) ");
        hql.append("FROM ").append(this.getPersistentClass().getName()).append(" log ");
        hql.append("JOIN log.extDevice ");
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

        return this.findQuery(hql.toString(), params, 0, 0);
    }

    /**
     * Returns the negative-amount logs tied to one printer usage log, in ascending id order.
     */
    @SuppressWarnings("unchecked")
    public List<AccountTransactionLog> getTransactionsForPrinterUsageCharges(final long usageLogId) {
        
        final StringBuilder hql = new StringBuilder();
        final Map<String, Object> params = new HashMap<>();

        hql.append("SELECT log, a ");
        hql.append("FROM ").append(this.getPersistentClass().getName()).append(" log ");
        hql.append("JOIN log.account a ");
        hql.append("WHERE log.usageLog.id = :usageLogId ");
        // Matches the usage log's class against the type name the mapper user type gives
        // PrinterUsageLog, so the id is only matched among printer usage logs.
        hql.append("AND log.usageLog.class = :usageLogType ");
        // Only logs with negative amounts are kept.
        hql.append("AND log.amount < 0.0 ");
        hql.append("ORDER BY log.id");

        params.put("usageLogId", usageLogId);
        params.put("usageLogType", UsageLogTypeMapperUserType.typeNameFromClass(PrinterUsageLog.class));

        List<Object []> rows = this.findQuery(hql.toString(), params, 0, 0);

        List<AccountTransactionLog> r = Lists.newArrayListWithCapacity(rows.size());
        // Each row is (log, account), and only the log is returned.
        for (Object [] row : rows) {
            r.add((AccountTransactionLog) row[0]);
        }
        return r;
    }
}
