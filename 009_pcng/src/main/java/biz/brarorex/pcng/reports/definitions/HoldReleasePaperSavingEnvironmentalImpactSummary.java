/*
 * Builds the hold/release paper-saving summary, which covers jobs that produced no paper, and
 * reports their counts, value saved and environmental equivalents. The parameter list declares the
 * accepted filter inputs, and the data provider turns them into one filtered summary query. Rows
 * are rendered either by the named Jasper template or by the CSV converter, which writes one
 * record per non-null row. Central reporting is switched off for this report.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.DuplexEnum;
import biz.brarorex.pcng.domain.GrayScaleEnum;
import biz.brarorex.pcng.domain.InvoicedEnum;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.ReleaseNotPrintedReasonEnum;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.reports.BaseCSVDataConvertor;
import biz.brarorex.pcng.reports.BaseReportDefinition;
import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HoldReleasePaperSavingEnvironmentalImpactSummary extends BaseReportDefinition {

  @Override
  public ReportID getReportID() {
    return ReportID.HOLD_RELEASE_PAPER_SAVING_ENVIRONMENTAL_IMPACT_SUMMARY;
  }

  public boolean isCentralReportsCapable() {
    return false;
  }

  @Override
  public CSVDataConverter getCsvDataConverter() {

    // Each row is an Object[] indexed as 0 sheets, 1 total pages, 2 value, 3 job count and 4 color
    // pages. The write order must match getFieldNames, so a change to one needs the same change to
    // the other.
    return new BaseCSVDataConvertor() {

      @Override
      public void convert(Object data, final FieldWriter w, ReportHelper helper) throws IOException {

        final Iterator<Object[]> rows = ((List<Object[]>) data).iterator();
        while (rows.hasNext()) {

          final Object[] row = rows.next();

          // A row whose sheet count is null writes no record at all, so the CSV can hold fewer
          // records than the data list has rows.
          if (row[0] != null) {

            w.writeInteger((Integer) row[0]);
            w.writeInteger((Integer) row[1]);
            w.writeInteger((Integer) row[4]);

            // Grayscale is not a column of the row; getGrayScalePagesForCSV derives it from color
            // pages (row[4]) and total pages (row[1]), and it is written between color pages and
            // value saved.
            w.writeInteger(getGrayScalePagesForCSV((Integer) row[4], (Integer) row[1]));

            w.writeCost((Number) row[2]);
            w.writeInteger((Integer) row[3]);

            // All three environmental figures come from the sheet count in row[0], not from the
            // page counts.
            w.write(helper.formatTreesConsumed((Integer) row[0]));
            w.write(helper.formatC02Produced((Integer) row[0]));
            w.write(helper.formatEquivalentBulbHours((Integer) row[0]));

            w.newRecord();
          }
        }
      }

      @Override
      public String[] getFieldNames() {

        return new String[] { "total-sheets", "total-pages", "color-pages", "grayscale-pages", "value-saved", "total-jobs",
          "Environment.trees-saved", "Environment.co2-saved", "Environment.bulb-hours" };
      }
    };
  }

  @Override
  public String getJasperTemplateName() {

    return "hold_release_paper_saving_enviornmental_impact_summary";
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {

    // Beside the date range and filter, every entry is an optional narrowing input. Only
    // release-not-printed-reason and show-filters-in-header pass extra arguments,
    // ReleaseNotPrintedReasonEnum.ANY and Boolean.TRUE.
    return new ParamDefinition[] { ParamDefinition.newFromDate(), ParamDefinition.newToDate(), new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
      new ParamDefinition("server-name", String.class, true), new ParamDefinition("printer-name", String.class, true),
      new ParamDefinition("printer-list", ArrayList.class, true),
      new ParamDefinition("printer-group", String.class, true),
      new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
      new ParamDefinition("user-name", String.class, true), new ParamDefinition("group-name", String.class, true),
      new ParamDefinition("job-type", PrintJobType.class, true), new ParamDefinition("document-name", String.class, true),
      new ParamDefinition("client-machine", String.class, true), new ParamDefinition("paper-size", PaperSizeEnum.class, true),
      new ParamDefinition("invoiced", InvoicedEnum.class, true), new ParamDefinition("duplex", DuplexEnum.class, true),
      new ParamDefinition("release-not-printed-reason", ReleaseNotPrintedReasonEnum.class, true,
          ReleaseNotPrintedReasonEnum.ANY, false), new ParamDefinition("grayscale", GrayScaleEnum.class, true),
      new ParamDefinition("show-filters-in-header", Boolean.class, true, Boolean.TRUE, true) };

  }

  @Override
  public DataProvider getDataProvider() {
    return new DataProvider() {
      @Override
      public Object getData(final DataParams params) {

        // The filter is first built from the request parameters and then overridden. Only logs
        // with producedPaper FALSE are queried, and the allowed and refunded criteria are reset to
        // null whatever the parameters set.
        PrinterUsageLogFilter f = getPrintLogFilter(params);
        f.setProducedPaper(Boolean.FALSE);
        f.setAllowed(null);
        f.setRefunded(null);

        // The sort column, direction and row limit come straight from the request parameters.
        return getUsageLogManager().getHoldReleasePaperSavingTotalSummary(f, params.getSortCol(), params.getSortDescending(),
            -1, params.getMaxRows());
      }
    };
  }
}
