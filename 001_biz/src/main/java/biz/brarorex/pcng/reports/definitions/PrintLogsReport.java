/*
 * Produces the general print log report and its CSV export. getData lets two optional user-entered
 * parameters overwrite the sort column and sort direction held in DataParams. It then asks the
 * usage log manager for an iterator over the matching rows. convert walks that iterator and reads
 * each row as usage log, printer and user. It writes the shared print log columns through
 * inherited helpers and appends duplex and simplex page counts. UserEnteredSortCol maps each
 * selectable sort choice to the property name the usage log manager sorts on.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.CancelledEnum;
import biz.brarorex.pcng.domain.DeniedEnum;
import biz.brarorex.pcng.domain.DuplexEnum;
import biz.brarorex.pcng.domain.GrayScaleEnum;
import biz.brarorex.pcng.domain.InvoicedEnum;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobProtocol;
import biz.brarorex.pcng.domain.PrintedEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.RefundedEnum;
import biz.brarorex.pcng.domain.User;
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
import biz.brarorex.pcng.reports.ReportSortDirection;
import biz.brarorex.pcng.util.LocalizedEnum;

import com.papercut.server.lang.PaperSizeEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrintLogsReport extends BaseReportDefinition {

  /**
   * The converter is built fresh on each call and keeps no state between exports.
   */
  @Override
  public CSVDataConverter getCsvDataConverter() {
    return new BaseCSVDataConvertor() {
      @Override
      public String[] getFieldNames() {
        // Same headers as the parent-account print log report, with "duplex-pages" and
        // "simplex-pages" added at the end; convert writes those two last.
        return new String[]{"date", "username", "full-name", "user-office",
            "user-department", "email", "card-number", "charged-account",
            "shared-account-name", "shared-account-code",
            "shared-account-parent-name", "shared-account-parent-code",
            "shared-account-sub-name", "shared-account-sub-code",
            "printer-server", "printer-name", "physical-printer-id",
            "printer-type", "serial-number", "document", "use-type",
            "total-pages", "total-color-pages", "color-pages-estimated", "copies",
            "usage-cost", "paper-size", "paper-width-mm",
            "paper-height-mm", "duplex", "gray-scale", "invoiced", "client-machine",
            "size-kb-heading", "printer-language", "comment", "printed",
            "cancelled", "refunded", "allowed", "denied-reason", "archived",
            "offline-usage", "duplex-pages", "simplex-pages"};
      }

      @SuppressWarnings("unchecked")
      @Override
      public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
        // The data is cast straight to an Iterator, matching getPrintLogsAsIterator in getData.
        // Once this loop drains it, a second convert on the same object writes no rows.
        final Iterator<Object[]> rows = (Iterator<Object[]>) data;
        while (rows.hasNext()) {
          Object[] row = rows.next();
          // Positional row layout: index 0 is the usage log, 1 the printer and 2 the user.
          PrinterUsageLog log = (PrinterUsageLog) row[0];
          Printer printer = (Printer) row[1];
          User user = (User) row[2];
          w.writeDateTime(log.getUsageDate());
          writeCSVPrintLogUserFields(helper, w, user);
          writeCSVPrintLogAccountFields(helper, w, log);
          writeCSVPrintLogPrinterFields(helper, w, printer);
          writeCSVPrintLogAttributeFields(w, log);
          // These two columns come after the shared attribute fields, in header order. Duplex
          // pages are read from the log. Simplex pages come from the inherited
          // getSimplexPagesForCSV, which gets the duplex and total page counts.
          w.writeInteger(log.getDuplexPages());
          w.writeInteger(getSimplexPagesForCSV(log.getDuplexPages(), log.getTotalPages()));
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
        // Check for special case - the user enter sort column
        Object userEnteredSortColumn = params.getParam("user-entered-sort-col");
        // When present, the user-entered column replaces the sort column params already held with
        // the constant's property name; for example, PAGES_COLUMN sets "totalPages". When absent,
        // the existing sort column stays.
        if (userEnteredSortColumn != null) {
          UserEnteredSortCol sortColParam = (UserEnteredSortCol) userEnteredSortColumn;
          params.setSortCol(sortColParam.getSortCol());
        }
        Object userEnteredSortDirection = params.getParam("user-entered-sort-direction");
        if (userEnteredSortDirection != null) {
          // The comparison is by reference, so only the DESCENDING constant itself gives
          // descending order. ASCENDING or any other non-null value gives ascending, and a null
          // leaves the current direction unchanged.
          if (userEnteredSortDirection == ReportSortDirection.DESCENDING) {
            params.setSortDescending(true);
          } else {
            params.setSortDescending(false);
          }
        }
        // The overrides above must run before this call, because the sort column and direction are
        // read from params right here.
        return getUsageLogManager().getPrintLogsAsIterator(getPrintLogFilter(params), params.getSortCol(),
            params.getSortDescending(), -1,
            params.getMaxRows());
      }
    };
  }

  /**
   * Names the template used when this report is rendered rather than exported to CSV.
   */
  @Override
  public String getJasperTemplateName() {
    return "print_logs";
  }

  @Override
  public ParamDefinition[] getParamDefinitions() {
    // The two user-entered sort parameters come preset to usage date and ascending, beside
    // cancelled ANY, refunded NOT_REFUNDED, printed PRINTED and denied ALLOWED. Unlike the
    // parent-account report, "invoiced" and "allocated-account-type" are declared here, and
    // getData forces no invoiced default.
    return new ParamDefinition[]{
      ParamDefinition.newFromDate(),
      ParamDefinition.newToDate(),
      new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
      new ParamDefinition("server-name", String.class, true),
      new ParamDefinition("printer-name", String.class, true),
      new ParamDefinition("printer-list", ArrayList.class, true),
      new ParamDefinition("printer-group", String.class, true),
      new ParamDefinition("allocated-account-type", PersonalOrSharedEnum.class, true),
      new ParamDefinition("user-name", String.class, true),
      new ParamDefinition("group-name", String.class, true),
      new ParamDefinition("job-type-all", ArrayList.class, true),
      new ParamDefinition("protocol", PrintJobProtocol.class, true, null, true),

      new ParamDefinition("document-name", String.class, true),
      new ParamDefinition("client-machine", String.class, true),      
      new ParamDefinition("paper-size", PaperSizeEnum.class, true),
      new ParamDefinition("invoiced", InvoicedEnum.class, true),
      new ParamDefinition("duplex", DuplexEnum.class, true),
      new ParamDefinition("grayscale", GrayScaleEnum.class, true),

      new ParamDefinition("cancelled", CancelledEnum.class, true, CancelledEnum.ANY, false),
      new ParamDefinition("refunded", RefundedEnum.class, true, RefundedEnum.NOT_REFUNDED, false),
      new ParamDefinition("refund-status", RefundStatusEnum.class, true),
      new ParamDefinition("printed", PrintedEnum.class, true, PrintedEnum.PRINTED, false),
      new ParamDefinition("denied", DeniedEnum.class, true, DeniedEnum.ALLOWED, false),

      new ParamDefinition("user-entered-sort-col", UserEnteredSortCol.class, true, UserEnteredSortCol.USAGE_DATE_COLUMN, false),
      new ParamDefinition("user-entered-sort-direction", ReportSortDirection.class, true, ReportSortDirection.ASCENDING, false),

      ParamDefinition.newShowJobComments(),
      new ParamDefinition("show-filters-in-header", Boolean.class, true, true, true),
      new ParamDefinition("offline-usage", YesNoEnum.class, true),
    };
  }

  @Override
  public ReportID getReportID() {
    return ReportID.PRINT_LOGS;
  }

  /**
   * Returns false; this report defines no combineData for merging partial results.
   */
  @Override
  public boolean isCentralReportsCapable() {
    return false;
  }

  /**
   * A fixed set of sort choices built on LocalizedEnum. Each constant pairs its enum name with the
   * property name passed to the usage log manager as the sort column. getData reads one of them
   * from the "user-entered-sort-col" parameter.
   */
  public static class UserEnteredSortCol extends LocalizedEnum {

    public static final UserEnteredSortCol USERNAME_COLUMN = new UserEnteredSortCol("USERNAME_COLUMN", "userName");
    public static final UserEnteredSortCol PAGES_COLUMN = new UserEnteredSortCol("PAGES_COLUMN","totalPages");
    public static final UserEnteredSortCol USAGE_COST_COLUMN = new UserEnteredSortCol("USAGE_COST_COLUMN","usageCost");
    public static final UserEnteredSortCol USAGE_DATE_COLUMN = new UserEnteredSortCol("USAGE_DATE_COLUMN", "usageDate");
    public static final UserEnteredSortCol PRINTER_NAME_COLUMN = new UserEnteredSortCol("PRINTER_NAME_COLUMN","printerDisplayName");

    /**
     * The property name returned by getSortCol; for example, "usageDate" for USAGE_DATE_COLUMN and
     * "printerDisplayName" for PRINTER_NAME_COLUMN.
     */
    private final String _sortCol;

    public UserEnteredSortCol(final String name, final String sortColDaoName) {
      super(name);
      _sortCol = sortColDaoName;
    }

    /**
     * Looks up a constant by its enum name through the class-keyed LocalizedEnum lookup and casts
     * the result back to this type.
     */
    public static UserEnteredSortCol getEnum(final String name) {
      return (UserEnteredSortCol) getEnum(UserEnteredSortCol.class, name);
    }

    /**
     * Lists the constants of this class through the LocalizedEnum class-keyed lookup.
     */
    public static List<UserEnteredSortCol> getEnumList() {
      return getEnumList(UserEnteredSortCol.class);
    }

    public String getSortCol() {
      return _sortCol;
    }
  }

}
