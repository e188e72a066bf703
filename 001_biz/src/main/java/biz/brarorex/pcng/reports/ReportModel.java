/*
 * Holds the data provider, data parameters and report parameters that together describe one report
 * to generate, and fills in a default ReportParams when none is given.
 */
package biz.brarorex.pcng.reports;

import javax.annotation.Nullable;

/**
 * ReportModel which encapsulates the data provider, data params and report params required to generate a report.
 */
public class ReportModel {

    private ReportParams _reportParams;
    private DataParams _dataParams;
    private DataProvider _dataProvider;

    /**
     * Rejects a null provider or dataParams with IllegalArgumentException and replaces a null
     * reportParams with a new ReportParams, so a freshly built model has all three set. The
     * setters below do none of these checks and accept null.
     */
    public ReportModel(DataProvider provider, DataParams dataParams, @Nullable ReportParams reportParams) {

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

    /**
     * Same as passing null report params, so the model gets a default ReportParams.
     */
    public ReportModel(DataProvider provider, DataParams dataParams) {
        this(provider, dataParams, null);
    }

    public DataParams getDataParams() {
        return _dataParams;
    }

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
