package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.NetUsageLogFilter;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.reports.NetUsageSummaryStatistics;
import biz.brarorex.pcng.domain.reports.PrinterUsageSummaryStatistics;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.annotation.CheckForNull;

/**
 * Read and save access to printer and network usage logs. Many queries return untyped Lists. Where
 * the rows are Object[], each position is a fixed column, so callers read values by index, not by
 * name.
 */
public interface UsageLogManager
{
	/**
	 * Print-log queries take sortBy and ascending before start and limit. The network queries near
	 * the end take start and limit first, so arguments must follow each method's own order.
	 */
	public List getPrintLogs( final PrinterUsageLogFilter filter,
							  final String sortBy, final boolean ascending,
							  final int start, final int limit );

	/**
	 * Returns an Iterator over all requested print logs.
	 * <p/>
	 * <strong>NOTE:</strong> this returned Iterator should not be used outside
	 * of the controlling scope, i.e. within a try-finally-with-close block.
	 * Failing to do so can result in resources being leaked. Generally you
	 * should declare this variable as final and then close it in a finally
	 * block. This will most likely require converting anonymous inner classes
	 * to inner classes with member variables.
	 *
	 * @param filter The filter.
	 * @param sortBy The sorting attribute.
	 * @param ascending The sort direction.
	 * @param start The offset into the data set.
	 * @param limit The number of rows to return.
	 * @return An ResultSetIterator over all requested print logs. The caller
	 * must be careful to close the iterator using
	 * {@link ResultSetIterator#close()} that any chained objects are also
	 * disposed of properly.
	 */
	public Iterator getPrintLogsAsIterator( final PrinterUsageLogFilter filter,
									final String sortBy, final boolean ascending,
									final int start, final int limit );
	
	/**
	 * Custom reporting for a client.
	 */
	public List getCustomSharedAccountPrintLogsForSouzaCescon( final PrinterUsageLogFilter filter,
															   final String sortBy, final boolean ascending,
															   final int start, final int limit );
	
    /**
     * Uses the same filter, sort and paging arguments as the other print summaries.
     */
    public List getHoldReleasePaperSavingTotalSummary(final PrinterUsageLogFilter filter,
			  final String sortBy, final boolean ascending,
			  final int start, final int limit );
    
	/**
	 * Returns the logs themselves grouped by account. The getPrintUsageSummaryBy... methods below
	 * return aggregated rows instead.
	 */
	public List getPrintUsageLogsByAccount( final PrinterUsageLogFilter filter, 
								 final String sortBy, 
								 final boolean ascending,
								 final int start, final int limit );
	
    /**
     * Gets a list where each element is an Object[] with 2 entries for the shared account 
     * name and the sum of its total property.
     * @param filter the filter.
     * @param sortBy how to sort this list.
     * @param ascending which direction to sort by.
     * @param start the start offset.
     * @param limit the maximum number of records to return.
     * @return List&lt;Object[]&gt;.
     */
    public List<Object[]> getPrintUsageLogsByAccountByParentAccount( final PrinterUsageLogFilter filter, 
							    			 final String sortBy, 
							    			 final boolean ascending,
							    			 final int start, 
							    			 final int limit );

	public List getPrintUsageLogsByAccountByPrinter( final PrinterUsageLogFilter filter, 
												   final String sortBy, 
												   final boolean ascending,
												   final int start, final int limit );

	public List getPrintUsageLogsByAccountByUser( final PrinterUsageLogFilter filter, 
												   final String sortBy, 
												   final boolean ascending,
												   final int start, final int limit );

	public List getPrintUsageLogsByGroup( final PrinterUsageLogFilter filter, 
												   final String sortBy, 
												   final boolean ascending,
												   final int start, final int limit );

	public List getPrintUsageLogsByGroupByPrinter( final PrinterUsageLogFilter filter, 
												   final String sortBy, 
												   final boolean ascending,
												   final int start, final int limit );

	public List getPrintUsageLogsByGroupByUser( final PrinterUsageLogFilter filter, 
											    final String sortBy, 
											    final boolean ascending,
											    final int start, final int limit );

	public List getPrintUsageLogsByPrinter( final PrinterUsageLogFilter filter, 
												final String sortBy, 
												final boolean ascending,
												final int start, final int limit );

	public List getPrintUsageLogsByUser( final PrinterUsageLogFilter filter, 
												final String sortBy, 
												final boolean ascending,
												final int start, final int limit );

	/**
	 * The count ignores paging because it takes no start or limit, so it gives the total for page
	 * counts. For example, 95 matches with a limit of 20 make 5 pages.
	 */
	public int countPrintLogs( final PrinterUsageLogFilter filter );

	/**
	 * The printer, serverId and asOf date all narrow the match together. None of them is optional
	 * in the signature.
	 */
	public PrinterUsageLog getMostRecentLogForPrinterWithId(
		Printer printer, String serverId, Date asOf );
	
	/**
	 * Takes no sort or paging arguments, so the whole filtered range comes back as one list of day
	 * rows.
	 */
	public List<Object[]> getPrintLogsSummaryGroupedByDay( final PrinterUsageLogFilter filter );

