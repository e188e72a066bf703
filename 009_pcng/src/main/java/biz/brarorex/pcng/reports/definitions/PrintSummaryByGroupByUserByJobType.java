/*
 * Totals print usage per group, user, paper size and duplex setting. getData fetches summary rows
 * from the usage log manager, using the filter built from the request parameters. combineData
 * merges several row lists by regrouping on those four keys and summing pages, cost, log count and
 * color pages. The CSV converter writes each row in header order, reading cells by the positions
 * fixed in Column, so the enum, the converter indices and the manager's row layout must agree.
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

public class PrintSummaryByGroupByUserByJobType extends BaseReportDefinition {
  @Override
  public CSVDataConverter getCsvDataConverter() {
    return new BaseCSVDataConvertor() {
      @Override
      public String[] getFieldNames() {
        // Header order must match the write order in convert; color pages come from the last cell
        // (row[8]) but are written as the sixth field.
        return new String[]{"group", "username", "full-name", "paper-size", "duplex", "color-pages", "grayscale-pages", "total-pages", "total-jobs", "total-cost"};
      }

      @Override
      public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
        // Rows are Object arrays indexed by Column ordinal, shaped as getData or combineData
        // return them.
        Iterator<Object[]> iter = ((List<Object[]>) data).iterator();
        while (iter.hasNext()) {
          Object[] row = iter.next();
          w.write(helper.groupName((String) row[0]));    //group
          w.write((String) row[1]);                      //username
          w.write((String) row[2]);                      //full-name
          // The paper size cell holds a PaperSizeEnum, and its name is written rather than the
          // constant.
          w.write(((PaperSizeEnum) row[3]).getName());   //paper size
          w.write((Boolean) row[4]);                     //duplex
          w.writeInteger((Integer) row[8]);              //color pages
          // Grayscale pages are derived by the inherited helper from color pages (row[8]) and
          // total pages (row[5]).
          w.writeInteger(getGrayScalePagesForCSV((Integer) row[8], (Integer) row[5])); //gray scale pages
          w.writeInteger((Integer) row[5]);              //total pages
          w.writeInteger((Integer) row[7]);              //total jobs
          w.writeCost((Number) row[6]);                  //total cost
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
     * Ordinals are the row indices that convert reads; for example, sumOfTotalPages is 5 and
     * countOfLog is 7. Adding or reordering constants shifts those indices.
     */
    groupName,
    userName,
    fullName,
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
        // The filter, sort settings and row limit come from the request, and the -1 argument is
        // passed as it stands.
        return getUsageLogManager().getPrintUsageSummaryByGroupByUserByJobType(
          getPrintLogFilter(params),
          params.getSortCol(),
          params.getSortDescending(), -1,
          params.getMaxRows()
        );
      }

      @Override
      public Object combineData(List<Object> results) {
        // Every result's rows are cast and chained into one sequence, so equal keys from different
        // results meet in one group.
        Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
        // Keys nest outermost first: group, user, paper size, then duplex. Rows that share all
        // four keys collapse into one, with arraySums over the four numeric columns. For example,
        // 8 pages and 3 jobs plus 12 pages and 1 job for the same key yield 20 pages and 4 jobs.
        return groupAndTransform(columnKey(Column.groupName),
                groupAndTransform(columnKey(Column.userName),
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
    return "print_group_summary_by_user_by_job_type";
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {
    // Matches the parameter sets of the other group reports; only filter is given false as its
    // third argument.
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
    return ReportID.PRINT_SUMMARY_BY_GROUP_BY_USER_BY_JOB_TYPE;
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
