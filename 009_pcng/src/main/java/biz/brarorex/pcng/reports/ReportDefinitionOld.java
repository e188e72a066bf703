/*
 * Bundles the static pieces needed to run one report: ID, Jasper template name, parameter
 * definitions, data provider, default parameters, CSV converter and a central-reports flag, all
 * passed in through the constructor. Getters return the stored references unchanged. The data
 * provider, default parameters and parameter definitions can be replaced later, while the ID,
 * template, converter and flag stay fixed. It never supplies sub-reports.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * A report definition provides the required map information to run a report.
 *
 * The report definition provides all the static defaults required to run any given report. This roughly consists of: the report ID, the template name, the
 * supported parameters, the data source used to populate the report and the report parameters used to populate the report with.
 *
 */
public class ReportDefinitionOld implements ReportDefinition
{
    private ReportID           _reportID;
    private String             _jasperTemplateName;
    private ParamDefinition[]  _paramDefinitions;
    private DataProvider       _dataProvider;
    private ReportParams       _defaultReportParams;
    private CSVDataConverter   _csvDataConverter;
    private final boolean _centralReportsCapable;

    /**
     * Stores each argument as given, with no null checks; only toString later needs a non-null
     * report ID.
     */
    public ReportDefinitionOld(final ReportID reportID, final String templateName, final ParamDefinition[] params, final DataProvider dataProvider, final ReportParams reportParams,
                            final CSVDataConverter csvDataConverter, final boolean centralReportsCapable)
    {
        _reportID = reportID;
        _jasperTemplateName = templateName;
        _paramDefinitions = params;
        _dataProvider = dataProvider;
        _defaultReportParams = reportParams;
        _csvDataConverter = csvDataConverter;
        _centralReportsCapable = centralReportsCapable;
    }

    /**
     * The title comes from ReportUtils, keyed on the report ID, rather than from a stored field.
     */
    @Override
    public String getDefaultTitle(final Locale locale)
    {
        return ReportUtils.getDefaultReportTitle(getReportID(), locale);
    }

    public ParamDefinition[] getParamDefinitions()
    {
        return _paramDefinitions;
    }

    public void setParamDefinitions(final ParamDefinition[] params)
    {
        _paramDefinitions = params;
    }

    public ReportID getReportID()
    {
        return _reportID;
    }

    public String getJasperTemplateName()
    {
        return _jasperTemplateName;
    }

    public DataProvider getDataProvider()
    {
        return _dataProvider;
    }

    /**
     * Returns this so calls can be chained, e.g. def.setDataProvider(p).setReportParams(r);
     * setParamDefinitions returns void and cannot join such a chain.
     */
    public ReportDefinitionOld setDataProvider(final DataProvider dataProvider)
    {
        _dataProvider = dataProvider;
        return this;
    }

    public ReportParams getDefaultReportParams()
    {
        return _defaultReportParams;
    }

    public ReportDefinitionOld setReportParams(final ReportParams reportParams)
    {
        _defaultReportParams = reportParams;
        return this;
    }

    public CSVDataConverter getCsvDataConverter()
    {
        return _csvDataConverter;
    }

    /**
     * Always an immutable empty map, so adding entries to the result throws
     * UnsupportedOperationException.
     */
    @Override
    public Map<String, String> getSubreportsToInclude()
    {
        return Collections.emptyMap();
    }

    @Override
    public boolean isCentralReportsCapable()
    {
        return _centralReportsCapable;
    }

    /**
     * Dereferences the report ID, so a definition built with a null ID throws NullPointerException
     * here.
     */
    @Override
    public String toString()
    {
        return (ObjectUtils
            .createToStringBuilder(this)
            .append("id", _reportID.getName())
            .append("template", _jasperTemplateName)
            .append("params", String.valueOf(_paramDefinitions))).toString();
    }
}
