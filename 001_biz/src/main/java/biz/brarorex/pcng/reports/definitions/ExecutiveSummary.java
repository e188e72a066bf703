package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.reports.BaseReportDefinition;
import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.util.DateTimeUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.papercut.server.lang.PrintJobType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

@SuppressWarnings("nls")
public class ExecutiveSummary extends BaseReportDefinition {

  /** Maximum length allowed for printer name in the report. */
  private static final int MAX_PRINTER_NAME_LENGTH = 40;
  /** Constant to help with hour based computations. */
  private static final int HOURS_PER_DAY = 24;

  @Override
  public ReportID getReportID() {
    return ReportID.EXECUTIVE_SUMMARY;
  }

  @Override
  public String getJasperTemplateName() {
    return "executive_summary";
  }

  @Override
  public CSVDataConverter getCsvDataConverter() {
    // CSV output is refused outright with an exception, not empty output.
    throw new UnsupportedOperationException("Executive summary report not supported in CSV format");
  }

  @Override
  public Map<String, String> getSubreportsToInclude() {
    // Maps each subreport key to the template it loads.
    final Map<String, String> subreports = Maps.newHashMap();
    subreports.put("sr_executive_summary_graph", "executive_summary_graph");
    subreports.put("sr_executive_summary_graph2", "executive_summary_graph2");
    return subreports;
  }

  /**
   * Constant order mirrors the column order of the Object[] rows, and ordinals serve as array
   * indices. postProcess also reads some columns by literal position, so a reorder must update
   * both.
   */
  enum UserSummary {
    userName, fullName, sumOfTotalPages, avgOfTotalPages, sumOfUsageCost, avgOfUsageCost, countOfLog, sumOfTotalSheets, sumOfTotalColorPages, department, office, cardNumber, sumOfDuplexPages
  }

  enum PrintSummaryByPrinter {
    displayName, sumOfTotalPages, avgOfTotalPages, sumOfUsageCost, avgOfUsageCost, countOfLog, serverName, printerName, physicalPrinterId, printerType, location, sumOfTotalSheets, sumOfTotalColorPages
  }

  enum PrinterGroupSummary {
    displayName, sumOfTotalPages, sumOfTotalColorPages, sumOfUsageCost, countOfLog
  }

  enum GraphDataByDay {
    usageDay, sumOfTotalPages, countOfLog
  }

  enum GraphDataByHour {
    usageDate, sumOfTotalPages
  }

  enum BreakdownByJobType {
    jobType, sumOfTotalPages
  }

