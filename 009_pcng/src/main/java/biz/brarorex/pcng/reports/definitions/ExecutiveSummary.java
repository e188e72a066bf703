/*
 * Builds the data for a print usage summary report: per-user, per-printer, per-printer-group and
 * per-job-type totals, plus daily and hourly page counts. The DataProvider from getDataProvider
 * works in three stages. getData runs six usage-log lookups for one filter and packs the row lists
 * into a holder. combineData merges any number of such holders by regrouping and re-summing their
 * rows. postProcess turns one holder into an ExecutiveInformation bean with totals, top-ten arrays
 * and fixed day and hour slots. The nested enums give the column order of the raw Object[] rows
 * that all three stages pass along.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.reports.BaseReportDefinition;
import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.util.DateTimeUtils;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Report definition on top of BaseReportDefinition: it names the template and two subreports,
 * declares the accepted parameters and supplies the three-stage DataProvider, while refusing CSV
 * output.
 */
public class ExecutiveSummary extends BaseReportDefinition {

  /**
   * Longest printer name put into the top-ten list; longer names are cut by shortenPrinterName to
   * exactly this many characters, ellipsis included.
   */
  private static final int MAX_PRINTER_NAME_LENGTH = 40;

  /**
   * Number of hourly slots postProcess builds, one per hour of a single day.
   */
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
    // Always throws UnsupportedOperationException, so any caller asking for a CSV converter for
    // this report gets the exception instead of a converter.
    throw new UnsupportedOperationException("Executive summary report not supported in CSV format");
  }

  @Override
  public Map<String, String> getSubreportsToInclude() {
    // A fresh map is built on every call; it pairs each of the two graph subreport keys with a
    // name in the same style as getJasperTemplateName.
    Map<String, String> subreports = Maps.newHashMap();
    subreports.put("sr_executive_summary_graph", "executive_summary_graph");
    subreports.put("sr_executive_summary_graph2", "executive_summary_graph2");
    return subreports;
  }

  @Override
  public DataProvider getDataProvider() {
    // The three stages share only the IntermediateResultHolder type, which is the value passed
    // from getData to combineData and from either of them to postProcess.
    return new DataProvider() {
      /*
       * IntermediateResultHolder:
       * Returned by getData(). Holds the result list of each usage summary lookup.
       */
      class IntermediateResultHolder {
        /**
         * Each list holds raw Object[] rows whose column order is given by the matching enum at
         * the end of the class: UserSummary, PrintSummaryByPrinter, PrinterGroupSummary,
         * PrintSummaryByJobType, GraphDataByDay and GraphDataByHour.
         */
        List<Object[]> userSummary;
        List<Object[]> printerSummary;
        List<Object[]> printerGroupSummary;
        List<Object[]> pSummaryByJobType;
        List<Object[]> graphData;
        List<Object[]> graphDataByHour;
      }

      @Override
      public Object getData(DataParams params) {
        // All six lookups below use this one filter built from the request parameters, so every
        // list covers the same filter.
        PrinterUsageLogFilter filter = getPrintLogFilter(params);
        IntermediateResultHolder intermediateResult = new IntermediateResultHolder();
        // User, printer and printer-group rows are requested with the fixed column name totalPages
        // and the same trailing arguments; only the job-type lookup takes its sort column from the
        // request.
        intermediateResult.userSummary =
            getUsageLogManager().getPrintUsageSummaryByUser(filter, "totalPages", true, -1, -1);
        intermediateResult.printerSummary =
            getUsageLogManager().getPrintUsageSummaryByPrinter(filter, "totalPages",
                true, -1, -1);
        intermediateResult.printerGroupSummary =
            getUsageLogManager().getPrintUsageSummaryByPrinterGroup(filter, "totalPages",
                true, -1, -1);
        intermediateResult.pSummaryByJobType =
            getUsageLogManager().getPrintUsageSummaryByPrinterByJobType(filter, params.getSortCol(), true, -1, -1);
        // Day and hour lookups take only the filter; their row order is whatever the manager
        // returns, and postProcess's forward-only slot matching depends on that order.
        intermediateResult.graphData =
            getUsageLogManager().getPrintLogsSummaryGroupedByDay(filter);
        intermediateResult.graphDataByHour = getUsageLogManager().getPrintLogsSummaryGroupedByHour(filter);
        return intermediateResult;
      }

      @Override
      public Object combineData(List<Object> intermediateResults) {
        // Lists.transform gives a lazy view that casts each element when it is read, so an object
        // of another type in intermediateResults fails with ClassCastException only when that
        // element is first accessed.
        List<IntermediateResultHolder> copy =
            Lists.transform(intermediateResults,
                new Function<Object, IntermediateResultHolder>() {
                  public IntermediateResultHolder apply(Object value) {
                    return (IntermediateResultHolder) value;
                  }
                });

        // The merged holder has the same shape as getData's result, which is why postProcess can
        // accept either one.
        IntermediateResultHolder combinedData = new IntermediateResultHolder();

        /*
         * UserSummary
         */
        Iterable<Object[]> userResults = Iterables.concat(Lists.transform(copy,
            new Function<IntermediateResultHolder, Iterable<Object[]>>() {
              public Iterable<Object[]> apply(IntermediateResultHolder result) {
                return result.userSummary;
              }
            }));

        // Rows from every holder are concatenated into one sequence and grouped on
        // columnLowerCase(userName). The page, cost, job, sheet and colour columns are summed per
        // group. arrayAvgs is then given one triple per average column, each naming the average
        // column, the sum column and the count column, so the two averages are taken from the
        // merged values.
        Iterable<Object[]> aggregatedUsers = (Iterable<Object[]>) applyAndTransform(
            groupAndAggregate(columnLowerCase(UserSummary.userName),
                arraySums(UserSummary.sumOfTotalPages,
                    UserSummary.sumOfUsageCost, UserSummary.countOfLog, UserSummary.sumOfTotalSheets,
                    UserSummary.sumOfTotalColorPages)),
            arrayAvgs(new UserSummary[][] {
                {
                    UserSummary.avgOfTotalPages, UserSummary.sumOfTotalPages,
                    UserSummary.countOfLog
                }, {
                    UserSummary.avgOfUsageCost, UserSummary.
                        sumOfUsageCost, UserSummary.countOfLog
                }
            }))
                .apply(userResults);
        // sortedCopy materializes the lazy aggregation into a new list ordered on sumOfTotalPages;
        // postProcess takes the first ten entries of this order as the top users.
        combinedData.userSummary = orderingByColumn(UserSummary.sumOfTotalPages, false)
            .sortedCopy(aggregatedUsers);

        /*
         * PrinterSummary
         */
        Iterable<Object[]> printerResults = Iterables.concat(Lists.transform(copy,
            new Function<IntermediateResultHolder, Iterable<Object[]>>() {
              public Iterable<Object[]> apply(IntermediateResultHolder result) {
                return result.printerSummary;
              }
            }));

        // Printer rows are grouped on columnLowerCase(displayName) and each group is collapsed to
        // one row by summing five columns; unlike the user rows, the average columns are not
        // recomputed here.
        List<List<Object[]>> groupedPrinters =
            groupBy(printerResults, columnLowerCase(PrintSummaryByPrinter.displayName));
        // This transform is lazy, so the per-group aggregate runs again on every element read
        // until sortedCopy copies the results into a list.
        List<Object[]> aggregatedPrinters = Lists.transform(groupedPrinters,
            aggregate(arraySums(PrintSummaryByPrinter.sumOfTotalPages, PrintSummaryByPrinter.sumOfTotalColorPages,
                PrintSummaryByPrinter.sumOfTotalSheets, PrintSummaryByPrinter.sumOfUsageCost, PrintSummaryByPrinter.countOfLog)));
        List<Object[]> sortedPrinters = orderingByColumn(PrintSummaryByPrinter.sumOfTotalPages, false)
            .sortedCopy(aggregatedPrinters);
        combinedData.printerSummary = sortedPrinters;

        /*
         * PrinterGroupSummary
         */
        Iterable<Object[]> printerGroupResults = Iterables.concat(Lists.transform(copy,
            new Function<IntermediateResultHolder, Iterable<Object[]>>() {
              public Iterable<Object[]> apply(IntermediateResultHolder result) {
                return result.printerGroupSummary;
              }
            }));

        // Printer groups get the same regroup-and-sum treatment with three summed columns;
        // countOfLog is not among them.
        List<List<Object[]>> groupedPrinterGroups = groupBy(printerGroupResults,
            columnLowerCase(PrinterGroupSummary.displayName));
        List<Object[]> aggregatedPrinterGroups = Lists
            .transform(groupedPrinterGroups, aggregate(
                arraySums(PrinterGroupSummary.sumOfTotalPages, PrinterGroupSummary.sumOfTotalColorPages,
                    PrinterGroupSummary.sumOfUsageCost)));
        List<Object[]> sortedPrinterGroups =
            orderingByColumn(PrinterGroupSummary.sumOfTotalPages, false).sortedCopy(aggregatedPrinterGroups);
        combinedData.printerGroupSummary = sortedPrinterGroups;

        /*
         * PrintSummaryByJobType: grouped by printer, then paper size, then duplex.
         */
        Iterable<Object[]> jobTypeResults = Iterables.concat(Lists.transform(copy,
            new Function<IntermediateResultHolder, Iterable<Object[]>>() {
              public Iterable<Object[]> apply(IntermediateResultHolder result) {
                return result.pSummaryByJobType;
              }
            }));
        // Job-type rows are nested three levels deep: first by columnLowerCase of the printer
        // name, then within each printer by paperSize, then within each paper size by duplex. Each
        // innermost group is reduced to one row with four sums.
        List<List<Object[]>> groupedJobTypePrinters =
            groupBy(jobTypeResults, columnLowerCase(PrintSummaryByJobType.displayName));
        // Collapses one list of rows into one summed row per distinct duplex value.
        Function<Iterable<Object[]>, List<Object[]>> groupByPlex =
            new Function<Iterable<Object[]>, List<Object[]>>() {
              @Nullable
              @Override
              public List<Object[]> apply(@Nullable Iterable<Object[]> list) {
                List<List<Object[]>> groupedByPlex =
                    groupBy(list,
                        columnKey(PrintSummaryByJobType.duplex));
                return Lists.transform(groupedByPlex,
                    aggregate(arraySums(PrintSummaryByJobType.sumOfTotalPages,
                        PrintSummaryByJobType.sumOfUsageCost, PrintSummaryByJobType.countOfLog,
                        PrintSummaryByJobType.sumOfTotalColorPages)));
              }
            };

        // Splits one printer's rows by paper size, applies groupByPlex to each part and flattens
        // the results into a single list, copied eagerly by newArrayList.
        Function<Iterable<Object[]>, List<Object[]>> groupByPageSizeAndPlex =
            new Function<Iterable<Object[]>, List<Object[]>>() {
              @Nullable
              @Override
              public List<Object[]> apply(@Nullable Iterable<Object[]> list) {
                List<List<Object[]>> groupedByPageSize =
                    groupBy(list,
                        columnKey(PrintSummaryByJobType.paperSize));
                List<List<Object[]>> groupedByPlex = Lists.transform(groupedByPageSize,
                    groupByPlex);
                return Lists.newArrayList(Iterables.concat(groupedByPlex));
              }
            };

        // Printer A with A4 duplex, A4 simplex and Letter simplex rows yields an inner list of
        // three rows here.
        List<List<Object[]>> groupedByPrinterAndPageSizeAndPlex =
            Lists.transform(groupedJobTypePrinters,
                groupByPageSizeAndPlex);

        // The per-printer lists are flattened into one eagerly built list, giving postProcess one
        // row per printer, paper size and duplex combination, in the order groupBy produced.
        List<Object[]> flat = Lists.newArrayList(Iterables.concat(groupedByPrinterAndPageSizeAndPlex));
        combinedData.pSummaryByJobType = flat;

        /*
         * GraphData and GraphDataByHour
         */
        Iterable<Object[]> dayResults = Iterables.concat(Lists.transform(copy,
            new Function<IntermediateResultHolder, Iterable<Object[]>>() {
              public Iterable<Object[]> apply(IntermediateResultHolder result) {
                return result.graphData;
              }
            }));
        // Day rows are grouped on the exact usageDay value through columnKey, with no case
        // folding, and their pages and job counts are summed; the result stays a lazy view and is
        // not re-sorted.
        List<List<Object[]>> groupedByDay = groupBy(dayResults, columnKey(GraphDataByDay.usageDay));
        List<Object[]> aggregatedDays = Lists
            .transform(groupedByDay, aggregate(arraySums(GraphDataByDay.sumOfTotalPages, GraphDataByDay.countOfLog)));
        combinedData.graphData = aggregatedDays;

        Iterable<Object[]> hourResults = Iterables.concat(Lists.transform(copy,
            new Function<IntermediateResultHolder, Iterable<Object[]>>() {
              public Iterable<Object[]> apply(IntermediateResultHolder result) {
                return result.graphDataByHour;
              }
            }));
        // Hour rows are grouped on their first column and only their pages are summed; like the
        // day data, they are not sorted after grouping.
        List<List<Object[]>> groupedByHour = groupBy(hourResults, columnKey(GraphDataByHour.usageDate));
        List<Object[]> aggregatedHours =
            Lists.transform(groupedByHour, aggregate(arraySums(GraphDataByHour.sumOfTotalPages)));
        combinedData.graphDataByHour = aggregatedHours;

        return combinedData;
      }

      @Override
      public Object postProcess(Object data, DataParams params) {
        // The filter is rebuilt from params with getPrintLogFilter, the same call getData makes.
        PrinterUsageLogFilter filter = getPrintLogFilter(params);

        Date maxDate = filter.getMaxDate();
        Date minDate = filter.getMinDate();
        // An open end falls back to the current time and an open start falls back to the
        // configured install date, so the day range always has both bounds.
        if (maxDate == null) {
          maxDate = new Date();
        }
        if (minDate == null) {
          minDate = getConfigManager().getInstallDate();
        }
        // daysBetween is called with the max date first. A result of zero or below gives one slot,
        // and any positive result gets one added, so 6 becomes 7 slots.
        int numDays = DateTimeUtils.daysBetween(maxDate, minDate);
        if (numDays <= 0) {
          numDays = 1;
        } else {
          ++numDays;
        }
        int numActiveUsers = 0;
        int numTotalPages = 0;
        int numTotalSheets = 0;
        int numJobs = 0;
        int numColorPages = 0;
        int numActivePrinters = 0;
        int numDuplex = 0;
        int numSimplex = 0;

        // Fixed ten-entry arrays; with fewer than ten source rows, the remaining entries stay null
        // and are handed to the bean that way.
        BasicPrinterInfo[] topPrinters = new BasicPrinterInfo[10];
        BasicPrinterInfo[] topPrinterGroups = new BasicPrinterInfo[10];

        BasicUserInfo[] topUsers = new BasicUserInfo[10];
        // One slot per counted day and one per hour; these lengths bound the matching scans
        // further down.
        SummaryByDay[] pagesByDay = new SummaryByDay[numDays];
        SummaryByHour[] pagesByHour = new SummaryByHour[HOURS_PER_DAY];


        // The cast succeeds only for the holder type this provider builds.
        IntermediateResultHolder intermediateResult = (IntermediateResultHolder) data;

        int userIndex = 0;
        // userInfo[0] userName;
        // userInfo[1] fullName;
        // userInfo[2] sumOfTotalPages;
        // userInfo[3] avgOfTotalPages;
        // userInfo[4] sumOfUsageCost;
        // userInfo[5] avgOfUsageCost;
        // userInfo[6] countOfLog;
        // userInfo[7] sumOfTotalSheets
        // userInfo[8] sumOfTotalColorPages
        for (Object[] userInfo : intermediateResult.userSummary) {
          // Only the first ten rows, in the order combineData left them, become BasicUserInfo
          // entries, but the totals below add up every row.
          if (userIndex < 10) {
            BasicUserInfo info = new BasicUserInfo();
            info.setUserName((String) userInfo[0]);
            info.setFullName((String) userInfo[1]);

            // The Integer casts require the summary cells to arrive as Integer objects; any other
            // numeric type throws ClassCastException.
            info.setPages(((Integer) userInfo[2]).intValue());

            topUsers[userIndex++] = info;
          }

          numTotalPages += ((Integer) userInfo[2]).intValue();
          numTotalSheets += ((Integer) userInfo[7]).intValue();
          numJobs += ((Integer) userInfo[6]).intValue();

          numColorPages += ((Integer) userInfo[8]).intValue();
          // Each user row counts once as an active user.
          numActiveUsers++;
        }

        int printerIndex = 0;
        // printerInfo[0] displayName;
        // printerInfo[1] sumOfTotalPages;
        // printerInfo[2] avgOfTotalPages;
        // printerInfo[3] sumOfUsageCost;
        // printerInfo[4] avgOfUsageCost;
        // printerInfo[5] countOfLog;
        // printerInfo[6] serverName;
        // printerInfo[7] printerName;
        // printerInfo[9] printerType;
        for (Object[] printerInfo : intermediateResult.printerSummary) {
          // Mirrors the user loop for the top ten; numActivePrinters counts every printer row,
          // while page totals come only from the user rows above.
          if (printerIndex < 10) {
            BasicPrinterInfo info = new BasicPrinterInfo();

            String printerName = (String) printerInfo[0];

            // limit printer name length
            if (printerName.length() > MAX_PRINTER_NAME_LENGTH) {
              // Names over 40 characters are replaced by an ellipsis followed by their last 37
              // characters.
              printerName =
                  shortenPrinterName((String) printerInfo[0]);
            }
            info.setPrinterName(printerName);
            info.setPages(((Integer) printerInfo[1]).intValue());

            topPrinters[printerIndex++] = info;
          }
          numActivePrinters++;
        }

        // Populate PrinterGroup Index
        int groupIndex = 0;
        // printerGroupInfo[0] displayName;
        // printerGroupInfo[1] sumOfTotalPages;
        // printerGroupInfo[2] sumOfTotalColorPages;
        // printerGroupInfo[3] sumOfUsageCost;
        // printerGroupInfo[4] countOfLog
        for (Object[] printerGroupInfo : intermediateResult.printerGroupSummary) {
          // Printer groups fill only their top-ten array; no totals are taken from them.
          if (groupIndex < 10) {
            BasicPrinterInfo pgInfo = new BasicPrinterInfo();
            pgInfo.setPrinterName((String) printerGroupInfo[0]);
            pgInfo.setPages(((Integer) printerGroupInfo[1]).intValue());
            topPrinterGroups[groupIndex++] = pgInfo;
          }

        }

        // Populate duplex/ simplex count
        // printerInfo[2]: duplex
        for (Object[] printerInfo : intermediateResult.pSummaryByJobType) {
          // Each job-type row goes wholly to one side according to its Boolean duplex cell at
          // index 2 and adds its summed pages from index 3, so numDuplex plus numSimplex equals
          // the pages over all job-type rows.
          if ((Boolean) printerInfo[2])
            numDuplex += ((Integer) printerInfo[3]).intValue();
          else
            numSimplex += ((Integer) printerInfo[3]).intValue();
        }

        // Populate SummaryByDay
        Calendar dayCalendar = Calendar.getInstance();
        // Day slots start at midnight of minDate via truncateTime and advance one calendar day at
        // a time; a row is placed only when its usageDay equals a slot Date exactly.
        dayCalendar.setTime(DateTimeUtils.truncateTime(minDate));
        for (int i = 0; i < numDays; ++i) {
          SummaryByDay pagesEachDay = new SummaryByDay();
          pagesEachDay.setPages(0);
          pagesEachDay.setDay(dayCalendar.getTime());
          pagesByDay[i] = pagesEachDay;
          dayCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        int dayIndex = 0;
        // infoByEachDay[0] usageDay
        // infoByEachDay[1] sumOfTotalPages
        // infoByEachDay[2] countOfLog
        for (Object[] infoByEachDay : intermediateResult.graphData) {
          // dayIndex only moves forward across rows, so each row is searched from the slot after
          // the last match and rows must arrive in ascending day order. A row with no matching
          // slot runs dayIndex to numDays and leaves every later row unplaced.
          for (; dayIndex < numDays; ++dayIndex) {
            if (pagesByDay[dayIndex].getDay().equals(infoByEachDay[0])) {
              pagesByDay[dayIndex].setPages(((Integer) infoByEachDay[1]).intValue());
              // The explicit increment is needed because break skips the loop's own increment;
              // without it, the next row would be compared with the slot just filled.
              ++dayIndex;
              break;
            }
          }
        }

        // Populate SummaryByHour
        Calendar hourCalendar = Calendar.getInstance();
        // Hour slots are anchored at today's midnight; matching later reads only their
        // hour-of-day, so the date part plays no role in placement.
        hourCalendar.setTime(DateTimeUtils.truncateTime(hourCalendar.getTime()));
        for (int i = 0; i < HOURS_PER_DAY; ++i) {
          SummaryByHour pagesEachHour = new SummaryByHour();
          pagesEachHour.setPages(0);
          pagesEachHour.setHour(hourCalendar.getTime());
          pagesByHour[i] = pagesEachHour;
          hourCalendar.add(Calendar.HOUR_OF_DAY, 1);
        }

        int hourIndex = 0;
        // infoByEachHour[0] usageHour
        // infoByEachHour[1] sumOfTotalPages
        Iterator<Object[]> graphDataByHour = intermediateResult.graphDataByHour.iterator();
        // One reusable Calendar reads the hour back out of each slot Date for the comparison.
        Calendar hourCheckCalendar = Calendar.getInstance();
        while (graphDataByHour.hasNext()) {
          Object[] infoByEachHour = graphDataByHour.next();
          // Uses the same forward-only scan as the days: the row's first cell must be an Integer
          // hour, so 14 fills the slot whose hour-of-day is 14, and rows must arrive in ascending
          // hour order.
          for (; hourIndex < HOURS_PER_DAY; ++hourIndex) {
            hourCheckCalendar.setTime(pagesByHour[hourIndex].getHour());

            if (hourCheckCalendar.get(Calendar.HOUR_OF_DAY) == ((Integer) infoByEachHour[0]).intValue()) {
              pagesByHour[hourIndex].setPages(((Integer) infoByEachHour[1]).intValue());
              ++hourIndex;
              break;
            }
          }
        }

        ExecutiveSummary.ExecutiveInformation eInfo =
            new ExecutiveSummary.ExecutiveInformation();

        eInfo.setNumActiveUsers(numActiveUsers);
        eInfo.setTotalPages(numTotalPages);
        eInfo.setNumJobs(numJobs);
        eInfo.setNumDays(numDays);
        // Integer division truncates, so 100 pages over 7 days gives 14; numDays is at least 1, so
        // the divisor is never zero.
        eInfo.setPagesPerDay(numTotalPages / numDays);
        eInfo.setSheetsPerDay(numTotalSheets / numDays);
        // Grayscale pages are derived as total minus colour, both summed from the user rows.
        eInfo.setGrayscalePages(numTotalPages - numColorPages);
        eInfo.setColorPages(numColorPages);
        eInfo.setTotalSheets(numTotalSheets);
        eInfo.setNumActivePrinters(numActivePrinters);
        eInfo.setNumSimplex(numSimplex);
        eInfo.setNumDuplex(numDuplex);
        eInfo.setTopTenPrinters(topPrinters);
        eInfo.setTopTenUsers(topUsers);
        eInfo.setTopTenPrinterGroups(topPrinterGroups);
        // Arrays.asList wraps the slot arrays as fixed-size lists backed by those arrays.
        eInfo.setSummaryByDay(Arrays.asList(pagesByDay));
        eInfo.setSummaryByHour(Arrays.asList(pagesByHour));

        return eInfo;
      }
    };
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {
    // Two date parameters come from the ParamDefinition factories, followed by a
    // PrinterUsageLogFilter named filter and three String parameters; the constructor's boolean is
    // false only for filter.
    return new ParamDefinition[] {ParamDefinition.newFromDate(), ParamDefinition.newToDate(),
        new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
        new ParamDefinition("group-name", String.class, true),
        new ParamDefinition("department-list", String.class, true),
        new ParamDefinition("office-list", String.class, true)
    };
  }

  /**
   * Result bean built by postProcess through plain setters, which store the given arrays and lists
   * by reference.
   */
  public static class ExecutiveInformation {

    private int _totalPages;
    private int _numJobs;
    private int _colorPages;
    private int _totalSheets;
    private int _grayscalePages;
    private int _numDays;
    private int _numActiveUsers;
    private int _pagesPerDay;
    private int _sheetsPerDay;
    private int _numActivePrinters;
    private int _numDuplex;
    private int _numSimplex;

    /**
     * These empty defaults are replaced wholesale by postProcess's setters; a bean built any other
     * way keeps them.
     */
    private BasicPrinterInfo[] _topTenPrinters = new BasicPrinterInfo[10];
    private BasicUserInfo[] _topTenUsers = new BasicUserInfo[10];
    private BasicPrinterInfo[] _topTenPrinterGroups = new BasicPrinterInfo[10];

    private List<SummaryByDay> _summaryByDay = Lists.newArrayList();
    private List<SummaryByHour> _summaryByHour = Lists.newArrayList();

    /**
     * Default constructor.
     */
    public ExecutiveInformation() {
      super();
    }

    public int getTotalPages() {
      return _totalPages;
    }

    public void setTotalPages(int totalPages) {
      _totalPages = totalPages;
    }

    public int getColorPages() {
      return _colorPages;
    }

    public void setColorPages(int colorPages) {
      _colorPages = colorPages;
    }

    public int getTotalSheets() {
      return _totalSheets;
    }

    public void setTotalSheets(int totalSheets) {
      _totalSheets = totalSheets;
    }

    public int getNumDays() {
      return _numDays;
    }

    public void setNumDays(int days) {
      _numDays = days;
    }

    public int getNumActiveUsers() {
      return _numActiveUsers;
    }

    public void setNumActiveUsers(int activeUsers) {
      _numActiveUsers = activeUsers;
    }

    public int getPagesPerDay() {
      return _pagesPerDay;
    }

    public void setPagesPerDay(int pagesPerDay) {
      _pagesPerDay = pagesPerDay;
    }

    public int getSheetsPerDay() {
      return _sheetsPerDay;
    }

    public void setSheetsPerDay(int sheetsPerDay) {
      _sheetsPerDay = sheetsPerDay;
    }

    public int getNumActivePrinters() {
      return _numActivePrinters;
    }

    public void setNumActivePrinters(int activePrinters) {
      _numActivePrinters = activePrinters;
    }

    public int getNumJobs() {
      return _numJobs;
    }

    public void setNumJobs(int jobs) {
      _numJobs = jobs;
    }

    public int getGrayscalePages() {
      return _grayscalePages;
    }

    public void setGrayscalePages(int grayscalePages) {
      _grayscalePages = grayscalePages;
    }

    public BasicPrinterInfo[] getTopTenPrinters() {
      return _topTenPrinters;
    }

    public void setTopTenPrinters(BasicPrinterInfo[] topTenPrinters) {
      _topTenPrinters = topTenPrinters;
    }

    public BasicUserInfo[] getTopTenUsers() {
      return _topTenUsers;
    }

    public void setTopTenUsers(BasicUserInfo[] topTenUsers) {
      _topTenUsers = topTenUsers;
    }

    public int getNumDuplex() {
      return _numDuplex;
    }

    public void setNumDuplex(int numDuplex) {
      this._numDuplex = numDuplex;
    }

    public int getNumSimplex() {
      return _numSimplex;
    }

    public void setNumSimplex(int numSimplex) {
      this._numSimplex = numSimplex;
    }

    public void setTopTenPrinterGroups(BasicPrinterInfo[] topTenPrinterGroups) {
      this._topTenPrinterGroups = topTenPrinterGroups;
    }

    public BasicPrinterInfo[] getTopTenPrinterGroups() {
      return _topTenPrinterGroups;
    }

    public List<SummaryByDay> getSummaryByDay() {
      return _summaryByDay;
    }

    public void setSummaryByDay(List<SummaryByDay> summaryByDay) {
      this._summaryByDay = summaryByDay;
    }

    public void setSummaryByHour(List<SummaryByHour> summaryByHour) {
      this._summaryByHour = summaryByHour;
    }

    public List<SummaryByHour> getSummaryByHour() {
      return _summaryByHour;
    }

    @Override
    public boolean equals(Object obj) {
      // Equality and hashCode cover only the twelve int counters; the top-ten arrays and the day
      // and hour lists are ignored, so beans with the same totals but different rankings compare
      // equal.
      if (obj instanceof ExecutiveInformation) {
        ExecutiveInformation rhs = (ExecutiveInformation) obj;
        return new EqualsBuilder().append(_totalPages, rhs._totalPages).append(_numJobs, rhs._numJobs)
            .append(_colorPages, rhs._colorPages).append(_totalSheets, rhs._totalSheets)
            .append(_grayscalePages, rhs._grayscalePages).append(_numDays, rhs._numDays)
            .append(_numActiveUsers, rhs._numActiveUsers).append(_pagesPerDay, rhs._pagesPerDay)
            .append(_sheetsPerDay, rhs._sheetsPerDay).append(_numActivePrinters, rhs._numActivePrinters)
            .append(_numDuplex, rhs._numDuplex).append(_numSimplex, rhs._numSimplex).isEquals();
      }
      return false;
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder().append(_totalPages).append(_numJobs).append(_colorPages).append(_totalSheets)
          .append(_grayscalePages).append(_numDays).append(_numActiveUsers).append(_pagesPerDay).append(_sheetsPerDay)
          .append(_numActivePrinters).append(_numDuplex).append(_numSimplex).toHashCode();
    }

    @Override
    public String toString() {
      // Prints the same twelve counters that equals compares.
      return new ToStringBuilder("ExecutiveInformation")
          .append("total-pages", _totalPages)
          .append("num-jobs", _numJobs)
          .append("color-pages", _colorPages)
          .append("total-sheets", _totalSheets)
          .append("grayscale-pages", _grayscalePages)
          .append("num-days", _numDays)
          .append("num-active-users", _numActiveUsers)
          .append("pages-per-dayt", _pagesPerDay)
          .append("sheets-per-days", _sheetsPerDay)
          .append("num-active-printers", _numActivePrinters)
          .append("num-duplex", _numDuplex)
          .append("num-simplex", _numSimplex)
          .toString();
    }
  }

  /**
   * Name and page count for one entry of the top-ten printer or printer-group arrays.
   */
  public static class BasicPrinterInfo {

    private String _printerName;
    private int _pages;

    /**
     * Default constructor.
     */
    public BasicPrinterInfo() {
      super();
    }

    public void setPrinterName(String printerName) {
      _printerName = printerName;
    }

    public String getPrinterName() {
      return _printerName;
    }

    public void setPages(int pages) {
      this._pages = pages;
    }

    public int getPages() {
      return _pages;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof BasicPrinterInfo) {
        BasicPrinterInfo rhs = (BasicPrinterInfo) obj;
        return new EqualsBuilder().append(_printerName, rhs._printerName).append(_pages, rhs._pages).isEquals();
      }
      return false;
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder().append(_printerName).append(_pages).toHashCode();
    }

    @Override
    public String toString() {
      return new ToStringBuilder("ExecutiveInformation")
          .append("printer-name", _printerName)
          .append("pages", _pages)
          .toString();
    }
  }

  /**
   * Pages for one hour slot; the Date holds the slot start, of which postProcess compares only the
   * hour-of-day.
   */
  public static class SummaryByHour {
    private Date _hour;
    private int _pages;

    /**
     * Default constructor.
     */
    public SummaryByHour() {
      super();
    }

    public int getPages() {
      return _pages;
    }

    public void setPages(int pages) {
      _pages = pages;
    }

    public Date getHour() {
      return _hour;
    }

    public void setHour(Date date) {
      _hour = date;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof SummaryByHour) {
        SummaryByHour rhs = (SummaryByHour) obj;
        return new EqualsBuilder().append(_hour, rhs._hour).append(_pages, rhs._pages).isEquals();
      }
      return false;
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder().append(_hour).append(_pages).toHashCode();
    }
  }

  /**
   * Pages for one day slot, keyed by the midnight Date postProcess assigned to it.
   */
  public static class SummaryByDay {
    private Date _day;
    private int _pages;

    /**
     * Default constructor.
     */
    public SummaryByDay() {
      super();
    }

    public Date getDay() {
      return _day;
    }

    public void setDay(Date day) {
      this._day = day;
    }

    public int getPages() {
      return _pages;
    }

    public void setPages(int pages) {
      this._pages = pages;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof SummaryByDay) {
        SummaryByDay rhs = (SummaryByDay) obj;
        return new EqualsBuilder().append(_day, rhs._day).append(_pages, rhs._pages).isEquals();
      }
      return false;
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder().append(_day).append(_pages).toHashCode();
    }
  }

  /**
   * One top-ten user entry with login name, full name and summed pages; equality covers all three.
   */
  public static class BasicUserInfo {
    private String _userName;
    private String _fullName;
    private int _pages;

    /**
     * Default constructor.
     */
    public BasicUserInfo() {
      super();
    }

    public void setPages(int pages) {
      _pages = pages;
    }

    public int getPages() {
      return _pages;
    }

    public String getUserName() {
      return _userName;
    }

    public void setUserName(String userName) {
      _userName = userName;
    }

    public String getFullName() {
      return _fullName;
    }

    public void setFullName(String fullName) {
      _fullName = fullName;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof BasicUserInfo) {
        BasicUserInfo rhs = (BasicUserInfo) obj;
        return new EqualsBuilder().append(_userName, rhs._userName).append(_fullName, rhs._fullName)
            .append(_pages, rhs._pages).isEquals();
      }
      return false;
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder().append(_userName).append(_fullName).append(_pages).toHashCode();
    }
  }

  public boolean isCentralReportsCapable() {
    // Returns true unconditionally for this report definition.
    return true;
  }

  final String shortenPrinterName(String printerName) {
    // Keeps the end of the name and drops its start: StringUtils.right takes the last 37
    // characters (40 minus the three-character ellipsis) and the ellipsis is prepended, so a
    // 50-character name becomes 40 characters; postProcess calls this only for names longer than
    // 40.
    String shortenPrinterName = StringUtils.right(printerName,
        ExecutiveSummary.MAX_PRINTER_NAME_LENGTH - "...".length());
    shortenPrinterName = "..." + shortenPrinterName;
    return shortenPrinterName;
  }

  /**
   * Column order of a user summary row; postProcess reads the same positions, for example
   * sumOfTotalPages at index 2 and countOfLog at 6.
   */
  enum UserSummary {
    userName,
    fullName,
    sumOfTotalPages,
    avgOfTotalPages,
    sumOfUsageCost,
    avgOfUsageCost,
    countOfLog,
    sumOfTotalSheets,
    sumOfTotalColorPages,
    department,
    office,
    cardNumber
  }

  /**
   * Column order of a printer row; postProcess reads displayName at index 0 and sumOfTotalPages at
   * index 1.
   */
  enum PrintSummaryByPrinter {
    displayName,
    sumOfTotalPages,
    avgOfTotalPages,
    sumOfUsageCost,
    avgOfUsageCost,
    countOfLog,
    serverName,
    printerName,
    physicalPrinterId,
    printerType,
    location,
    sumOfTotalSheets,
    sumOfTotalColorPages
  }

  /**
   * Column order of a job-type row; duplex at index 2 and sumOfTotalPages at 3 match the cells
   * postProcess casts to Boolean and Integer.
   */
  enum PrintSummaryByJobType {
    displayName,
    paperSize,
    duplex,
    sumOfTotalPages,
    sumOfUsageCost,
    countOfLog,
    sumOfTotalColorPages,
    physicalPrinterId,
    printerType
  }

  /**
   * Column order of a printer-group row; postProcess reads displayName at index 0 and
   * sumOfTotalPages at index 1.
   */
  enum PrinterGroupSummary {
    displayName,
    sumOfTotalPages,
    sumOfTotalColorPages,
    sumOfUsageCost,
    countOfLog
  }

  /**
   * Column order of a daily row: the day key, then summed pages, then job count, matching the
   * cells postProcess reads.
   */
  enum GraphDataByDay {
    usageDay,
    sumOfTotalPages,
    countOfLog
  }

  /**
   * Column order of an hourly row; postProcess reads the first cell as an Integer hour and the
   * second as pages.
   */
  enum GraphDataByHour {
    usageDate,
    sumOfTotalPages
  }
}
