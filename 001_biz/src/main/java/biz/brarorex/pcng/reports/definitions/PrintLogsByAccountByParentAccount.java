/*
 * Turns print usage log rows for shared accounts into a report. The data provider builds a usage
 * log filter from the report parameters, sets it to invoiced jobs when nothing chose otherwise,
 * and asks the usage log manager for rows in the requested sort order, capped at the maximum row
 * count. Each row is an array holding the usage log, its printer and its user. The CSV converter
 * writes one record per row by calling inherited field writers that follow the header names in
 * order. The parameter definitions declare the accepted filters, and the template name selects the
 * rendered layout.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.CancelledEnum;
import biz.brarorex.pcng.domain.DeniedEnum;
import biz.brarorex.pcng.domain.DuplexEnum;
import biz.brarorex.pcng.domain.GrayScaleEnum;
import biz.brarorex.pcng.domain.PrintJobProtocol;
import biz.brarorex.pcng.domain.PrintedEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.RefundedEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.WebPrintEnum;
import biz.brarorex.pcng.domain.YesNoEnum;
import biz.brarorex.pcng.reports.BaseCSVDataConvertor;
import biz.brarorex.pcng.reports.BaseReportDefinition;
import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;

import com.papercut.server.lang.PaperSizeEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrintLogsByAccountByParentAccount extends BaseReportDefinition {

  /**
   * A new anonymous converter is built on each call, so no state carries over between exports.
   */
  @Override
  public CSVDataConverter getCsvDataConverter() {
    return new BaseCSVDataConvertor() {
      @Override
      public String[] getFieldNames() {
        // One header name per column; convert must write the same number of fields in this order,
        // so adding or moving a name here needs a matching change in the writes below.
        return new String[]{"date", "username", "full-name", "user-office",
            "user-department", "email", "card-number",
            "charged-account", "shared-account-name",
            "shared-account-code", "shared-account-parent-name",
            "shared-account-parent-code", "shared-account-sub-name",
            "shared-account-sub-code", "printer-server", "printer-name",
            "physical-printer-id", "printer-type",
            "serial-number", "document", "use-type", "total-pages",
            "total-color-pages", "color-pages-estimated",
            "copies", "usage-cost", "paper-size", "paper-width-mm",
            "paper-height-mm", "duplex", "gray-scale", "invoiced",
            "client-machine", "size-kb-heading",
            "printer-language", "comment", "printed",
            "cancelled", "refunded", "allowed", "denied-reason",
            "archived", "offline-usage"};
      }

      @SuppressWarnings("unchecked")
      @Override
      public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
        // The data is cast to a List of Object arrays, so this converter only accepts that shape;
        // anything else fails with ClassCastException.
        final Iterator<Object[]> rows = ((List<Object[]>) data).iterator();
        while(rows.hasNext()) {
          Object[] row = rows.next();
          // The row layout is fixed by position: index 0 is the usage log, 1 the printer and 2 the
          // user. A different order fails these casts.
          PrinterUsageLog log = (PrinterUsageLog) row[0];
          Printer printer = (Printer) row[1];
          User user = (User) row[2];
          // The date fills the leading "date" column; the helper calls after it follow the header
          // groups: user, charged account, printer, then job attributes.
          w.writeDateTime(log.getUsageDate());
          writeCSVPrintLogUserFields(helper, w, user);
          writeCSVPrintLogAccountFields(helper, w, log);
          writeCSVPrintLogPrinterFields(helper, w, printer);
          writeCSVPrintLogAttributeFields(w, log);
          // Closes this row's record before the loop moves to the next row.
          w.newRecord();
        }
      }
    };
  }

  @Override
  public DataProvider getDataProvider() {
    // A new provider is built per call; it reads everything it needs from the params passed to
    // getData.
    return new DataProvider() {
      @Override
      public Object getData(DataParams params) {
        // The filter comes from the inherited shared-account helper, and its invoicedOnly setting
        // may already be filled from the parameters.
        PrinterUsageLogFilter filter = getPrintLogFilterForSharedAccounts(params);
        // Only a null value is replaced, so an explicit false already on the filter is kept and
        // the default below never overrides a choice that was made.
        if (filter.getInvoicedOnly() == null) {
          filter.setInvoicedOnly(true);  // by default we only return usage logs
          // that have been invoiced
          // NOTE: The above default only has affect when the "Invoice Filter"
          // parameter has not been set.
        }

        // Sort column, direction and row cap are passed straight from params, so the caller
        // controls ordering and size.
        return getUsageLogManager().getPrintUsageLogsByAccountByParentAccount(
            filter, params.getSortCol(),
            params.getSortDescending(), -1,
            params.getMaxRows());
      }
    };
  }

  @Override
  public String getJasperTemplateName() {
    return "print_account_logs_by_parent_account";
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {
    // Declares date range, the filter object, parent account, job types, printer selection, user,
    // group, document attributes and job status filters. Several parameters carry preset values:
    // web print ANY, cancelled ANY, refunded NOT_REFUNDED, printed PRINTED, denied ALLOWED, and
    // show-filters-in-header true. No "invoiced" parameter is declared here.
    return new ParamDefinition[]{
        ParamDefinition.newFromDate(),
        ParamDefinition.newToDate(),
        new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
        new ParamDefinition("parent-account-name", String.class, true),
        new ParamDefinition("parent-account-code", String.class, true),
        new ParamDefinition("job-type-all", ArrayList.class, true),
        
        new ParamDefinition("server-name", String.class, true),
        new ParamDefinition("printer-name", String.class, true),
        new ParamDefinition("printer-list", ArrayList.class, true),
        new ParamDefinition("printer-group", String.class, true),

        new ParamDefinition("user-name", String.class, true),                
        new ParamDefinition("web-print", WebPrintEnum.class, true, WebPrintEnum.ANY, false),        
        new ParamDefinition("protocol", PrintJobProtocol.class, true),
        new ParamDefinition("group-name", String.class, true),
        
        new ParamDefinition("document-name", String.class, true),
        new ParamDefinition("client-machine", String.class, true),
        new ParamDefinition("paper-size", PaperSizeEnum.class, true),
        new ParamDefinition("duplex", DuplexEnum.class, true),
        new ParamDefinition("grayscale", GrayScaleEnum.class, true),
        
        new ParamDefinition("cancelled", CancelledEnum.class, true, CancelledEnum.ANY, false),
        new ParamDefinition("refunded", RefundedEnum.class, true, RefundedEnum.NOT_REFUNDED, false),
        new ParamDefinition("refund-status", RefundStatusEnum.class, true),
        new ParamDefinition("printed", PrintedEnum.class, true, PrintedEnum.PRINTED, false),
        new ParamDefinition("denied", DeniedEnum.class, true, DeniedEnum.ALLOWED, false),
        
        ParamDefinition.newShowJobComments(),
        new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true),            

        new ParamDefinition("offline-usage", YesNoEnum.class, true),
        
    };
  }

  @Override
  public ReportID getReportID() {
    return ReportID.PRINT_LOGS_BY_ACCOUNT_BY_PARENT_ACCOUNT;
  }

  /**
   * Returns false; unlike the ratio reports, this class defines no combineData to merge a list of
   * partial results.
   */
  @Override
  public boolean isCentralReportsCapable() {
    return false;
  }
}
