/*
 * Produces a print usage summary broken down by office, then paper size, then duplex setting, from
 * a single usage-log query. Rows travel as Object arrays whose positions match the order of the
 * Column constants. combineData merges lists from several sources with a three-level grouping on
 * those keys, adding up pages, cost, job count and color pages in each leaf. The CSV converter
 * writes each row with the paper size name, the duplex flag and the derived grayscale page count.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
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
import biz.brarorex.pcng.util.Messages;

import com.google.common.collect.Iterables;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class PrintSummaryByOfficeByJobType extends BaseReportDefinition {

  @Override
  public CSVDataConverter getCsvDataConverter() {
    return new BaseCSVDataConvertor() {
      @Override
      public String[] getFieldNames() {
        return new String[] {
          "office",
          "paper-size",
          "duplex",
          "color-pages",
          "grayscale-pages",
          "total-pages",
          "total-jobs",
          "total-cost"
        };
      }

      @Override
      public void convert(Object obj, FieldWriter w, ReportHelper helper) throws IOException {
        // Row positions used here: [0] office, [1] paper size, [2] duplex flag, [3] total pages,
        // [4] cost, [5] jobs and [6] color pages.
        List<Object[]> data = (List<Object[]>) obj;
        for (Object[] row : data) {
          if (StringUtils.isNotBlank((String) row[0])) {
            w.write((String) row[0]);
          } else {
            w.write(Messages.getString(ReportHelper.class, "no-office"));
          }
          // The paper size column is written through the enum's getName, and the duplex Boolean
          // through the writer's Boolean overload.
          w.write(((PaperSizeEnum) row[1]).getName());
          w.write(((Boolean) row[2]));
          w.writeInteger((Long) row[6]); // color pages
          w.writeInteger(
              getGrayScalePagesForCSV((Long) row[6], (Long) row[3])); // total grayscale pages
          w.writeInteger((Long) row[3]); // total pages
          w.writeInteger((Long) row[5]); // total jobs

          w.writeCost((Number) row[4]); // total cost
          w.newRecord();
        }
      }
    };
  }

  /**
   * Each constant's position matches its index in the row arrays that convert reads. For example,
   * paperSize is second, matching row[1], and sumOfTotalColorPages is seventh, matching row[6].
   */
  enum Column {
    fieldValue,
    paperSize,
    duplex,
    sumOfTotalPages,
    sumOfUsageCost,
    countOfLog,
    sumOfTotalColorPages
  }

  @Override
  public DataProvider getDataProvider() {
    return new DataProvider() {
      @Override
      public Object getData(DataParams params) {
        PrinterUsageLogFilter f = getPrintLogFilter(params);
        return getUsageLogManager()
            .getPrintUsageSummaryByOfficeByJobType(
                f,
                params.getSortCol(),
                params.getSortDescending(),
                -1,
                params.getMaxRows());
      }

      @Override
      public Object combineData(List<Object> results) {
        Iterable<Object[]> resultLists =
            Iterables.concat(results.stream().map(castToList()).collect(Collectors.toList()));

        // Grouping nests office name, then paper size, then duplex, and only rows matching on all
        // three are summed. For example, Sydney/A4/duplex rows from two sources combine, while
        // Sydney/A4/simplex stays a separate row.
        return groupAndTransform(
                stringColumn(Column.fieldValue),
                groupAndTransform(
                    columnKey(Column.paperSize),
                    groupAndAggregate(
                        columnKey(Column.duplex),
                        arraySums(
                            Column.sumOfTotalPages,
                            Column.sumOfUsageCost,
                            Column.countOfLog,
                            Column.sumOfTotalColorPages))))
            .apply(resultLists);
      }
    };
  }

  @Override
  public String getJasperTemplateName() {
    return "print_office_summary_by_job_type";
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {
    // Unlike the plain office summary, this report also accepts a user-name filter.
    return new ParamDefinition[] {
      new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
      ParamDefinition.newFromDate(),
      ParamDefinition.newToDate(),
      new ParamDefinition("office-list", String.class, true),
      new ParamDefinition("user-name", String.class, true),
      new ParamDefinition("group-name", String.class, true),
      new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
      new ParamDefinition("job-type", PrintJobType.class, true),
      new ParamDefinition("server-name", String.class, true),
      new ParamDefinition("printer-name", String.class, true),
      new ParamDefinition("printer-list", ArrayList.class, true),
      new ParamDefinition("printer-group", String.class, true),
      new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)
    };
  }

  @Override
  public ReportID getReportID() {
    return ReportID.PRINT_SUMMARY_BY_OFFICE_BY_JOB_TYPE;
  }

  @Override
  public boolean isCentralReportsCapable() {
    return true;
  }
}
