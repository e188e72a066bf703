/*
 * Summarizes print and copy usage per user and job type, and declares itself central-reports
 * capable. Each result list comes from the same usage log query. combineData then merges the lists
 * by lower-cased username and job type, summing total pages, cost and color pages, and the CSV
 * converter writes the merged rows. The Column enum names the row positions that the merge and the
 * converter share.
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

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class PrintAndCopySummaryByUser extends BaseReportDefinition {

  @Override
  public ReportID getReportID() {
    return ReportID.PRINT_COPY_SUMMARY_BY_USER;
  }

  public boolean isCentralReportsCapable() {
    return true;
  }

  @Override
  public CSVDataConverter getCsvDataConverter() {

    return new BaseCSVDataConvertor() {
      @Override
      public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
        final Iterator<Object[]> rows = ((List<Object[]>) data).iterator();
        while (rows.hasNext()) {

          // The row layout matches the Column enum: 0 username, 1 full name, 2 job type, 3 total
          // pages, 4 cost, 5 color pages.
          final Object[] row = rows.next();

          w.write((String) row[0]);
          w.write((String) row[1]);
          w.write(((PrintJobType) row[2]).getName());
          w.writeInteger((Integer) row[5]);
          // Grayscale is derived from color pages (row[5]) and total pages (row[3]) and written
          // between them, as getFieldNames orders it.
          w.writeInteger(getGrayScalePagesForCSV((Integer) row[5], (Integer) row[3]));
          w.writeInteger((Integer) row[3]);
          w.writeCost((Number) row[4]);

          w.newRecord();
        }
      }

      @Override
      public String[] getFieldNames() {
        return new String[] { "username", "full-name", "job-type", "color-pages", "grayscale-pages", "total-pages", "total-cost" };
      }
    };
  }

  @Override
  public DataProvider getDataProvider() {
    return new DataProvider() {
      @Override
      public Object getData(final DataParams params) {
          // Each call applies the request's sort column, direction and row limit. combineData does
          // not re-sort the merged result.
          return getUsageLogManager().getPrintAndCopyUsageSummaryByUser(getPrintLogFilter(params), params.getSortCol(),
              params.getSortDescending(), -1, params.getMaxRows());
      }
      // Usernames are compared in lower case, so rows for "ABC" and "abc" from two lists fall into
      // one user group. Within that group, rows with the same job type are merged by summing the
      // three sum columns; for example, 10 and 5 total pages become 15.
      @Override
      public Object combineData(List<Object> results) {
        // Combine the results
        Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));

        // Merge by user
        resultLists = groupAndTransform(columnLowerCase(Column.userName),
                // Merge by job type for each user
                groupAndAggregate(columnKey(Column.jobType),
                    // Sum the page counts and cost
                    arraySums(Column.sumOfTotalPages,
                        Column.sumOfUsageCost,
                        Column.sumOfTotalColorPages))).apply(resultLists);

        return resultLists;
      }
    };
  }

  @Override
  public String getJasperTemplateName() {
    return "print_copy_user_summary";
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {
    return new ParamDefinition[] {
      // Main Params
      ParamDefinition.newFromDate(),
      ParamDefinition.newToDate(),
      new ParamDefinition("filter", PrinterUsageLogFilter.class, false),

      // Default Params
      new ParamDefinition("user-name", String.class, true),
      new ParamDefinition("department-list", String.class, true),
      new ParamDefinition("office-list", String.class, true),
      new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
      new ParamDefinition("job-type-all", PrintJobType.class, true),
      new ParamDefinition("printed", PrintedEnum.class, true, PrintedEnum.ANY, false),
      new ParamDefinition("produced-output", Boolean.class, false, Boolean.TRUE, false),
    };
  }

  /**
   * Declaration order matches the row indices read in convert, userName at 0 through
   * sumOfTotalColorPages at 5, so keep the two in step.
   */
  enum Column {userName, fullName, jobType, sumOfTotalPages, sumOfUsageCost, sumOfTotalColorPages}

}
