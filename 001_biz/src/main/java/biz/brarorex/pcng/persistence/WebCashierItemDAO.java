/*
 * Web cashier item persistence on the basic DAO: nullable lookup by name, a full list, and a
 * sorted, paged list.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.WebCashierItem;

import java.util.List;

import javax.annotation.Nullable;

public interface WebCashierItemDAO extends DAO<WebCashierItem>  {
	@Nullable
	WebCashierItem getWebCashierItemByName(String itemName);
	List<WebCashierItem> getAllWebCashierItems();
	List<WebCashierItem> getWebCashierItems(@Nullable String sortColumn, boolean ascending, int offset, int maxResults);
}
