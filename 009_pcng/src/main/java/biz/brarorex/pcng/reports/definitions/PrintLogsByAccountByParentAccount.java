/*
 * Defines the print-log report grouped by account and parent account. It declares the filter
 * parameters, fetches matching logs through the usage log manager, and turns each returned row
 * into one CSV record. The framework calls the data provider's getData, and the List it returns is
 * the data that the CSV converter's convert walks. Each row is an array holding the usage log, its
 * printer and its user at positions 0, 1 and 2. The converter writes their fields in the order of
 * the field name list. When the filter leaves the invoiced setting unset, only invoiced jobs are
 * requested.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.CancelledEnum;
import biz.brarorex.pcng.domain.DeniedEnum;
import biz.brarorex.pcng.domain.DuplexEnum;
import biz.brarorex.pcng.domain.GrayScaleEnum;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrintLogsByAccountByParentAccount extends BaseReportDefinition {
    @Override
    public ReportID getReportID() {
        return ReportID.PRINT_LOGS_BY_ACCOUNT_BY_PARENT_ACCOUNT;
    }

    @Override
    public String getJasperTemplateName() {
        return "print_account_logs_by_parent_account";
    }

    /**
     * Returns false, and unlike the ratio reports this class defines no combineData for merging
     * results from several sources.
     */
    public boolean isCentralReportsCapable() { return false; }
    
    @Override
    public ParamDefinition[] getParamDefinitions() {
        // The third argument is false only for the filter entry and true for every other explicit
        // entry. The five-argument entries add a default value, such as NOT_REFUNDED for refunded,
        // PRINTED for printed and ALLOWED for denied.
        return new ParamDefinition[] {
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),                
                new ParamDefinition("parent-account-name", String.class, true),
                new ParamDefinition("parent-account-code", String.class, true),  
                new ParamDefinition("job-type-all", PrintJobType.class, true),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("user-name", String.class, true),
                new ParamDefinition("web-print", WebPrintEnum.class, true, WebPrintEnum.ANY, false),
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
        };
    }

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                // This order must match the order in which convert writes values for each row: the
                // date first, then the user, account, printer and attribute helper groups. Adding
                // or moving a column means changing both places, or values land under the wrong
                // headings.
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
                // The data is the List returned by getData below. The cast is unchecked, so any
                // other type reaching here fails with ClassCastException.
                Iterator<Object[]> rows = ((List<Object[]>)data).iterator();
                while(rows.hasNext()) {
                    final Object[] row = rows.next();
                    // Rows are positional: index 0 is the usage log, 1 the printer and 2 the user,
                    // as produced by getPrintUsageLogsByAccountByParentAccount.
                    final PrinterUsageLog log = (PrinterUsageLog)row[0];
                    final Printer p = (Printer)row[1];
                    final User u = (User)row[2];
                    
                    // The date goes first to line up with the "date" heading. The four helper
                    // calls then fill the remaining headings group by group, in heading order.
                    w.writeDateTime(log.getUsageDate());
                    writeCSVPrintLogUserFields(helper, w, u);
                    writeCSVPrintLogAccountFields(helper, w, log);
                    writeCSVPrintLogPrinterFields(helper, w, p);
                    writeCSVPrintLogAttributeFields(w, log);
                    
                    // Closes the record so the next row's fields start a new CSV line.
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
                // Uses the shared-account variant of the base class's filter builder, so the
                // parent and sub account parameters shape the query.
                final PrinterUsageLogFilter f = getPrintLogFilterForSharedAccounts(params);
                
                // Null means no invoiced choice was made, and it then defaults to invoiced-only.
                // An explicit true or false from the filter is kept as is.
                if (f.getInvoicedOnly() == null) {
                    f.setInvoicedOnly(true);
                }

                // The sort column and direction come straight from params here. No user-entered
                // sort parameters are mapped in, as PrintLogsReport does.
                return getUsageLogManager().getPrintUsageLogsByAccountByParentAccount(
                        f, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
            }
        };
    }
}