  @SuppressWarnings("unchecked")
  @Override
  public DataProvider getDataProvider() {
    return new DataProvider() {

      // Raw rows from one source. combineData returns the same type with the rows merged.
      static class IntermediateResult {
        List<Object[]> userSummary;
        List<Object[]> breakdownByJobType;
        List<Object[]> printerSummary;
        List<Object[]> printerGroupSummary;
        List<Object[]> graphData;
        List<Object[]> graphDataByHour;
      }

      @Override
      public Object getData(final DataParams params) {
        final PrinterUsageLogFilter f = getPrintLogFilter(params);
        final IntermediateResult result = new IntermediateResult();
        result.userSummary = getUsageLogManager().getPrintUsageSummaryByUser(f, "totalPages", true, -1, -1);
        result.printerSummary = getUsageLogManager().getPrintUsageSummaryByPrinter(f, "totalPages", true, -1, -1);
        result.printerGroupSummary = getUsageLogManager().getPrintUsageSummaryByPrinterGroup(f, "totalPages", true, -1, -1);
        result.graphData = getUsageLogManager().getPrintLogsSummaryGroupedByDay(f);
        result.graphDataByHour = getUsageLogManager().getPrintLogsSummaryGroupedByHour(f);
        // The filter is changed only after the first five queries have run, so those summaries use
        // the filter as built. Only the job-type breakdown sees producedPaper cleared and
        // producedOutput set. Moving these two calls up would change every summary above.
        f.setProducedPaper(null);
        f.setProducedOutput(true);
        result.breakdownByJobType = getUsageLogManager().getPrintAndCopyUsageSummary(f, "totalPages", true, -1, -1);

        return result;
      }

      @Override
      public Object combineData(final List<Object> results) {

        // Merges one IntermediateResult per source into a single result of the same shape, which
        // postProcess reads by its fields.
        final List<IntermediateResult> intermediateResults = results.stream().map(o -> (IntermediateResult) o).toList();
        final IntermediateResult combinedData = new IntermediateResult();

        final Iterable<Object[]> resultLists = intermediateResults.stream().flatMap(o -> o.userSummary.stream()).toList();
        // Page, cost, job, sheet and colour counts are first summed per user, and the averages are
        // then recomputed from the sums and the summed job count. Example: 10 pages in 2 jobs plus
        // 30 pages in 3 jobs gives 40 pages in 5 jobs, so the average is 8, not 5 plus 10.
        final Iterable<Object[]> aggregated =
            applyAndTransform(groupAndAggregate(columnLowerCase(UserSummary.userName),
                                                arraySums(UserSummary.sumOfTotalPages,
                                                          UserSummary.sumOfUsageCost,
                                                          UserSummary.countOfLog,
                                                          UserSummary.sumOfTotalSheets,
                                                          UserSummary.sumOfTotalColorPages,
                                                          UserSummary.sumOfDuplexPages)),
                              arrayAvgs(new UserSummary[] { UserSummary.avgOfTotalPages, UserSummary.sumOfTotalPages, UserSummary.countOfLog },
                                        new UserSummary[] { UserSummary.avgOfUsageCost, UserSummary.sumOfUsageCost, UserSummary.countOfLog }))
                              .apply(resultLists);
        // postProcess takes the first ten rows of this list as the top users, so this ordering
        // decides who appears there. The same holds for printers and printer groups below.
        combinedData.userSummary = orderingByColumn(UserSummary.sumOfTotalPages, false).sortedCopy(aggregated);

        final Iterable<Object[]> printerRows = intermediateResults.stream().flatMap(o -> o.printerSummary.stream()).toList();
        // Printers are grouped by lower-cased display name, so one printer reported by several
        // sources becomes a single row with summed counts.
        final List<List<Object[]>> groupedByName = groupBy(printerRows, columnLowerCase(PrintSummaryByPrinter.displayName));
        final List<Object[]> printerAggregated =
            groupedByName.stream().map(aggregate(arraySums(PrintSummaryByPrinter.sumOfTotalPages,
                                                           PrintSummaryByPrinter.sumOfTotalColorPages,
                                                           PrintSummaryByPrinter.sumOfTotalSheets,
                                                           PrintSummaryByPrinter.sumOfUsageCost,
                                                           PrintSummaryByPrinter.countOfLog))).collect(Collectors.toList());
        combinedData.printerSummary = orderingByColumn(PrintSummaryByPrinter.sumOfTotalPages, false).sortedCopy(printerAggregated);

        final Iterable<Object[]> printerGroupRows = intermediateResults.stream().flatMap(o -> o.printerGroupSummary.stream()).toList();
        // Printer groups are merged the same way, by lower-cased group name.
        final List<List<Object[]>> groupedByPrinterGroupName = groupBy(printerGroupRows, columnLowerCase(PrinterGroupSummary.displayName));
        final List<Object[]> printerGroupAggregated =
            groupedByPrinterGroupName.stream().map(aggregate(arraySums(PrinterGroupSummary.sumOfTotalPages,
                                                                       PrinterGroupSummary.sumOfTotalColorPages,
                                                                       PrinterGroupSummary.sumOfUsageCost))).collect(Collectors.toList());
        combinedData.printerGroupSummary =
            orderingByColumn(PrinterGroupSummary.sumOfTotalPages, false).sortedCopy(printerGroupAggregated);

        final Iterable<Object[]> jobTypeRows = intermediateResults.stream().flatMap(o -> o.breakdownByJobType.stream()).toList();
        // Job type, day and hour rows are grouped by their exact key rather than a lower-cased
        // one, so there is one row per key. The job-type loop in postProcess depends on that,
        // since it assigns rather than adds.
        final List<List<Object[]>> groupedByJobType = groupBy(jobTypeRows, columnKey(BreakdownByJobType.jobType));
        combinedData.breakdownByJobType =
            groupedByJobType.stream().map(aggregate(arraySums(BreakdownByJobType.sumOfTotalPages))).collect(Collectors.toList());

        final Iterable<Object[]> dayRows = intermediateResults.stream().flatMap(o -> o.graphData.stream()).toList();
        final List<List<Object[]>> groupedByDay = groupBy(dayRows, columnKey(GraphDataByDay.usageDay));
        combinedData.graphData = groupedByDay.stream()
                                             .map(aggregate(arraySums(GraphDataByDay.sumOfTotalPages, GraphDataByDay.countOfLog)))
                                             .collect(Collectors.toList());

        final Iterable<Object[]> hourRows = intermediateResults.stream().flatMap(o -> o.graphDataByHour.stream()).toList();
        final List<List<Object[]>> groupedByHour = groupBy(hourRows, columnKey(GraphDataByHour.usageDate));
        // Kept in grouping order. The hour lookup in postProcess only walks forward, so rows need
        // to come out in ascending hour for all of them to be placed.
        combinedData.graphDataByHour = groupedByHour.stream()
                                                    .map(aggregate(arraySums(GraphDataByHour.sumOfTotalPages)))
                                                    .collect(Collectors.toList());

        return combinedData;
      }

      @Override
      public Object postProcess(final Object data, final DataParams params) {
        final PrinterUsageLogFilter f = getPrintLogFilter(params);
        Date maxDate = f.getMaxDate();
        Date minDate = f.getMinDate();
        // A missing upper bound means up to now.
        if (maxDate == null) {
          maxDate = new Date();
        }
        // A missing lower bound falls back to the install date, so the day count always has two
        // ends.
        if (minDate == null) {
          minDate = getConfigManager().getInstallDate();
        }
        // Day difference between the two dates. The step below turns it into a count of calendar
        // days.
        int numDays = DateTimeUtils.daysBetweenDstAware(maxDate, minDate);
        // Always show at least the no. of days in the period,
        // i.e. 0 should be 1.
        if (numDays <= 0) {
          // A same-day or reversed range becomes one day. This also keeps numDays positive, so
          // neither the per-day divisions nor the pagesByDay array size can be zero.
          numDays = 1;
        } else {
          // Inclusive count: ends two days apart give 2 here and 3 day slots, one for each
          // calendar day in the range.
          numDays++;
        }
        // Totals are held in int. Each long from the rows is narrowed as it is added, so sums
        // beyond the int range wrap.
        int numActiveUsers = 0, numTotalPages = 0, numTotalSheets = 0;
        int numPrintedPages = 0, numScanPages = 0, numFaxPages = 0, numCopyPages = 0;
        int numTotalPagesForJobTypeComposition = 0;
        int numJobs = 0, numColorPages = 0, numActivePrinters = 0, numDuplex = 0, numSimplex = 0;
        // Read once. When false, all job-type counts stay 0 and the report is told not to show
        // that section.
        final boolean showJobTypeComposition = getConfigManager().getBoolean("ext-device.integration-enabled");
        // Fixed at ten slots. With fewer rows the remaining slots stay null, and the arrays are
        // handed on as they are.
        final BasicPrinterInfo[] topPrinters = new BasicPrinterInfo[10];
        final BasicPrinterInfo[] topPrinterGroups = new BasicPrinterInfo[10];
        final BasicUserInfo[] topUsers = new BasicUserInfo[10];
        // Sized by the inclusive day count, so every day in the range has a slot.
        final SummaryByDay[] pagesByDay = new SummaryByDay[numDays];
        // Twenty-four slots cover one day whatever the range, so the same hour on different days
        // shares a slot.
        final SummaryByHour[] pagesByHour = new SummaryByHour[HOURS_PER_DAY];

        // prepare user data (and overall summary data) - # active users,
        // # total pages printed, # total sheets printed, # total jobs printed,
        // # total color pages printed and top 10 users
        final IntermediateResult intermediateResult = (IntermediateResult) data;
        int i = 0;
        // Columns are read by position in UserSummary order: 0 user name, 1 full name, 2 total
        // pages, 6 job count, 7 sheets, 8 colour pages. Reordering that enum or the query columns
        // breaks these reads.
        for (final Object[] userInfo : intermediateResult.userSummary) {
          // Only the first ten rows fill topUsers, but every row counts towards the totals and
          // numActiveUsers.
          if (i < 10) {
            final BasicUserInfo info = new BasicUserInfo();
            info.setUserName((String) userInfo[0]);
            info.setFullName((String) userInfo[1]);
            info.setPages(((Long) userInfo[2]).intValue());
            topUsers[i++] = info;
          }
          numTotalPages += (Long) userInfo[2];
          numTotalSheets += (Long) userInfo[7];
          numJobs += (Long) userInfo[6];
          numColorPages += (Long) userInfo[8];
          ++numActiveUsers;
        }

        // prepare breakdown by job type only if enabled (this depends on
        // device integration being enabled)
        if (showJobTypeComposition) {
          // Each matching row overwrites its type's count instead of adding to it, so there must
          // be at most one row per job type. Types other than these four are ignored, and the
          // composition total is the sum of just these four.
          for (final Object[] breakdownByJobTypeInfo : intermediateResult.breakdownByJobType) {
            final PrintJobType type = (PrintJobType) breakdownByJobTypeInfo[0];
            if (type == PrintJobType.PRINT) {
              numPrintedPages = getPages(breakdownByJobTypeInfo);
              numTotalPagesForJobTypeComposition += numPrintedPages;
            } else if (type == PrintJobType.COPY) {
              numCopyPages = getPages(breakdownByJobTypeInfo);
              numTotalPagesForJobTypeComposition += numCopyPages;
            } else if (type == PrintJobType.SCAN) {
              numScanPages = getPages(breakdownByJobTypeInfo);
              numTotalPagesForJobTypeComposition += numScanPages;
            } else if (type == PrintJobType.FAX) {
              numFaxPages = getPages(breakdownByJobTypeInfo);
              numTotalPagesForJobTypeComposition += numFaxPages;
            }
          }
        }

        // prepare printers data - # active printers and top 10 printers
        int printerIndex = 0;
        // Every printer row counts as active; only the first ten are kept with name and pages.
        for (final Object[] printerInfo : intermediateResult.printerSummary) {
          if (printerIndex < 10) {
            final BasicPrinterInfo info = new BasicPrinterInfo();
            String printerName = (String) printerInfo[0];
            // Names over 40 characters keep their last 37 behind "...", exactly 40 in all: a
            // 50-character name loses its first 13. A name of exactly 40 is kept as it is.
            if (printerName.length() > MAX_PRINTER_NAME_LENGTH) {
              printerName = shortenPrinterName((String) printerInfo[0]);
            }
                info.setPrinterName(printerName);
            info.setPages(getPages(printerInfo));
            topPrinters[printerIndex++] = info;
          }
          ++numActivePrinters;
        }

        // prepare printer groups data - top 10 printer groups
        int printerGroupIndex = 0;
        // Printer groups reuse BasicPrinterInfo, with the group name in the printer-name field.
        // Group names are not shortened and no active count is kept.
        for (final Object[] printerGroupInfo : intermediateResult.printerGroupSummary) {
          if (printerGroupIndex < 10) {
            final BasicPrinterInfo pgInfo = new BasicPrinterInfo();
            pgInfo.setPrinterName((String) printerGroupInfo[0]);
            pgInfo.setPages(getPages(printerGroupInfo));
            topPrinterGroups[printerGroupIndex++] = pgInfo;
          }
        }

        // now calculate num. simplex and duplex

        final Iterator<Object[]> pSummaryByUsers = intermediateResult.userSummary.iterator();
        // Second pass over the user rows, reading by enum ordinal. Simplex is whatever is not
        // duplex: 100 pages with 30 duplex gives 70 simplex.
        int totalPages = 0;
        while (pSummaryByUsers.hasNext()) {
          final Object[] userPrintInfo = pSummaryByUsers.next();
          numDuplex += ((Long) userPrintInfo[UserSummary.sumOfDuplexPages.ordinal()]).intValue();
          totalPages += ((Long) userPrintInfo[UserSummary.sumOfTotalPages.ordinal()]).intValue();
        }

        // Simplex is inferred from the number of total pages
        numSimplex = totalPages - numDuplex;

        // // prepare summary by day data ////
        // populate pagesByDay with 0
        Calendar cal = Calendar.getInstance();
        // One slot per day from midnight of minDate, each starting at 0 pages, so days without
        // usage still appear with zero.
        cal.setTime(DateTimeUtils.truncateTime(minDate));
        for (int dayIndex = 0; dayIndex < numDays; dayIndex++) {
          final SummaryByDay pagesEachDay = new SummaryByDay();
          pagesEachDay.setPages(0);
          pagesEachDay.setDay(cal.getTime());
          pagesByDay[dayIndex] = pagesEachDay;
          cal.add(Calendar.DATE, 1);
        }

        // Each day row is compared with every slot, so row order does not matter here. A row whose
        // day falls outside the range matches no slot and is dropped. The cost grows as rows times
        // days.
        for (final Object[] infoByEachDay : intermediateResult.graphData) {
          for (int dayIndex = 0; dayIndex < numDays; dayIndex++) {
            if (DateTimeUtils.isDateSame((Date) infoByEachDay[0], pagesByDay[dayIndex].getDay())) {
              pagesByDay[dayIndex].setPages(getPages(infoByEachDay));
              dayIndex++;
              break;
            }
          }
        }

        // // prepare summary by hour data ////
        // populate pagesByHour with 0
        Calendar hourCalendar = Calendar.getInstance();
        // Hour slots start at today's midnight. Only their hour-of-day field is used for matching
        // below.
        hourCalendar.setTime(DateTimeUtils.truncateTime(hourCalendar.getTime()));
        for (int hourIndex = 0; hourIndex < HOURS_PER_DAY; hourIndex++) {
          final SummaryByHour pagesEachHour = new SummaryByHour();
          pagesEachHour.setPages(0);
          pagesEachHour.setHour(hourCalendar.getTime());
          pagesByHour[hourIndex] = pagesEachHour;
          hourCalendar.add(Calendar.HOUR_OF_DAY, 1);
        }

        // hourIndex carries over from one row to the next, so the search only moves forward and
        // rows must come in ascending hour order. If a row's hour lies behind an earlier match, or
        // matches no slot, the index runs to 24 and no later row is placed.
        int hourIndex = 0;
        final Calendar hourLookupCalendar = Calendar.getInstance();
        for (final Iterator<Object[]> graphDataByHour = intermediateResult.graphDataByHour.iterator(); graphDataByHour.hasNext();) {
          final Object[] infoByEachHour = graphDataByHour.next();
          for (; hourIndex < HOURS_PER_DAY; hourIndex++) {
            hourLookupCalendar.setTime(pagesByHour[hourIndex].getHour());
            // Column 0 of an hour row is an Integer hour of day, compared with the slot's
            // hour-of-day field.
            if (hourLookupCalendar.get(Calendar.HOUR_OF_DAY) == ((Integer) infoByEachHour[0]).intValue()) {
              pagesByHour[hourIndex].setPages(getPages(infoByEachHour));
              hourIndex++;
              break;
            }
          }
        }

        final ExecutiveInformation eInfo = new ExecutiveInformation();
        eInfo.setNumActiveUsers(numActiveUsers);
        eInfo.setTotalPages(numTotalPages);
        eInfo.setNumJobs(numJobs);
        eInfo.setNumDays(numDays);
        // Integer division truncates: 100 pages over 3 days gives 33. numDays is at least 1 here,
        // so this cannot divide by zero.
        eInfo.setPagesPerDay(numTotalPages / numDays);
        eInfo.setSheetsPerDay(numTotalSheets / numDays);
        // Grayscale is derived as everything that is not colour: 100 total pages with 25 colour
        // pages gives 75.
        eInfo.setGrayscalePages(numTotalPages - numColorPages);
        eInfo.setColorPages(numColorPages);
        eInfo.setTotalSheets(numTotalSheets);
        eInfo.setNumActivePrinters(numActivePrinters);
        eInfo.setNumSimplex(numSimplex);
        eInfo.setNumDuplex(numDuplex);
        eInfo.setNumScanPages(numScanPages);
        eInfo.setNumFaxPages(numFaxPages);
        eInfo.setNumCopyPages(numCopyPages);
        eInfo.setNumPrintPages(numPrintedPages);
        eInfo.setNumTotalPagesForJobTypeComposition(numTotalPagesForJobTypeComposition);
        eInfo.setDisplayJobTypeComposition(showJobTypeComposition);
        eInfo.setTopTenPrinters(topPrinters);
        eInfo.setTopTenUsers(topUsers);
        eInfo.setTopTenPrinterGroups(topPrinterGroups);
        eInfo.setSummaryByDay(Arrays.asList(pagesByDay));
        eInfo.setSummaryByHour(Arrays.asList(pagesByHour));
        return eInfo;
      }
    };
  }

