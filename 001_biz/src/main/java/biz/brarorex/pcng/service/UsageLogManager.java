package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.reports.PrinterUsageSummaryStatistics;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The Print Log Manager deals with print logs kept for reporting purposes, such as print log date, doc name, printer id,
 * number of pages printed and user name
 */
public interface UsageLogManager
{

    /**
     * Returns a {@link List} of the print log entries of the system.
     *
     * @param filterAttributes      {@link PrinterUsageLogFilter} filter critera, or {@code null} for none
     * @param sortColumnEnum        the column enum definition (and type) to apply
     * @param sortDescending        {@code true} to sort descending (otherwise ascending)
     * @param firstResult           The 1-based index of the first result to be retrieved
     * @param maxResult             The maximum number of entries to return
     * @return  {@link List} of {@code Objects[] { <PrinterUsageLog object>, <Print Server Name> }} containing the print log entries
     * as mapped to the global PrinterUsageLogEntry hibernate mapping
     */
    List<Object[]> getPrintLogs(PrinterUsageLogFilter filterAttributes, String sortColumnEnum, boolean sortDescending, int firstResult, int maxResult);

    /**
     * @see UsageLogManager#getPrintLogs(PrinterUsageLogFilter, String, boolean, int, int)
     */
    Iterator<Object[]> getPrintLogsAsIterator(PrinterUsageLogFilter filterAttributes, @Nullable String sortColumnEnum, boolean sortDescending, int firstResult, int maxResult);

    /**
     * Returns a {@link List} of Objects[] containing results materialized by Hibernate
     * @param filterAttributes  {@link PrinterUsageLogFilter} filter critera, or {@code null} for none
     * @param sortColumn        the column enum definition (and type) to apply
     * @param sortDescending    {@code true} to sort descending (otherwise ascending)
     * @param firstResult        The 1 based index of the starting point of the results, used to cater for pagination
     * @param maxResults         the number of results to return
     * @return {@link List} of the custom shared account print log summary rows
     */
    List<?> getCustomSharedAccountPrintLogsForSouzaCescon(PrinterUsageLogFilter filterAttributes,
            String sortColumn, boolean sortDescending, int firstResult, int maxResults);


    /**
     * Returns the total paper saving summary of hold/release jobs.
     *
     * @param filterAttributes      {@link PrinterUsageLogFilter} filter critera, or {@code null} for none
     * @param sortColumnEnum        the column enum definition (and type) to apply
     * @param sortDescending        {@code true} to sort descending (otherwise ascending)
     * @param firstResult           The 1-based index of the first result to be retrieved
     * @param maxResult             The maximum number of entries to return
     * @return a {@link java.util.List} of Objects[] summary rows. The list may be empty.
     */
    List<Object[]> getHoldReleasePaperSavingTotalSummary(PrinterUsageLogFilter filterAttributes, @Nullable String sortColumnEnum, boolean sortDescending, int firstResult,
            int maxResult);

    /**
     * Returns a {@link List} of Objects[] containing results materialized by Hibernate
     *
     * @param filterAttributes  {@link PrinterUsageLogFilter} filter critera, or {@code null} for none
     * @param sortColumnEnum    the column enum definition (and type) to apply
     * @param sortDescending    {@code true} to sort descending (otherwise ascending)
     * @param firstResult           The 1-based index of the first result to be retrieved
     * @param maxResult             The maximum number of entries to return
     * @return Materialize Account from Hibernate
     */
    List<Object[]> getPrintUsageLogsByAccount(PrinterUsageLogFilter filterAttributes, @Nullable String sortColumnEnum, boolean sortDescending, int firstResult,
            int maxResult);

    /**
     * Takes the same parameter sequence as getPrintUsageLogsByAccount: filter, an optional sort
     * column, a descending flag, the index of the first result and the cap on returned rows. Each
     * row is an Object[] whose columns are set by the implementation, so callers must read them by
     * position. The sort column may be null; the filter is not marked nullable here.
     */
    List<Object[]> getPrintUsageLogsByAccountByParentAccount(PrinterUsageLogFilter filterAttributes, @Nullable String sortColumnEnum,
            boolean sortDescending, int firstResult, int maxResult);

