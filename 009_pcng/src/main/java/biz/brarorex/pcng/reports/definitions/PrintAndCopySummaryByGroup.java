/*
 * Summarizes print and copy usage per group and job type. The provider passes the standard print
 * log filter, with the request's sort and row limit, to the usage log manager, and the CSV
 * converter writes one record per returned row. Central reporting is switched off and no
 * combineData is defined.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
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

public class PrintAndCopySummaryByGroup extends BaseReportDefinition {

  @Override
  public ReportID getReportID() {
    return ReportID.PRINT_COPY_SUMMARY_BY_GROUP;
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

          // The raw group value in row[0] is passed through helper.groupName rather than written
          // as is.
          w.write(helper.groupName((String) row[0]));
          w.write(((PrintJobType) row[1]).getName());
          // Row indices are 1 job type, 2 total pages, 3 cost and 4 color pages. Writes follow the
          // getFieldNames order: color pages, then the derived grayscale count, then the total.
          w.writeInteger((Integer) row[4]);
          w.writeInteger(getGrayScalePagesForCSV((Integer) row[4], (Integer) row[2]));
          w.writeInteger((Integer) row[2]);
          w.writeCost((Number) row[3]);

          w.newRecord();
        }
      }

      @Override
      public String[] getFieldNames() {
        return new String[] { "group", "job-type", "color-pages", "grayscale-pages", "total-pages", "total-cost" };
      }
    };
  }

  @Override
  public DataProvider getDataProvider() {
    return new DataProvider() {
      @Override
      public Object getData(final DataParams params) {
        return getUsageLogManager().getPrintAndCopyUsageSummaryByGroup(getPrintLogFilter(params), params.getSortCol(),
            params.getSortDescending(), -1, params.getMaxRows());
      }
    };
  }

  @Override
  public String getJasperTemplateName() {

    return "print_copy_group_summary";
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {
    // Printed passes PrintedEnum.ANY and produced-output passes Boolean.TRUE as extra arguments;
    // the other entries use the three-argument form.
    return new ParamDefinition[] {
      // Main Params
      ParamDefinition.newFromDate(),
      ParamDefinition.newToDate(),
      new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
      // Default Params
      new ParamDefinition("group-name", String.class, true),
      new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
      new ParamDefinition("job-type-all", PrintJobType.class, true),
      new ParamDefinition("printed", PrintedEnum.class, true, PrintedEnum.ANY, false),
      new ParamDefinition("produced-output", Boolean.class, false, Boolean.TRUE, false),
    };
  }
}
