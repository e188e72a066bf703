/*
 * Declares the queries over net usage rows on top of the generic DAO operations: a filtered count,
 * an append, four paged and sortable listings, and one summary.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.NetUsageLog;
import biz.brarorex.pcng.domain.NetUsageLogFilter;
import biz.brarorex.pcng.domain.reports.NetUsageSummaryStatistics;

import java.util.List;

/**
 * DAO for net usage logs: one row per user per usage day, and the filtered log and summary queries.
 */
public interface NetUsageLogDAO extends DAO<NetUsageLog> {

    int countNetLogs(NetUsageLogFilter filter);

    NetUsageLog appendUsageData(NetUsageLog log);

    /**
     * startIndex and maxResults select the page, and sortField and sortDescending set the order;
     * each row is an untyped Object[] of columns.
     */
    List<Object[]> getNetLogs(NetUsageLogFilter filter, int startIndex, int maxResults, String sortField, boolean sortDescending);

    List<Object[]> getNetSummaryByDay(NetUsageLogFilter filter, int startIndex, int maxResults, String sortField, boolean sortDescending);

    List<Object[]> getNetSummaryByUser(NetUsageLogFilter filter, int startIndex, int maxResults, String sortField, boolean sortDescending);

    List<Object[]> getNetSummaryByGroup(NetUsageLogFilter filter, int startIndex, int maxResults, String sortField, boolean sortDescending);

    /**
     * Unlike the listings above, it takes no paging or sort arguments.
     */
    NetUsageSummaryStatistics getNetLogsDetailedSummary(NetUsageLogFilter filter);
}