    /**
     * Here the boolean is named ascending and the sort column sortBy, while the neighbouring
     * methods use sortDescending and sortColumnEnum. Check the implementation for which value of
     * the flag gives which order before reusing a caller of a sibling method. The last two values
     * are the first result index and the cap on rows. Rows come back as Object[] with positional
     * columns.
     */
    List<Object[]> getPrintUsageLogsByAccountByPrinter(PrinterUsageLogFilter filterAttributes, @Nullable String sortBy, boolean ascending,
            int firstResult, int maxResults);

    /**
     * Same parameter sequence as getPrintUsageLogsByAccount, with the rows broken down by user
     * within account. The sort column may be null. Rows are Object[] read by position, so a change
     * to the column order in the implementation must be matched in every caller.
     */
    List<Object[]> getPrintUsageLogsByAccountByUser(PrinterUsageLogFilter filterAttributes, @Nullable String sortColumnEnum, boolean sortDescending,
            int firstResult, int maxResult);

    /**
     * Returns a {@link List} of Objects[] containing results materialized by Hibernate
     *
     * @param filterAttributes      {@link PrinterUsageLogFilter} filter critera, or {@code null} for none
     * @param sortColumnEnum        the column enum definition (and type) to apply
     * @param sortDescending        {@code true} to sort descending (otherwise ascending)
     * @param firstResult           The 1-based index of the first result to be retrieved
     * @param maxResult             The maximum number of entries to return
     * @return  Group from Hibernate
     */
    List<Object[]> getPrintUsageLogsByGroup(PrinterUsageLogFilter filterAttributes, @Nullable String sortColumnEnum, boolean sortDescending, int firstResult,
            int maxResult);

    /**
     * Same parameter sequence as getPrintUsageLogsByGroup: filter, optional sort column,
     * descending flag, first result index and row cap. The rows break each group down by printer.
     * Each row is an Object[] whose columns are fixed by the implementation and read by position.
     */
    List<Object[]> getPrintUsageLogsByGroupByPrinter(PrinterUsageLogFilter filterAttributes, @Nullable String sortColumnEnum,
            boolean sortDescending, int firstResult, int maxResult);

    /**
     * Same parameter sequence as getPrintUsageLogsByGroup, broken down by user within group. A
     * null sort column is allowed. Rows are Object[] with positional columns, so callers and
     * implementation must agree on their order.
     */
    List<Object[]> getPrintUsageLogsByGroupByUser(PrinterUsageLogFilter filterAttributes, @Nullable String sortColumnEnum, boolean sortDescending, int firstResult,
            int maxResult);

    /**
     * Returns a {@link List} of Objects[] containing results materialized by Hibernate
     *
     * @param filterAttributes      {@link PrinterUsageLogFilter} filter critera, or {@code null} for none
     * @param sortColumnEnum        the column enum definition (and type) to apply
     * @param sortDescending        {@code true} to sort descending (otherwise ascending)
     * @param firstResult           The 1-based index of the first result to be retrieved
     * @param maxResult             The maximum number of entries to return
     * @return  Printer from Hibernate
     */
    List<Object[]> getPrintUsageLogsByPrinter(PrinterUsageLogFilter filterAttributes, @Nullable String sortColumnEnum, boolean sortDescending, int firstResult,
            int maxResult);

    /**
     * Returns a {@link List} of Objects[] containing results materialized by Hibernate
     *
     * @param filterAttributes  {@link PrinterUsageLogFilter} filter critera, or {@code null} for none
     * @param sortColumnEnum    the column enum definition (and type) to apply
     * @param sortDescending    {@code true} to sort descending (otherwise ascending)
     * @param firstResult           The 1-based index of the first result to be retrieved
     * @param maxResult             The maximum number of entries to return
     * @return User from Hibernate
     */
    List<Object[]> getPrintUsageLogsByUser(PrinterUsageLogFilter filterAttributes, @Nullable String sortColumnEnum, boolean sortDescending, int firstResult,
            int maxResult);

    /**
     * Counts the print logs matching the filter.
     * @param filterAttributes  {@link PrinterUsageLogFilter}
     * @return the number of matching print logs
     */
    int countPrintLogs(PrinterUsageLogFilter filterAttributes);

