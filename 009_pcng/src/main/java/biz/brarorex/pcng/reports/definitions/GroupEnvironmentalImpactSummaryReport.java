/*
 * Reuses PrintSummaryByGroup for its parameters and data, and overrides only the CSV layout, the
 * template name and the report ID. Each input row is an Object[] whose column 0 holds the group
 * name, while columns 6 and 2 feed the sheet and page totals.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class GroupEnvironmentalImpactSummaryReport extends PrintSummaryByGroup {

	@Override
	public CSVDataConverter getCsvDataConverter() {
		return new CSVDataConverter() {
			public String[] getFieldNames() {
				return new String[]{
					"group",
					"Environment.trees-consumed",
					"Environment.co2-produced",
					"Environment.bulb-hours",
					"total-sheets",
					"total-pages"
				};
			}
			
			public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
				Iterator<Object[]> rows = ((List<Object[]>) data).iterator();
				
				while (rows.hasNext()) {
					Object[] row = rows.next();

					w.write(helper.groupName((String)row[0]));
					// The tree, CO2 and bulb-hour figures are all derived by the helper from the
					// same column-6 count that is written as total-sheets.
					w.write(helper.formatTreesConsumed((Integer)row[6]));
					w.write(helper.formatC02Produced((Integer)row[6]));
					w.write(helper.formatEquivalentBulbHours((Integer)row[6]));
					w.writeInteger((Integer)row[6]);
					w.writeInteger((Integer)row[2]);

					w.newRecord();
				}	
			}
		};
	}

	@Override
	public String getJasperTemplateName() {
		return "print_environmental_impact_group_summary";
	}

	@Override
	public ReportID getReportID() {
		return ReportID.GROUP_ENVIRONMENTAL_IMPACT_SUMMARY;
	}

}
