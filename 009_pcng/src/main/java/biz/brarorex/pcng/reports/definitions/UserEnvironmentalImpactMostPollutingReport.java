/*
 * Ranks users with the most sheets printed first by passing false to the parent's shared provider,
 * which inverts its fetch order and final sort. The result count and merging are inherited, and
 * totals are off by default.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.reports.ReportParams;

/**
 * The "worst" top 10 environmental impact users.
 *
 */

public class UserEnvironmentalImpactMostPollutingReport extends UserEnvironmentalImpactMostGreenReport {

  public ReportID getReportID() {
    return ReportID.USER_ENVIRONMENTAL_IMPACT_MOST_POLLUTING;
  }

  public DataProvider getDataProvider() {
    return getWorstBestUsersDataProvider(false);
  }

  @Override
  public ReportParams getDefaultReportParams() {
    ReportParams defParams = new ReportParams();
    defParams.setShowTotals(false);
    return defParams;
  }


}
