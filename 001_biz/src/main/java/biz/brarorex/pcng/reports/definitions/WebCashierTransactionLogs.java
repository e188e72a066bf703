/*
 * Defines the web cashier transaction log report, which writes one CSV record for each order the
 * web cashier manager returns under a filter built from the request parameters. The converter
 * chooses between two record layouts according to whether the order has details. Orders with
 * details are written as purchases, with their cost in the purchase column. Orders without details
 * are written as deposits, with the negated cost in the deposit column followed by the payment
 * method. Unlike the purchases report, the data provider leaves the filter's order type as it was
 * built.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.WebCashierFilter;
import biz.brarorex.pcng.domain.WebCashierOrder;
import biz.brarorex.pcng.domain.WebCashierOrderType;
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

public class WebCashierTransactionLogs extends BaseReportDefinition {

    public CSVDataConverter getCsvDataConverter() {
        return new CSVDataConverter() {

            public String[] getFieldNames() {
                return new String[] {
                        "date",
                        "receipt-number",
                        "username",
                        "full-name",
                        "account-type",
                        "account",
                        "shared-account-code",
                        "cashier",
                        "purchase",
                        "deposit",
                        "comment",
                        "payment-method"
                };
            }

            @SuppressWarnings("unchecked")
            public void convert(Object data, FieldWriter writer, ReportHelper helper) throws IOException {
                // Here the data is a plain list of orders, not row arrays as in the other web
                // cashier reports.
                List<WebCashierOrder> list = (List<WebCashierOrder>)data;

                for (WebCashierOrder row : list) {
                    // A non-empty detail list marks a purchase; an empty one is treated as a
                    // deposit.
                    if (!row.getDetails().isEmpty()) {
                        writer.writeDateTime(row.getUsageDate());
                        writer.write(row.getReceiptNumber());
                        writer.write(row.getUsedByUser().getUserName());
                        writer.write(row.getUsedByUser().getFullName());
                        writer.write(helper.formatAccountTypeName(row.getAssociatedWithAccount().getAccountType()));
                        writer.write(row.getAssociatedWithAccount().getDisplayName(helper.getLocale()));
                        // An empty string replaces a hidden PIN so that later columns keep their
                        // positions.
                        writer.write(helper.isPinVisible() ? row.getAssociatedWithAccount().getFullPin() : "");
                        writer.write(row.getTransactedBy());
                        // The usage cost goes into the purchase column as is, and an empty string
                        // fills the deposit column.
                        writer.writeCost(row.getUsageCost());
                        writer.write("");
                        writer.write(row.getComment());
                        writer.newRecord();
                    } else {
                        writer.writeDateTime(row.getUsageDate());
                        writer.write(row.getReceiptNumber());
                        writer.write(row.getUsedByUser().getUserName());
                        writer.write(row.getUsedByUser().getFullName());
                        writer.write(helper.formatAccountTypeName(row.getAssociatedWithAccount().getAccountType()));
                        writer.write(row.getAssociatedWithAccount().getDisplayName(helper.getLocale()));
                        writer.write(helper.isPinVisible() ? row.getAssociatedWithAccount().getFullPin() : "");
                        writer.write(row.getTransactedBy());
                        // The purchase column is left empty for a deposit.
                        writer.write("");
                        // The cost is negated for display; for example, a usage cost of -20.0 is
                        // written as a deposit of 20.0.
                        writer.writeCost(-row.getUsageCost());
                        writer.write(row.getComment());
                        // The payment type fills the payment-method column.
                        writer.write(row.getPaymentType());
                        writer.newRecord();
                    }
                }
            }
        };
    }

    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                WebCashierFilter filter = getWebCashierFilter(params);

                // Passes the sort column, sort direction, -1 and the row limit to the manager, in
                // the same argument order as the other web cashier reports.
                return getWebCashierManager().getWebCashierOrders(
                        filter,
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());
            }
        };
    }

    public String getJasperTemplateName() {
        return "web_cashier_transaction_logs";
    }

    public ParamDefinition[] getParamDefinitions() {
        // Only the filter entry passes false as the third argument; this report also takes an
        // order-type parameter alongside payment-method.
        return new ParamDefinition[]{
                new ParamDefinition("filter", WebCashierFilter.class, false),
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("user-name", String.class, true),
                new ParamDefinition("receipt-number", String.class, true),
                new ParamDefinition("payment-method", String.class, true),
                new ParamDefinition("account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("cashier", String.class, true),
                new ParamDefinition("order-type", WebCashierOrderType.class, true),
                new ParamDefinition("item-name", String.class, true),
                new ParamDefinition("transaction-comment", String.class, true),
        };
    }

    public ReportID getReportID() {
        return ReportID.WEB_CASHIER_TRANSACTION_LOGS;
    }

    public boolean isCentralReportsCapable() {
        return false;
    }
}
