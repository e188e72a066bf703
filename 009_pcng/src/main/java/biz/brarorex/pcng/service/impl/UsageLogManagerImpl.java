/*
 * Forwards print-job and network usage log operations to two DAOs, one for printer logs and one
 * for net logs, which are injected through the setters near the end. Nearly every method passes
 * its arguments straight through to the DAO method of the same name and returns that result
 * unchanged, so filtering, sorting, paging and row layout are all decided in the persistence
 * layer. Only getNetLogsDailyReceivedDataHistory and getNetLogsDailyUsageCostHistory do work of
 * their own. Each one builds a date window ending today, fetches per-day summary rows, and copies
 * one column into a fixed-length array indexed by day offset. Both DAOs must be set before any
 * call, because every method reaches its DAO through a getter that returns whatever was injected.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.NetUsageLogFilter;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.reports.NetUsageSummaryStatistics;
import biz.brarorex.pcng.domain.reports.PrinterUsageSummaryStatistics;
import biz.brarorex.pcng.persistence.NetUsageLogDAO;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.util.DateTimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The only state is the two DAO references, so one instance can serve any number of callers once
 * the DAOs have been set. Print reports go through the printer DAO and network reports go through
 * the net DAO; no method uses both.
 */
public class UsageLogManagerImpl extends ServiceBase implements
        UsageLogManager {

    /**
     * Starts out null and is filled only by setPrinterUsageLogDAO. Until then, every print-log
     * method throws NullPointerException when it dereferences the getter's result.
     */
    private PrinterUsageLogDAO _printerUsageLogDAO;
    /**
     * Starts out null and is filled only by setNetUsageLogDAO, which the countNetLogs,
     * getNetUsage*, getNetLogs* and daily-history methods all depend on.
     */
    private NetUsageLogDAO _netUsageLogDAO;

    /**
     * Persistence goes through the DAO's generic saveObject rather than a print-specific method,
     * so any rules about inserting versus updating are decided there.
     */
    public void savePrintLog(PrinterUsageLog pul) {
        getPrinterUsageLogDAO().saveObject(pul);
    }

    /**
     * Takes the same filter type as the paged report methods, so a caller can get a total row
     * count to go with a page of results.
     */
    public int countPrintLogs(PrinterUsageLogFilter filter) {
        return getPrinterUsageLogDAO().countPrintLogs(filter);
    }

    /**
     * physicalJobId and minDate go to the DAO unchanged. What counts as most recent, and what
     * comes back when nothing matches, is decided by the DAO query.
     */
    public PrinterUsageLog getMostRecentLogForPrinterWithId(Printer printer,
            String physicalJobId, Date minDate) {
        return getPrinterUsageLogDAO().getMostRecentLogForPrinterWithId(
                printer, physicalJobId, minDate);
    }

    /**
     * Every print method calls this getter instead of reading the field, so a subclass that
     * overrides it changes the data source for all of them at once.
     */
    public PrinterUsageLogDAO getPrinterUsageLogDAO() {
        return _printerUsageLogDAO;
    }

    /**
     * The DAO's getObjectById result is cast to PrinterUsageLog. If it returns an object of
     * another type, the cast throws ClassCastException, while a null passes through the cast
     * unchanged.
     */
    public PrinterUsageLog getPrintLogById(long id) {
        return (PrinterUsageLog) getPrinterUsageLogDAO().getObjectById(id);
    }

    /**
     * Looks up by job UID instead of numeric id; the uid string is passed on unchecked.
     */
    public PrinterUsageLog getPrintLogByJobUid(String uid) {
        return getPrinterUsageLogDAO().getByJobUid(uid);
    }

    /**
     * Print-side paging methods pass arguments in the order filter, sortField, sortDescending,
     * resultFrom, resultsPerPage. The net-side methods below put the paging numbers before the
     * sort field and use an ascending flag, so the two families must not be mixed up.
     */
    public List getPrintLogs(PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintLogs(filter, sortField,
                sortDescending, resultFrom, resultsPerPage);
    }

    /**
     * Takes the same arguments as getPrintLogs but returns an Iterator from the DAO, so rows can
     * be walked one at a time instead of received as a whole List.
     */
    public Iterator getPrintLogsAsIterator(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintLogsAsIterator(filter,
                sortField, sortDescending, resultFrom, resultsPerPage);
    }

    /**
     * A report specific to one deployment. It still takes the same five arguments as the generic
     * report methods and returns the DAO's raw List unchanged.
     */
    public List getCustomSharedAccountPrintLogsForSouzaCescon(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO()
                .getCustomSharedAccountPrintLogsForSouzaCescon(filter,
                        sortField, sortDescending, resultFrom, resultsPerPage);
    }

    /**
     * Goes through the same filter and paging arguments as the other summary reports; what the
     * totals contain depends entirely on the DAO query.
     */
    public List getHoldReleasePaperSavingTotalSummary(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO().getHoldReleasePaperSavingTotalSummary(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    /**
     * Returns a double straight from the DAO. What it returns when the filter matches no logs is
     * up to the DAO.
     */
    public double getPrintLogsAvgPagesPerDoc(PrinterUsageLogFilter filter) {
        return getPrinterUsageLogDAO().getPrintLogsAvgPagesPerDoc(filter);
    }

    /**
     * Returns a PrinterUsageSummaryStatistics object built by the DAO, not a row list, so it takes
     * only the filter and has no sort or paging arguments.
     */
    public PrinterUsageSummaryStatistics getPrintLogsDetailedSummary(
            PrinterUsageLogFilter filter) {
        return getPrinterUsageLogDAO().getPrintLogsDetailedSummary(filter);
    }

    /**
     * Rows come back as Object arrays whose column order is set by the DAO, and callers index into
     * them by position.
     */
    public List<Object[]> getPrintLogsSummaryGroupedByDay(
            PrinterUsageLogFilter filter) {
        return getPrinterUsageLogDAO().getPrintLogsSummaryGroupedByDay(filter);
    }

    /**
     * Hourly counterpart of the day grouping above, with the same filter-only signature and Object
     * array rows.
     */
    public List<Object[]> getPrintLogsSummaryGroupedByHour(
            PrinterUsageLogFilter filter) {
        return getPrinterUsageLogDAO()
                .getPrintLogsSummaryGroupedByHour(filter);
    }

    /**
     * Returns an int total of pages matching the filter.
     */
    public int getPrintLogsTotalPageSummary(PrinterUsageLogFilter filter) {
        return getPrinterUsageLogDAO().getPrintLogsTotalPageSummary(filter);
    }

    /**
     * The ByAccount, ByGroup, ByPrinter and ByUser log methods that follow all use this same
     * five-argument pass-through and return raw Lists from the DAO.
     */
    public List getPrintUsageLogsByAccount(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageLogsByAccount(filter,
                sortField, sortDescending, resultFrom, resultsPerPage);
    }

    /**
     * One of the few report methods typed as List of Object arrays rather than a raw List; the DAO
     * method it calls determines the element type.
     */
    public List<Object[]> getPrintUsageLogsByAccountByParentAccount(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageLogsByAccountByParentAccount(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageLogsByAccountByPrinter(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageLogsByAccountByPrinter(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageLogsByAccountByUser(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageLogsByAccountByUser(filter,
                sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageLogsByGroup(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageLogsByGroup(filter,
                sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageLogsByGroupByPrinter(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageLogsByGroupByPrinter(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageLogsByGroupByUser(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageLogsByGroupByUser(filter,
                sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageLogsByPrinter(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageLogsByPrinter(filter,
                sortField, sortDescending, resultFrom, resultsPerPage);
    }

    /**
     * Groups by printer and paper area. The grouping lives in the DAO query, and this layer adds
     * nothing to it.
     */
    public List getPrintUsageSummaryByPrinterByPaperArea(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByPrinterByPaperArea(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByAccountByPaperArea(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByAccountByPaperArea(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageLogsByUser(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageLogsByUser(filter,
                sortField, sortDescending, resultFrom, resultsPerPage);
    }

    /**
     * The long run of getPrintUsageSummaryBy* methods below differs only in which DAO method is
     * called. To add a new grouping, add the DAO method and one more pass-through like this one.
     */
    public List getPrintUsageSummaryByAccount(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByAccount(filter,
                sortField, sortDescending, resultFrom, resultsPerPage);
    }

    /**
     * Print-and-copy variant of the account summary, forwarded to its own DAO method instead of
     * being derived from getPrintUsageSummaryByAccount.
     */
    public List getPrintAndCopyUsageSummaryByAccount(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintAndCopyUsageSummaryByAccount(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    /**
     * The ratio reports by account, group and printer each call a separate DAO method; no ratios
     * are computed in this class.
     */
    public List getPrintUsageRatiosByAccount(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageRatiosByAccount(filter,
                sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByAccountByJobType(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByAccountByJobType(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByAccountByParentAccount(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByAccountByParentAccount(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByAccountByParentAccountByJobType(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByAccountByParentAccountByJobType(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByAccountByPrinter(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByAccountByPrinter(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByAccountByPrinterByJobType(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO()
                .getPrintUsageSummaryByAccountByPrinterByJobType(filter,
                        sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByAccountByUser(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByAccountByUser(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByAccountByUserByJobType(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO()
                .getPrintUsageSummaryByAccountByUserByJobType(filter,
                        sortField, sortDescending, resultFrom, resultsPerPage);
    }

    /**
     * Start of the group-based summaries, which mirror the account-based ones above, including
     * JobType, Printer and User sub-groupings.
     */
    public List getPrintUsageSummaryByGroup(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByGroup(filter,
                sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintAndCopyUsageSummaryByGroup(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintAndCopyUsageSummaryByGroup(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageRatiosByGroup(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageRatiosByGroup(filter,
                sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByGroupByJobType(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByGroupByJobType(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByGroupByPrinter(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByGroupByPrinter(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByGroupByPrinterByJobType(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO()
                .getPrintUsageSummaryByGroupByPrinterByJobType(filter,
                        sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByGroupByUser(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByGroupByUser(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByGroupByUserByJobType(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO()
                .getPrintUsageSummaryByGroupByUserByJobType(filter, sortField,
                        sortDescending, resultFrom, resultsPerPage);
    }

    /**
     * Groups by group and then by account; its arguments match getPrintUsageSummaryByGroupByUser.
     */
    public List getPrintUsageSummaryByGroupByAccount(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByGroupByAccount(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByJobType(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByJobType(filter,
                sortField, sortDescending, resultFrom, resultsPerPage);
    }

    /**
     * Typed as List of Object arrays, the same as getPrintUsageSummaryByPrinterGroup and
     * getPrintUsageSummaryByUser; the other summary methods return raw Lists.
     */
    public List<Object[]> getPrintUsageSummaryByPrinter(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByPrinter(filter,
                sortField, sortDescending, resultFrom, resultsPerPage);
    }

    /**
     * Groups by the physical printer ID through its own DAO method, separate from
     * getPrintUsageSummaryByPrinter.
     */
    public List getPrintUsageSummaryByPhysicalPrinterID(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByPhysicalPrinterID(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List<Object[]> getPrintUsageSummaryByPrinterGroup(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByPrinterGroup(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByPrinterGroupByJobType(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO()
                .getPrintUsageSummaryByPrinterGroupByJobType(filter, sortField,
                        sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByPrinterGroupByPrinter(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO()
                .getPrintUsageSummaryByPrinterGroupByPrinter(filter, sortField,
                        sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageRatiosByPrinter(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageRatiosByPrinter(filter,
                sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByPrinterByUser(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByPrinterByUser(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByPrinterByUserByJobType(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByPrinterByUserByJobType(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByUserByPrinter(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByUserByPrinter(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintAndCopyUsageSummaryByUser(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintAndCopyUsageSummaryByUser(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByPrinterByJobType(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByPrinterByJobType(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List<Object[]> getPrintUsageSummaryByUser(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByUser(filter,
                sortField, sortDescending, resultFrom, resultsPerPage);
    }

    /**
     * The department and office summaries, with and without job type, follow the same pass-through
     * pattern as the rest.
     */
    public List getPrintUsageSummaryByDepartment(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByDepartment(filter,
                sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByDepartmentByJobType(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByDepartmentByJobType(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByOffice(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByOffice(filter,
                sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByOfficeByJobType(
            PrinterUsageLogFilter filter, String sortField,
            boolean sortDescending, int resultFrom, int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByOfficeByJobType(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    public List getPrintUsageSummaryByUserByJobType(PrinterUsageLogFilter filter,
            String sortField, boolean sortDescending, int resultFrom,
            int resultsPerPage) {
        return getPrinterUsageLogDAO().getPrintUsageSummaryByUserByJobType(
                filter, sortField, sortDescending, resultFrom, resultsPerPage);
    }

    /**
     * First of the net-log methods, which all go through getNetUsageLogDAO instead of the printer
     * DAO.
     */
    public int countNetLogs(NetUsageLogFilter filter) {
        return getNetUsageLogDAO().countNetLogs(filter);
    }

    /**
     * Returns an array of days + 1 Doubles where index k holds column 3 of the summary row whose
     * date DateTimeUtils.daysBetween places k days from now. For example, with days = 7 the array
     * has length 8, and any day without a row stays 0.0. When days is -1 the array is empty, and
     * anything lower makes the array allocation throw NegativeArraySizeException.
     */
    public Double[] getNetLogsDailyReceivedDataHistory(int days) {
        // One timestamp is captured and reused both for the window start and for each row's day
        // offset, so every index is measured from the same instant.
        Date dateNow = new Date();
        // A new filter is created, so only the date bounds set below restrict the query.
        NetUsageLogFilter filter = new NetUsageLogFilter();
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateNow);
        // Steps the calendar back by days days, so days = 7 reaches the same weekday a week
        // earlier.
        cal.add(Calendar.DATE, -days);
        // The lower bound is that shifted date passed through DateTimeUtils.getLastSecondOfDay, so
        // it is tied to a day rather than to the current time of day.
        Date minDate = DateTimeUtils.getLastSecondOfDay(cal.getTime());
        filter.setMinDate(minDate);
        // The upper bound uses a second new Date() instead of dateNow, passed through the same
        // helper for the current day.
        filter.setMaxDate((DateTimeUtils.getLastSecondOfDay(new Date())));
        
        // Same DAO call as getNetUsageLogsByDay: start index and page size are both -1, the sort
        // field is "usageDay" and the ascending flag is true. Whether -1 turns paging off is up to
        // the DAO.
        List results = getNetUsageLogDAO().getNetSummaryByDay(filter, -1, -1,
                "usageDay", true);

        // One slot per day offset from 0 through days inclusive, which is why the length is days +
        // 1.
        Double[] ret = new Double[days + 1];

        // Every slot is set to zero first, so days with no row read as 0.0 instead of null.
        for (int i = 0; i < ret.length; i++) {
            ret[i] = new Double(0);
        }

        // Each row is treated as an Object array. Column 0 must be a Date and the column read must
        // be a Double, or the casts throw ClassCastException.
        for (Iterator iter = results.iterator(); iter.hasNext();) {
            Object[] result = (Object[]) iter.next();

            // The offset comes from DateTimeUtils.daysBetween(dateNow, rowDate); any offset below
            // 0 or at or beyond the array length is dropped by the check below. Each row's value
            // is assigned rather than added, so if two rows give the same offset, the later one
            // wins.
            int days2 = DateTimeUtils.daysBetween(dateNow, (Date) result[0]);

            // only include days between the ranges set
            if ((days2 >= 0) && (days2 < ret.length)) {
                // add the result to ret
                ret[days2] = (Double) result[3];
            }

        }

        // The array always has days + 1 entries, no matter how many rows the DAO returned.
        return ret;
    }

    /**
     * Identical to getNetLogsDailyReceivedDataHistory in window, array size and indexing, except
     * that it reads column 1 of each row instead of column 3. A change to the date handling must
     * be made in both methods.
     */
    public Double[] getNetLogsDailyUsageCostHistory(int days) {
        Date dateNow = new Date();
        NetUsageLogFilter filter = new NetUsageLogFilter();
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateNow);
        cal.add(Calendar.DATE, -days);
        Date minDate = DateTimeUtils.getLastSecondOfDay(cal.getTime());
        filter.setMinDate(minDate);
        filter.setMaxDate((DateTimeUtils.getLastSecondOfDay(new Date())));
        
        List results = getNetUsageLogDAO().getNetSummaryByDay(filter, -1, -1,
                "usageDay", true);

        // The length is days + 1 here too, so with days = 0 it returns a single slot for the
        // current day's offset.
        Double[] ret = new Double[days + 1];

        for (int i = 0; i < ret.length; i++) {
            ret[i] = new Double(0);
        }

        for (Iterator iter = results.iterator(); iter.hasNext();) {
            Object[] result = (Object[]) iter.next();

            // Offsets are measured from the same captured dateNow, and rows outside 0..days are
            // skipped exactly as in the received-data version.
            int days2 = DateTimeUtils.daysBetween(dateNow, (Date) result[0]);

            // only include days between the ranges set
            if ((days2 >= 0) && (days2 < ret.length)) {
                // add the result to ret
                ret[days2] = (Double) result[1];
            }

        }

        return ret;
    }

    /**
     * Net-side argument order is filter, startIndex, numResultsPerPage, sortField, sortAscending.
     * This is not the print-side order, and the flag means ascending here.
     */
    public List getNetUsageLogs(NetUsageLogFilter filter, int startIndex,
            int numResultsPerPage, String sortField, boolean sortAscending) {
        return getNetUsageLogDAO().getNetLogs(filter, startIndex,
                numResultsPerPage, sortField, sortAscending);
    }

    /**
     * Calls the same DAO method that both daily history methods use, but with the caller's paging
     * and sorting instead of fixed values.
     */
    public List getNetUsageLogsByDay(NetUsageLogFilter filter, int startIndex,
            int numResultsPerPage, String sortField, boolean sortAscending) {
        return getNetUsageLogDAO().getNetSummaryByDay(filter, startIndex,
                numResultsPerPage, sortField, sortAscending);
    }

    /**
     * Per-user net summary, which returns the DAO's raw List with rows laid out by the DAO.
     */
    public List getNetUsageLogsByUser(NetUsageLogFilter filter, int startIndex,
            int numResultsPerPage, String sortField, boolean sortAscending) {
        return getNetUsageLogDAO().getNetSummaryByUser(filter, startIndex,
                numResultsPerPage, sortField, sortAscending);
    }

    /**
     * Per-group net summary, using the same argument order as the per-user variant.
     */
    public List getNetUsageLogsByGroup(NetUsageLogFilter filter, int startIndex,
            int numResultsPerPage, String sortField, boolean sortAscending) {
        return getNetUsageLogDAO().getNetSummaryByGroup(filter, startIndex,
                numResultsPerPage, sortField, sortAscending);
    }

    /**
     * Returns the DAO's NetUsageSummaryStatistics for the filter, with no paging or sorting.
     */
    public NetUsageSummaryStatistics getNetLogsDetailedSummary(
            NetUsageLogFilter filter) {
        return getNetUsageLogDAO().getNetLogsDetailedSummary(filter);
    }

    /**
     * @param printLogDAO
     *            The printLogDAO to set.
     */
    public void setPrinterUsageLogDAO(PrinterUsageLogDAO printLogDAO) {
        // Replaces the reference used by every print method on later calls; no null check is made
        // here.
        this._printerUsageLogDAO = printLogDAO;
    }

    /**
     * Accessor that all net methods use, including the two daily history builders.
     */
    public NetUsageLogDAO getNetUsageLogDAO() {
        return _netUsageLogDAO;
    }

    /**
     * Injection point for the net DAO. Until it is called, every net method fails with
     * NullPointerException.
     */
    public void setNetUsageLogDAO(NetUsageLogDAO dao) {
        _netUsageLogDAO = dao;
    }
}
