/*
 * Reuses PrintSummaryByUserReport and overrides only the report ID, the template name and the CSV
 * output. Each row's sheet count becomes trees consumed, CO2 produced and bulb hours. The
 * converter reads rows by position: user name at 0, full name at 1, a Long total pages at 2 and a
 * Long total sheets at 7.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;

import java.io.IOException;
import java.util.List;

public class UserEnvironmentalImpactSummaryReport extends PrintSummaryByUserReport {

    public UserEnvironmentalImpactSummaryReport() {
    }

    @Override
    public ReportID getReportID() {
        return ReportID.USER_ENVIRONMENTAL_IMPACT_SUMMARY;
    }

    @Override
    public String getJasperTemplateName() {
        return "print_environmental_impact_user_summary";
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        // Implements CSVDataConverter directly. The seven column names below must stay in the same
        // order as the seven writes in convert.
        return new CSVDataConverter() {
            public String[] getFieldNames() {
                return new String[]{
                        "username",
                        "full-name",
                        "Environment.trees-consumed",
                        "Environment.co2-produced",
                        "Environment.bulb-hours",
                        "total-sheets",
                        "total-pages"};
            }

            @SuppressWarnings("unchecked")
			public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                for (Object[] row : (List<Object[]>) data) {
                    w.write((String) row[0]);
                    w.write((String) row[1]);
                    // All three environmental figures are derived from the sheet count at index 7,
                    // the same value written to total-sheets. Index 2 feeds total-pages. The casts
                    // throw ClassCastException if these elements are not Long.
                    w.write(helper.formatTreesConsumed((Long) row[7]));
                    w.write(helper.formatC02Produced((Long) row[7]));
                    w.write(helper.formatEquivalentBulbHours((Long) row[7]));
                    w.writeInteger((Long) row[7]);
                    w.writeInteger((Long) row[2]);
                    // Ends each user's record after the seven fields.
                    w.newRecord();
                }
            }
        };
    }
}
