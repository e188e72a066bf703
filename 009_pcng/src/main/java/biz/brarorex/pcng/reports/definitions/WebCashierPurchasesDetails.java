/*
 * Lists web cashier purchases one item line at a time. getData builds a web cashier filter from
 * the params, restricts it to purchase orders and fetches the purchase details from the web
 * cashier manager. Each row is an Object[] whose index 0 holds the WebCashierOrder, and indexes 1
 * to 4 hold the item name, quantity, item cost and sub-total of one line. The converter writes the
 * order's date, receipt, user, account, cashier and comment first, then the line fields, in the
 * order of getFieldNames.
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
import java.util.Iterator;
import java.util.List;

public class WebCashierPurchasesDetails extends BaseReportDefinition {

    public CSVDataConverter getCsvDataConverter() {
        return new CSVDataConverter() {
            public String[] getFieldNames() {
                return new String[]{
                        "date",
                        "receipt-number",
                        "username",
                        "full-name",
                        "account-type",
                        "account",
                        "cashier",
                        "comment",
                        "item-name",
                        "quantity",
                        "item-cost",
                        "sub-total"
                };
            }

            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                for (Iterator<Object[]> rows = ((List<Object[]>) data).iterator(); rows.hasNext(); ) {
                    Object[] row = rows.next();
                    WebCashierOrder order = (WebCashierOrder) row[0];
                    // Order-level fields come from the WebCashierOrder at index 0. The order must
                    // have a user and an associated account, because their getters are called
                    // without null checks.
                    w.writeDateTime(order.getUsageDate());
                    w.write(order.getReceiptNumber());
                    w.write(order.getUsedByUser().getUserName());
                    w.write(order.getUsedByUser().getFullName());
                    // The account type is turned into a readable name by the helper, and the
                    // account name is rendered in the report locale.
                    w.write(helper.formatAccountTypeName(order.getAssociatedWithAccount().getAccountType()));
                    w.write(order.getAssociatedWithAccount().getDisplayName(helper.getLocale()));
                    w.write(order.getTransactedBy());
                    w.write(order.getComment());
                    // The item line fields follow in row order from 1 to 4, unlike the item
                    // summary report, which writes its two cost indexes in reverse.
                    w.write((String) row[1]);
                    w.writeInteger((Integer) row[2]);
                    // Costs are read through Number.doubleValue, so the manager may return any
                    // numeric type for them.
                    w.writeCost(((Number) row[3]).doubleValue());
                    w.writeCost(((Number) row[4]).doubleValue());
                    w.newRecord();
                }
            }
        };
    }

    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                WebCashierFilter f = getWebCashierFilter(params);
                // The order type is set after the filter is built, so only purchases are requested
                // whatever the params hold.
                f.setOrderType(WebCashierOrderType.PURCHASE);
                return getWebCashierManager().getWebCashierPurchasesDetails(
                        f,
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows()
                );
            }
        };
    }

    public String getJasperTemplateName() {
        return "web_cashier_purchases_details";
    }

    public ParamDefinition[] getParamDefinitions() {
        // Unlike the item summary report, this report offers no payment-method param.
        return new ParamDefinition[]{
                new ParamDefinition("filter", WebCashierFilter.class, false), // NOTE: This is a special param that takes in all the user filterable params as rolled up into a filter object
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("user-name", String.class, true),
                new ParamDefinition("receipt-number", String.class, true),
                new ParamDefinition("account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("cashier", String.class, true),
                new ParamDefinition("item-name", String.class, true),
                new ParamDefinition("transaction-comment", String.class, true)
        };
    }

    public ReportID getReportID() {
        return ReportID.WEB_CASHIER_PURCHASES_DETAILS;
    }

    public boolean isCentralReportsCapable() {
        return false;
    }

}
