/*
 * Typed accessors over the key/value store inherited from Params, mapping the report title and the
 * summary-page and totals flags to fixed string keys.
 */
package biz.brarorex.pcng.reports;

public class ReportParams extends Params {
    private static final String PARAM_REPORT_TITLE = "report-title";

    private static final String PARAM_SHOW_SUMMARY_PAGE = "show-summary-page";
    
    private static final String PARAM_SHOW_TOTALS = "show-totals";
    
    public void setShowSummaryPage(boolean showSummaryPage) {
        setParam(PARAM_SHOW_SUMMARY_PAGE,showSummaryPage);
    }
    
    /**
     * Reads the flag through Params.getBoolean, so the result for a key that was never set depends
     * on that class.
     */
    public boolean isShowSummaryPage() {
        return getBoolean(PARAM_SHOW_SUMMARY_PAGE);
    }
    
    public String getReportTitle() {
        return getString(PARAM_REPORT_TITLE);
    }
    
    public void setReportTitle(String reportTitle) {
        setParam(PARAM_REPORT_TITLE, reportTitle);
    }
    
    /**
     * Returns the key string "show-totals" itself, not the flag stored under it.
     */
    public String isParamShowTotals() {
        return PARAM_SHOW_TOTALS;
    }
    
    public void setShowTotals(boolean showTotals) {
        setParam(PARAM_SHOW_TOTALS, showTotals);
    }
}
