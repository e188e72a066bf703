/*
 * Defines the per-user print summary report: its parameters, the template name, a data provider
 * that asks the usage log manager for summary rows, and a CSV converter that writes those rows.
 * Each row is an Object array whose positions follow the Column enum. combineData merges several
 * row lists into one before conversion. The CSV converter reads the same positions by number, so
 * the row layout, the enum order and the converter must stay in step.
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

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PrintSummaryByUserReport extends BaseReportDefinition {

  public PrintSummaryByUserReport() {
    super();
  }

  @Override
  public ReportID getReportID() {
    return ReportID.PRINT_SUMMARY_BY_USER;
  }

  @Override
  public String getJasperTemplateName() {
    return "print_user_summary";
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {
    return new ParamDefinition[] {
      ParamDefinition.newFromDate(),
      ParamDefinition.newToDate(),
      new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
      new ParamDefinition("user-name", String.class, true),
      new ParamDefinition("group-name", String.class, true),
      new ParamDefinition("department-list", String.class, true),
      new ParamDefinition("office-list", String.class, true),
      new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
      new ParamDefinition("job-type", PrintJobType.class, true),
      new ParamDefinition("server-name", String.class, true),
      new ParamDefinition("printer-name", String.class, true),
      new ParamDefinition("printer-list", ArrayList.class, true),
      new ParamDefinition("printer-group", String.class, true),
      new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)
    };
  }

  /**
   * Ordinal order mirrors the row array layout: userName is index 0, sumOfTotalPages 2, countOfLog
   * 6, sumOfTotalColorPages 8, department 9, office 10, cardNumber 11 and sumOfTotalDuplexPages
   * 12. These are the indices the CSV converter reads directly, so reordering entries shifts every
   * column it writes.
   */
  enum Column {
    userName,
    fullName,
    sumOfTotalPages,
    avgOfTotalPages,
    sumOfUsageCost,
    avgOfUsageCost,
    countOfLog,
    sumOfTotalSheets,
    sumOfTotalColorPages,
    department,
    office,
    cardNumber,
    sumOfTotalDuplexPages
  }

  @Override
  public DataProvider getDataProvider() {
    return new DataProvider() {
      public Object getData(DataParams params) {
        // The filter is built from the request params by getPrintLogFilter, and sort column, sort
        // direction and row limit come from the same params.
        return getUsageLogManager()
            .getPrintUsageSummaryByUser(
                getPrintLogFilter(params),
                params.getSortCol(),
                params.getSortDescending(),
                -1,
                params.getMaxRows());
      }

      @Override
      @SuppressWarnings("unchecked")
      public Object combineData(List<Object> results) {
        // Each element of results is cast to a list of rows, and the lists are chained into one
        // iterable view that does not copy the rows.
        Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
        // groupAndAggregate receives a key from the lower-cased userName column and the six sum
        // columns. arrayAvgs receives triples that each list an average column, followed by the
        // sum column and the countOfLog column it relates to.
        return applyAndTransform(
                groupAndAggregate(
                    columnLowerCase(Column.userName),
                    arraySums(
                        Column.sumOfTotalPages,
                        Column.sumOfUsageCost,
                        Column.countOfLog,
                        Column.sumOfTotalSheets,
                        Column.sumOfTotalColorPages,
                        Column.sumOfTotalDuplexPages)),
                arrayAvgs(
                    new Column[] {Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog},
                    new Column[] {Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog}))
            .apply(resultLists);
      }
    };
  }

  public CSVDataConverter getCsvDataConverter() {
    return new BaseCSVDataConvertor() {

      public String[] getFieldNames() {
        return new String[] {
          "username",
          "full-name",
          "department",
          "office",
          "card-number",
          "color-pages",
          "grayscale-pages",
          "duplex-pages",
          "simplex-pages",
          "total-pages",
          "total-jobs",
          "avg-pages",
          "total-cost",
          "avg-cost"
        };
      }

      @SuppressWarnings("unchecked")
      public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
        // Row indices are Column ordinals, e.g. row[8] is sumOfTotalColorPages and row[12]
        // sumOfTotalDuplexPages. The writes follow the order of getFieldNames, so the two lists
        // must change together.
        for (Object[] row : (List<Object[]>) data) {
          w.write((String) row[0]); // username
          w.write((String) row[1]); // full-name
          w.write((String) row[9]); // department
          w.write((String) row[10]); // office
          // An empty string is still written when card numbers are hidden, so the record keeps the
          // same number of fields as the header.
          w.write(helper.isUserCardNumberVisible() ? (String) row[11] : ""); // card-number
          w.writeInteger((Long) row[8]); // color-pages
          // Grayscale and simplex counts are not stored in the row; they are derived from the
          // color or duplex count together with the total pages in row[2].
          w.writeInteger(getGrayScalePagesForCSV((Long) row[8], (Long) row[2])); // grayscale-pages
          w.writeInteger((Long) row[12]); // duplex-pages
          w.writeInteger(getSimplexPagesForCSV((Long) row[12], (Long) row[2])); // simplex-pages
          w.writeInteger((Long) row[2]); // total-pages
          w.writeInteger((Long) row[6]); // total-jobs
          // Average pages per job is total pages over job count in double arithmetic, e.g. 25
          // pages and 4 jobs give 6.25, which is passed to formatDouble with one decimal place. A
          // zero job count gives Infinity or NaN rather than an exception.
          double avgPages = ((Number) row[2]).doubleValue() / ((Number) row[6]).doubleValue();
          w.write(helper.formatDouble(avgPages, 1)); // avg-pages
          w.writeCost((Number) row[4]); // total-cost
          w.writeCost((Number) row[5]); // avg-cost

          w.newRecord();
        }
      }
    };
  }

  /**
   * Get whether this report can be generated as a central report.
   *
   * @return true if this report is central reporting capable, false otherwise.
   */
  public boolean isCentralReportsCapable() {
    return true;
  }
}
