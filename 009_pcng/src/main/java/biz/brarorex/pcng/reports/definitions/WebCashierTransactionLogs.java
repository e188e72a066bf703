/*
 * Builds the web cashier transaction log report, mainly as CSV. The data provider turns the
 * request parameters into a WebCashierFilter and fetches the matching orders through the web
 * cashier manager, sorted and capped as the parameters ask. The converter then writes one CSV
 * record per order under an eleven-column header. Orders with item details go in the purchase
 * column, and orders without them go in the deposit column.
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

public class WebCashierTransactionLogs
	extends BaseReportDefinition
{
	@Override
	public CSVDataConverter getCsvDataConverter()
	{
		return new CSVDataConverter()
		{
			@SuppressWarnings("unchecked")
			public void convert(Object data, FieldWriter w, ReportHelper helper)
			throws IOException
			{
				// Unchecked cast: the data must be the order list that getData below returns from
				// getWebCashierOrders.
				List<WebCashierOrder> rows = (List<WebCashierOrder>) data;
				for (WebCashierOrder order : rows)
				{
					// Orders with item details are purchases, others are deposits
					if(!order.getDetails().isEmpty()) {
						  // A purchase record writes ten fields, with its cost under "purchase".
						  // No payment-method field is written for it.
						  w.writeDateTime(order.getUsageDate());
						  w.write(order.getReceiptNumber());
						  w.write(order.getUsedByUser().getUserName());
						  w.write(order.getUsedByUser().getFullName());
						  w.write(helper.formatAccountTypeName(order.getAssociatedWithAccount().getAccountType()));
						  w.write(order.getAssociatedWithAccount().getDisplayName(helper.getLocale()));
						  w.write(order.getTransactedBy());
						  w.writeCost(order.getUsageCost());
						  // Leaves the deposit column empty so the comment still falls under the
						  // "comment" header.
						  w.write("");
						  w.write(order.getComment());
						  w.newRecord();
					} else {
						w.writeDateTime(order.getUsageDate());
						w.write(order.getReceiptNumber());
						w.write(order.getUsedByUser().getUserName());
						w.write(order.getUsedByUser().getFullName());
						w.write(helper.formatAccountTypeName(order.getAssociatedWithAccount().getAccountType()));
						w.write(order.getAssociatedWithAccount().getDisplayName(helper.getLocale()));
						w.write(order.getTransactedBy());
						// Leaves the purchase column empty so the amount that follows lands under
						// "deposit".
						w.write("");
						// The sign is flipped, so a usage cost of -20 is written as 20.
						w.writeCost(-order.getUsageCost());
						w.write(order.getComment());
						w.write(order.getPaymentType());
						w.newRecord();
					}
				}
			}

			@Override
			public String[] getFieldNames() {
				// The order of these names must match the order in which convert writes fields;
				// reordering either one shifts the columns.
				return new String[]{
						"date",
						"receipt-number",
						"username",
						"full-name",
						"account-type",
						"account",
						"cashier",
						"purchase",
						"deposit",
						"comment",
						"payment-method"
				};
			}
		};
	}

	@Override
	public DataProvider getDataProvider()
	{
		return new DataProvider()
		{
			@Override
			public Object getData(DataParams params) {
				// The filter comes from the inherited helper, which reads the parameters declared
				// in getParamDefinitions.
				WebCashierFilter f = getWebCashierFilter(params);

				// The sort column, sort direction and row cap pass straight through from the
				// request parameters.
				return getWebCashierManager().getWebCashierOrders(f,
						params.getSortCol(),
						params.getSortDescending(),
						-1,
						params.getMaxRows());
			}
		};
	}

	@Override
	public String getJasperTemplateName()
	{
		return "web_cashier_transaction_logs";
	}
	
	@Override
	public ParamDefinition[] getParamDefinitions()
	{
		// The first entry takes a whole WebCashierFilter object, and the rest take the same
		// criteria one at a time.
		return new ParamDefinition[] {
			// Filters specified via an object
			new ParamDefinition("filter", WebCashierFilter.class, false),
		
			// Filters specified individually
			ParamDefinition.newFromDate(),
			ParamDefinition.newToDate(),
			new ParamDefinition("user-name", String.class, true),
			new ParamDefinition("receipt-number", String.class, true),
			new ParamDefinition("payment-method", String.class, true),
			new ParamDefinition("account-type", PersonalOrSharedEnum.class, true),
			new ParamDefinition("cashier", String.class, true),
			new ParamDefinition("order-type", WebCashierOrderType.class, true),
			new ParamDefinition("item-name", String.class, true),
			new ParamDefinition("transaction-comment", String.class, true)
		};
	}
	
	@Override
	public ReportID getReportID()
	{
		return ReportID.WEB_CASHIER_TRANSACTION_LOGS;
	}

	/**
	 * Returns false, so this report does not declare central-reports capability.
	 */
	public boolean isCentralReportsCapable() {
		return false;
	}

}
