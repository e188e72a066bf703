/*
 * Defines the web cashier purchases detail report, which lists the purchased items for each order.
 * The data provider forces the filter's order type to PURCHASE before asking the web cashier
 * manager for detail rows. Each row is an Object array: slot 0 holds the WebCashierOrder, and the
 * later slots hold the item name, quantity, item cost and sub-total. The CSV converter writes the
 * order fields first, then the item fields, in the order of getFieldNames.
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

public class WebCashierPurchasesDetails extends BaseReportDefinition {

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
                        "comment",
                        "item-name",
                        "quantity",
                        "item-cost",
                        "sub-total"
                };
            }

            public void convert(Object data, FieldWriter writer, ReportHelper helper) throws IOException {
                // Order-level values come from row[0], so rows that share an order repeat them;
                // item values come from row[1] to row[4].
                for (Object[] row : (List<Object[]>)data) {
                    WebCashierOrder order = (WebCashierOrder)row[0];
                    writer.writeDateTime(order.getUsageDate());
                    writer.write(order.getReceiptNumber());
                    writer.write(order.getUsedByUser().getUserName());
                    writer.write(order.getUsedByUser().getFullName());
                    // The account type is formatted through the helper rather than written raw,
                    // and the account name is rendered in the helper's locale.
                    writer.write(helper.formatAccountTypeName(order.getAssociatedWithAccount().getAccountType()));
                    writer.write(order.getAssociatedWithAccount().getDisplayName(helper.getLocale()));
                    // When the helper hides PINs, an empty string keeps the shared-account-code
                    // column in place.
                    writer.write(helper.isPinVisible() ? order.getAssociatedWithAccount().getFullPin() : "");
                    writer.write(order.getTransactedBy());
                    writer.write(order.getComment());
                    writer.write((String)row[1]);
                    // Quantity must be an Integer here, while the two costs accept any Number and
                    // are converted to double.
                    writer.writeInteger((Integer)row[2]);
                    writer.writeCost(((Number)row[3]).doubleValue());
                    writer.writeCost(((Number)row[4]).doubleValue());
                    writer.newRecord();
                }
            }
        };
    }

    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                WebCashierFilter filter = getWebCashierFilter(params);
                // Overwrites any order type the filter was built with, so this report asks only
                // for purchase orders whatever the request says.
                filter.setOrderType(WebCashierOrderType.PURCHASE);

                return getWebCashierManager().getWebCashierPurchasesDetails(
                        filter,
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());
            }
        };
    }

    public String getJasperTemplateName() {
        return "web_cashier_purchases_details";
    }

    public ParamDefinition[] getParamDefinitions() {
        // Only the filter entry passes false as the third argument. There is no order-type
        // parameter, because getData fixes the type.
        return new ParamDefinition[]{
                new ParamDefinition("filter", WebCashierFilter.class, false),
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
