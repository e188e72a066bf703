/*
 * Web cashier order persistence on the filterable DAO with three sorted, paged queries, one
 * returning order entities and two returning Object[] report rows.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.WebCashierFilter;
import biz.brarorex.pcng.domain.WebCashierOrder;

import java.util.List;

import javax.annotation.Nullable;

public interface WebCashierOrderDAO extends FilterableDAO<WebCashierOrder, WebCashierFilter> {

	/**
	 * The filter here is required, unlike the nullable filters of the print log queries; only
	 * orderBy may be null.
	 */
	public List<WebCashierOrder> getWebCashierOrders(WebCashierFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
	public List<Object[]> getWebCashierItemTypeSummary(WebCashierFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);
	public List<Object[]> getWebCashierPurchaseOrderDetails(WebCashierFilter filter, @Nullable String orderBy, boolean ascending, int firstResult, int maxResults);

}
