/*
 * Reuses the department print summary's data and writes it as an environmental impact summary,
 * with its own report ID and Jasper template. Its CSV converter turns each department row into the
 * department name, three environmental figures, total sheets and total pages.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.util.Messages;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DepartmentEnvironmentalImpactSummaryReport extends PrintSummaryByDepartment {

    public ReportID getReportID() {
        return ReportID.DEPARTMENT_ENVIRONMENTAL_IMPACT_SUMMARY;
    }


    @Override
    public String getJasperTemplateName() {
        return "print_environmental_impact_department_summary";
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new CSVDataConverter() {
            public String[] getFieldNames() {
                return new String[]{"department", "Environment.trees-consumed", "Environment.co2-produced", "Environment.bulb-hours", "total-sheets", "total-pages"};
            }

            // Expects data to be a List of Object[] rows from the parent summary. Values are
            // written in the same order as getFieldNames, one record per row.
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                final Iterator<Object[]> rows = ((List<Object[]>) data).iterator();
                while (rows.hasNext()) {
                    Object[] row = rows.next();
                    // A null or blank department is written as the localized "no-department" label
                    // instead.
                    if (StringUtils.isNotBlank((String) row[0])) {
                        w.write((String) row[0]);
                    } else {
                        w.write(Messages.getString(ReportHelper.class, "no-department"));
                    }
                    // The trees, CO2 and bulb-hour figures are each derived from the sheet count
                    // in row[6], so all three scale with sheets, not pages.
                    w.write(helper.formatTreesConsumed((Integer) row[6]));   // Trees
                    w.write(helper.formatC02Produced((Integer) row[6]));  // co2
                    w.write(helper.formatEquivalentBulbHours((Integer) row[6])); // Bulb Hours
                    w.writeInteger((Integer) row[6]);   // Total Sheets
                    // Total pages comes from row[1], not from the sheet column used above.
                    w.writeInteger((Integer) row[1]); // totalPages
                    w.newRecord();
                }
            }
        };
    }
}
