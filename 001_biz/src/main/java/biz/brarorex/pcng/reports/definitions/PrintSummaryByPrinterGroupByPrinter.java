/*
 * Defines a report of print usage per printer within each printer group. getData asks the usage
 * log manager for one summary row per group and printer, filtered by the report parameters.
 * combineData merges row lists that match on both names, compared through columnLowerCase, and
 * sums pages, cost, jobs, color pages and duplex pages. The CSV converter writes each row with
 * grayscale and simplex counts derived from the stored totals.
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

public class PrintSummaryByPrinterGroupByPrinter extends BaseReportDefinition {

  /**
   * Constant positions match the indices convert reads: the two names at 0 and 1, sumOfTotalPages
   * at 2, cost at 3, job count at 4, color at 5 and duplex at 6.
   */
  enum Column {
    groupDisplayName, printerDisplayName, sumOfTotalPages, sumOfUsageCost, countOfLog, sumOfTotalColorPages, sumOfTotalDuplexPages
  }

  @Override
  public CSVDataConverter getCsvDataConverter() {
    return new BaseCSVDataConvertor() {
      @Override
      public String[] getFieldNames() {
        // Nine headers in the order convert writes them; grayscale and simplex are computed rather
        // than read from the row.
        return new String[]{"printer-group", "printer-name", "color-pages", "grayscale-pages", "duplex-pages", "simplex-pages", "total-pages", "total-jobs",
            "total-cost"};
      }

      @Override
      public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
        for (Object[] row : (List<Object[]>) data) {
          w.write((String) row[0]); // Printer Group Name
          w.write((String) row[1]); // Printer Name
          // Numeric columns are written in header order rather than row order, so color pages
          // (index 5) precede total pages (index 2).
          w.writeInteger((Long) row[5]); // Color Pages
          // Grayscale is derived by the inherited helper from color pages (index 5) and total
          // pages (index 2).
          w.writeInteger(getGrayScalePagesForCSV((Long) row[5], (Long) row[2])); // Grayscale
          w.writeInteger((Long) row[6]); // Duplex Pages
          // Simplex is derived from duplex pages (index 6) and total pages (index 2).
          w.writeInteger(getSimplexPagesForCSV((Long) row[6], (Long) row[2])); // Simplex
          w.writeInteger((Long) row[2]); // Total Pages
          w.writeInteger((Long) row[4]); // Job Count
          w.writeCost((Number) row[3]); // Cost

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

        PrinterUsageLogFilter f = getPrintLogFilter(params);
        // Sort column, direction and row cap come from the request parameters, applied to the
        // filtered usage log query.
        return getUsageLogManager().getPrintUsageSummaryByPrinterGroupByPrinter(f, params.getSortCol(), params.getSortDescending(), -1,
            params.getMaxRows());
      }

      @Override
      public Object combineData(List<Object> results) {
        Iterable<Object[]> resultLists = Iterables.concat(results.stream().map(castToList()).collect(Collectors.toList()));
        // Two nested levels, both matched through columnLowerCase: first by group name, then by
        // printer name within the group. A printer that appears under two groups therefore yields
        // one row per group, while "Lab" and "lab" with the same printer collapse into one row.
        // That row's five numeric columns are combined by arraySums.
        return groupAndTransform(columnLowerCase(Column.groupDisplayName),
            groupAndAggregate(columnLowerCase(Column.printerDisplayName),
                arraySums(new Column[]{Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog, Column.sumOfTotalColorPages,
                    Column.sumOfTotalDuplexPages}))).apply(
            resultLists);
      }
    };
  }

  @Override
  public String getJasperTemplateName() {
    return "print_printer_group_summary_by_printer";
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {
    // Same parameter set as the group-by-job-type report: dates, filter, printer selectors,
    // account type, job type and the header flag.
    return new ParamDefinition[]{ParamDefinition.newFromDate(), ParamDefinition.newToDate(), new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
        new ParamDefinition("server-name", String.class, true), new ParamDefinition("printer-name", String.class, true),
        new ParamDefinition("printer-list", ArrayList.class, true), new ParamDefinition("printer-group", String.class, true),
        new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true), new ParamDefinition("job-type", PrintJobType.class, true),
        new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)};

  }

  @Override
  public ReportID getReportID() {
    return ReportID.PRINT_SUMMARY_BY_PRINTER_GROUP_BY_PRINTER;
  }

  @Override
  public boolean isCentralReportsCapable() {
    return true;
  }

}
