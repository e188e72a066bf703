/*
 * Reuses the per-user print summary rows produced by the parent report and writes them out as
 * environmental impact CSV records. Only the report id, the Jasper template and the column layout
 * are set here. Each input row is an Object[] whose indexes 0 and 1 hold the user name and full
 * name.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Reports on the environmental impact per user
 */
public class UserEnvironmentalImpactSummaryReport extends PrintSummaryByUserReport {

    public ReportID getReportID() {
        return ReportID.USER_ENVIRONMENTAL_IMPACT_SUMMARY;
    }

    public String getJasperTemplateName() {
        return "print_environmental_impact_user_summary";
    }

    public CSVDataConverter getCsvDataConverter() {
        return new CSVDataConverter() {
            public String[] getFieldNames() {
                return new String[]{
                        "username",
                        "full-name",
                        "Environment.trees-consumed",
                        "Environment.co2-produced",
                        "Environment.bulb-hours",
                        "total-sheets",
                        "total-pages"
                };
            }

            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                for (Iterator<Object[]> rows = ((List<Object[]>) data).iterator(); rows.hasNext(); ) {
                    Object[] row = rows.next();
                    w.write((String) row[0]);                                   // user name
                    w.write((String) row[1]);                                   // full name
                    // The same value at index 7 is passed to the trees, CO2 and bulb-hour
                    // formatters and is then written raw as total-sheets, so all four of these
                    // columns move together.
                    w.write(helper.formatTreesConsumed((Integer) row[7]));
                    w.write(helper.formatC02Produced((Integer) row[7]));
                    w.write(helper.formatEquivalentBulbHours((Integer) row[7]));
                    w.writeInteger((Integer) row[7]);
                    // Index 2 is skipped above and written last as total-pages, so the sequence of
                    // writes, not the row index order, must match getFieldNames.
                    w.writeInteger((Integer) row[2]);
                    w.newRecord();
                }
            }
        };
    }
}