  // Reads the page count from the second column of a summary row.
  static int getPages(final Object[] breakdownByJobTypeInfo) {
    // Printer, printer group, job type, day and hour rows all keep total pages at index 1. User
    // rows do not, which is why the user loop reads index 2 directly. The long is narrowed to int.
    return ((Long) breakdownByJobTypeInfo[1]).intValue();
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {
    return new ParamDefinition[] { ParamDefinition.newFromDate(),
                                   ParamDefinition.newToDate(),
                                   new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                                   new ParamDefinition("group-name", String.class, true),
                                   new ParamDefinition("account-name", String.class, true),
                                   new ParamDefinition("department-list", String.class, true),
                                   new ParamDefinition("office-list", String.class, true),
                                   new ParamDefinition("printer-group", String.class, true),
                                   new ParamDefinition("printer-list", ArrayList.class, true) };
  }

  @Override
  public boolean isCentralReportsCapable() {
    return true;
  }

  /**
   * Shortens the printer names to 40 characters
   *
   * @param printerName the printer name to be shortened
   * @return the shortened printer name
   */
  private String shortenPrinterName(final String printerName) {
    // 37 is the limit of 40 minus the three-character prefix. Changing MAX_PRINTER_NAME_LENGTH
    // needs this number changed with it.
    String shortenPrinterName = StringUtils.right(printerName, 37);
    shortenPrinterName = "..." + shortenPrinterName;
    return shortenPrinterName;
  }

  /**
   * Holder for information needed to populate the report.
   *
   */
  public static class ExecutiveInformation {

    /** Total pages printed by all users. */
    private int _totalPages;
    /** Number of print jobs printed by all users. */
    private int _numJobs;
    /** Total color pages printed by all users. */
    private int _colorPages;
    /** Total sheets printed by all users. */
    private int _totalSheets;
    /** Total grayscale pages printed by all users. */
    private int _grayscalePages;
    /** Total number of days for the report. */
    private int _numDays;
    /** Total number of active users i.e. users who printed between dates are included in this list. */
    private int _numActiveUsers;
    /** Total pages per day */
    private int _pagesPerDay;
    /** Total sheets per day */
    private int _sheetsPerDay;
    /** Total active printers that were active between the date range. */
    private int _numActivePrinters;
    /** Total duplex impressions. */
    private int _numDuplex;
    /** Total simplex impressions. */
    private int _numSimplex;
    /** Whether to display the breakdown by job type section. */
    private boolean _displayJobTypeComposition;
    /** Total pages with print job type. */
    private int _numPrintPages;
    /** Total pages with copy job type. */
    private int _numCopyPages;
    /** Total pages with scan job type. */
    private int _numScanPages;
    /** Total pages with fax job type. */
    private int _numFaxPages;
    /** Total number of pages for job type composition. */
    private int _numTotalPagesForJobTypeComposition;
    /** Top 10 most frequently used printers in the given date range. */
    private BasicPrinterInfo[] _topTenPrinters = new BasicPrinterInfo[10];
    /** Top 10 most active users in the given date range. */
    private BasicUserInfo[] _topTenUsers = new BasicUserInfo[10];
    /** Top 10 most frequently used printer groups in the given date range. */
    private BasicPrinterInfo[] _topTenPrinterGroups = new BasicPrinterInfo[10];
    /** Summary of the total pages printed per day. */
    private List<SummaryByDay> _summaryByDay = Lists.newArrayList();
    /** Summary of the total pages printed per hour. */
    private List<SummaryByHour> _summaryByHour = Lists.newArrayList();

    /**
     * Get the total pages.
     *
     * @return the total pages.
     * @see #_totalPages
     */
    public int getTotalPages() {
      return _totalPages;
    }

    /**
     * Set the total pages.
     *
     * @param totalPages the totalPages to set
     * @see #_totalPages
     */
    public void setTotalPages(final int totalPages) {
      this._totalPages = totalPages;
    }

    /**
     * Get the color pages.
     *
     * @return the colorPages
     * @see #_colorPages
     */
    public int getColorPages() {
      return _colorPages;
    }

    /**
     * Set the color pages.
     *
     * @param colorPages the colorPages to set
     * @see #_colorPages
     */
    public void setColorPages(final int colorPages) {
      this._colorPages = colorPages;
    }

    /**
     * Get the total sheets.
     *
     * @return the totalSheets
     * @see #_totalSheets
     */
    public int getTotalSheets() {
      return _totalSheets;
    }

    /**
     * Set the total sheets.
     *
     * @param totalSheets the totalSheets to set
     * @see #_totalSheets
     */
    public void setTotalSheets(final int totalSheets) {
      this._totalSheets = totalSheets;
    }

    /**
     * Get the numDays.
     *
     * @return the numDays
     * @see #_numDays
     */
    public int getNumDays() {
      return _numDays;
    }

    /**
     * Set the numDays.
     *
     * @param numDays the numDays to set
     * @see #_numDays
     */
    public void setNumDays(final int numDays) {
      this._numDays = numDays;
    }

    /**
     * Get the numActiveUsers.
     *
     * @return the numActiveUsers
     * @see #_numActiveUsers
     */
    public int getNumActiveUsers() {
      return _numActiveUsers;
    }

    /**
     * Set the numActiveUsers.
     *
     * @param numActiveUsers the numActiveUsers to set
     * @see #_numActiveUsers
     */
    public void setNumActiveUsers(final int numActiveUsers) {
      this._numActiveUsers = numActiveUsers;
    }

    /**
     * Get the pagesPerDay.
     *
     * @return the pagesPerDay
     * @see #_pagesPerDay
     */
    public int getPagesPerDay() {
      return _pagesPerDay;
    }

    /**
     * Set the pagesPerDay.
     *
     * @param pagesPerDay the pagesPerDay to set
     * @see #_pagesPerDay
     */
    public void setPagesPerDay(final int pagesPerDay) {
      this._pagesPerDay = pagesPerDay;
    }

    /**
     * Get the sheetsPerDay.
     *
     * @return the sheetsPerDay
     * @see #_sheetsPerDay
     */
    public int getSheetsPerDay() {
      return _sheetsPerDay;
    }

    /**
     * Set the sheetsPerDay.
     *
     * @param sheetsPerDay the sheetsPerDay to set
     * @see #_sheetsPerDay
     */
    public void setSheetsPerDay(final int sheetsPerDay) {
      this._sheetsPerDay = sheetsPerDay;
    }

    /**
     * Get the numActivePrinters.
     *
     * @return the numActivePrinters
     * @see #_numActivePrinters
     */
    public int getNumActivePrinters() {
      return _numActivePrinters;
    }

    /**
     * Set the numActivePrinters.
     *
     * @param numActivePrinters the numActivePrinters to set
     * @see #_numActivePrinters
     */
    public void setNumActivePrinters(final int numActivePrinters) {
      this._numActivePrinters = numActivePrinters;
    }

    /**
     * Get the numJobs.
     *
     * @return the numJobs
     * @see #_numJobs
     */
    public int getNumJobs() {
      return _numJobs;
    }

    /**
     * Set the numJobs.
     *
     * @param numJobs the numJobs to set
     * @see #_numJobs
     */
    public void setNumJobs(final int numJobs) {
      this._numJobs = numJobs;
    }

    /**
     * Get the grayscalePages.
     * @return the grayscalePages.
     * @see #_grayscalePages
     */
    public int getGrayscalePages() {
      return _grayscalePages;
    }

    /**
     * Set the grayscalePages.
     * @param grayscalePages the grayscalePages to set.
     * @see #_grayscalePages
     */
    public void setGrayscalePages(final int grayscalePages) {
      this._grayscalePages = grayscalePages;
    }

    /**
     * Get the topTenPrinters.
     * @return the topTenPrinters.
     * @see #_topTenPrinters
     */
    public BasicPrinterInfo[] getTopTenPrinters() {
      return _topTenPrinters;
    }

    /**
     * Set the topTenPrinters.
     * @param topTenPrinters the topTenPrinters to set.
     * @see #_topTenPrinters
     */
    public void setTopTenPrinters(final BasicPrinterInfo[] topTenPrinters) {
      this._topTenPrinters = topTenPrinters;
    }

    /**
     * Get the topTenUsers.
     * @return the topTenUsers.
     * @see #_topTenUsers
     */
    public BasicUserInfo[] getTopTenUsers() {
      return _topTenUsers;
    }

    /**
     * Set the topTenUsers.
     * @param topTenUsers the topTenUsers to set.
     * @see #_topTenUsers
     */
    public void setTopTenUsers(final BasicUserInfo[] topTenUsers) {
      this._topTenUsers = topTenUsers;
    }

    /**
     * Get the numDuplex.
     *
     * @return the numDuplex
     * @see #_numDuplex
     */
    public int getNumDuplex() {
      return _numDuplex;
    }

    /**
     * Set the numDuplex.
     *
     * @param numDuplex the numDuplex to set
     * @see #_numDuplex
     */
    public void setNumDuplex(final int numDuplex) {
      this._numDuplex = numDuplex;
    }

    /**
     * Get the numSimplex.
     *
     * @return the numSimplex
     * @see #_numSimplex
     */
    public int getNumSimplex() {
      return _numSimplex;
    }

    /**
     * Set the numSimplex.
     *
     * @param numSimplex the numSimplex to set
     * @see #_numSimplex
     */
    public void setNumSimplex(final int numSimplex) {
      this._numSimplex = numSimplex;
    }

    /**
     * Set the topTenPrinterGroups
     * @param topTenPrinterGroups the topTenPrinterGroups to set
     * @see #_topTenPrinterGroups
     */
    public void setTopTenPrinterGroups(final BasicPrinterInfo[] topTenPrinterGroups) {
      this._topTenPrinterGroups = topTenPrinterGroups;
    }

    /**
     * Get the topTenPrinterGroups
     * @return the topTenPrinterGroups
     * @see #_topTenPrinterGroups
     */
    public BasicPrinterInfo[] getTopTenPrinterGroups() {
      return _topTenPrinterGroups;
    }

    /**
     * Get the summaryByDay.
     *
     * @return the summaryByDay
     * @see #_summaryByDay
     */
    public List<SummaryByDay> getSummaryByDay() {
      return _summaryByDay;
    }

    /**
     * Set the summaryByDay.
     *
     * @param summaryByDay the summaryByDay to set
     * @see #_summaryByDay
     */
    public void setSummaryByDay(final List<SummaryByDay> summaryByDay) {
      this._summaryByDay = summaryByDay;
    }

    /**
     * Set the summaryByHour.
     * @param summaryByHour the summaryByHour to set
     * @see #_summaryByHour
     */
    public void setSummaryByHour(final List<SummaryByHour> summaryByHour) {
      this._summaryByHour = summaryByHour;
    }

    /**
     * Get the summaryByHour.
     * @return the summaryByHour
     * @see #_summaryByHour
     */
    public List<SummaryByHour> getSummaryByHour() {
      return _summaryByHour;
    }

    /**
     * Equality uses only the twelve scalar counts. Job-type counts, the display flag, the top-ten
     * arrays and the day and hour summaries are ignored, so instances differing only there compare
     * equal.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj instanceof ExecutiveInformation) {
        final ExecutiveInformation rhs = (ExecutiveInformation) obj;
        return new EqualsBuilder().append(this._totalPages, rhs._totalPages).append(this._numJobs, rhs._numJobs).append(this._colorPages,
                                                                                                                       rhs._colorPages).append(this._totalSheets,
                                                                                                                                               rhs._totalSheets).append(this._grayscalePages,
                                                                                                                                                                        rhs._grayscalePages).append(this._numDays,
                                                                                                                                                                                                    rhs._numDays).append(this._numActiveUsers,
                                                                                                                                                                                                                         rhs._numActiveUsers).append(this._pagesPerDay,
                                                                                                                                                                                                                                                     rhs._pagesPerDay).append(this._sheetsPerDay,
                                                                                                                                                                                                                                                                              rhs._sheetsPerDay).append(this._numActivePrinters,
                                                                                                                                                                                                                                                                                                        rhs._numActivePrinters).append(this._numDuplex,
                                                                                                                                                                                                                                                                                                                                       rhs._numDuplex).append(this._numSimplex,
                                                                                                                                                                                                                                                                                                                                                              rhs._numSimplex).isEquals();
      }
      return false;
    }

    /**
     * Built from the same twelve fields as equals, so equal instances share a hash.
     */
    @Override
    public int hashCode() {
      return new HashCodeBuilder().append(this._totalPages).append(this._numJobs).append(this._colorPages).append(this._totalSheets).append(this._grayscalePages).append(this._numDays).append(this._numActiveUsers).append(this._pagesPerDay).append(this._sheetsPerDay).append(this._numActivePrinters).append(this._numDuplex).append(this._numSimplex).toHashCode();
    }

    @Override
    public String toString() {
      return new ToStringBuilder("ExecutiveInformation").append("total-pages", this._totalPages).append("num-jobs", this._numJobs).append("color-pages", this._colorPages).append("total-sheets", this._totalSheets).append("grayscale-pages", this._grayscalePages).append("num-days", this._numDays).append("num-active-users", this._numActiveUsers).append("pages-per-dayt", this._pagesPerDay).append("sheets-per-days", this._sheetsPerDay).append("num-active-printers", this._numActivePrinters).append("num-duplex", this._numDuplex).append("num-simplex", this._numSimplex).toString();
    }

    /**
     * Get the numPrintPages.
     *
     * @return the numPrintPages
     * @see #_numPrintPages
     */
    public int getNumPrintPages() {
      return _numPrintPages;
    }

    /**
     * Set the numPrintPages.
     *
     * @param numPrintPages the numPrintPages to set
     * @see #_numPrintPages
     */
    public void setNumPrintPages(final int numPrintPages) {
      this._numPrintPages = numPrintPages;
    }

    /**
     * Get the numCopyPages.
     *
     * @return the numCopyPages
     * @see #_numCopyPages
     */
    public int getNumCopyPages() {
      return _numCopyPages;
    }

    /**
     * Set the numCopyPages.
     *
     * @param numCopyPages the numCopyPages to set
     * @see #_numCopyPages
     */
    public void setNumCopyPages(final int numCopyPages) {
      this._numCopyPages = numCopyPages;
    }

    /**
     * Get the numScanPages.
     *
     * @return the numScanPages
     * @see #_numScanPages
     */
    public int getNumScanPages() {
      return _numScanPages;
    }

    /**
     * Set the numScanPages.
     *
     * @param numScanPages the numScanPages to set
     * @see #_numScanPages
     */
    public void setNumScanPages(final int numScanPages) {
      this._numScanPages = numScanPages;
    }

    /**
     * Get the numFaxPages.
     *
     * @return the numFaxPages
     * @see #_numFaxPages
     */
    public int getNumFaxPages() {
      return _numFaxPages;
    }

    /**
     * Set the numFaxPages.
     *
     * @param numFaxPages the numFaxPages to set
     * @see #_numFaxPages
     */
    public void setNumFaxPages(final int numFaxPages) {
      this._numFaxPages = numFaxPages;
    }

    /**
     * Get the displayJobTypeComposition.
     *
     * @return the displayJobTypeComposition
     * @see #_displayJobTypeComposition
     */
    public boolean isDisplayJobTypeComposition() {
      return _displayJobTypeComposition;
    }

    /**
     * Set the displayJobTypeComposition.
     *
     * @param displayJobTypeComposition the displayJobTypeComposition to set
     * @see #_displayJobTypeComposition
     */
    public void setDisplayJobTypeComposition(final boolean displayJobTypeComposition) {
      this._displayJobTypeComposition = displayJobTypeComposition;
    }

    /**
     * Get the numTotalPagesForJobTypeComposition.
     *
     * @return the numTotalPagesForJobTypeComposition
     * @see #_numTotalPagesForJobTypeComposition
     */
    public int getNumTotalPagesForJobTypeComposition() {
      return _numTotalPagesForJobTypeComposition;
    }

    /**
     * Set the numTotalPagesForJobTypeComposition.
     *
     * @param numTotalPagesForJobTypeComposition the numTotalPagesForJobTypeComposition to set
     * @see #_numTotalPagesForJobTypeComposition
     */
    public void setNumTotalPagesForJobTypeComposition(final int numTotalPagesForJobTypeComposition) {
      this._numTotalPagesForJobTypeComposition = numTotalPagesForJobTypeComposition;
    }
  }

  /**
   * Basic printer details
   *
   */
  public static class BasicPrinterInfo {

    /** Printer name. */
    private String _printerName;
    /** Number of pages printed by the printer. */
    private int _pages;

    /**
     * Set the printerName.
     * @param printerName the printerName to set.
     * @see #_printerName
     */
    public void setPrinterName(final String printerName) {
      this._printerName = printerName;
    }

    /**
     * Get the printerName.
     * @return the printerName.
     * @see #_printerName
     */
    public String getPrinterName() {
      return _printerName;
    }

    /**
     * Set the pages.
     * @param pages the pages to set.
     * @see #_pages
     */
    public void setPages(final int pages) {
      this._pages = pages;
    }

    /**
     * Get the pages.
     * @return the pages.
     * @see #_pages
     */
    public int getPages() {
      return _pages;
    }

    /**
     * Compares name and pages. Printers and printer groups share this type, so a printer and a
     * group with the same name and pages compare equal.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj instanceof BasicPrinterInfo) {
        final BasicPrinterInfo rhs = (BasicPrinterInfo) obj;
        return new EqualsBuilder().append(this._printerName, rhs._printerName).append(this._pages, rhs._pages).isEquals();
      }
      return false;
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder().append(this._printerName).append(this._pages).toHashCode();
    }

    @Override
    public String toString() {
      return new ToStringBuilder("ExecutiveInformation").append("printer-name", this._printerName).append("pages", this._pages).toString();
    }

  }

  /**
   * Holder for holding information on the number of pages printed by a particular hour
   *
   */
  public static class SummaryByHour {

    /** The hour in which this information is aggregated from. */
    private Date _hour;
    /** Total number of pages printed by the given hour. */
    private int _pages;

    /**
     * Get the pages.
     * @return the pages.
     * @see #_pages
     */
    public int getPages() {
      return _pages;
    }

    /**
     * Set the pages.
     * @param pages the pages to set.
     * @see #_pages
     */
    public void setPages(final int pages) {
      this._pages = pages;
    }

    /**
     * Get the hour.
     * @return the hour.
     * @see #_hour
     */
    public Date getHour() {
      return _hour;
    }

    /**
     * Set the hour.
     * @param hour the hour to set.
     * @see #_hour
     */
    public void setHour(final Date hour) {
      this._hour = hour;
    }

    /**
     * Compares the Date by exact instant together with the page count.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj instanceof SummaryByHour) {
        final SummaryByHour rhs = (SummaryByHour) obj;
        return new EqualsBuilder().append(this._hour, rhs._hour).append(this._pages, rhs._pages).isEquals();
      }
      return false;
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder().append(this._hour).append(this._pages).toHashCode();
    }
  }

  /**
   * Holder for summary of data for a particular day.
   *
   */
  public static class SummaryByDay {

    /** The day in which this information is aggregated from. */
    private Date _day;
    /** Total number of pages printed by the given date. */
    private int _pages;

    /**
     * Get the day.
     *
     * @return the day
     * @see #_day
     */
    public Date getDay() {
      return _day;
    }

    /**
     * Set the day.
     *
     * @param day the day to set
     * @see #_day
     */
    public void setDay(final Date day) {
      this._day = day;
    }

    /**
     * Get the pages.
     *
     * @return the pages
     * @see #_pages
     */
    public int getPages() {
      return _pages;
    }

    /**
     * Set the pages.
     *
     * @param pages the pages to set
     * @see #_pages
     */
    public void setPages(final int pages) {
      this._pages = pages;
    }

    /**
     * Same rule as for hours: exact Date instant plus pages.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj instanceof SummaryByDay) {
        final SummaryByDay rhs = (SummaryByDay) obj;
        return new EqualsBuilder().append(this._day, rhs._day).append(this._pages, rhs._pages).isEquals();
      }
      return false;
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder().append(this._day).append(this._pages).toHashCode();
    }

  }

  /**
   * Holder for basic user information
   *
   */
  public static class BasicUserInfo {

    /** Username of the user. */
    private String _userName;
    /** Full name of the user. */
    private String _fullName;
    /** Total number of pages printed by this user. */
    private int _pages;

    /**
     * Set the pages.
     * @param pages the pages to set.
     * @see #_pages
     */
    public void setPages(final int pages) {
      this._pages = pages;
    }

    /**
     * Get the pages.
     * @return the pages.
     * @see #_pages
     */
    public int getPages() {
      return _pages;
    }

    /**
     * Get the userName.
     *
     * @return the userName
     * @see #_userName
     */
    public String getUserName() {
      return _userName;
    }

    /**
     * Set the userName.
     *
     * @param userName the userName to set
     * @see #_userName
     */
    public void setUserName(final String userName) {
      this._userName = userName;
    }

    /**
     * Get the fullName.
     *
     * @return the fullName
     * @see #_fullName
     */
    public String getFullName() {
      return _fullName;
    }

    /**
     * Set the fullName.
     *
     * @param fullName the fullName to set
     * @see #_fullName
     */
    public void setFullName(final String fullName) {
      this._fullName = fullName;
    }

    /**
     * User name, full name and pages must all match.
     */
    @Override
    public boolean equals(final Object obj) {
      if (obj instanceof BasicUserInfo) {
        final BasicUserInfo rhs = (BasicUserInfo) obj;
        return new EqualsBuilder().append(this._userName, rhs._userName).append(this._fullName, rhs._fullName).append(this._pages, rhs._pages).isEquals();
      }
      return false;
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder().append(this._userName).append(this._fullName).append(this._pages).toHashCode();
    }
  }
}
