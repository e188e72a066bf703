/*
 * Defines the web cashier item summary report. Its data provider asks the web cashier manager for
 * per-item totals under a filter built from the request parameters. Its CSV converter writes one
 * record per returned row with the item name, quantity, average cost and total cost.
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
import java.util.List;

public class WebCashierItemSummary extends BaseReportDefinition {

    public CSVDataConverter getCsvDataConverter() {
        return new CSVDataConverter() {

            public String[] getFieldNames() {
                return new String[] {
                        "item-name",
                        "quantity",
                        "avg-item-cost",
                        "total-item-cost"
                };
            }

            @SuppressWarnings("unchecked")
            public void convert(Object data, FieldWriter writer, ReportHelper helper) throws IOException {
                for (Object[] row : (List<Object[]>)data) {
                    writer.write((String)row[0]);
                    // Quantity and both costs are taken as Number, so the row may hold any numeric
                    // type in these slots.
                    writer.writeInteger((Number)row[1]);
                    // The average-cost column reads row[3] and the total-cost column reads row[2],
                    // so the written order differs from the row layout; swapping these two lines
                    // would swap the two columns.
                    writer.writeCost((Number)row[3]);
                    writer.writeCost((Number)row[2]);

                    writer.newRecord();
                }
            }
        };
    }

    public DataProvider getDataProvider() {
        return new DataProvider() {
            public Object getData(DataParams params) {
                // The filter is built from the request parameters, and the sort column, sort
                // direction and row limit are also taken straight from the request; no order type
                // is set here.
                WebCashierFilter filter = getWebCashierFilter(params);
                return getWebCashierManager().getWebCashierItemTypeSummary(
                        filter,
                        params.getSortCol(),
                        params.getSortDescending(),
                        -1,
                        params.getMaxRows());
            }
        };
    }

    public String getJasperTemplateName() {
        return "web_cashier_item_summary";
    }

    public ParamDefinition[] getParamDefinitions() {
        // Only the filter entry passes false as the third argument; the date range comes from the
        // shared from-date and to-date factory methods.
        return new ParamDefinition[]{
                new ParamDefinition("filter", WebCashierFilter.class, false),
                ParamDefinition.newFromDate(),
                ParamDefinition.newToDate(),
                new ParamDefinition("user-name", String.class, true),
                new ParamDefinition("receipt-number", String.class, true),
                new ParamDefinition("payment-method", String.class, true),
                new ParamDefinition("account-type", PersonalOrSharedEnum.class, true),
                new ParamDefinition("cashier", String.class, true),
                new ParamDefinition("item-name", String.class, true),
                new ParamDefinition("transaction-comment", String.class, true),
        };
    }

    public ReportID getReportID() {
        return ReportID.WEB_CASHIER_ITEM_SUMMARY;
    }

    public boolean isCentralReportsCapable() {
        return false;
    }
}
