/*
 * Serves as the service layer for printer usage logs: nearly every method passes its arguments
 * unchanged to the PrinterUsageLogDAO and returns whatever the DAO gives back, so filtering,
 * sorting, paging and aggregation all happen in the DAO. Two methods add behaviour of their own.
 * Saving a log also publishes a data export event through Spring's ApplicationEventPublisher. The
 * scan query rewrites the caller's filter before querying. No method checks its collaborators for
 * null, so the DAO must be set before any call, and the publisher must be set before savePrintLog.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.reports.PrinterUsageSummaryStatistics;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.service.dataexport.DataExportEventHandler;
import biz.brarorex.pcng.service.dataexport.DataExportEvents;

import com.papercut.server.lang.PrintJobType;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Holds no per-call state; the only shared state is the injected collaborators, which the setters
 * write and the methods only read, so concurrent callers share one DAO and one publisher.
 */
public class UsageLogManagerImpl implements UsageLogManager {
    /**
     * Static and shared by all instances; its only use is one debug-level message in the save
     * path, so it stays silent unless debug logging is enabled for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(UsageLogManagerImpl.class);

    /**
     * Every method reaches this DAO through getPrinterUsageLogDAO rather than directly. It stays
     * null until setPrinterUsageLogDAO runs, and any query made before then fails with a
     * NullPointerException at the first DAO call.
     */
    private PrinterUsageLogDAO _printerUsageLogDAO;

    /**
     * Spring's event publisher, which savePrintLog uses to announce each saved log to listeners
     * registered in the application context.
     */
    private ApplicationEventPublisher applicationEventPublisher;
    private DataExportEventHandler dataExportEventHandler;

    /**
     * Persists the log and then announces it. The event wraps the same PrinterUsageLog instance
     * that was handed to save, so listeners see that object in whatever state save left it.
     */
    @Override
    public void savePrintLog(PrinterUsageLog printerLog) {
        // Saving comes first on purpose: if the DAO throws, the method exits before the event is
        // built, so no export event is published for a log that failed to save.
        getPrinterUsageLogDAO().save(printerLog);

        // Publishing the data export event must never make saving the log fail
        DataExportEventHandler.neverThrow(() -> {
            logger.debug("Data export: called from UsageLogManagerImpl");
            // Spring's publisher delivers events synchronously in the calling thread by default,
            // so listener work runs inside this save call unless the listeners are made
            // asynchronous.
            applicationEventPublisher.publishEvent(
                        DataExportEvents.PrinterUsageLogEvent.using(printerLog));
        }, null);
    }

    /**
     * Counts the logs the filter matches with no paging arguments, so the number covers every
     * matching row, not one page; callers can pair it with getPrintLogs to size pages.
     */
    @Override
    public int countPrintLogs(PrinterUsageLogFilter filter) {
        return getPrinterUsageLogDAO().count(filter);
    }

    /**
     * Package-private accessor that every query uses instead of the field. A subclass in the same
     * package can override it to supply a different DAO without touching any of the query methods.
     */
    PrinterUsageLogDAO getPrinterUsageLogDAO() {
        return _printerUsageLogDAO;
    }

    /**
     * Looks up one log by its numeric id; whatever the DAO's findById returns for an unknown id is
     * passed back untouched.
     */
    @Override
    public PrinterUsageLog getPrintLogById(long id) {
        return getPrinterUsageLogDAO().findById(id);
    }

    /**
     * Looks up by job UID string rather than database id; the string reaches the DAO as given,
     * with no trimming, validation or null check in this layer.
     */
    @Override
    public PrinterUsageLog getPrintLogByJobUid(String jobUid) {
        return getPrinterUsageLogDAO().getByJobUid(jobUid);
    }

    @Override
    public List<Object[]> getPrintLogs(PrinterUsageLogFilter filter, String sortField, boolean sortDescending,
                                       int startIndex, int maxResults) {
        return getPrinterUsageLogDAO()
                .getPrintLogs(filter, sortField, sortDescending, startIndex, maxResults);
    }

    /**
     * Takes the same arguments as getPrintLogs but returns an Iterator, so a caller can step
     * through rows one at a time instead of holding a full List. Here sortField may be null.
     */
    @Override
    public Iterator<Object[]> getPrintLogsAsIterator(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                     int startIndex, int maxResults) {
        return getPrinterUsageLogDAO()
                .getPrintLogsAsIterator(filter, sortField, sortDescending, startIndex, maxResults);
    }

