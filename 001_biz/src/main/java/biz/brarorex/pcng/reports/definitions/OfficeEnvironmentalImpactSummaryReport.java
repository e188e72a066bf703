/*
 * Writes the per-office environmental impact summary as CSV, reusing the data provider and
 * parameters it inherits from PrintSummaryByOffice. It changes only the report id, the template
 * name and the CSV converter. Each row becomes the office name, three environmental figures
 * derived from total sheets, then total sheets and total pages.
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

public class OfficeEnvironmentalImpactSummaryReport extends PrintSummaryByOffice {

	@Override
	public ReportID getReportID() {
		return ReportID.OFFICE_ENVIRONMENTAL_IMPACT_SUMMARY;
	}

	public String getJasperTemplateName() {
		return "print_environmental_impact_office_summary";
	}

	public CSVDataConverter getCsvDataConverter() {
        // Implements CSVDataConverter directly rather than extending BaseCSVDataConvertor, so no
        // base helpers are used.
        return new CSVDataConverter() {
            public String[] getFieldNames() {
                return new String[] { "office", "Environment.trees-consumed", "Environment.co2-produced", "Environment.bulb-hours",
                		"total-sheets", "total-pages" };
            }
            
            public void convert(Object data, FieldWriter w, ReportHelper h) throws IOException {
                @SuppressWarnings("unchecked")
                Iterator<Object[]> results = ((List<Object[]>) data).iterator();
                while (results.hasNext()) {
                    Object[] row = results.next();
            		// write office group or placeholder when no office found
                    if (StringUtils.isNotBlank((String)row[0])) {
                    	w.write((String)row[0]);
                    } else {
                    	w.write(Messages.getString(ReportHelper.class, "no-office"));
                    }
            		// Row[6] holds total sheets; all three environmental values and the
            		// total-sheets column come from it. Row[1] supplies total pages.
            		w.write (h.formatTreesConsumed((Number)row[6]));
              		w.write (h.formatC02Produced((Number)row[6]));
              		w.write (h.formatEquivalentBulbHours((Number)row[6]));
                    w.writeInteger ((Number) row[6]);
                    w.writeInteger ((Number) row[1]);
                    w.newRecord ();
                }
            }
	    };
    }
	
}
