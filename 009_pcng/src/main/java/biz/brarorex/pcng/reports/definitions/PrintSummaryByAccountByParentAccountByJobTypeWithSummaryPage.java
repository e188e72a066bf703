/*
 * Reuses the parent-account-by-job-type report unchanged, with its own report ID and a summary
 * page switched on by default.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.reports.ReportParams;

public class PrintSummaryByAccountByParentAccountByJobTypeWithSummaryPage extends PrintSummaryByAccountByParentAccountByJobType {

    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT_BY_JOB_TYPE_WITH_SUMMARY_PAGE;
    }

    @Override
    public ReportParams getDefaultReportParams() {
        ReportParams defParams = new ReportParams();
        defParams.setShowSummaryPage(true);
        return defParams;
    }
}
