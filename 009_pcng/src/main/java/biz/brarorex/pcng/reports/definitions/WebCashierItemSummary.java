/*
 * Summarises web cashier sales by item. getData builds a web cashier filter from the request
 * params and asks the web cashier manager for the item type summary. The converter writes each row
 * as item name, quantity, average cost and total cost. Rows are Object[] with the name at index 0,
 * the quantity at index 1 and the two cost values at indexes 2 and 3.
 */
package biz.brarorex.pcng.reports.definitions;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.WebCashierFilter;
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

public class WebCashierItemSummary extends BaseReportDefinition {

    public CSVDataConverter getCsvDataConverter() {
        return new CSVDataConverter() {
            public String[] getFieldNames() {
                return new String[]{
                        "item-name",
                        "quantity",
                        "avg-item-cost",
                        "total-item-cost"
                };
            }

            public void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException {
                for (Iterator<Object[]> rows = ((List<Object[]>) data).iterator(); rows.hasNext(); ) {
                    Object[] row = rows.next();
                    w.write((String) row[0]);
                    // The quantity must be an Integer, while the costs may be any Number.
                    w.writeInteger((Integer) row[1]);
                    // Index 3 is written to avg-item-cost and index 2 to total-item-cost, so the
                    // writes follow the header, not the row order. Swapping these two lines would
                    // swap the two cost columns.
                    w.writeCost((Number) row[3]);
                    w.writeCost((Number) row[2]);
                    w.newRecord();
                }
            }
        };
    }

    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                WebCashierFilter f = getWebCashierFilter(params);
                // Unlike the user list call, the sort column and direction come before the -1 and
                // maxRows arguments here.
                return getWebCashierManager().getWebCashierItemTypeSummary(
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
        return "web_cashier_item_summary";
    }

    public ParamDefinition[] getParamDefinitions() {
        // Unlike the purchases details report, this report also accepts a payment-method filter.
        return new ParamDefinition[]{
                new ParamDefinition("filter", WebCashierFilter.class, false), // NOTE: This is a special param that takes in all the user filterable params as rolled up into a filter object
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("user-name", String.class, true),
                new ParamDefinition("receipt-number", String.class, true),
                new ParamDefinition("payment-method", String.class, true),
                new ParamDefinition("account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("cashier", String.class, true),
                new ParamDefinition("item-name", String.class, true),
                new ParamDefinition("transaction-comment", String.class, true)
        };
    }

    public ReportID getReportID() {
        return ReportID.WEB_CASHIER_ITEM_SUMMARY;
    }

    public boolean isCentralReportsCapable() {
        return false;
    }

}