    /**
     * Declared to return List<?> rather than List<Object[]>, so callers must cast each element to
     * whatever type the DAO's query produces.
     */
    @Override
    public List<?> getCustomSharedAccountPrintLogsForSouzaCescon(PrinterUsageLogFilter filter, String sortField, boolean sortDescending,
                                                                 int startIndex, int maxResults) {
        return getPrinterUsageLogDAO()
                .getCustomSharedAccountPrintLogsForSouzaCescon(filter, sortField, sortDescending, startIndex, maxResults);
    }

    /**
     * Rows come back as untyped Object[] arrays, so their column order is fixed only by the DAO's
     * query, and every reader of these rows depends on that order.
     */
    @Override
    public List<Object[]> getHoldReleasePaperSavingTotalSummary(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                                int startIndex, int maxResults) {
        return getPrinterUsageLogDAO()
                .getHoldReleasePaperSavingTotalSummary(filter, sortField, sortDescending, startIndex, maxResults);
    }

    /**
     * Average pages per document over the filtered logs, returned as a double. The value returned
     * when no log matches is whatever the DAO yields, because no guard is applied here.
     */
    @Override
    public double getPrintLogsAvgPagesPerDoc(PrinterUsageLogFilter filter) {
        return getPrinterUsageLogDAO().getPrintLogsAvgPagesPerDoc(filter);
    }

    @Override
    @Nullable
    public PrinterUsageSummaryStatistics getPrintLogsDetailedSummary(PrinterUsageLogFilter filter) {
        return getPrinterUsageLogDAO().getPrintLogsDetailedSummary(filter);
    }

    /**
     * Takes only a filter, with no sort or paging arguments, so the DAO alone decides the row
     * order and how many rows come back.
     */
    @Override
    public List<Object[]> getPrintLogsSummaryGroupedByDay(PrinterUsageLogFilter filter) {
        return getPrinterUsageLogDAO().getPrintLogsSummaryGroupedByDay(filter);
    }

    /**
     * Like the per-day summary, this has no sort or paging arguments, so row order and row count
     * are left entirely to the DAO.
     */
    @Override
    public List<Object[]> getPrintLogsSummaryGroupedByHour(PrinterUsageLogFilter filter) {
        return getPrinterUsageLogDAO().getPrintLogsSummaryGroupedByHour(filter);
    }

    /**
     * Returns the total as an int, unlike the double returned for the per-document average above.
     */
    @Override
    public int getPrintLogsTotalPageSummary(PrinterUsageLogFilter filter) {
        return getPrinterUsageLogDAO().getPrintLogsTotalPageSummary(filter);
    }

