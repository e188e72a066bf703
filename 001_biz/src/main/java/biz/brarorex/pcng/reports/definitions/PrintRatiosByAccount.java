/*
 * Builds the print ratio report per shared account. getData fetches ratio rows from the usage log
 * manager using a shared-account filter. combineData concatenates several result lists and passes
 * them through inherited helpers that group on the parentName and subName columns and sum the two
 * page-count columns. convert makes two passes over the list. The first totals one page-count
 * column across all rows. The second writes each account with its share of that total and its
 * color and grayscale ratios.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.InvoicedEnum;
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

public class PrintRatiosByAccount extends BaseReportDefinition {

  /**
   * Names the row positions that combineData's helpers group on and sum.
   */
  enum Column {parentName, subName, parentPin, subPin, sumOfTotalPages, sumOfTotalColorPages }

  @Override
  public CSVDataConverter getCsvDataConverter() {
    return new CSVDataConverter() {
      @Override
      public String[] getFieldNames() {
        return new String[]{"shared-account-parent-name",
            "shared-account-parent-code", "shared-account-sub-name",
            "shared-account-sub-code", "percent-pages", "ratio-color-pages",
            "ratio-grayscale-pages"};
      }

      @SuppressWarnings("unchecked")
      @Override
      public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
        // Two iterators walk the same list because the grand total must be known before any
        // percentage can be written.
        Iterator<Object[]> rows1 = ((List<Object[]>) data).iterator();
        Iterator<Object[]> rows2 = ((List<Object[]>) data).iterator();

        // Calculate the sum of total pages for this data set. 
        Long totalPages = 0L;
        // Sums index 5 over every row. An empty list leaves the total at 0, and the second loop
        // then writes nothing. A null at index 5 throws NullPointerException on unboxing.
        while (rows1.hasNext()) {
          Object[] row = rows1.next();
          totalPages += (Long) row[5];
        }

        while (rows2.hasNext()) {
          Object[] row = rows2.next();
          w.write((String) row[0]);
          // The codes at index 2 and 3 are written only when the helper allows PINs to be shown.
          // Otherwise an empty string is written, so each record keeps the same field count.
          w.write(helper.isPinVisible() ? ((String) row[2])
              : "");
          w.write((String) row[1]);
          w.write(helper.isPinVisible() ? ((String) row[3])
              : "");

          // Actually calculate the percentage values
          w.write(helper.formatPercentage((Long) row[5], totalPages));
          w.write(helper.formatPercentage((Long) row[4], (Long) row[5]));
          w.write(helper.formatGrayScalePagesPercentage((Long) row[4], (Long) row[5]));
          w.newRecord();
        }
      }
    };
  }

  @Override
  public DataProvider getDataProvider() {
    return new DataProvider() {

      @Override
      public Object getData(DataParams params) {

        // Uses the shared-account filter helper, the same one the parent-account print log report
        // uses.
        PrinterUsageLogFilter filter = getPrintLogFilterForSharedAccounts(params);

        return getUsageLogManager().getPrintUsageRatiosByAccount(
            filter, params.getSortCol(),
            params.getSortDescending(), -1, params.getMaxRows());
      }

      @Override
      public Object combineData(List<Object> results) {
        // Each partial result is cast to a list, and Iterables.concat chains them into one lazy
        // iterable without building a merged list.
        Iterable<Object[]> resultLists = Iterables.concat(Lists.transform(results, castToList()));
        // Groups first with columnKey on parentName, then within each group on subName through
        // columnLowerCase, summing the two page-count columns with arraySums.
        return groupAndTransform(columnKey(Column.parentName),
                                groupAndAggregate(columnLowerCase(Column.subName),
                                   arraySums(new Column[]{Column.sumOfTotalPages, Column.sumOfTotalColorPages})
                                ))
               .apply(resultLists);

      }
    };
  }

  @Override
  public String getJasperTemplateName() {
    return "print_account_ratios";
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {
    return new ParamDefinition[]{
      ParamDefinition.newFromDate(),
      ParamDefinition.newToDate(),
      new ParamDefinition("filter", PrinterUsageLogFilter.class, false),                   
      new ParamDefinition("include-user-accounts", Boolean.class, false),
      new ParamDefinition("account-name", String.class, true),
      new ParamDefinition("full-account-code", String.class, true),
      new ParamDefinition("parent-account-name", String.class, true),
      new ParamDefinition("parent-account-code", String.class, true),
      new ParamDefinition("job-type", PrintJobType.class, true),
      new ParamDefinition("invoiced", InvoicedEnum.class, true),
      new ParamDefinition("server-name", String.class, true),
      new ParamDefinition("printer-name", String.class, true),
      new ParamDefinition("printer-list", ArrayList.class, true),
      new ParamDefinition("printer-group", String.class, true),
      new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true),
    };
  }

  @Override
  public ReportID getReportID() {
    return ReportID.PRINT_RATIOS_BY_ACCOUNT;
  }

  /**
   * Returns true; combineData above supplies the merge step for several result lists.
   */
  @Override
  public boolean isCentralReportsCapable() {
    return true;
  }
}