    /**
     * Used for generating time-series reports
     * @param filterAttributes {@link PrinterUsageLogFilter} filter critera, or {@code null} for none
     * @return List of Objects[] with List(Objects[0]=Date, Objects[1]=TotalPageCountForDate)
     */
    List<Object[]> getPrintLogsSummaryGroupedByDay(PrinterUsageLogFilter filterAttributes);

    /**
     * Used for generating usage summary heat map
     * @param filterAttributes    PrintLog filter
     * @return  the number of printed pages per hour
     */
    List<Object[]> getPrintLogsSummaryGroupedByHour(PrinterUsageLogFilter filterAttributes);

    /**
     * Obtains a detailed summary for a collection of print/copy/scan jobs.
     * @param filterAttributes {@link PrinterUsageLogFilter} filter critera, or {@code null} for none
     * @return a detailed usage summary for the logs matching the filter conditions, or {@code null} if the
     * would be a null result set
     */
    @Nullable
    PrinterUsageSummaryStatistics getPrintLogsDetailedSummary(PrinterUsageLogFilter filterAttributes);

    /**
     * @param filterAttributes {@link PrinterUsageLogFilter} filter critera, or {@code null} for none
     * @return The total page sum (printed + copied + scanned pages)
     */

    int getPrintLogsTotalPageSummary(PrinterUsageLogFilter filterAttributes);

    /**
     * Calculates the average pages per document for the given filter
     *
     * @param printerUsageLogFilter the filter, may be {@code null} to get the average for all
     * @return the calculated average
     */
    double getPrintLogsAvgPagesPerDoc( final PrinterUsageLogFilter printerUsageLogFilter );

    /**
     * Obtains summary usage information grouped by printer. The last two columns hold the printer ID and printer
     * name. Any type of job counts as a page.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param printerOrderBy the column to order results
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the 1-based index of the first result to be retrieved
     * @param pageCount the total number of results (rows)
     * @return a list of key values describing the print usage summary, arranged by grouped printer, orderBy
     *         and the starting/ending pages requested.
     */
    public List<Object[]> getPrintUsageSummaryByPrinter(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String printerOrderBy,
            final boolean direction,
            final int firstResult,
            final int pageCount );

    /**
     * Get the summary abstraction for all printers with the given physical printer ID.  Note that this will only make
     * sense if the printer IDs of the same remote printer queue has been synced using the physical
     * printer ID synchronization feature of SystemManager call:
     * {@link SystemManager#synchronizeAllPrinterPhysicalIds(java.util.List, boolean)}.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param physicalPrinterIdOrderBy the column to order results
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the 1-based index of the first result to be retrieved
     * @param pageCount the total number of results (rows)
     * @return a list of key values describing the print usage summary, arranged by grouped physical printer ID, orderBy
     * and the starting/ending pages requested.
     */
    List<Object[]> getPrintUsageSummaryByPhysicalPrinterID(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String physicalPrinterIdOrderBy,
            final boolean direction,
            final int firstResult,
            final int pageCount );


    /**
     * Obtains summary usage information grouped by printer group. The last two columns hold the printer group ID and
     * printer group name. Any type of job counts as a page.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param printerGroupOrderBy the column to order results
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the 1-based index of the first result to be retrieved
     * @param pageCount the total number of results (rows)
     * @return a list of key values describing the print usage summary, arranged by grouped printer group, orderBy
     *         and the starting/ending pages requested.
     */
    public List<Object[]> getPrintUsageSummaryByPrinterGroup(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String printerGroupOrderBy,
            final boolean direction,
            final int firstResult,
            final int pageCount );

    /**
     * Obtains summary usage information grouped by printer group and job type.
     * The last three columns hold the printer group ID, printer group name and job type.
     * Any type of job counts as a page.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param printerGroupOrderBy the column to order results
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the 1-based index of the first result to be retrieved
     * @param pageCount the total number of results (rows)
     * @return a list of key values describing the print usage summary, arranged by grouped printer group, job type, orderBy
     *         and the starting/ending pages requested.
     */
    public List<Object[]> getPrintUsageSummaryByPrinterGroupByJobType(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String printerGroupOrderBy,
            final boolean direction,
            final int firstResult,
            final int pageCount );

