/*
 * Defines a per-device cash reconciliation report that cannot be run as a central report. The data
 * provider turns the request parameters into an account transaction filter and asks the account
 * manager for a device transaction summary. The CSV converter then writes each summary row as
 * device name, location or department, transaction count and net amount.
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
import java.util.Iterator;
import java.util.List;

public class DeviceCashReconciliationSummary extends BaseReportDefinition {

    @Override
    public CSVDataConverter getCsvDataConverter() {
        return new CSVDataConverter() {
            public String[] getFieldNames() {
                return new String[]{"device-name", "location-department", "num-transactions", "net"};
            }
            // Each row is an Object[]. row[0] holds a display name that the helper maps back to a
            // printer name, row[1] is written as is, and row[3] and row[2] are swapped so the
            // output follows the header order: count, then net.
            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                // loop through all the objects retrieved from the db
                final Iterator<Object[]> rows = ((List<Object[]>) data).iterator();
                while (rows.hasNext()) {
                    final Object[] row = rows.next();
                    w.write(helper.getPrinterNameFromDisplayName((String) row[0]));  // device name
                    w.write((String) row[1]);
                    w.writeInteger((Integer) row[3]); // num transactions
                    // The net total is written with cost formatting; it is cast only to Number, so
                    // any numeric type from the query is accepted.
                    w.writeCost((Number) row[2]);
                    w.newRecord();
                }
            }
        };
    }

    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                // The filter comes from the inherited getTransactionsFilter, which reads the
                // declared parameters such as the date range and device name.
                AccountTransactionFilter filter = getTransactionsFilter(params);
                return getAccountManager().getDeviceTransactionSummary(filter);

            }
        };
    }

    public String getJasperTemplateName() {
      return "device_cash_reconciliation_summary";
    }


     public ParamDefinition[] getParamDefinitions() {
        // The filter parameter is declared with false and the device name with true as the third
        // argument.
        return new ParamDefinition[] {new ParamDefinition("filter", AccountTransactionFilter.class, false),
                ParamDefinition.newFromDate(), ParamDefinition.newToDate(),
                new ParamDefinition("device-name", String.class, true)};
    }

     public ReportID getReportID() { return ReportID.DEVICE_CASH_RECONCILIATION_SUMMARY; }

     public boolean isCentralReportsCapable() {
         return false;
     }
}
