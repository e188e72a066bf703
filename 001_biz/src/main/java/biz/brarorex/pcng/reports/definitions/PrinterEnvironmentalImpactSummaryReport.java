/*
 * Reuses the per-printer print summary data and replaces only its CSV output, template name and
 * report ID. Each record holds printer server, printer name, three environmental figures, sheets
 * and pages. The row layout comes from the inherited data provider.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;

import java.io.IOException;
import java.util.List;

public class PrinterEnvironmentalImpactSummaryReport extends PrintSummaryByPrinterReport {

  public PrinterEnvironmentalImpactSummaryReport() {
    super();
  }

  @Override
  public CSVDataConverter getCsvDataConverter() {
    return new CSVDataConverter() {

      public String[] getFieldNames() {
        return new String[] {
          "printer-server",
          "printer-name",
          "Environment.trees-consumed",
          "Environment.co2-produced",
          "Environment.bulb-hours",
          "total-sheets",
          "total-pages"
        };
      }

      @SuppressWarnings("unchecked")
      public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
        // Indices 6 and 7 give server and printer name. Index 11 is the sheet count, which is
        // written as is and also feeds all three environmental figures. Index 1 is the page count.
        // The write order matches getFieldNames.
        for (Object[] row : (List<Object[]>) data) {
          w.write((String) row[6]); // printer-server
          w.write((String) row[7]); // printer-name
          w.write(helper.formatTreesConsumed((Long) row[11])); // Environment.trees-consumed
          w.write(helper.formatC02Produced((Long) row[11])); // Environment.co2-produced
          w.write(helper.formatEquivalentBulbHours((Long) row[11])); // Environment.bulb-hours
          w.writeInteger((Long) row[11]); // total-sheets
          w.writeInteger((Long) row[1]); // total-pages
          w.newRecord();
        }
      }
    };
  }

  @Override
  public String getJasperTemplateName() {
    return "print_environmental_impact_printer_summary";
  }

  public ReportID getReportID() {
    return ReportID.PRINTER_ENVIRONMENTAL_IMPACT_SUMMARY;
  }
}
