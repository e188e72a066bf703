/*
 * Reuses the parent-account by job-type report unchanged, except for its report ID, a default that
 * turns the summary page on, and an extra printer-group parameter appended to the inherited list.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.reports.ReportParams;

import java.util.ArrayList;
import java.util.Arrays;

public class PrintSummaryByAccountByParentAccountByJobTypeWithSummaryPage extends PrintSummaryByAccountByParentAccountByJobType {

    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_SUMMARY_BY_ACCOUNT_BY_PARENT_ACCOUNT_BY_JOB_TYPE_WITH_SUMMARY_PAGE;
    }

    @Override
    public ReportParams getDefaultReportParams() {
        ReportParams defParams = new ReportParams();
        defParams.setShowSummaryPage(true);
        return defParams;
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // Arrays.asList returns a fixed-size list, so the inherited definitions are copied into an
        // ArrayList before printer-group is added at the end.
        ArrayList<ParamDefinition> paramDefinition = new ArrayList<ParamDefinition>(Arrays.asList(super.getParamDefinitions()));
        paramDefinition.add(new ParamDefinition("printer-group", String.class, true));
        return paramDefinition.toArray(new ParamDefinition[paramDefinition.size()]);
    }

}
