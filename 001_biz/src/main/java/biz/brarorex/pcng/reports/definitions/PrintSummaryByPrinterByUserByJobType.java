/*
 * Defines a report of print usage per printer, user, paper size and duplex setting. getData
 * fetches summary rows from the usage log manager, filtered by the report parameters. combineData
 * merges several lists of such rows by regrouping and summing them. The CSV converter then writes
 * each Object[] row as one record. The Column enum, the row indices read in convert and the header
 * order all describe the same row layout, so a change to one must be carried into the others.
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

public class PrintSummaryByPrinterByUserByJobType extends BaseReportDefinition {

  /**
   * Constant positions match the row indices convert reads: sumOfTotalPages is position 5 and
   * row[5] is written as total pages, and serverName is position 9 and row[9] is written as the
   * printer server.
   */
  enum Column {
    displayName, userName, fullName, paperSize, duplex, sumOfTotalPages, sumOfUsageCost, countOfLog, sumOfTotalColorPages,
    serverName, printerName, physicalPrinterId, printerType
  }

  @Override
  public CSVDataConverter getCsvDataConverter() {
    return new BaseCSVDataConvertor() {
      @Override
      public String[] getFieldNames() {
        // Header order must follow the write order in convert: thirteen names for the thirteen
        // values written per record.
        return new String[]{"printer-server", "printer-name", "physical-printer-id", "printer-type", "username", "full-name", "paper-size", "duplex",
            "color-pages", "grayscale-pages", "total-pages", "total-jobs", "total-cost"};
      }

      @Override
      public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
        // Fields are written in header order, not row order, so the printer fields at indices 9 to
        // 12 come first and the display name at index 0 is never written.
        for (Object[] row : (List<Object[]>) data) {
          w.write((String) row[9]); // Printer Server Name
          w.write((String) row[10]); // Printer Name
          w.write((String) row[11]); // Physical Printer ID
          w.write((String) row[12]); // Printer Type
          w.write((String) row[1]); // UserName
          w.write((String) row[2]); // User FullName
          // The paper size is cast and dereferenced, so a null at index 3 would throw here.
          w.write(((PaperSizeEnum) row[3]).getName()); // PaperSize
          w.write((Boolean) row[4]); // Duplex
          w.writeInteger((Long) row[8]); // Color
          // Grayscale is not held in the row; the inherited helper derives it from color pages
          // (index 8) and total pages (index 5).
          w.writeInteger(getGrayScalePagesForCSV((Long) row[8], (Long) row[5])); // Grayscale
          w.writeInteger((Long) row[5]); // Total Pages
          w.writeInteger((Long) row[7]); // Job Count
          w.writeCost((Number) row[6]); // Cost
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
        // Sort column, direction and row cap are taken straight from the request parameters.
        return getUsageLogManager().getPrintUsageSummaryByPrinterByUserByJobType(f, params.getSortCol(), params.getSortDescending(), -1,
            params.getMaxRows());
      }

      @Override
      public Object combineData(List<Object> results) {
        // Each result is cast to a list of rows, and Guava chains the lists into one iterable, so
        // rows are grouped regardless of which result they came from.
        Iterable<Object[]> resultLists = Iterables.concat(results.stream().map(castToList()).collect(Collectors.toList()));
        // Groups nest from outermost to innermost: display name and user name keyed through
        // columnLowerCase, then paper size and duplex keyed through columnKey. Rows merge only
        // when all four keys match, and arraySums aggregates pages, cost, job count and color
        // pages. For example, two rows for the same printer, user and paper size, one duplex and
        // one not, stay as two rows.
        return groupAndTransform(columnLowerCase(Column.displayName),
            groupAndTransform(columnLowerCase(Column.userName),
                groupAndTransform(columnKey(Column.paperSize),
                    groupAndAggregate(columnKey(Column.duplex), arraySums(new Column[]{Column.sumOfTotalPages, Column.sumOfUsageCost, Column.countOfLog,
                        Column.sumOfTotalColorPages}))))).apply(resultLists);
      }
    };
  }

  @Override
  public String getJasperTemplateName() {
    return "print_printer_summary_by_user_by_job_type";
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {
    // Unlike the group reports, this report also accepts a user-name parameter.
    return new ParamDefinition[]{ParamDefinition.newFromDate(), ParamDefinition.newToDate(), new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
        new ParamDefinition("server-name", String.class, true), new ParamDefinition("printer-name", String.class, true),
        new ParamDefinition("printer-list", ArrayList.class, true), new ParamDefinition("printer-group", String.class, true),
        new ParamDefinition("user-name", String.class, true), new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
        new ParamDefinition("job-type", PrintJobType.class, true), new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true)};

  }

  @Override
  public ReportID getReportID() {
    return ReportID.PRINT_SUMMARY_BY_PRINTER_BY_USER_BY_JOB_TYPE;
  }

  @Override
  public boolean isCentralReportsCapable() {
    return true;
  }
}
