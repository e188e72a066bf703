/*
 * Summarises device transactions for cash reconciliation. The data provider turns the request into
 * an account transaction filter and asks the account manager for a per-device summary. The CSV
 * converter writes the device name, location or department, transaction count and net amount for
 * each row. The report is flagged as not central-reports capable.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.AccountTransactionFilter;
import biz.brarorex.pcng.reports.BaseReportDefinition;
import biz.brarorex.pcng.reports.CSVDataConverter;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.DataProvider;
import biz.brarorex.pcng.reports.FieldWriter;
import biz.brarorex.pcng.reports.ParamDefinition;
import biz.brarorex.pcng.reports.ReportHelper;
import biz.brarorex.pcng.reports.ReportID;

import java.io.IOException;
import java.util.List;

public class DeviceCashReconciliationSummary extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new CSVDataConverter() {
            public String[] getFieldNames() {
                return new String[] { "device-name", "location-department", "num-transactions", "net" };
            }

            @Override
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                for (Object[] row : (List<Object[]>) data) {
                    // Slot 0 holds a display name, which the helper maps back to a printer name
                    // before it is written.
                    w.write(helper.getPrinterNameFromDisplayName((String) row[0]));
                    w.write((String) row[1]);

                    // Slots are written out of order, with the count from slot 3 before the net
                    // from slot 2, so that the columns line up with the field names.
                    w.writeInteger((Number) row[3]);
                    w.writeCost((Number) row[2]);
                    w.newRecord();
                }
            }
        };
    }

    @Override
    public DataProvider getDataProvider() {
        return new DataProvider() {

            public Object getData(DataParams params) {
                AccountTransactionFilter filter = getTransactionsFilter(params);
                return getAccountManager().getDeviceTransactionSummary(filter);
            }
        };
    }

    @Override
    public String getJasperTemplateName() {
        return "device_cash_reconciliation_summary";
    }

    @Override
    public ParamDefinition[] getParamDefinitions() {
        // The device name is the only user filter offered besides the date range and the filter
        // object.
        return new ParamDefinition[] {
                new ParamDefinition("filter", AccountTransactionFilter.class, false),
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("device-name", String.class, true)
        };
    }

    @Override
    public ReportID getReportID() {
        return ReportID.DEVICE_CASH_RECONCILIATION_SUMMARY;
    }

    @Override
    public boolean isCentralReportsCapable() {
        return false;
    }
}
