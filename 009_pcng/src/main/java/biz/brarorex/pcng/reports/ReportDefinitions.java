/*
 * Looks up a report's definition by ID and builds its title from a sub-report ID, parameters and
 * locale.
 */
package biz.brarorex.pcng.reports;

import java.util.Locale;

/**
 * Contains all report definitions.
 *
 */
public interface ReportDefinitions
{
    ReportDefinition getReportDefinition(final ReportID reportID);

    String getReportTitle(ReportID reportID, String subReportId, DataParams reportParams, Locale locale);
}