    /**
     * Obtains summary usage information grouped by printer group and printer.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderBy the column to order results
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the 1-based index of the first result to be retrieved
     * @param pageCount the total number of results (rows)
     * @return a list of key values describing the print usage summary, arranged by grouped printer group,
     * printer, orderBy and the starting/ending pages requested.
     */
    public List<Object[]> getPrintUsageSummaryByPrinterGroupByPrinter(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderBy,
            final boolean direction,
            final int firstResult,
            final int pageCount );


    /**
     * Returns metrics for requested the printer usage percentage summaries arranged by the given order by and
     * direction bounded by the requested starting and ending pages.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByString the column to order the results
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param startingPage the starting page
     * @param endingPage the ending page
     * @return the list data containing the generated printer usage percentages
     */
    public List<Object[]> getPrintUsageRatiosByPrinter(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByString,
            final boolean direction,
            final int startingPage,
            final int endingPage );

    /**
     * Returns printer usage summaries by arranged by the given OrderBy and desired paper sizes bounded by starting
     * and ending pages.
     * Total and paper size columns in the result "Object[]" hold the total usage information and
     * separate values for each paper size considered. This includes a percentage usage value for each size against
     * the total.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values, for example:
     *                    {@link PrinterUsageLogFilter.PrinterOrderByColumnEnum#PRINTER}
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found for the system print logs
     */
    public List<Object[]> getPrintUsageSummaryByPrinterByPaperArea(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult,
            final int pageCount );

    /**
     * Returns summary usage information used for displaying in analyze section for shared account with area summary
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found for the shared account print logs
     */
    public List<Object[]> getPrintUsageSummaryByAccountByPaperArea( final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction, final int firstResult, final int pageCount );

    /**
     * Returns summary usage information grouped by user used for displaying in analyze section
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintUsageSummaryByUser( final PrinterUsageLogFilter printerUsageLogFilter, final @Nullable String orderByList,
            final boolean direction,
            final int firstResult, final int pageCount );

    /**
     * Returns summary usage information for print follow me and/or local/server side copy
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintAndCopyUsageSummaryByUser(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult,
            final int pageCount );

    /**
     * Returns summary usage information grouped by printer and user used for displaying in analyze section
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintUsageSummaryByPrinterByUser( final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult, final int pageCount );

    /**
     * Returns summary usage information grouped by printer, user and job type.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintUsageSummaryByPrinterByUserByJobType(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult,
            final int pageCount );

    /**
     * Returns summary usage information used for displaying in analyze section. Compared to the other methods
     * the data is grouped user by and it returns a drill down of a list of object arrays explained below:
     * {@code Object[] { <user1>, summaryRow[]{<printer1>, <total1>}, summaryRow[]{<printer2>, <total2>}, ... }}
     * this has totals grouped by user
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintUsageSummaryByUserByPrinter( final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult, final int pageCount );

    /**
     * Returns summary usage information used for displaying in analyze section. Compared to the other methods
     * the data is grouped department by and it returns a drill down of a list of object arrays explained below:
     * {@code Object[] { <department1>, summaryRow[]{<printer1>, <total1>}, summaryRow[]{<printer2>, <total2>}, ... }}
     * this has totals grouped by department
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintUsageSummaryByDepartment( final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult, final int pageCount );

    /**
     * Returns summary usage information used for displaying in analyze section, grouped by department
     * and job type.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintUsageSummaryByDepartmentByJobType( final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult, final int pageCount );

    /**
     * Returns summary usage information used for displaying in analyze section, grouped by device.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found for job types summary
     */
    public List<Object[]> getJobTypeUsageSummaryByDevice( final @Nullable PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult, final int pageCount );

