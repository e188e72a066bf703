/*
 * Presents the per-office print summary as an environmental impact report. It inherits data
 * loading and parameters from PrintSummaryByOffice and replaces only the report ID, the Jasper
 * template and the CSV output.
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

  @Override
  public String getJasperTemplateName() {
    return "print_environmental_impact_office_summary";
  }

  @Override
  public CSVDataConverter getCsvDataConverter() {
    return new CSVDataConverter() {
      @Override
      public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
        final Iterator<Object[]> rows = ((List<Object[]>) data).iterator();
        while (rows.hasNext()) {
          Object[] row = rows.next();

          // An office name that is null, empty or only whitespace is replaced by the localized
          // no-office message, so the office column is never left blank.
          if (StringUtils.isNotBlank((String) row[0])) {
            w.write((String) row[0]);
          } else {
            w.write(Messages.getString(ReportHelper.class, "no-office"));
          }

          // Trees, CO2 and bulb hours are all derived from the sheet count in row[6]. The sheet
          // count is then written itself, and row[1] supplies total pages, matching the last two
          // field names.
          w.write(helper.formatTreesConsumed((Integer) row[6]));
          w.write(helper.formatC02Produced((Integer) row[6]));
          w.write(helper.formatEquivalentBulbHours((Integer) row[6]));
          w.writeInteger((Integer) row[6]);
          w.writeInteger((Integer) row[1]);

          w.newRecord();
        }
      }

      @Override
      public String[] getFieldNames() {
        return new String[] { "office", "Environment.trees-consumed", "Environment.co2-produced" ,
          "Environment.bulb-hours" , "total-sheets", "total-pages" };
      }
    };
  }
}