	/**
	 * Like the day grouping, this returns every hour row for the filter in a single unpaged list.
	 */
	public List<Object[]> getPrintLogsSummaryGroupedByHour( final PrinterUsageLogFilter filter );

	/**
	 * Gets detailed summary statistics for an attributes which form a subset of the specified 
	 * <code>biz.brarorex.pcng.domain.PrinterUsageLogFilter</code> object. Note that the attributes 
	 * {@link PrintLogFilter#getStartDate()} and {@link PrintLogFilter#getEndDate()} are ignored, 
	 * since the data returned is for the time period of the day they contain and do not represent
	 * the overall result list i.e. @link PrintLogFilter#getTimeStart()} and {@link PrintLogFilter#getTimeEnd()}
	 * will have an effect on the summary returned, {@link PrintLogFilter#getStartDate()} and 
	 * {@link PrintLogFilter#getEndDate()} will not have an effect.
	 * @param filter the filter to select the object on. Only the day summary attributes are used from this 
	 *        object. These are, {@link PrintLogFilter#getTimeStart()}, {@link PrintLogFilter#getTimeEnd()},
	 *        {@link PrinterUsageLogFilter#getOffHours()} and {@link PrinterUsageLogFilter#getOffHrsTimeStart()}.
	 * @return the detailed summary of the data.
	 */
	public PrinterUsageSummaryStatistics getPrintLogsDetailedSummary( final PrinterUsageLogFilter filter );

    /**
     * Returned as a double so fractions survive. For example, 7 pages over 2 documents gives 3.5,
     * not 3.
     */
    public double getPrintLogsAvgPagesPerDoc( PrinterUsageLogFilter printerUsageLogFilter );
	/**
	 * Returns a page total as an int, unlike the average above.
	 */
	public int getPrintLogsTotalPageSummary( PrinterUsageLogFilter printerUsageLogFilter );
    
	public List<Object[]> getPrintUsageSummaryByPrinter( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );//printer.name, totalPages, totalDocs, totalCost, totalMinutes

	/**
	 * Groups by physical printer ID instead of by printer name, so several logical printers can
	 * fall into one row.
	 */
	public List getPrintUsageSummaryByPhysicalPrinterID( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );

	/**
	 * Typed as List<Object[]>, so each row is an array of column values.
	 */
	public List<Object[]> getPrintUsageSummaryByPrinterGroup( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );
	
    public List getPrintUsageSummaryByPrinterGroupByJobType(final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
    		final int start, final int limit );

    public List getPrintUsageSummaryByPrinterGroupByPrinter(final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
    		final int start, final int limit );
    
    /**
     * Returns ratios rather than totals, so its row layout differs from the summary queries.
     */
    public List getPrintUsageRatiosByPrinter(final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
    		final int start, final int limit );
    
	public List getPrintUsageSummaryByPrinterByPaperArea( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );//printer.name, paperSize, totalDocs, totalPages

	public List getPrintUsageSummaryByAccountByPaperArea( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );//printer.name, paperSize, totalDocs, totalPages

	public List<Object[]> getPrintUsageSummaryByUser( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );//printer.name, totalPages, totalDocs, totalCost, totalMinutes
	
    /**
     * Used specifically for the user summary report.
     * Does not get paper savings information.
     * @return  0: serverId 1: userName 2: fullname 3: pages printed 4: copied 5: emailed 6: totalPages 7: printCost
     *          8: copyCost 9: printMinutes 10: copyMinutes 11: totalMinutes 12: hasHistoricalData (ie summary only - no estimates) 
     */
    public List getPrintAndCopyUsageSummaryByUser( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
        final int start, final int limit );//printer.name, totalPages, totalDocs, totalCost, totalMinutes

	/**
	 * Grouping order matters here. getPrintUsageSummaryByUserByPrinter is a separate query with
	 * the levels the other way round.
	 */
	public List getPrintUsageSummaryByPrinterByUser( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );

	/**
	 * Adds a job-type level under printer and user, so each pair can produce several rows.
	 */
	public List getPrintUsageSummaryByPrinterByUserByJobType( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );
	
	public List getPrintUsageSummaryByUserByPrinter( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );
	
	
	/*
	 * These queries group emulated department / office information with a property ('no-department' or 'no-office')
	 * This is for 'group' reports which are not queried separately.
	 */
	public List getPrintUsageSummaryByDepartment( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );
	
    /**
     * Follows the same department grouping as the method above, split further by job type.
     */
    public List getPrintUsageSummaryByDepartmentByJobType(final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
    		final int start, final int limit );
    
	public List getPrintUsageSummaryByOffice( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );
	
    public List getPrintUsageSummaryByOfficeByJobType(final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
    		final int start, final int limit );
    
	/**
	 * Works on real groups, unlike the department and office queries above, which use the
	 * substitute property values.
	 */
	public List getPrintUsageSummaryByGroup( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );
	
