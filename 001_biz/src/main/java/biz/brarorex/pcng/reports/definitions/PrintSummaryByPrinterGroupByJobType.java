/*
 * Defines a report of print usage per printer group, broken down by paper size and duplex setting.
 * getData asks the usage log manager for summary rows under a filter built from the parameters.
 * combineData merges row lists whose group name, paper size and duplex flag all match, and sums
 * their page, cost, job and color counts. The CSV converter writes each row with a grayscale count
 * computed from color and total pages.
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
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PrintJobType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PrintSummaryByPrinterGroupByJobType extends BaseReportDefinition {

  /**
   * Constant positions match the indices used in convert: displayName at 0, paperSize at 1, duplex
   * at 2, and the sums from 3 to 6.
   */
  enum Column {
    displayName, paperSize, duplex, sumOfTotalPages, sumOfUsageCost, countOfLog, sumOfTotalColorPages
  }

  @Override
  public CSVDataConverter getCsvDataConverter() {
    return new BaseCSVDataConvertor() {
      @Override
      public String[] getFieldNames() {
        // Header order must match the eight writes per record in convert.
        return new String[]{"printer-group", "paper-size", "duplex", "color-pages", "grayscale-pages", "total-pages", "total-jobs", "total-cost"};
      }

      @Override
      public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
        for (Object[] row : (List<Object[]>) data) {
          w.write((String) row[0]); // Printer Group Name
          // Only the paper size's name is written, and a null at index 1 would throw on getName.
          w.write(((PaperSizeEnum) row[1]).getName()); // PaperSize
          w.write((Boolean) row[2]); // Duplex
          w.writeInteger((Long) row[6]); // Color
          // Grayscale is derived by the inherited helper from color pages (index 6) and total
          // pages (index 3).
          w.writeInteger(getGrayScalePagesForCSV((Long) row[6], (Long) row[3])); // Grayscale
          w.writeInteger((Long) row[3]); // Total Pages
          w.writeInteger((Long) row[5]); // Job Count
          w.writeCost((Number) row[4]); // Cost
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
        // The filter is built from the request parameters, and sort column, direction and row cap
        // are passed through from them.
        return getUsageLogManager().getPrintUsageSummaryByPrinterGroupByJobType(f, params.getSortCol(), params.getSortDescending(), -1,
            params.getMaxRows());
      }

      @Override
      public Object combineData(List<Object> results) {
        // All result lists are joined into one iterable, so rows from every result take part in
        // the same grouping.
        Iterable<Object[]> resultLists = Iterables.concat(results.stream().map(castToList()).collect(Collectors.toList()));
        // Three nested levels: group name through columnLowerCase, then paper size and duplex
        // through columnKey. Two rows for group "Lab" on the same paper size, one duplex and one
        // not, stay separate. Two rows for "Lab" and "lab" with the same size and duplex become
        // one row, whose pages, cost, jobs and color pages are combined by arraySums.
        return groupAndTransform(columnLowerCase(Column.displayName),
            groupAndTransform(columnKey(Column.paperSize), groupAndAggregate(columnKey(Column.duplex), arraySums(new Column[]{Column.sumOfTotalPages,
                Column.sumOfUsageCost, Column.countOfLog, Column.sumOfTotalColorPages})))).apply(
            resultLists);
      }
    };
  }

  @Override
  public String getJasperTemplateName() {
    return "print_printer_group_summary_by_job_type";
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {
    // Same filters as the other group reports, without printer-location or user-name.
    return new ParamDefinition[]{ParamDefinition.newFromDate(), ParamDefinition.newToDate(), new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
        new ParamDefinition("server-name", String.class, true), new ParamDefinition("printer-name", String.class, true),
        new ParamDefinition("printer-list", ArrayList.class, true), new ParamDefinition("printer-group", String.class, true),
        new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true), new ParamDefinition("job-type", PrintJobType.class, true),
        new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)};

  }

  @Override
  public ReportID getReportID() {
    return ReportID.PRINT_SUMMARY_BY_PRINTER_GROUP_BY_JOB_TYPE;
  }

  @Override
  public boolean isCentralReportsCapable() {
    return true;
  }
}