    /**
     * Returns summary usage information used for displaying in analyze section. Compared to the other methods
     * the data is grouped office by and it returns a drill down of a list of object arrays explained below:
     * {@code Object[] { <office1>, summaryRow[]{<printer1>, <total1>}, summaryRow[]{<printer2>, <total2>}, ... }}
     * this has totals grouped by office
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintUsageSummaryByOffice( final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult, final int pageCount );

    /**
     * Returns summary usage information used for displaying in analyze section. Compared to the other methods
     * the data is grouped office by and it returns a drill down of a list of object arrays explained below:
     * {@code Object[] { <office1>, summaryRow[]{<jobType1>, <total1>}, summaryRow[]{<jobType2>, <total2>}, ... }}
     * this has totals grouped by office and jobtype
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintUsageSummaryByOfficeByJobType( final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult, final int pageCount );

    /**
     * Returns summary usage information used for displaying in analyze section, grouped by group.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintUsageSummaryByGroup( final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult, final int pageCount );

    /**
     * Returns the usage percentage summaries grouped by group.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintUsageRatiosByGroup( final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult, final int pageCount );

    /**
     * Returns summary usage information used for displaying in analyze section. Compared to the other methods
     * the data is grouped group by and it returns a drill down of a list of object arrays explained below:
     * {@code Object[] { <group1>, summaryRow[]{<printer1>, <total1>}, summaryRow[]{<printer2>, <total2>}, ... }}
     * this has totals grouped by group
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintUsageSummaryByGroupByPrinter(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction, final int firstResult,
            final int pageCount );

    /**
     * Returns summary usage information used for displaying in analyze section, grouped by group, printer
     * and job type.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintUsageSummaryByGroupByPrinterByJobType(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction, final int firstResult,
            final int pageCount );

    /**
     * Returns summary usage information used for displaying in analyze section. Compared to the other methods
     * the data is grouped group by and it returns a drill down of a list of object arrays explained below:
     * {@code Object[] { <group1>, summaryRow[]{<user1>, <total1>}, summaryRow[]{<user2>, <total2>}, ... }}
     * this has totals grouped by group
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintUsageSummaryByGroupByUser(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction, final int firstResult,
            final int pageCount );

    /**
     * Returns summary usage information grouped by group and job type.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintUsageSummaryByGroupByJobType(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction, final int firstResult,
            final int pageCount );

    /**
     * Returns summary usage information grouped by group, user and job type.
     * Job type can be one of print, copy, scan.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintUsageSummaryByGroupByUserByJobType(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction, final int firstResult,
            final int pageCount );

    /**
     * Returns summary usage information grouped by group and account.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintUsageSummaryByGroupByAccount(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction, final int firstResult,
            final int pageCount );

    /**
     * Returns summary usage information grouped by job type.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintUsageSummaryByJobType(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction, final int firstResult,
            final int pageCount );

    /**
     * Returns summary usage information grouped by user and job type.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintUsageSummaryByUserByJobType(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction, final int firstResult,
            final int pageCount );

    /**
     * Returns summary usage information grouped by printer and job type.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintUsageSummaryByPrinterByJobType(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction, final int firstResult,
            final int pageCount );

    /**
     * Returns summary usage information grouped by account.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintUsageSummaryByAccount(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction, final int firstResult,
            final int pageCount );

    /**
     * Returns summary usage information grouped by job type and account.
     * Job type can be one of print, copy, scan.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found for the shared account print logs
     */
    public List<Object[]> getPrintUsageSummaryByAccountByJobType(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult,
            final int pageCount );

    /**
     * Returns summary usage information grouped by account, user and job type.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found for the shared account print logs
     */
    public List<Object[]> getPrintUsageSummaryByAccountByUserByJobType(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult, final int pageCount );

    /**
     * Returns summary usage information grouped by account and printer.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found for the shared account print logs
     */
    public List<Object[]> getPrintUsageSummaryByAccountByPrinter(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult, final int pageCount );

    /**
     * Returns summary usage information grouped by account, printer and job type.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found for the shared account print logs
     */

    public List<Object[]> getPrintUsageSummaryByAccountByPrinterByJobType(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult, final int pageCount );

    /**
     * Returns summary usage information grouped by account and user.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found for the shared account print logs
     */
    public List<Object[]> getPrintUsageSummaryByAccountByUser( final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult, final int pageCount );

    /**
     * Returns summary usage information used for displaying accounts user grouped by parent category information
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found for the shared account print logs
     */
    public List<Object[]> getPrintUsageSummaryByAccountByParentAccount( final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult, final int pageCount );

