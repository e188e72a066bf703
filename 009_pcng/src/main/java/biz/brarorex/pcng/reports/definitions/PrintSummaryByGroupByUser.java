/*
 * Totals print usage per group and user, and adds the average pages and cost per job. getData asks
 * the usage log manager for summary rows built from the request's filter. combineData merges
 * several row lists by group and user, summing the count and cost columns and then recomputing
 * both averages from those sums. The CSV converter writes each row in header order, reading cells
 * by Column position.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobType;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrintSummaryByGroupByUser extends BaseReportDefinition {
  @Override
  public CSVDataConverter getCsvDataConverter() {
    return new BaseCSVDataConvertor() {
      @Override
      public String[] getFieldNames() {
        // Field order here must match the write order in convert, not the row layout: color pages
        // are read from row[8] but written as the fourth field.
        return new String[]{"group", "username", "full-name",
                "color-pages", "grayscale-pages", "total-pages", "total-jobs", "avg-pages", "total-cost", "avg-cost"};
      }

      @Override
      public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
        // Rows are Object arrays indexed by Column ordinal, shaped as getData or combineData
        // return them.
        Iterator<Object[]> iter = ((List<Object[]>) data).iterator();
        while (iter.hasNext()) {
          Object[] row = iter.next();
          w.write(helper.groupName((String) row[0])); //group
          w.write((String) row[1]); //username
          w.write((String) row[2]); //full-name
          w.writeInteger((Integer) row[8]); //color pages
          // Grayscale pages come from color pages (row[8]) and total pages (row[3]) through the
          // inherited helper.
          w.writeInteger(getGrayScalePagesForCSV((Integer) row[8], (Integer) row[3])); //gray scale pages
          w.writeInteger((Integer) row[3]); //total pages
          w.writeInteger((Integer) row[7]); //total jobs
          // Average pages is recomputed here as total pages over job count, not read from the
          // avgOfTotalPages cell (row[4]); for example, 30 pages over 4 jobs gives 7.5, written
          // with one decimal place.
          Double avgPages = ((Number) row[3]).doubleValue() / ((Number) row[7]).doubleValue();
          w.write(helper.formatDouble(avgPages, 1)); //avg pages
          w.writeCost((Number) row[5]); //total cost
          // Average cost, unlike average pages, is taken straight from the avgOfUsageCost cell.
          w.writeCost((Number) row[6]); //avg cost
          w.newRecord();
        }
      }
    };
  }

  enum Column {
    /**
     * Ordinals are the row indices that convert reads: sumOfTotalPages is 3, sumOfUsageCost 5,
     * avgOfUsageCost 6, countOfLog 7 and sumOfTotalColorPages 8.
     */
    groupName,
    userName,
    fullName,
    sumOfTotalPages,
    avgOfTotalPages,
    sumOfUsageCost,
    avgOfUsageCost,
    countOfLog, sumOfTotalColorPages
  }

  @Override
  public DataProvider getDataProvider() {
    return new DataProvider() {
      @Override
      public Object getData(DataParams params) {
        // Sort column, sort direction and row limit pass through from the request, and the -1
        // argument is passed as it stands.
        return getUsageLogManager().getPrintUsageSummaryByGroupByUser(
          getPrintLogFilter(params),
          params.getSortCol(),
          params.getSortDescending(), -1,
          params.getMaxRows()
        );
      }

      @Override
      public Object combineData(List<Object> results) {
        // The per-result row lists are cast and chained into one sequence, so grouping spans all
        // results.
        Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
        // Grouping by group, then user, sums pages, cost, log count and color pages. arrayAvgs
        // runs afterwards because averages from separate results cannot be added. Each triple
        // names an average column, then the sum and the count it is taken from. For example, 10
        // pages over 2 jobs and 20 pages over 2 jobs merge to 30 over 4, giving an average of 7.5
        // rather than 5 plus 10.
        return
          applyAndTransform(
            groupAndTransform(columnKey(Column.groupName),
              groupAndAggregate(columnKey(Column.userName),
                arraySums(new Column[]{Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog, Column.sumOfTotalColorPages}))),
            arrayAvgs(new Column[][]{
              {Column.avgOfTotalPages, Column.sumOfTotalPages, Column.countOfLog},
              {Column.avgOfUsageCost, Column.sumOfUsageCost, Column.countOfLog}
            })
          ).apply(resultLists);
      }
    };
  }

  @Override
  public String getJasperTemplateName() {
    // Name of the JasperReports template that lays out this report.
    return "print_group_summary_by_user";
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {
    // Identical to the parameter set of the other two group reports; filter alone is given false
    // as its third argument.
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
    return ReportID.PRINT_SUMMARY_BY_GROUP_BY_USER;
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
