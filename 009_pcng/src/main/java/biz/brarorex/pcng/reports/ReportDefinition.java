package biz.brarorex.pcng.reports;

import java.util.Locale;
import java.util.Map;

/**
 * Static description of one report: ID, template, parameters, data source, default parameters and
 * CSV conversion.
 */
public interface ReportDefinition
{
    ReportID getReportID();

    String getDefaultTitle(Locale locale);

    String getJasperTemplateName();

    ParamDefinition[] getParamDefinitions();

    DataProvider getDataProvider();

    ReportParams getDefaultReportParams();

    CSVDataConverter getCsvDataConverter();

    /**
     * Get the sub-reports that need to be included in the jasper report (e.g. charts).
     *
     * @return The sub-reports to include, as a map of keys (used as jasper parameter key) to the subreport location as a String.
     */
    Map<String, String> getSubreportsToInclude();

    boolean isCentralReportsCapable();
}
