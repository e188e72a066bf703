/*
 * Produces the environmental impact variant of the per-printer summary. It inherits the parameters
 * and data provider of PrintSummaryByPrinterReport and changes only the report id, the template
 * and the CSV output. The converter derives the trees, CO2 and bulb-hour columns from the sheet
 * count at index 11 through ReportHelper formatters, then writes the raw sheet and page counts.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;

import java.io.IOException;
import java.util.List;

public class PrinterEnvironmentalImpactSummaryReport extends PrintSummaryByPrinterReport {

    public ReportID getReportID() {
        return ReportID.PRINTER_ENVIRONMENTAL_IMPACT_SUMMARY;
    }

    public String getJasperTemplateName() {
        return "print_environmental_impact_printer_summary";
    }

    public CSVDataConverter getCsvDataConverter() {
        // Implements CSVDataConverter directly rather than extending BaseCSVDataConvertor.
        return new CSVDataConverter() {
            public String[] getFieldNames() {
                return new String[] { "printer-server",
                        "printer-name",
                    	"Environment.trees-consumed",
                    	"Environment.co2-produced",
                    	"Environment.bulb-hours",
                        "total-sheets",
                        "total-pages"
                };
            }

            public void convert(Object data, FieldWriter w, ReportHelper helper)
                    throws IOException {
                // The row indexes follow the rows produced by the inherited data provider: 6 is
                // the server, 7 the printer name, 11 the sheet count and 1 the page count.
                for (Object[] row : (List<Object[]>) data) {
                    w.write((String) row[6]);   // printer server
                    w.write((String) row[7]);   // printer name
                    // All three environmental figures are computed from the same sheet count, so
                    // each varies only with sheets and not with pages.
                    w.write(helper.formatTreesConsumed( (Integer) row[11]));
                    w.write(helper.formatC02Produced( (Integer) row[11]));
                    w.write(helper.formatEquivalentBulbHours( (Integer) row[11]));
                    w.writeInteger( (Integer) row[11]); // total sheets
                    w.writeInteger( (Integer) row[1]); // total pages
                    w.newRecord();
                }
            }
        };
    }
}
