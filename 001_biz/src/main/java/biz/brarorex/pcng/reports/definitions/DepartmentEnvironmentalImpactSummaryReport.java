/*
 * Environmental impact variant of the department print summary. It keeps the inherited data and
 * parameters, sets its own report ID and template, and writes one CSV record per department row,
 * with tree, CO2 and bulb-hour figures all computed from the sheet count.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.util.Messages;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DepartmentEnvironmentalImpactSummaryReport extends PrintSummaryByDepartment {

    @Override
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

            @Override
            public String[] getFieldNames() {
                return new String[] { "department", "Environment.trees-consumed", "Environment.co2-produced",
                        "Environment.bulb-hours", "total-sheets", "total-pages" };
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                for (Object[] row : (List<Object[]>) data) {

                    // Department
                    if (StringUtils.isNotBlank((String) row[0])) {
                        w.write((String) row[0]);
                    } else {
                        w.write(Messages.getString(ReportHelper.class, "no-department"));
                    }

                    // All three environmental figures and the total sheets come from row slot 6,
                    // while total pages comes from slot 1; the write order matches the six field
                    // names.
                    w.write(helper.formatTreesConsumed((Number) row[6]));
                    w.write(helper.formatC02Produced((Number) row[6]));
                    w.write(helper.formatEquivalentBulbHours((Number) row[6]));
                    w.writeInteger((Number) row[6]);
                    w.writeInteger((Number) row[1]);
                    w.newRecord();
                }
            }
        };
    }
}
