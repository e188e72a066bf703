/*
 * Produces a custom log of print jobs charged to shared accounts, with each job numbered in a
 * sequence column. The data provider narrows the inherited print log filter to shared accounts and
 * fetches rows from the usage log manager. It copies each row into a six-element row whose last
 * slot holds a five-digit, zero-padded running number. The CSV converter reads the PrinterUsageLog
 * from slot 0 and the sequence from slot 5, and writes nine fields per job.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.CancelledEnum;
import biz.brarorex.pcng.domain.DeniedEnum;
import biz.brarorex.pcng.domain.DuplexEnum;
import biz.brarorex.pcng.domain.GrayScaleEnum;
import biz.brarorex.pcng.domain.InvoicedEnum;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintedEnum;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.RefundedEnum;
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
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CustomSouzaCesconSharedAccountLogsReport extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new BaseCSVDataConvertor() {
            @Override
            public String[] getFieldNames() {
                return new String[] { "date", "shared-account-name", "shared-account-parent-code",
                        "shared-account-sub-code", "document", "job-type", "total-pages", "usage-cost",
                        "sequence-number" };
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // Each row comes from getDataProvider below: slot 0 holds the PrinterUsageLog and
                // slot 5 the padded sequence string, while slots 1 to 4 are not read here.
                for (Object[] row : (List<Object[]>) data) {
                    PrinterUsageLog log = (PrinterUsageLog) row[0];
                    w.writeDateTime(log.getUsageDate());
                    Account a = log.getAssociatedWithAccount();
                    w.write(a.getDisplayName());
                    // Codes are replaced by empty strings when the helper hides PINs, so each
                    // record still has nine columns.
                    w.write(helper.isPinVisible() ? a.getParentPin() : "");
                    w.write(helper.isPinVisible() ? a.getSubPin() : "");
                    w.write(log.getDocumentName());
                    w.write(log.getJobType().getName());
                    w.writeInteger(log.getTotalPages());
                    w.writeCost(log.getUsageCost());
                    // The sequence is written last so that it lines up with the final field name.
                    w.write((String) row[5]);
                    w.newRecord();
                }
            }
        };
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                PrinterUsageLogFilter f = getPrintLogFilter(params);
                // This is set after the filter is built from the request, so it replaces any
                // account type the filter took from the parameters.
                f.setAssociatedWithType(PersonalOrSharedEnum.SHARED);
                List<Object[]> l = getUsageLogManager().getPrintLogs(f, params.getSortCol(), params.getSortDescending(),
                        -1, params.getMaxRows());

                // Sized to the fetched list because exactly one output row is made for each
                // fetched row, in the same order.
                List<Object[]> r = new ArrayList<Object[]>(l.size());
                int i = 1;
                for (Object[] object : l) {
                    // Each fetched row must have at least five slots, or copying slots 0 to 4
                    // throws ArrayIndexOutOfBoundsException.
                    Object[] row = new Object[6];
                    row[0] = object[0];
                    row[1] = object[1];
                    row[2] = object[2];
                    row[3] = object[3];
                    row[4] = object[4];
                    // Numbers follow the sorted fetch order and start at 1 on every call. For
                    // example, i = 7 gives "00007", and from i = 100000 all six digits are kept,
                    // because leftPad only pads and never cuts.
                    row[5] = StringUtils.leftPad(String.valueOf(i), 5, '0');
                    r.add(row);
                    i++;
                }

                return r;
            }
        };

    }

    @Override
    public String getJasperTemplateName() {
        return "custom_souza_cescon_shared_account_logs";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // Apart from the date range and the filter object, these are the user-facing filters;
        // cancelled, refunded, printed and denied carry preset values of ANY, NOT_REFUNDED,
        // PRINTED and ALLOWED as their fourth argument.
        return new ParamDefinition[] { ParamDefinition.newFromDate(), ParamDefinition.newToDate(),
                new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                new ParamDefinition("printer-list", ArrayList.class, true),
                new ParamDefinition("server-name", String.class, true),
                new ParamDefinition("printer-name", String.class, true),
                new ParamDefinition("printer-group", String.class, true),
                new ParamDefinition("user-name", String.class, true),
                new ParamDefinition("group-name", String.class, true),
                new ParamDefinition("job-type-all", ArrayList.class, true),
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
                ParamDefinition.newShowJobComments() };
    }

    @Override
    public ReportID getReportID() {
        return ReportID.CUSTOM_SOUZA_CESCON_SHARED_ACCOUNT_LOGS;
    }

    @Override
    public boolean isCentralReportsCapable() {
        return false;
    }
}
