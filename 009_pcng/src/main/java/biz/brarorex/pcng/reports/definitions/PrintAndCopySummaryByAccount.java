/*
 * Summarizes print and copy usage per shared account and job type. The data provider builds its
 * filter with getPrintLogFilterForSharedAccounts and asks the usage log manager for grouped
 * totals, honoring the request's sort and row limit. The CSV converter then writes account names
 * and codes, job type, page counts and cost for each row. Central reporting is switched off for
 * this report.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.InvoicedEnum;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.PrintedEnum;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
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
import java.util.Iterator;
import java.util.List;

public class PrintAndCopySummaryByAccount extends BaseReportDefinition {

  @Override
  public ReportID getReportID() {
    return ReportID.PRINT_COPY_SUMMARY_BY_ACCOUNT;
  }

  public boolean isCentralReportsCapable() {
    return false;
  }

  @Override
  public CSVDataConverter getCsvDataConverter() {

    return new BaseCSVDataConvertor() {
      @Override
      public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
        final Iterator<Object[]> rows = ((List<Object[]>) data).iterator();
        while (rows.hasNext()) {

          final Object[] row = rows.next();

          // Name and code columns are interleaved: parent name row[0], parent code row[2], sub
          // name row[1], sub code row[3].
          w.write((String) row[0]);

          // When the helper hides PINs, account codes are written as empty strings rather than
          // left out, so each record keeps all nine columns named in getFieldNames.
          w.write(helper.isPinVisible() ? (String) row[2] : "");

          w.write((String) row[1]);
          w.write(helper.isPinVisible() ? (String) row[3] : "");

          w.write(((PrintJobType) row[4]).getName());
          // Row[7] holds color pages, row[5] total pages and row[6] cost. Grayscale is derived
          // from color and total pages by getGrayScalePagesForCSV.
          w.writeInteger((Integer) row[7]);
          w.writeInteger(getGrayScalePagesForCSV((Integer) row[7], (Integer) row[5]));
          w.writeInteger((Integer) row[5]);
          w.writeCost((Number) row[6]);

          w.newRecord();
        }
      }

      @Override
      public String[] getFieldNames() {
        return new String[] { "shared-account-parent-name", "shared-account-parent-code", "shared-account-sub-name",
          "shared-account-sub-code", "job-type", "color-pages", "grayscale-pages", "total-pages", "total-cost" };
      }
    };
  }

  @Override
  public DataProvider getDataProvider() {
    return new DataProvider() {
      @Override
      public Object getData(final DataParams params) {
        // Unlike the group and user summaries, this report builds its filter with
        // getPrintLogFilterForSharedAccounts instead of getPrintLogFilter.
        final PrinterUsageLogFilter filter = getPrintLogFilterForSharedAccounts(params);
        return getUsageLogManager().getPrintAndCopyUsageSummaryByAccount(filter, params.getSortCol(), params.getSortDescending(),
            -1, params.getMaxRows());
      }
    };
  }

  @Override
  public String getJasperTemplateName() {

    return "print_copy_account_summary";
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {
    // Printed and produced-output pass extra arguments, PrintedEnum.ANY and Boolean.TRUE.
    // Include-user-accounts and produced-output, like filter, take false as the third argument.
    return new ParamDefinition[] {
      // Main Params
      ParamDefinition.newFromDate(),
      ParamDefinition.newToDate(),
      new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
      // Default Params
      new ParamDefinition("include-user-accounts", Boolean.class, false),
      new ParamDefinition("account-name", String.class, true),
      new ParamDefinition("full-account-code", String.class, true),
      new ParamDefinition("parent-account-name", String.class, true),
      new ParamDefinition("parent-account-code", String.class, true),
      new ParamDefinition("job-type-all", PrintJobType.class, true),
      new ParamDefinition("printed", PrintedEnum.class, true, PrintedEnum.ANY, false),
      new ParamDefinition("produced-output", Boolean.class, false, Boolean.TRUE, false),
      new ParamDefinition("invoiced", InvoicedEnum.class, true),
    };
  }
}