    /**
     * Used specifically for group printer and copier report.
     * Does not get paper savings information.
     * @return  0: serverId 1: groupName 2: count of (1) 3: pages printed 4: copied 5: emailed 6: totalPages 7: printCost
     *          8: copyCost 9: printMinutes 10: copyMinutes 11: totalMinutes 12: hasHistoricalData (ie summary only - no estimates) 
     */
    public List getPrintAndCopyUsageSummaryByGroup( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
        final int start, final int limit );

    /**
     * Returns ratios per group, not totals, so do not read it with the summary column layout.
     */
    public List getPrintUsageRatiosByGroup(final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
    		final int start, final int limit );
    
	public List getPrintUsageSummaryByGroupByPrinter( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );

	public List getPrintUsageSummaryByGroupByPrinterByJobType( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );
	
	public List getPrintUsageSummaryByGroupByUser( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );

	public List getPrintUsageSummaryByGroupByJobType( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );
	
	public List getPrintUsageSummaryByGroupByUserByJobType( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );

	public List getPrintUsageSummaryByGroupByAccount( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );
	
	/**
	 * Groups only by job type, so it returns one row per job type for the whole filter.
	 */
	public List getPrintUsageSummaryByJobType( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );
	
    public List getPrintUsageSummaryByUserByJobType(final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
    		final int start, final int limit );
    
	public List<Object[]> getPrintUsageSummaryByPrinterByJobType( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );
	
	/**
	 * Takes the same arguments, in the same order, as the other print summaries.
	 */
	public List getPrintUsageSummaryByAccount(PrinterUsageLogFilter filter, String sortBy, boolean ascending, int start, int limit);
	
    /**
     * Used specifically for shared account report.
     * Does not get paper savings information.
     * @return  0: parentAccountserverId 1: parentAccountName 2: serverId 3: accountName 4: pages printed 
     *          5: copied 6: emailed 7: totalPages 8: printCost 9: copyCost 10: printMinutes 11: copyMinutes 
     *          12: totalMinutes 13: hasHistoricalData (ie summary only - no estimates) 
     */
    public List getPrintAndCopyUsageSummaryByAccount( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
        final int start, final int limit );

	public List getPrintUsageRatiosByAccount(final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			final int start, final int limit );

	public List getPrintUsageSummaryByAccountByJobType( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );

	public List getPrintUsageSummaryByAccountByUserByJobType( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );
	
	/*
	 * These are basically the same as the above version, except that the object array returned does not
	 * contain summary information relating to the child account, only its parent.  This is so standard
	 * accounts can be differentiated.
	 */
	public List getPrintUsageSummaryByAccountByParentAccount( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );	
	
	/**
	 * Uses the parent-account grouping described above, split further by job type.
	 */
	public List getPrintUsageSummaryByAccountByParentAccountByJobType( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );	
	
	public List getPrintUsageSummaryByAccountByPrinter( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );//printer.name, totalPages, totalDocs, totalCost, totalMinutes
	
	public List getPrintUsageSummaryByAccountByPrinterByJobType( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );	
	
	public List getPrintUsageSummaryByAccountByUser( final PrinterUsageLogFilter filter, String sortBy, final boolean ascending, 
			  final int start, final int limit );//printer.name, totalPages, totalDocs, totalCost, totalMinutes
	
	
	/**
	 * Looks up by the log's own ID, which is separate from the job uid used by
	 * getPrintLogByJobUid.
	 */
	public PrinterUsageLog getPrintLogById( long id );

	/**
	 * Retrieves a PrinterUsageLog by a DeviceJob's uid.
	 * @param jobUid The uid of the job.
	 * @return the PrinterUsageLog or null if one could not be found for the job.
	 */
	@CheckForNull
	public PrinterUsageLog getPrintLogByJobUid(final String jobUid);

	/**
	 * Stores a single print log. The report queries above read the logs back.
	 */
	public void savePrintLog( PrinterUsageLog printerUsageLog );
	
	
	/**
	 * this section is for net
	 */

	public int countNetLogs( NetUsageLogFilter netUsageLogFilter );
	/**
	 * Returns boxed Double values, so an element may be null and must be checked before it is
	 * unboxed.
	 */
	public Double[] getNetLogsDailyReceivedDataHistory(int history);
	public Double[] getNetLogsDailyUsageCostHistory(int history);
	public NetUsageSummaryStatistics getNetLogsDetailedSummary( final NetUsageLogFilter netUsageLogFilter );
	/**
	 * Argument order here is start, limit, sortBy, ascending, the reverse of the print-log
	 * queries.
	 */
	public List getNetUsageLogs(NetUsageLogFilter netUsageLogFilter, int start, int limit, String sortBy, boolean ascending);
	public List getNetUsageLogsByDay(NetUsageLogFilter netUsageLogFilter, int start, int limit, String sortBy, boolean ascending);
	public List getNetUsageLogsByUser(NetUsageLogFilter netUsageLogFilter, int start, int limit, String sortBy, boolean ascending);
	public List getNetUsageLogsByGroup(NetUsageLogFilter netUsageLogFilter, int start, int limit, String sortBy, boolean ascending);

}