    /**
     * Returns summary usage information used for displaying accounts user grouped by parent category information and job type
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found for the shared account print logs
     */
    public List<Object[]> getPrintUsageSummaryByAccountByParentAccountByJobType(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult,
            final int pageCount );

    /**
     * Returns metrics for requested the account usage percentage summaries arranged by the given order by and
     * direction bounded by the requested starting and ending pages.
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByString the column to order the results
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param startingPage the starting page
     * @param endingPage the ending page
     * @return the list data containing the generated account usage percentages
     */
    public List<Object[]> getPrintUsageRatiosByAccount(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByString,
            final boolean direction,
            final int startingPage,
            final int endingPage );

    /**
     * Method the same as getPrintUsageSummaryByGroup but for combined print and copy data
     */

    public List<Object[]> getPrintAndCopyUsageSummaryByGroup(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult,
            final int pageCount );

    /**
     * Method the same as getPrintUsageSummaryByDepartment but for combined print and copy data
     */
    public List<Object[]> getPrintAndCopyUsageSummaryByDepartment(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult,
            final int pageCount );

    /**
     * Method the same as getPrintUsageSummaryByOffice but for combined print and copy data
     */
    public List<Object[]> getPrintAndCopyUsageSummaryByOffice(
            final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList,
            final boolean direction,
            final int firstResult,
            final int pageCount );

    /**
     * Will return a user defined type - only used by Paper Cut Grows currently
     *
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @return the summary rows
     */
    public List<Object[]> getPrintUsageSummaryForPaperCutGrows( final @Nullable PrinterUsageLogFilter printerUsageLogFilter );

    /**
     * This is the same as the getPrintAndCopyUsageSummary in this interface, however it breaks it down by account rather than department.
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintAndCopyUsageSummaryByAccount( final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList, final boolean direction, final int firstResult, final int pageCount );

    /**
     * This returns both print and local copy data grouped by department
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */
    public List<Object[]> getPrintAndCopyUsageSummary( final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList, final boolean direction, final int firstResult, final int pageCount );

    /**
     * This is the same as the getPrintAndCopyUsageSummaryByAccount in this interface, however it groups the accounts by parent account.
     * @param printerUsageLogFilter filter to apply to the source data or {@code null} for no filtering
     * @param orderByList a comma separated list of important order column values
     * @param direction <i>true</i> for ascending order otherwise <i>false</i>
     * @param firstResult the start page index
     * @param pageCount the end page index
     * @return all the column data objects found
     */

    public List<Object[]> getPrintAndCopyUsageSummaryByAccountByParentAccount( final PrinterUsageLogFilter printerUsageLogFilter,
            final @Nullable String orderByList, final boolean direction, final int firstResult, final int pageCount );

    /**
    *
    * Returns a list of PrintLogEntry entities found in the system matching the criteria specified in the {@code filterAttributes}
    *
    * @param filterAttributes {@link PrinterUsageLogFilter} filter critera, or {@code null} for none
    * @param sortColumnEnum the column enum definition (and type) to apply
    * @param sortDescending {@code true} to sort descending (otherwise ascending)
    * @param firstResult The 1-based index of the first result to be retrieved
    * @param maxResult the ending result for use in pagination
    * @return the matching scan usage logs
    */
    List<PrinterUsageLog> getScanUsageLogsByFilter( PrinterUsageLogFilter filterAttributes, @Nullable String sortColumnEnum, boolean sortDescending, int firstResult,
            int maxResult );

    /**
     * Returns a print entry based on the id
     *
     * @param id ID of Print Log Entry to be retrieved
     * @return {@link PrinterUsageLog}
     */
    @Nullable
    PrinterUsageLog getPrintLogById( long id );

    /**
     * Returns a print entry based on the unique job uid.
     *
     * @param jobUid job UID of the print job entry
     * @return {@link PrinterUsageLog}
     */
    @Nullable
    PrinterUsageLog getPrintLogByJobUid( String jobUid );

    /**
     * Saves a print entry to the database
     *
     * @param printerUsageLog The print entry to be saved, saves child objects and creates a new print entry
     */
    void savePrintLog( PrinterUsageLog printerUsageLog );

}
