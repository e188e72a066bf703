/*
 * Defines the general print-log report. getData first copies the user-entered sort column and
 * direction into the DataParams, then asks the usage log manager for an iterator over rows of
 * usage log, printer and user. convert walks that iterator once and writes one CSV record per row,
 * in the order listed in getFieldNames. UserEnteredSortCol maps each sort choice offered to the
 * user onto the property name handed down as the sort column.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.CancelledEnum;
import biz.brarorex.pcng.domain.DeniedEnum;
import biz.brarorex.pcng.domain.DuplexEnum;
import biz.brarorex.pcng.domain.GrayScaleEnum;
import biz.brarorex.pcng.domain.InvoicedEnum;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.PrintedEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.RefundedEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.WebPrintEnum;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrintLogsReport extends BaseReportDefinition {
    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_LOGS;
    }

    @Override
    public String getJasperTemplateName() {
        return "print_logs";
    }

    /**
     * Returns false, and this class defines no combineData.
     */
    public boolean isCentralReportsCapable() { return false; }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // Compared with the parent-account report, this adds allocated-account-type and invoiced,
        // plus the two user-entered sort parameters. Those sort parameters default to
        // USAGE_DATE_COLUMN and ASCENDING, and getData reads them.
        return new ParamDefinition[] {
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
                new ParamDefinition("job-type-all", PrintJobType.class, true),
                new ParamDefinition("web-print", WebPrintEnum.class, true, WebPrintEnum.ANY, false),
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
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                // Kept in step with convert: the date, then the user, account, printer and
                // attribute helper groups. Moving a name here without changing the writes there
                // shifts every later column.
                return new String[] {
                    "date",
                    "username",
                    "full-name",
                    "user-office",
                    "user-department",
                    "email",
                    "card-number",
                    "charged-account",
                    "shared-account-name",
                    "shared-account-code",
                    "shared-account-parent-name",
                    "shared-account-parent-code",
                    "shared-account-sub-name",
                    "shared-account-sub-code",
                    "printer-server",
                    "printer-name",
                    "physical-printer-id",
                    "printer-type",
                    "serial-number",
                    "document",
                    "use-type",
                    "total-pages",
                    "total-color-pages",
                    "color-pages-estimated",
                    "copies",
                    "usage-cost",
                    "paper-size",
                    "paper-width-mm",
                    "paper-height-mm",
                    "duplex", 
                    "gray-scale",
                    "invoiced",
                    "client-machine",
                    "size-kb-heading",
                    "printer-language",
                    "comment",
                    "printed",
                    "cancelled",
                    "refunded",
                    "allowed",
                    "denied-reason",
                    "archived",
                };
            }           
            
            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // getData returns an iterator rather than a list, so rows are consumed as they are
                // read. A second pass over the same data object would see no rows.
                Iterator<Object[]> rows = (Iterator<Object[]>)data;
                while(rows.hasNext()) {
                    final Object[] row = rows.next();
                    // Index 0 is the usage log, 1 the printer and 2 the user.
                    final PrinterUsageLog log = (PrinterUsageLog)row[0];
                    final Printer p = (Printer)row[1];
                    final User u = (User)row[2];
                    
                    w.writeDateTime(log.getUsageDate());
                    writeCSVPrintLogUserFields(helper, w, u);
                    writeCSVPrintLogAccountFields(helper, w, log);
                    writeCSVPrintLogPrinterFields(helper, w, p);
                    writeCSVPrintLogAttributeFields(w, log);
                    
                    // Ends the record so the next row starts a fresh CSV line.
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
                // A chosen sort column replaces whatever sort column params already held, and with
                // no choice the existing one is kept. For example, PAGES_COLUMN sets the sort
                // column to totalPages.
                if(params.getParam("user-entered-sort-col") != null) {
                    final UserEnteredSortCol sortColParam = (UserEnteredSortCol)params.getParam("user-entered-sort-col");
                    params.setSortCol(sortColParam.getSortCol());
                }

                // Only DESCENDING turns on descending order. Any other non-null value, such as
                // ASCENDING, turns it off, and a null parameter leaves the existing direction
                // untouched.
                if(params.getParam("user-entered-sort-direction")!= null) {
                    if((ReportSortDirection)params.getParam("user-entered-sort-direction") == ReportSortDirection.DESCENDING) {
                        params.setSortDescending(true);
                    } else {
                        params.setSortDescending(false);
                    }
                }

                // Both sort steps above must run before this call, because the sort column and
                // direction passed here are read back from params.
                return getUsageLogManager().getPrintLogsAsIterator(getPrintLogFilter(params),
                        params.getSortCol(), 
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());
            }
        };
    }

    /**
     * Sort choices offered to the user. Each constant carries the name passed to LocalizedEnum and
     * the property name the usage log query sorts by.
     */
    public static class UserEnteredSortCol extends LocalizedEnum {
        public static final UserEnteredSortCol USERNAME_COLUMN =
            new UserEnteredSortCol("USERNAME_COLUMN", "userName");
        
        public static final UserEnteredSortCol PAGES_COLUMN =
            new UserEnteredSortCol("PAGES_COLUMN", "totalPages");
        
        public static final UserEnteredSortCol USAGE_COST_COLUMN =
            new UserEnteredSortCol("USAGE_COST_COLUMN", "usageCost");

        public static final UserEnteredSortCol USAGE_DATE_COLUMN =
            new UserEnteredSortCol("USAGE_DATE_COLUMN", "usageDate");
        
        public static final UserEnteredSortCol PRINTER_NAME_COLUMN =
            new UserEnteredSortCol("PRINTER_NAME_COLUMN", "printerDisplayName");

        /**
         * Property name given to params.setSortCol when this choice is selected, for example
         * usageDate for USAGE_DATE_COLUMN.
         */
        private final String _sortCol;
        
        public UserEnteredSortCol(String name, String sortColDaoName) {
            super(name);
            _sortCol = sortColDaoName;
        }

        /**
         * Looks up a constant by its name through LocalizedEnum's class-based lookup, casting the
         * result to this type.
         */
        public static UserEnteredSortCol getEnum(String name) {
            return (UserEnteredSortCol) getEnum(UserEnteredSortCol.class, name);
        }

        /**
         * Lists every constant of this class, as supplied by LocalizedEnum.
         */
        public static List<UserEnteredSortCol> getEnumList() {
            return getEnumList(UserEnteredSortCol.class);
        }
        
        /**
         * Read by getData to set the sort column.
         */
        public String getSortCol() {
            return (_sortCol);
        }
    }    
}
