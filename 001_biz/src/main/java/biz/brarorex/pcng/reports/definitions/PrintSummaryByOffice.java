/*
 * Produces a print usage summary with one row per office, drawn from a single usage-log query.
 * Rows travel as Object arrays whose positions match the order of the Column constants.
 * combineData merges lists from several sources by office name, adding up the count and cost
 * columns and handing the two average columns to arrayAvgs. The CSV converter reads those same
 * positions to write page, job and cost figures, including derived grayscale, simplex and
 * average-pages values.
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
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class PrintSummaryByOffice extends BaseReportDefinition {

  @Override
  public CSVDataConverter getCsvDataConverter() {
    return new BaseCSVDataConvertor() {

      @Override
      public String[] getFieldNames() {
        return new String[] {
          "office",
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

      @Override
      public void convert(Object obj, FieldWriter w, ReportHelper helper) throws IOException {
        // Row positions used here: [0] office, [1] total pages, [3] cost, [4] average cost, [5]
        // jobs, [7] color pages and [8] duplex pages.
        List<Object[]> data = (List<Object[]>) obj;
        for (Object[] row : data) {
          // Offices with a null or blank name are written as the localized "no-office" message
          // instead of an empty field.
          if (StringUtils.isNotBlank((String) row[0])) {
            w.write((String) row[0]);
          } else {
            w.write(Messages.getString(ReportHelper.class, "no-office"));
          }

          w.writeInteger((Long) row[7]); // color pages
          // Grayscale and simplex counts are not in the row; the base converter derives them from
          // the color or duplex count together with the total page count.
          w.writeInteger(getGrayScalePagesForCSV((Long) row[7], (Long) row[1]));
          w.writeInteger((Long) row[8]); // duplex pages
          w.writeInteger(getSimplexPagesForCSV((Long) row[8], (Long) row[1]));
          w.writeInteger((Long) row[1]); // total pages
          w.writeInteger((Long) row[5]); // total jobs
          // Double division does not throw, so a row with zero jobs yields NaN or Infinity here
          // instead of an exception. For example, 45 pages over 10 jobs gives 4.5, which is
          // written with one decimal place.
          final Double avgPages = ((Number) row[1]).doubleValue() / ((Number) row[5]).doubleValue();
          w.write(helper.formatDouble(avgPages, 1));

          w.writeCost((Number) row[3]); // total cost
          w.writeCost((Number) row[4]); // average cost
          w.newRecord();
        }
      }
    };
  }

  /**
   * Each constant's position matches its index in the row arrays that convert reads. For example,
   * countOfLog is sixth, matching row[5], and sumOfTotalDuplexPages is ninth, matching row[8].
   */
  enum Column {
    fieldValue,
    sumOfTotalPages,
    avgOfTotalPages,
    sumOfUsageCost,
    avgOfUsageCost,
    countOfLog,
    sumOfTotalSheets,
    sumOfTotalColorPages,
    sumOfTotalDuplexPages
  }

  @Override
  public DataProvider getDataProvider() {
    return new DataProvider() {
      @Override
      public Object getData(DataParams params) {
        PrinterUsageLogFilter f = getPrintLogFilter(params);
        return getUsageLogManager()
            .getPrintUsageSummaryByOffice(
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

        // Rows are grouped by office name, and the six sum and count columns are added across
        // sources. For example, "Sydney" with 100 pages and 20 jobs plus "Sydney" with 50 pages
        // and 5 jobs becomes 150 and 25. The average columns are left out of the sums and given to
        // arrayAvgs, each paired with its sum column and countOfLog.
        return applyAndTransform(
                groupAndAggregate(stringColumn(Column.fieldValue),
                        arraySums(
                                Column.sumOfTotalPages,
                                Column.sumOfUsageCost,
                                Column.countOfLog,
                                Column.sumOfTotalSheets,
                                Column.sumOfTotalColorPages,
                                Column.sumOfTotalDuplexPages)),
                arrayAvgs(
                        new Column[]{Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog},
                        new Column[]{Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog}
                ))
            .apply(resultLists);
      }
    };
  }

  @Override
  public String getJasperTemplateName() {
    return "print_office_summary";
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {
    return new ParamDefinition[] {
      ParamDefinition.newFromDate(),
      ParamDefinition.newToDate(),
      new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
      new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
      new ParamDefinition("job-type", PrintJobType.class, true),
      new ParamDefinition("office-list", String.class, true),
      new ParamDefinition("group-name", String.class, true),
      new ParamDefinition("server-name", String.class, true),
      new ParamDefinition("printer-name", String.class, true),
      new ParamDefinition("printer-list", ArrayList.class, true),
      new ParamDefinition("printer-group", String.class, true),
      new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)
    };
  }

  @Override
  public ReportID getReportID() {
    return ReportID.PRINT_SUMMARY_BY_OFFICE;
  }

  @Override
  public boolean isCentralReportsCapable() {
    return true;
  }
}
