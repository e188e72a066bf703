/*
 * Ranks users by sheets printed, capped at a configurable result count that defaults to ten. The
 * data provider is shared with a subclass through a flag that flips both the fetch order and the
 * final sort. combineData merges several partial result lists into one ranking by summing per
 * user. Totals are switched off in the default parameters.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.reports.ReportParams;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The report displays users with the lowest amount of printing, where amount of printing is
 * represented by the amount of printed sheets.
 *
 */
public class UserEnvironmentalImpactMostGreenReport extends UserEnvironmentalImpactSummaryReport {

  private static final int DEFAUL_RESULT_COUNT = 10;

  public ReportID getReportID() {
    return ReportID.USER_ENVIRONMENTAL_IMPACT_MOST_GREEN;
  }

  /**
   * Adds a result-count string parameter, with default "10", to the parent's parameter list.
   */
  public ParamDefinition[] getParamDefinitions() {
    return appendReportParam(super.getParamDefinitions(),
        new ParamDefinition("result-count", String.class, true, String.valueOf(DEFAUL_RESULT_COUNT), true));
  }

  public DataProvider getDataProvider() {
    return getWorstBestUsersDataProvider(true);
  }

  /**
   * Get a data provider that returns best/worst users.
   *
   * @param bestUsersToTop Whether to return the best users to the top of the list
   */
  protected DataProvider getWorstBestUsersDataProvider(final boolean bestUsersToTop) {
    return new DataProvider() {
      public Object getData(final DataParams params) {
        // Any failure to read result-count, such as a missing value or text like abc, is swallowed
        // and the default of 10 stays. A value of "25" gives 25 rows.
        int maxRows = DEFAUL_RESULT_COUNT;
        try {
          maxRows = Integer.parseInt((String) params.getParam("result-count"));
        } catch (Exception ignore) {}
        
        // The fetch is ordered on totalSheets with the direction flag set to the inverse of
        // bestUsersToTop. maxRows replaces the usual row limit taken from the parameters.
        return getUsageLogManager().getPrintUsageSummaryByUser(getPrintLogFilter(params),
            "totalSheets", !bestUsersToTop, -1, maxRows);
      }
      
      // Each result must be a list of Object[] rows, and these lists are concatenated. Rows with
      // the same user name, compared in lower case, are merged with their pages, cost, job count,
      // sheets and colour pages summed. Both averages are then rebuilt through arrayAvgs from the
      // sum and count columns listed beside them.
      public Object combineData(final List<Object> results) {
        Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
        Iterable<Object[]> aggregated = applyAndTransform(
            groupAndAggregate(columnLowerCase(PrintSummaryByUserReport.Column.userName),
                arraySums(new PrintSummaryByUserReport.Column[] {
                    PrintSummaryByUserReport.Column.sumOfTotalPages,
                    PrintSummaryByUserReport.Column.sumOfUsageCost,
                    PrintSummaryByUserReport.Column.countOfLog,
                    PrintSummaryByUserReport.Column.sumOfTotalSheets,
                    PrintSummaryByUserReport.Column.sumOfTotalColorPages})),
            arrayAvgs(new PrintSummaryByUserReport.Column[][] {
                { PrintSummaryByUserReport.Column.avgOfTotalPages,
                    PrintSummaryByUserReport.Column.sumOfTotalPages,
                    PrintSummaryByUserReport.Column.countOfLog },
                { PrintSummaryByUserReport.Column.avgOfUsageCost,
                    PrintSummaryByUserReport.Column.sumOfUsageCost,
                    PrintSummaryByUserReport.Column.countOfLog }})
            ).apply(resultLists);

        // The merged rows are sorted again on the summed sheets using the same flag, because
        // concatenating several lists loses any single list's order.
        return orderingByColumn(PrintSummaryByUserReport.Column.sumOfTotalSheets,
            bestUsersToTop).sortedCopy(aggregated);
      }
    };
  }

  @Override
  public ReportParams getDefaultReportParams() {
    ReportParams defParams = new ReportParams();
    defParams.setShowTotals(false);
    return defParams;
  }

}
