/*
 * Defines the persistence contract for print usage log records, extending the generic filterable
 * DAO with PrinterUsageLogFilter as its criteria type. Most queries share one shape: an optional
 * filter, an optional sort column, a direction flag, and a first-row offset with a row cap,
 * returning untyped Object[] rows for reporting. A smaller set returns whole PrinterUsageLog
 * entities, single scalar aggregates or a typed statistics object instead. Three void methods
 * change stored data: linking a queue's logs to a printer, recording archive status and renaming a
 * log's document.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.PrintQueue;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.reports.PrinterUsageSummaryStatistics;
import biz.brarorex.pcng.service.ArchiveManager;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

public interface PrinterUsageLogDAO extends FilterableDAO<PrinterUsageLog, PrinterUsageLogFilter> {

    /**
     * Base print log listing: filter and orderBy may be null while the other arguments must be
     * supplied, and each row is an Object[] whose column order callers must know, since the array
     * carries no field names.
     */
    List<Object[]> getPrintLogs(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    /**
     * Takes the same arguments as getPrintLogs but hands rows back through an Iterator instead of
     * a List, so a caller walks them in sequence rather than indexing.
     */
    Iterator<Object[]> getPrintLogsAsIterator(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    @Nullable
    PrinterUsageLog getByJobUid(String printJobUid);
    List<?> getCustomSharedAccountPrintLogsForSouzaCescon(@Nullable PrinterUsageLogFilter filter, String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getHoldReleasePaperSavingTotalSummary(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    /**
     * The day and hour groupings take only a filter, with no sort or paging arguments, so the
     * whole grouped result comes back in one list.
     */
    List<Object[]> getPrintLogsSummaryGroupedByDay(@Nullable PrinterUsageLogFilter filter);
    List<Object[]> getPrintLogsSummaryGroupedByHour(@Nullable PrinterUsageLogFilter filter);
    @Nullable
    PrinterUsageSummaryStatistics getPrintLogsDetailedSummary(@Nullable PrinterUsageLogFilter filter);
    @Nullable
    List<Object[]> getPrintLogsSummaryForPaperCutGrows(@Nullable PrinterUsageLogFilter filter);
    List<Object[]> getPrintUsageLogsByAccount(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageLogsByAccountByParentAccount(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageLogsByAccountByPrinter(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageLogsByAccountByUser(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageLogsByGroup(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageLogsByGroupByPrinter(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageLogsByGroupByUser(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageLogsByPrinter(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageLogsByUser(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    @Nullable
    PrinterUsageLog getMostRecentLogForPrinterWithId(PrintQueue printProvider, String printerId, Date excludeDate);
    /**
     * Returns a primitive int, so an empty selection cannot be signalled by null.
     */
    int getPrintLogsTotalPageSummary(@Nullable PrinterUsageLogFilter filter);
    /**
     * Likewise a primitive double, so no null result is possible; what it yields when nothing
     * matches is decided by the implementation.
     */
    double getPrintLogsAvgPagesPerDoc(@Nullable PrinterUsageLogFilter filter);
    /**
     * From here through getPrintUsageSummaryByJobType every query takes the shared five arguments
     * and returns Object[] rows; each split, by job type, paper area, department, office, printer
     * group, physical printer id and so on, is a separate method rather than a parameter.
     */
    List<Object[]> getPrintUsageSummaryByPrinter(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByPhysicalPrinterID(@Nullable PrinterUsageLogFilter filter,
            @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByPrinterGroup(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByPrinterGroupByJobType(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByPrinterGroupByPrinter(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageRatiosByPrinter(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByPrinterByPaperArea(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByAccountByPaperArea(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByPrinterByUser(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByPrinterByUserByJobType(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByUserByPrinter(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByPrinterByJobType(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByUser(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    /**
     * The PrintAndCopy variants sit beside the print-only summaries with identical signatures; the
     * choice between them is made purely by method name, as no parameter selects the job kinds.
     */
    List<Object[]> getPrintAndCopyUsageSummaryByUser(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintAndCopyUsageSummary(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintAndCopyUsageSummaryByDepartment(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintAndCopyUsageSummaryByOffice(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getJobTypeUsageSummaryByDevice(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByDepartment(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByDepartmentByJobType(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByOffice(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByOfficeByJobType(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByUserByJobType(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByAccount(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintAndCopyUsageSummaryByAccount(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintAndCopyUsageSummaryByAccountByParentAccount(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageRatiosByAccount(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByAccountByJobType(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByAccountByParentAccount(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByAccountByParentAccountByJobType(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByAccountByPrinter(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByAccountByPrinterByJobType(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByAccountByUser(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByAccountByUserByJobType(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByGroup(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintAndCopyUsageSummaryByGroup(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageRatiosByGroup(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByGroupByPrinter(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByGroupByPrinterByJobType(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByGroupByUser(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByGroupByUserByJobType(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByGroupByAccount(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByGroupByJobType(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    List<Object[]> getPrintUsageSummaryByJobType(@Nullable PrinterUsageLogFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
    /**
     * Writes rather than reads: it takes raw long ids instead of PrintQueue or printer entities,
     * so callers must already hold both ids, and it returns nothing to report how many logs
     * changed.
     */
    void associateLogsOfQueueToPrinter(long printQueueId, long printerId);
    /**
     * Returns whole entities for a date range with no paging argument, so every match lands in one
     * list; both dates must be non-null under the package default.
     */
    List<PrinterUsageLog> getPrinterUsageLogsByDate(Date startDate, Date endDate);
    /**
     * Takes sortDescending where the other queries take ascending, so a boolean reused across both
     * needs negating; its filter, unlike getPrintLogs', must not be null.
     */
    List<PrinterUsageLog> getPrinterUsageLogsByFilter(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending, int startIndex, int maxResults);
    /**
     * Keyed by a uuid string, with the new state carried by ArchiveManager.ArchiveInfo, a type
     * nested in the service layer, so this persistence interface depends on that service class.
     */
    void updateArchiveStatusByUUID(String uuid, ArchiveManager.ArchiveInfo archiveInfo);
    /**
     * Like updateArchiveStatusByUUID it locates the log by a uid string; neither argument may be
     * null under the package default.
     */
    void updateUsageLogDocumentNameByUid(String uuid, String docName);
}
