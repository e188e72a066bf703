/*
 * Bundles a DataProvider with the DataParams and ReportParams for producing a report. Construction
 * guarantees that the first two are non-null and that a ReportParams object exists.
 */
package biz.brarorex.pcng.reports;

public class ReportModel {
    private DataParams _dataParams;    
    private DataProvider _dataProvider;
    private ReportParams _reportParams;
    
    /**
     * Rejects a null provider or dataParams with IllegalArgumentException. A null reportParams is
     * instead replaced with a fresh ReportParams, so getReportParams returns non-null right after
     * construction.
     */
    public ReportModel(DataProvider provider,
            DataParams dataParams, ReportParams reportParams) {
        if (provider == null) { 
            throw new IllegalArgumentException("Require a non null provider.");
        }
        if (dataParams == null) {
            throw new IllegalArgumentException("Require a non null dataParams object.");
        }
        if (reportParams == null) {
            reportParams = new ReportParams();
        }
        _reportParams = reportParams;
        _dataParams = dataParams;
        _dataProvider = provider;
    }
    public ReportModel(DataProvider provider,
            DataParams dataParams) {
        this(provider, dataParams, null);
    }
    public DataParams getDataParams() {
        return _dataParams;
    }
    /**
     * This setter and the others below assign directly, without the null checks the constructor
     * applies.
     */
    public void setDataParams(DataParams dataParams) {
        _dataParams = dataParams;
    }
    public DataProvider getDataProvider() {
        return _dataProvider;
    }
    public void setDataProvider(DataProvider dataProvider) {
        _dataProvider = dataProvider;
    }
    public ReportParams getReportParams() {
        return _reportParams;
    }
    public void setReportParams(ReportParams reportParams) {
        _reportParams = reportParams;
    }
}
