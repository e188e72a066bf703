/*
 * Produces a shared-account print log report whose last column is a five-digit sequence number
 * rather than a job identifier. The data provider narrows the inherited print log filter to shared
 * accounts and fetches rows through the usage log manager. It then rebuilds each row as a
 * six-element array whose last slot holds the number. The CSV converter reads element 0 as the
 * usage log and element 5 as the sequence number, so the provider's row layout and the converter's
 * indexes must change together.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.CancelledEnum;
import biz.brarorex.pcng.domain.DeniedEnum;
import biz.brarorex.pcng.domain.DuplexEnum;
import biz.brarorex.pcng.domain.GrayScaleEnum;
import biz.brarorex.pcng.domain.InvoicedEnum;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.PrintedEnum;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.RefundedEnum;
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

import org.apache.commons.lang.StringUtils;

/**
 * Custom implementation of the shared account logs report.
 * <p>
 * This implementation uses the SequenceNumber instead of the Job's ID.
 */
public class CustomSouzaCesconSharedAccountLogsReport extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {

        return new BaseCSVDataConvertor() {

            @Override
            public String[] getFieldNames() {

                // The column order here must follow the write calls in convert, one name per
                // write.
                return new String[] {"date", "shared-account-name", "shared-account-parent-code",
                                     "shared-account-sub-code", "document", "job-type", "total-pages", "usage-cost",
                                     "sequence-number"};

            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {

                // Each row is a six-element array built by getData. Only elements 0 and 5 are read
                // here; the other slots copied from the log query are not used in the CSV.
                Iterator<Object[]> rows = ((List<Object[]>) data).iterator();
                while (rows.hasNext()) {

                    Object[] row = rows.next();
                    PrinterUsageLog log = (PrinterUsageLog) row[0];
                    w.writeDateTime(log.getUsageDate());
                    Account a = log.getAssociatedWithAccount();
                    // The account's display name fills the shared-account-name column.
                    w.write(a.getDisplayName());
                    // When the helper says PINs are hidden, the PIN columns are written as empty
                    // strings. This keeps the field count equal to getFieldNames.
                    w.write(helper.isPinVisible() ? a.getParentPin() : "");
                    w.write(helper.isPinVisible() ? a.getSubPin() : "");
                    w.write(log.getDocumentName());
                    w.write(log.getJobType().getName());
                    w.writeInteger(log.getTotalPages());
                    w.writeCost(log.getUsageCost());
                    // Writes the padded sequence number from getData, for example "00042".
                    w.write((String) row[5]);
                    w.newRecord();
                }

            }
        };
    }

    @Override
    public DataProvider getDataProvider() {

        return new DataProvider() {

            @SuppressWarnings("null")
            @Override
            public Object getData(DataParams params) {
                // getPrintLogFilter is inherited. Setting the associated-with type to SHARED after
                // the filter is built replaces whatever type it held, so only shared-account logs
                // are requested.
                PrinterUsageLogFilter f = getPrintLogFilter(params);
                f.setAssociatedWithType(PersonalOrSharedEnum.SHARED);
                // The row cap comes from DataParams, which ReportUtils.retrieveConfigParams fills
                // from the reports.max-rows setting. Sorting uses the table's sort column and
                // direction.
                List<Object[]> l = getUsageLogManager().getPrintLogs(f, params.getSortCol(), params.getSortDescending(), -1, params.getMaxRows());
                List<Object[]> r = new ArrayList<Object[]>(l.size());
                // Numbering starts at 1 and follows the order of the fetched list. The same log
                // can therefore get a different number under another sort or filter.
                int i = 1;
                for (Object[] object : l) {
                    // Only the first five elements of each source row are copied, and anything
                    // past index 4 is dropped. Each source row must have at least five elements,
                    // or indexing throws ArrayIndexOutOfBoundsException.
                    Object[] row = new Object[6];
                    row[0] = object[0];
                    row[1] = object[1];
                    row[2] = object[2];
                    row[3] = object[3];
                    row[4] = object[4];
                    // leftPad pads to at least five characters and never truncates. For example, i
                    // = 42 gives "00042" and i = 123456 stays "123456".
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

        // Template name used for this report's Jasper layout.
        return "custom_souza_cescon_shared_account_logs";

    }

    @Override
    public ParamDefinition[] getParamDefinitions() {

        // "filter" is the only definition built with false as its third argument; every other
        // entry passes true. The cancelled, refunded, printed and denied entries carry preset enum
        // constants (ANY, NOT_REFUNDED, PRINTED, ALLOWED) through the five-argument constructor.
        return new ParamDefinition[] {ParamDefinition.newFromDate(), ParamDefinition.newToDate(),
                                      new ParamDefinition("filter", PrinterUsageLogFilter.class, false),
                                      new ParamDefinition("printer-list", ArrayList.class, true),
                                      new ParamDefinition("server-name", String.class, true),
                                      new ParamDefinition("printer-name", String.class, true),
                                      new ParamDefinition("printer-group", String.class, true),
                                      new ParamDefinition("user-name", String.class, true),
                                      new ParamDefinition("group-name", String.class, true),
                                      new ParamDefinition("job-type-all", PrintJobType.class, true),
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
                                      ParamDefinition.newShowJobComments()};

    }

    @Override
    public ReportID getReportID() {

        return ReportID.CUSTOM_SOUZA_CESCON_SHARED_ACCOUNT_LOGS;

    }

    /**
     * Returns a constant false, so this report is never flagged as central-reports capable.
     */
    public boolean isCentralReportsCapable() {

        return false;

    }

}
