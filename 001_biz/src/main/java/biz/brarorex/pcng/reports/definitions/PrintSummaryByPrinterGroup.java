/*
 * Defines a report of print usage totals per printer group. getData asks the usage log manager for
 * one summary row per group, filtered by the report parameters. combineData merges row lists that
 * share a group name, matched through columnLowerCase, and sums their page, cost, job and duplex
 * counts. The CSV converter writes each resulting row with grayscale and simplex counts derived
 * from the stored totals.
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
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PrintSummaryByPrinterGroup extends BaseReportDefinition {

  /**
   * Constant positions match the indices convert reads: sumOfTotalPages is 1, sumOfTotalColorPages
   * is 2 and sumOfTotalDuplexPages is 5, as in row[1], row[2] and row[5].
   */
  enum Column {
    displayName, sumOfTotalPages, sumOfTotalColorPages, sumOfUsageCost, countOfLog, sumOfTotalDuplexPages
  }

  @Override
  public ReportID getReportID() {
    return ReportID.PRINT_SUMMARY_BY_PRINTER_GROUP;
  }

  @Override
  public String getJasperTemplateName() {
    return "print_printer_group_summary";
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {
    // This is the only report here that accepts a printer-location parameter; it has no user-name
    // parameter.
    return new ParamDefinition[]{ParamDefinition.newFromDate(), ParamDefinition.newToDate(), new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
        new ParamDefinition("server-name", String.class, true), new ParamDefinition("printer-name", String.class, true),
        new ParamDefinition("printer-list", ArrayList.class, true), new ParamDefinition("printer-group", String.class, true),
        new ParamDefinition("printer-location", String.class, true), new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
        new ParamDefinition("job-type", PrintJobType.class, true), new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)};
  }


  @Override
  public DataProvider getDataProvider() {
    return new DataProvider() {
      @Override
      public Object getData(DataParams params) {
        return getUsageLogManager().getPrintUsageSummaryByPrinterGroup(getPrintLogFilter(params), params.getSortCol(), params.getSortDescending(), -1,
            params.getMaxRows());
      }

      @Override
      public Object combineData(List<Object> results) {
        Iterable<Object[]> resultLists = Iterables.concat(results.stream().map(castToList()).collect(Collectors.toList()));
        // A single grouping level keyed on the group name: rows from different results named
        // "Staff" and "staff" share one key through columnLowerCase, and all five numeric columns
        // are combined through arraySums.
        return groupAndAggregate(columnLowerCase(Column.displayName),
            arraySums(new Column[]{Column.sumOfTotalPages, Column.sumOfTotalColorPages, Column.sumOfUsageCost, Column.countOfLog,
                Column.sumOfTotalDuplexPages})).apply(
            resultLists);
      }
    };
  }

  @Override
  public CSVDataConverter getCsvDataConverter() {
    return new BaseCSVDataConvertor() {
      @Override
      public String[] getFieldNames() {
        // Eight headers, written in this order by convert; two of them, grayscale and simplex, are
        // computed rather than read from the row.
        return new String[]{"printer-group", "color-pages", "grayscale-pages", "duplex-pages", "simplex-pages", "total-pages", "total-jobs", "total-cost"};
      }

      @Override
      public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
        for (Object[] row : (List<Object[]>) data) {
          w.write((String) row[0]); // Printer Group Name
          w.writeInteger((Long) row[2]); // Color Pages
          // Grayscale comes from the inherited helper, given color pages (index 2) and total pages
          // (index 1).
          w.writeInteger(getGrayScalePagesForCSV((Long) row[2], (Long) row[1])); // Grayscale
          w.writeInteger((Long) row[5]); // Duplex Pages
          // Simplex is derived the same way, from duplex pages (index 5) and total pages (index
          // 1).
          w.writeInteger(getSimplexPagesForCSV((Long) row[5], (Long) row[1])); // Simplex
          w.writeInteger((Long) row[1]); // Total Pages
          w.writeInteger((Long) row[4]); // Job Count
          // Cost is cast to Double here, whereas the other reports accept any Number, so rows
          // reaching this converter, merged ones included, must hold a Double at index 3.
          w.writeCost((Double) row[3]); // Cost

          w.newRecord();

        }
      }

    };
  }

  @Override
  public boolean isCentralReportsCapable() {
    return true;
  }
}
