/*
 * Describes one report: its id, localized default title, Jasper template, parameter definitions,
 * data provider, CSV converter, subreports to include, and whether it is central-reports capable.
 */
package biz.brarorex.pcng.reports;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

public interface ReportDefinition {

    String getDefaultTitle(final Locale locale);

    ReportID getReportID();

    String getJasperTemplateName();

    ParamDefinition[] getParamDefinitions();

    DataProvider getDataProvider();

    @Nullable
    ReportParams getDefaultReportParams();

    CSVDataConverter getCsvDataConverter();

    Map<String, String> getSubreportsToInclude();

    boolean isCentralReportsCapable();

}
