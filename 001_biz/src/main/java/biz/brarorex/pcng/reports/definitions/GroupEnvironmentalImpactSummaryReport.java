/*
 * Gives the per-group print summary from PrintSummaryByGroup an environmental view. It replaces
 * only the CSV converter, template name and report ID, so the Object[] rows come from the parent's
 * data. Column 6 of each row drives the trees, CO2 and bulb-hours figures and is also written as
 * total sheets; column 2 is written as total pages.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;

import java.io.IOException;
import java.util.List;

public class GroupEnvironmentalImpactSummaryReport extends PrintSummaryByGroup {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new CSVDataConverter() {

            public String[] getFieldNames() {
                return new String[] { "group", "Environment.trees-consumed", "Environment.co2-produced",
                        "Environment.bulb-hours", "total-sheets", "total-pages" };
            }

            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // Each row is an Object[] from the inherited data provider; index 0 is the group
                // name, and indexes 6 and 2 must hold Long values or the casts fail.
                for (Object[] row : (List<Object[]>) data) {
                    w.write(helper.groupName((String) row[0]));
                    // All three environmental figures and the total-sheets column come from the
                    // same row[6] value, formatted by the helper.
                    w.write(helper.formatTreesConsumed((Long) row[6]));
                    w.write(helper.formatC02Produced((Long) row[6]));
                    w.write(helper.formatEquivalentBulbHours((Long) row[6]));
                    w.writeInteger((Long) row[6]);
                    w.writeInteger((Long) row[2]);
                    w.newRecord();
                }
            }
        };
    }

    public String getJasperTemplateName() {
        return "print_environmental_impact_group_summary";
    }

    @Override
    public ReportID getReportID() {
        return ReportID.GROUP_ENVIRONMENTAL_IMPACT_SUMMARY;
    }
}
