/*
 * Same report as its parent, with its own report ID and default params that turn on the summary
 * page. Parameters, data fetching and CSV output are all inherited.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.reports.ReportParams;

public class PrintLogsByAccountByParentAccountWithSummaryPage extends PrintLogsByAccountByParentAccount {
    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_LOGS_BY_ACCOUNT_BY_PARENT_ACCOUNT_WITH_SUMMARY_PAGE;
    }

    @Override
    public ReportParams getDefaultReportParams() {
        final ReportParams defParams = new ReportParams();
        defParams.setShowSummaryPage(true);
        return defParams;
    }
}