    /**
     * From here on, report methods share one shape: a filter, a nullable sort field, a direction
     * flag, a start index and a maximum row count, all passed straight to the DAO method of the
     * same name. Nothing here checks that startIndex or maxResults are non-negative, so
     * out-of-range or empty pages are handled entirely by the DAO.
     */
    @Override
    public List<Object[]> getPrintUsageLogsByAccount(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                     int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageLogsByAccount(filter, sortField,
                sortDescending, startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageLogsByAccountByParentAccount(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                                    int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageLogsByAccountByParentAccount(filter, sortField,
                sortDescending, startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageLogsByAccountByPrinter(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                              int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageLogsByAccountByPrinter(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageLogsByAccountByUser(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                           int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageLogsByAccountByUser(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    /**
     * The group reports follow the same pass-through pattern: the filter object goes to the DAO as
     * given, and nothing in this class adds, removes or reorders rows.
     */
    @Override
    public List<Object[]> getPrintUsageLogsByGroup(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                   int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageLogsByGroup(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageLogsByGroupByPrinter(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                            int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageLogsByGroupByPrinter(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageLogsByGroupByUser(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                         int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageLogsByGroupByUser(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageLogsByPrinter(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                     int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageLogsByPrinter(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByPrinterByPaperArea(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                                   int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByPrinterByPaperArea(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByAccountByPaperArea(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                                   int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByAccountByPaperArea(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageLogsByUser(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                  int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageLogsByUser(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByAccount(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                        int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByAccount(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    /**
     * No job-type restriction is added here, unlike getScanUsageLogsByFilter; whatever job types
     * the filter holds reach the DAO as they are.
     */
    @Override
    public List<Object[]> getPrintAndCopyUsageSummaryByAccount(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                        int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintAndCopyUsageSummaryByAccount(filter, sortField, sortDescending,
            startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintAndCopyUsageSummaryByAccountByParentAccount(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                                              int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintAndCopyUsageSummaryByAccountByParentAccount(filter, sortField, sortDescending,
            startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageRatiosByAccount(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                       int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageRatiosByAccount(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    /**
     * The job-type variants take the same five arguments as their plain counterparts. This layer
     * does not touch the filter's job types, so any split by job type comes from the DAO query.
     */
    @Override
    public List<Object[]> getPrintUsageSummaryByAccountByJobType(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                                 int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByAccountByJobType(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByAccountByParentAccount(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                                       int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByAccountByParentAccount(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByAccountByParentAccountByJobType(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                                                int startIndex, int maxResults) {
        return getPrinterUsageLogDAO()
                .getPrintUsageSummaryByAccountByParentAccountByJobType(filter, sortField, sortDescending,
                    startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByAccountByPrinter(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                                 int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByAccountByPrinter(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByAccountByPrinterByJobType(PrinterUsageLogFilter filter,
                                                                          @Nullable String sortField, boolean sortDescending,
                                                                          int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByAccountByPrinterByJobType(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByAccountByUser(PrinterUsageLogFilter filter,
                                                              @Nullable String sortField, boolean sortDescending,
                                                              int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByAccountByUser(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByAccountByUserByJobType(PrinterUsageLogFilter filter,
                                                                       @Nullable String sortField, boolean sortDescending,
                                                                       int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByAccountByUserByJobType(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByGroup(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                      int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByGroup(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintAndCopyUsageSummaryByGroup(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                             int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintAndCopyUsageSummaryByGroup(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    /**
     * Has the same pass-through shape and the same Object[] row type as the other group reports,
     * so its columns are defined by the DAO query alone.
     */
    @Override
    public List<Object []> getPrintUsageRatiosByGroup(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                      int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageRatiosByGroup(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByGroupByJobType(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                               int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByGroupByJobType(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByGroupByPrinter(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                               int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByGroupByPrinter(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByGroupByPrinterByJobType(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                                        int startIndex, int maxResults) {
        return getPrinterUsageLogDAO()
                .getPrintUsageSummaryByGroupByPrinterByJobType(filter, sortField, sortDescending,
                    startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByGroupByUser(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                            int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByGroupByUser(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByGroupByUserByJobType(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                                     int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByGroupByUserByJobType(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByGroupByAccount(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                               int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByGroupByAccount(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByJobType(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                        int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByJobType(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByPrinter(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                        int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByPrinter(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    /**
     * Forwards every argument untouched; any translation from a physical printer ID is the DAO's
     * concern.
     */
    @Override
    public List<Object[]> getPrintUsageSummaryByPhysicalPrinterID(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                                  int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByPhysicalPrinterID(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByPrinterGroup(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                             int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByPrinterGroup(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByPrinterGroupByJobType(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                                      int startIndex, int maxResults) {
        return getPrinterUsageLogDAO()
                .getPrintUsageSummaryByPrinterGroupByJobType(filter, sortField, sortDescending,
                    startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByPrinterGroupByPrinter(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                                      int startIndex, int maxResults) {
        return getPrinterUsageLogDAO()
                .getPrintUsageSummaryByPrinterGroupByPrinter(filter, sortField, sortDescending,
                    startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageRatiosByPrinter(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                       int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageRatiosByPrinter(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByPrinterByUser(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                              int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByPrinterByUser(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByPrinterByUserByJobType(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                                       int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByPrinterByUserByJobType(filter, sortField, sortDescending,
            startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByUserByPrinter(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                              int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByUserByPrinter(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    /**
     * Unlike its neighbours, this takes only a filter, which may be null, and forwards it to a DAO
     * method whose name differs from this one. Any handling of a null filter therefore lives in
     * the DAO.
     */
    @Override
    public List<Object[]> getPrintUsageSummaryForPaperCutGrows(@Nullable PrinterUsageLogFilter filter) {
        return getPrinterUsageLogDAO().getPrintLogsSummaryForPaperCutGrows(filter);
    }

    @Override
    public List<Object[]> getPrintAndCopyUsageSummaryByUser(PrinterUsageLogFilter filter,
                                                            @Nullable String sortField, boolean sortDescending,
                                                            int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintAndCopyUsageSummaryByUser(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintAndCopyUsageSummary(PrinterUsageLogFilter filter,
                                                      @Nullable String sortField, boolean sortDescending,
                                                      int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintAndCopyUsageSummary(filter, sortField, sortDescending,
            startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintAndCopyUsageSummaryByDepartment(PrinterUsageLogFilter filter,
                                                                  @Nullable String sortField, boolean sortDescending,
                                                                  int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintAndCopyUsageSummaryByDepartment(filter, sortField, sortDescending,
            startIndex, maxResults);
    }

    @Override
    public List<Object[]> getJobTypeUsageSummaryByDevice(@Nullable final PrinterUsageLogFilter filter,
                                                         @Nullable final String sortField, boolean sortDescending,
                                                         int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getJobTypeUsageSummaryByDevice(
                filter, sortField, sortDescending, startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByPrinterByJobType(PrinterUsageLogFilter filter,
                                                                 @Nullable String sortField, boolean sortDescending,
                                                                 int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByPrinterByJobType(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByUser(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                     int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByUser(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    /**
     * The department and office summaries use the same pass-through shape; none of the grouping,
     * sorting or paging is computed in this class.
     */
    @Override
    public List<Object[]> getPrintUsageSummaryByDepartment(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                     int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByDepartment(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByDepartmentByJobType(PrinterUsageLogFilter filter,
                                                                    @Nullable String sortField, boolean sortDescending,
                                                                    int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByDepartmentByJobType(filter, sortField, sortDescending,
            startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByOffice(PrinterUsageLogFilter filter, @Nullable String sortField, boolean sortDescending,
                                                               int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByOffice(filter, sortField, sortDescending,
            startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByOfficeByJobType(PrinterUsageLogFilter filter,
                                                                    @Nullable String sortField, boolean sortDescending,
                                                                    int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByOfficeByJobType(filter, sortField, sortDescending,
            startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintAndCopyUsageSummaryByOffice(PrinterUsageLogFilter filter,
                                                                  @Nullable String sortField, boolean sortDescending,
                                                                  int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintAndCopyUsageSummaryByOffice(filter, sortField, sortDescending,
            startIndex, maxResults);
    }

    @Override
    public List<Object[]> getPrintUsageSummaryByUserByJobType(PrinterUsageLogFilter filter,
                                                              @Nullable String sortField, boolean sortDescending,
                                                              int startIndex, int maxResults) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByUserByJobType(filter, sortField, sortDescending,
                startIndex, maxResults);
    }

    /**
     * Unlike every other query here, this one changes its argument: the caller's filter is
     * modified in place before the DAO sees it. If the caller reuses that filter for another
     * query, the scan-only job type and producedPaper false stay set. The filter is dereferenced
     * at once, so a null filter throws a NullPointerException before the DAO is reached.
     */
    @Override
    public List<PrinterUsageLog> getScanUsageLogsByFilter(PrinterUsageLogFilter filter,
                                                          @Nullable String sortField, boolean sortDescending,
                                                          int startIndex, int maxResults) {
        // Restrict to scan jobs, which never produce paper
        filter.setJobTypes(List.of(PrintJobType.SCAN));
        // Worked case: a filter asking for PRINT and COPY jobs with producedPaper true leaves with
        // job types [SCAN] and producedPaper false. A filter that is already false is left alone,
        // so producedPaper is false on every path.
        if (filter.getProducedPaper()) {
            filter.setProducedPaper(false);
        }

        // Uses the DAO's general filter query, which returns typed PrinterUsageLog objects rather
        // than Object[] rows; sort and paging arguments still pass through unchanged.
        return getPrinterUsageLogDAO()
                .getPrinterUsageLogsByFilter(filter, sortField, sortDescending,
                                             startIndex, maxResults);
    }

    public void setPrinterUsageLogDAO(PrinterUsageLogDAO printerUsageLogDAO) {
        _printerUsageLogDAO = printerUsageLogDAO;
    }

    @Autowired
    public void setApplicationEventPublisher(final ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Autowired
    public void setDataExportEventHandler(final DataExportEventHandler dataExportEventHandler) {
        this.dataExportEventHandler = dataExportEventHandler;
    }

}
