/*
 * Builds the print ratio report per user group. getData fetches rows from the usage log manager
 * using the standard print log filter. combineData concatenates several result lists and groups
 * them on the lower-cased group name, summing the page counts. convert makes two passes: one
 * totals index 1 across rows, and the other writes each group with its share of all pages and its
 * color and grayscale ratios.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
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
import java.util.Iterator;
import java.util.List;

public class PrintRatiosByGroup extends BaseReportDefinition {

  /**
   * Declaration order matches the row positions that convert reads: group name at 0, total pages
   * at 1, color pages at 2.
   */
  enum Column {groupName, sumOfTotalPages, sumOfTotalColorPages }
  
  @Override
  public CSVDataConverter getCsvDataConverter() {
    return new CSVDataConverter() {
      @Override
      public String[] getFieldNames() {
        return new String[]{"group", "percent-pages",
            "ratio-color-pages", "ratio-grayscale-pages"};
      }

      @SuppressWarnings("unchecked")
      @Override
      public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
        // Two iterators over the same list, because the grand total from the first pass is needed
        // by every row of the second.
        Iterator<Object[]> rows1 = ((List<Object[]>) data).iterator();
        Iterator<Object[]> rows2 = ((List<Object[]>) data).iterator();

        // Calculate the sum of total pages for this data set. 
        Long totalPages = 0L;
        // An empty list leaves the total at 0 and writes no records; a null at index 1 throws
        // NullPointerException on unboxing.
        while (rows1.hasNext()) {
          Object[] row = rows1.next();
          totalPages += (Long) row[1];
        }

        while (rows2.hasNext()) {
          Object[] row = rows2.next();
          w.write((String) row[0]);

          // Actually calculate the ratio values
          w.write(helper.formatPercentage((Long) row[1], totalPages));
          w.write(helper.formatPercentage((Long) row[2], (Long) row[1]));
          w.write(helper.formatGrayScalePagesPercentage((Long) row[2], (Long) row[1]));
          w.newRecord();
        }
      }
    };
  }

  @Override
  public DataProvider getDataProvider() {
    return new DataProvider() {

      @Override
      public Object getData(final DataParams params) {
        // Uses getPrintLogFilter rather than the shared-account variant that the account ratio
        // report uses.
        return getUsageLogManager().getPrintUsageRatiosByGroup(
            getPrintLogFilter(params), params.getSortCol(),
            params.getSortDescending(), -1, params.getMaxRows());
      }

      @Override
      public Object combineData(List<Object> results) {
        Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
        // The group key goes through columnLowerCase, and arraySums totals the two page-count
        // columns per key.
        return groupAndAggregate(columnLowerCase(Column.groupName),
                arraySums(new Column[] {Column.sumOfTotalPages, Column.sumOfTotalColorPages})
               ).apply(resultLists);
      }
    };
  }

  @Override
  public String getJasperTemplateName() {
    return "print_group_ratios";
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {
    return new ParamDefinition[]{
      ParamDefinition.newFromDate(),
      ParamDefinition.newToDate(),
      new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
      new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
      new ParamDefinition("job-type", PrintJobType.class, true),
      
      new ParamDefinition("server-name", String.class, true),
      new ParamDefinition("printer-name", String.class, true),
      new ParamDefinition("printer-list", ArrayList.class, true),
      new ParamDefinition("printer-group", String.class, true),
      new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true),
      
    };
  }

  @Override
  public ReportID getReportID() {
    return ReportID.PRINT_RATIOS_BY_GROUP;
  }

  @Override
  public boolean isCentralReportsCapable() {
    // Returns true; combineData above supplies the merge step.
    return true;
  }
}
