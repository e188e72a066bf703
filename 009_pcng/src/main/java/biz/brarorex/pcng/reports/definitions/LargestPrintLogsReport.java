/*
 * Lists the individual print logs with the most pages. It reuses the CSV field helpers inherited
 * from PrintLogsReport but declares a shorter parameter list, fixes the ordering to total pages
 * and caps rows with a configuration value. When several result lists are combined, combineData
 * flattens them into one sequence and re-sorts it by total pages, so the largest jobs lead
 * whichever list they came from.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.reports.BaseCSVDataConvertor;
import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;

import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LargestPrintLogsReport extends PrintLogsReport {

  @Override
  public ReportID getReportID() {
    return ReportID.PRINT_LOGS_SORT_BY_PAGES_TOP_X;
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {
    return new ParamDefinition[] {
      // Main Params
      ParamDefinition.newFromDate(),
      ParamDefinition.newToDate(),
      new ParamDefinition("filter", PrinterUsageLogFilter.class, false),

      // Quick Params
      new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
      new ParamDefinition("job-type", PrintJobType.class, true),
      new ParamDefinition("server-name", String.class, true),
      new ParamDefinition("printer-name", String.class, true),
      new ParamDefinition("printer-list", ArrayList.class, true),
      new ParamDefinition("printer-group", String.class, true),
      ParamDefinition.newShowJobComments(),
      new ParamDefinition("show-filters-in-header", Boolean.class, true, Boolean.TRUE, true) };
  }

  @Override
  public CSVDataConverter getCsvDataConverter() {

    return new BaseCSVDataConvertor() {

      @Override
      public void convert(Object data, final FieldWriter w, ReportHelper helper) throws IOException {

        // Each row carries the log at index 0, its printer at 1 and its user at 2. After the date,
        // the inherited writeCSVPrintLog helpers emit the user, account, printer and attribute
        // columns, and their output must follow the order in getFieldNames.
        final Iterator<Object[]> rows = ((List<Object[]>) data).iterator();
        while (rows.hasNext()) {

          final Object[] row = rows.next();
          final PrinterUsageLog log = (PrinterUsageLog) row[0];
          final Printer p = (Printer) row[1];
          final User u = (User) row[2];

          w.writeDateTime(log.getUsageDate());
          writeCSVPrintLogUserFields(helper, w, u);
          writeCSVPrintLogAccountFields(helper, w, log);
          writeCSVPrintLogPrinterFields(helper, w, p);
          writeCSVPrintLogAttributeFields(w, log);

          w.newRecord();
        }
      }

      @Override
      public String[] getFieldNames() {

        return new String[] { "date", "username", "full-name", "user-office", "user-department", "email", "card-number",
          "charged-account", "shared-account-name", "shared-account-code", "shared-account-parent-name",
          "shared-account-parent-code", "shared-account-sub-name", "shared-account-sub-code", "printer-server", "printer-name",
          "physical-printer-id", "printer-type", "serial-number", "document", "use-type", "total-pages", "total-color-pages",
          "color-pages-estimated", "copies", "usage-cost", "paper-size", "paper-width-mm", "paper-height-mm", "duplex",
          "gray-scale", "invoiced", "client-machine", "size-kb-heading", "printer-language", "comment", "printed", "cancelled",
          "refunded", "allowed", "denied-reason", "archived" };
      }
    };
  }

  @Override
  public DataProvider getDataProvider() {
    return new DataProvider() {
      @Override
      public Object getData(final DataParams params) {

        // The row limit comes from the reports.top-x-rows setting rather than params.getMaxRows(),
        // and the request's sort column is ignored. Results are ordered by totalPages with the
        // descending flag set to true.
        final int maxRows = getConfigManager().getInteger("reports.top-x-rows");
        return getUsageLogManager().getPrintLogs(getPrintLogFilter(params), "totalPages", true, -1,
            maxRows);
      }

      // Each result is cast to a list of rows, and Iterables.concat chains the lists lazily into
      // one iterable before sorting. No rows are removed or truncated here, so the combined output
      // can exceed the top-x count of any single list.
      @Override
      public Object combineData(List<Object> results) {

        // Combine the results
        final Iterable<Object[]> resultLists = Iterables.concat(Iterables.transform(results, castToList()));

        // Sort them so we get a correctly ordered total list
        return sort(new Ordering<Object[]>() {
          @Override
          public int compare(Object[] left, Object[] right) {
            final PrinterUsageLog logLeft = (PrinterUsageLog) left[0];
            final PrinterUsageLog logRight = (PrinterUsageLog) right[0];

            // Comparing right against left gives descending order. For a 12-page log on the left
            // and a 40-page log on the right, 40.compareTo(12) is positive, so the 40-page log
            // sorts first.
            return Integer.valueOf(logRight.getTotalPages()).compareTo(logLeft.getTotalPages());
          }
        }).apply(resultLists);
      }
    };
  }
}
