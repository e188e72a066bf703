/*
 * Totals print usage per group, printer, paper size and duplex setting. getDataProvider fetches
 * summary rows from the usage log manager, using the filter built from the request parameters.
 * combineData merges several such row lists into one by regrouping on the same four keys and
 * summing the count and cost columns. The CSV converter then writes each row in a fixed field
 * order, reading cells by the positions given in Column. The Column order, the converter's indices
 * and the row layout the manager returns must stay in step.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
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

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrintSummaryByGroupByPrinterByJobType extends BaseReportDefinition {
  @Override
  public CSVDataConverter getCsvDataConverter() {
    return new BaseCSVDataConvertor() {
      @Override
      public String[] getFieldNames() {
        // Header order must match the write order in convert, and that order differs from the row
        // layout: color pages sit in the last cell (row[7]) but are written as the fifth field.
        return new String[]{"group", "printer-name", "paper-size", "duplex", "color-pages", "grayscale-pages", "total-pages", "total-jobs", "total-cost"};
      }

      @Override
      public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
        // Each row is an Object array indexed by Column ordinal, so the casts below assume rows
        // shaped as getData or combineData produce them.
        Iterator<Object[]> iter = ((List<Object[]>) data).iterator();
        while (iter.hasNext()) {
          Object[] row = iter.next();
          w.write(helper.groupName((String) row[0]));   //group
          w.write((String) row[1]);                     //printer name
          w.write(((PaperSizeEnum) row[2]).getName());  //paper size
          w.write((Boolean) row[3]);                    //duplex
          w.writeInteger((Integer) row[7]);             //color pages
          // Grayscale pages are not stored in the row; the inherited helper derives them from
          // color pages (row[7]) and total pages (row[4]).
          w.writeInteger(getGrayScalePagesForCSV((Integer) row[7], (Integer) row[4])); //gray scale pages
          w.writeInteger((Integer) row[4]);             //total pages
          w.write(((Integer) row[6]).intValue());       //total jobs
          w.writeCost((Number) row[5]);                 //total cost
          w.newRecord();
        }
      }
    };
  }

  /**
   * column indexes of the summary rows
   */
  enum Column {
    /**
     * Ordinals are the row indices that convert reads; for example, sumOfTotalColorPages is
     * ordinal 7 and is read as row[7]. Inserting a constant shifts every later index.
     */
    groupName,
    displayName,
    paperSize,
    duplex,
    sumOfTotalPages,
    sumOfUsageCost,
    countOfLog, sumOfTotalColorPages
  }

  @Override
  public DataProvider getDataProvider() {
    return new DataProvider() {
      @Override
      public Object getData(DataParams params) {
        // Sort column, sort direction and row limit come straight from the request, and the -1
        // argument is passed through as it stands.
        return getUsageLogManager().getPrintUsageSummaryByGroupByPrinterByJobType(
          getPrintLogFilter(params),
          params.getSortCol(),
          params.getSortDescending(), -1,
          params.getMaxRows()
        );
      }

      @Override
      public Object combineData(List<Object> results) {
        // Each result is cast to a row list, and the lists are chained into one sequence so that
        // rows from every result are grouped together.
        Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
        // Keys nest outermost first: group, printer display name, paper size, then duplex. Rows
        // sharing all four keys are merged by arraySums over pages, cost, log count and color
        // pages. For example, two results each holding 10 pages and 2 jobs for the same key give
        // one row with 20 pages and 4 jobs.
        return groupAndTransform(columnKey(Column.groupName),
                groupAndTransform(columnKey(Column.displayName),
                        groupAndTransform(columnKey(Column.paperSize),
                                groupAndAggregate(columnKey(Column.duplex),
                                        arraySums(new Column[]{Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog, Column.sumOfTotalColorPages})
                                )
                        )
                )
        ).apply(resultLists);
      }
    };
  }

  @Override
  public String getJasperTemplateName() {
    // Name of the JasperReports template that lays out this report.
    return "print_group_summary_by_printer_by_job_type";
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {
    // The same parameter set is declared by both group-by-user reports; filter is the only entry
    // given false as its third argument.
    return new ParamDefinition[]{
      ParamDefinition.newFromDate(),
      ParamDefinition.newToDate(),
      new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
      new ParamDefinition("group-name", String.class, true),
      new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
      new ParamDefinition("job-type", PrintJobType.class, true),
      new ParamDefinition("server-name", String.class, true),
      new ParamDefinition("printer-name", String.class, true),
      new ParamDefinition("printer-list", ArrayList.class, true),
      new ParamDefinition("printer-group", String.class, true),
      new ParamDefinition("show-filters-in-header", Boolean.class, true, Boolean.TRUE, true),
    };
  }

  @Override
  public ReportID getReportID() {
    return ReportID.PRINT_SUMMARY_BY_GROUP_BY_PRINTER_BY_JOB_TYPE;
  }

  /**
   * This report is capable of running centrally
   *
   * @return true
   */
  public boolean isCentralReportsCapable() {
    return true;
  }
}
