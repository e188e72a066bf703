/*
 * Reads and writes per-user, per-day network usage records using HQL assembled as strings. Most
 * read paths go through doFilteredQuery, which joins each log to its user, optionally joins the
 * user's groups, adds filter conditions from createWhereClause, and then appends ordering and any
 * caller-supplied tail such as GROUP BY. Sort field names from callers are translated into HQL
 * expressions through replacement maps: one for row-level listings and one built on aggregate sums
 * for grouped summaries. appendUsageData merges incoming usage into the stored record for the same
 * user and day, or creates one when none exists.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.NetUsageLog;
import biz.brarorex.pcng.domain.NetUsageLogFilter;
import biz.brarorex.pcng.domain.reports.NetUsageSummaryStatistics;
import biz.brarorex.pcng.persistence.NetUsageLogDAO;
import biz.brarorex.pcng.util.DateTimeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Repository;

@Repository("netUsageLogDAO")
public class NetUsageLogHibernateDAO extends HibernateDAOBase<NetUsageLog> implements NetUsageLogDAO {
    /**
     * Used only for debug output of the generated HQL and of merge decisions.
     */
    private static final Log logger = LogFactory.getLog(NetUsageLogHibernateDAO.class);

    /**
     * Hands the entity class to the base DAO; getPersistentClass below returns the same class.
     */
    public NetUsageLogHibernateDAO() {
        super(NetUsageLog.class);
    }

    /**
     * Builds and runs one query shaped as "<select> FROM NetUsageLog log JOIN log.usedByUser u
     * [group joins] [WHERE] [ORDER BY] [extra]". The aliases log, u, gl and g are shared with the
     * select clauses, createWhereClause and the replacement maps, so renaming one means changing
     * all of them. Sorting is appended before hqlExtra, so callers that group must pass a null
     * sortField and put their own ORDER BY after the GROUP BY inside hqlExtra.
     */
    private List doFilteredQuery(String selectClause, NetUsageLogFilter filter, int startIndex, int maxResults, String sortField, boolean sortDescending, String hqlExtra) {
        StringBuilder hql = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();

        hql.append(selectClause);
        hql.append(" FROM ").append(getPersistentClass().getName()).append(" log");
        hql.append(" JOIN log.usedByUser u");

        // The group joins are added under the same condition that makes createWhereClause
        // reference g, so the alias is defined whenever it is used.
        if (filter != null && filter.getGroupName() != null) {
            hql.append(" JOIN u.groupLinks gl ");
            hql.append(" JOIN gl.group g ");
        }

        hql.append(createWhereClause(filter, params));

        if (StringUtils.isNotEmpty(sortField)) {
            // A fresh map is built on each call, so adding userName here never leaks into other
            // queries.
            Map<String, String[]> replacements = getNetLogsFieldReplacements();
            replacements.put("userName", new String[]{"u.userName"});

            hql.append(buildOrderClause(null, sortField, replacements, null, sortDescending));
        }


        // The tail is padded with spaces so it cannot run into the previous clause.
        if (StringUtils.isNotEmpty(hqlExtra)) {
            hql.append(' ').append(hqlExtra).append(' ');

        }

        if (logger.isDebugEnabled()) {
            logger.debug("HQL: " + hql.toString());
        }

        // Each row is a single value when the select has one expression, as with count(*), and an
        // Object[] when it has several.
        return findQuery(Object.class, hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Adds one condition for each non-null filter field and binds its value into params under the
     * matching name. A null filter is replaced by a new one so the checks below need no null
     * tests.
     */
    private String createWhereClause(NetUsageLogFilter filter, Map<String, Object> params) {
        StringBuilder where = new StringBuilder();
        if (filter == null) {
            filter = new NetUsageLogFilter();
        }

        if (filter.getLikeUser() != null) {
            appendWhereClause(where, "u.userName LIKE :user");
            // The search text is lowercased before binding, while the column is compared as
            // stored; any wildcards must come from the caller.
            params.put("user", filter.getLikeUser().toLowerCase());
        }

        if (filter.getMinDate() != null) {
            appendWhereClause(where, "log.usageDate >= :minDate");
            // The lower bound goes through truncateTime and the upper bound through
            // getLastSecondOfDay before the inclusive >= and <= comparisons.
            params.put("minDate", DateTimeUtils.truncateTime(filter.getMinDate()));
        }

        if (filter.getMaxDate() != null) {
            appendWhereClause(where, "log.usageDate <= :maxDate");
            params.put("maxDate", DateTimeUtils.getLastSecondOfDay(filter.getMaxDate()));
        }

        if (filter.getGroupName() != null) {
            appendWhereClause(where, "g.groupName = :groupName");
            params.put("groupName", filter.getGroupName());
        }

        return where.toString();
    }

    /**
     * Maps sortable field names to row-level HQL expressions for listing individual logs; for
     * example, "megabytesReceivedExCached" sorts by log.megabytesReceived -
     * log.cachedMegabytesReceived.
     */
    private Map<String, String[]> getNetLogsFieldReplacements() {
        Map<String, String[]> replacements = new HashMap<String, String[]>();

        replacements.put("usageDay", new String[]{"log.usageDay"});
        replacements.put("usageCost", new String[]{"log.usageCost"});
        replacements.put("hoursUsed", new String[]{"log.hoursUsed"});
        replacements.put("megabytesReceived", new String[]{"log.megabytesReceived"});
        replacements.put("megabytesReceivedExCached", new String[]{"log.megabytesReceived - log.cachedMegabytesReceived"});
        replacements.put("cachedMegabytesReceived", new String[]{"log.cachedMegabytesReceived"});
        replacements.put("megabytesSent", new String[]{"log.megabytesSent"});

        return replacements;
    }


    /**
     * Maps the same field names to aggregate expressions for grouped queries, where ordering must
     * use sums; for example, "hoursUsed" sorts by sum(log.hoursUsed). Callers add their own group
     * key, such as usageDay or userName.
     */
    private Map<String, String[]> getNetSummaryFieldReplacements() {
        Map<String, String[]> replacements = new HashMap<String, String[]>();

        replacements.put("megabytesReceivedExCached", new String[]{"sum(log.megabytesReceived) - sum(log.cachedMegabytesReceived)"});
        replacements.put("usageCost", new String[]{"sum(log.usageCost)"});
        replacements.put("hoursUsed", new String[]{"sum(log.hoursUsed)"});
        replacements.put("megabytesReceived", new String[]{"sum(log.megabytesReceived)"});
        replacements.put("megabytesSent", new String[]{"sum(log.megabytesSent)"});
        replacements.put("cachedMegabytesReceived", new String[]{"sum(log.cachedMegabytesReceived)"});

        return replacements;
    }


    public int countNetLogs(NetUsageLogFilter filter) {
        // Runs the filtered query with a count(*) select and no sort or tail, then reduces the
        // single-row result to an int.
        return getCountResultFromList(doFilteredQuery("select count(*)", filter, 0, 0, null, false, null));
    }

    /**
     * Merges log into the stored record with the same user name and usageDay, or saves log itself
     * when none exists, and returns whichever entity was persisted. log.getUsedByUser() must be
     * non-null.
     */
    public NetUsageLog appendUsageData(NetUsageLog log) {
        Map<String, Object> params = new HashMap<String, Object>();
        StringBuilder hql = new StringBuilder();

        hql.append("SELECT log FROM ");
        hql.append(getPersistentClass().getName());
        hql.append(" log");
        hql.append(" JOIN log.usedByUser u");

        StringBuilder where = new StringBuilder();

        appendWhereClause(where, "u.userName = :user");
        params.put("user", log.getUsedByUser().getUserName());

        appendWhereClause(where, "log.usageDay = :usageDay");
        params.put("usageDay", log.getUsageDay());

        hql.append(where);

        // At most one row is fetched, so only the first match is merged.
        List<NetUsageLog> l = findQuery(hql.toString(), params, 0, 1);

        NetUsageLog ret;

        if (l == null || l.size() == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Creating new net use log entry. Log: " + log);
            }

            save(log);

            ret = log;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Appending existing net use log entry. Log: " + log);
            }

            NetUsageLog existingLog = this.getSingleObject(l);

            // Counters are added together: an existing 2.5 hours plus an incoming 1.0 gives 3.5.
            // usageDate is replaced rather than added, taking the incoming value.
            existingLog.setUsageCost(existingLog.getUsageCost() + log.getUsageCost());
            existingLog.setHoursUsed(existingLog.getHoursUsed() + log.getHoursUsed());
            existingLog.setMegabytesReceived(existingLog.getMegabytesReceived() + log.getMegabytesReceived());
            existingLog.setMegabytesSent(existingLog.getMegabytesSent() + log.getMegabytesSent());
            existingLog.setCachedMegabytesReceived(existingLog.getCachedMegabytesReceived() + log.getCachedMegabytesReceived());
            existingLog.setUsageDate(log.getUsageDate());

            save(existingLog);

            ret = existingLog;
        }

        return ret;
    }


    /**
     * Each row holds the log entity and its user, from the two-item select.
     */
    public List<Object[]> getNetLogs(NetUsageLogFilter filter, int startIndex, int maxResults, String sortField, boolean sortDescending) {
        return doFilteredQuery("SELECT log, u", filter, startIndex, maxResults, sortField, sortDescending, null);

    }


    public List<Object[]> getNetSummaryByDay(NetUsageLogFilter filter, int startIndex, int maxResults, String sortField, boolean sortDescending) {
        String select = "SELECT log.usageDay, sum(log.usageCost), sum(log.hoursUsed), sum(log.megabytesReceived),sum(log.megabytesSent), sum(log.cachedMegabytesReceived)";

        Map<String, String[]> replacements = getNetSummaryFieldReplacements();
        replacements.put("usageDay", new String[]{"log.usageDay"});

        // Ordering defaults to log.usageDay when sortField does not resolve. It goes into hqlExtra
        // after GROUP BY, which is why null is passed as sortField below.
        String order = buildOrderClause(null, sortField, replacements, "log.usageDay", sortDescending);

        return doFilteredQuery("SELECT log.usageDay, sum(log.usageCost), sum(log.hoursUsed), sum(log.megabytesReceived),sum(log.megabytesSent), sum(log.cachedMegabytesReceived)",
                filter,
                startIndex,
                maxResults,
                null,
                sortDescending,
                "GROUP BY log.usageDay" + order);

    }

    public List<Object[]> getNetSummaryByUser(NetUsageLogFilter filter, int startIndex, int maxResults, String sortField, boolean sortDescending) {
        String select = "SELECT u.userName, u.fullName, sum(log.usageCost), sum(log.hoursUsed), sum(log.megabytesReceived), sum(log.megabytesSent), sum(log.cachedMegabytesReceived), count(log)";

        Map<String, String[]> replacements = getNetSummaryFieldReplacements();
        replacements.put("userName", new String[]{"u.userName"});

        // Ordering defaults to user name; the group key includes fullName because that column is
        // also selected.
        String order = buildOrderClause(null, sortField, replacements, "u.userName", sortDescending);

        return doFilteredQuery("SELECT u.userName, u.fullName, sum(log.usageCost), sum(log.hoursUsed), sum(log.megabytesReceived), sum(log.megabytesSent), sum(log.cachedMegabytesReceived), count(log)",
                filter,
                startIndex,
                maxResults,
                null,
                sortDescending,
                "GROUP BY u.userName, u.fullName" + order);

    }

    /**
     * Builds its own query because the group joins are always needed here. With inner joins, a
     * user in two groups contributes each of their logs to both groups' sums and counts, and users
     * with no group are left out.
     */
    public List<Object[]> getNetSummaryByGroup(NetUsageLogFilter filter, int startIndex, int maxResults, String sortField, boolean sortDescending) {
        StringBuilder hql = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();

        hql.append("SELECT g.groupName, sum(log.usageCost), sum(log.hoursUsed), sum(log.megabytesReceived), sum(log.megabytesSent), sum(log.cachedMegabytesReceived), count(log)");
        hql.append(" FROM ").append(NetUsageLog.class.getName()).append(" log");
        hql.append(" INNER JOIN log.usedByUser u");
        hql.append(" INNER JOIN u.groupLinks gl ");
        hql.append(" INNER JOIN gl.group g ");

        hql.append(createWhereClause(filter, params));
        // ORDER BY is appended after GROUP BY, as HQL requires.
        hql.append(" GROUP BY g.groupName");

        if (logger.isDebugEnabled()) {
            logger.debug("HQL: " + hql.toString());
        }

        Map<String, String[]> replacements = getNetSummaryFieldReplacements();
        replacements.put("groupName", new String[]{"g.groupName"});

        hql.append(buildOrderClause(null, sortField, replacements, "g.groupName", sortDescending));

        return findQuery(Object[].class, hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Computes averages and totals over all logs matching filter in one aggregate query, then
     * counts distinct users in a second query. Returns null when nothing matches.
     */
    public NetUsageSummaryStatistics getNetLogsDetailedSummary(NetUsageLogFilter filter) {
        NetUsageSummaryStatistics stats = new NetUsageSummaryStatistics();

        String selectStats = "SELECT avg(log.usageCost), avg(log.hoursUsed), avg(log.megabytesReceived), avg(log.cachedMegabytesReceived), avg(log.megabytesSent), sum(log.usageCost), sum(log.megabytesReceived), sum(log.cachedMegabytesReceived), sum(log.megabytesSent)";

        // An aggregate without grouping yields one row whose columns follow the select order: five
        // averages at indexes 0 to 4 and four sums at 5 to 8.
        List results = doFilteredQuery("SELECT avg(log.usageCost), avg(log.hoursUsed), avg(log.megabytesReceived), avg(log.cachedMegabytesReceived), avg(log.megabytesSent), sum(log.usageCost), sum(log.megabytesReceived), sum(log.cachedMegabytesReceived), sum(log.megabytesSent)", filter, -1, -1, null, true, null);

        Object result[] = null;
        if (results.size() == 1) {
            result = (Object[]) results.get(0);
        }

        // With no matching logs the aggregate row still comes back, but avg over no rows is null,
        // so a null result[0] is treated as no matches.
        if (result != null && result[0] != null) {
            stats.setAverageCostPerUser((Double) result[0]);
            stats.setAverageHoursPerUser((Double) result[1]);
            stats.setAverageRecievedMegabytesPerUser((Double) result[2]);
            stats.setAverageRecievedCachedMegabytesPerUser((Double) result[3]);
            stats.setAverageSentMegabytesPerUser((Double) result[4]);
            stats.setTotalCost((Double) result[5]);
            stats.setTotalReceivedMegabytes((Double) result[6]);
            stats.setTotalReceivedCachedMegabytes((Double) result[7]);
            stats.setTotalSentMegabytes((Double) result[8]);

            String selectActiveUsers = "SELECT count(distinct u)";

            // Uses the same filter and joins as the first query, so active users are those with at
            // least one matching log.
            results = doFilteredQuery(selectActiveUsers, filter, -1, -1, null, true, null);
            if (results.size() == 1) {
                // If extracting the count fails, the error is only logged at debug level and
                // totalActiveUsers is left unset, while the other statistics are still returned.
                try {
                    stats.setTotalActiveUsers((Integer) results.get(0));
                } catch (Exception e) {
                    logger.debug("error extracting active users", e);
                }

            }
        } else {
            logger.debug("query return no matches");
            return null;
        }


        return stats;

    }

    /**
     * Supplies the entity name used in the FROM clauses above.
     */
    public Class<NetUsageLog> getPersistentClass() {
        return NetUsageLog.class;
    }
}
