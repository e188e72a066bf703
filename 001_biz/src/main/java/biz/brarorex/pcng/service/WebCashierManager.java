package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.WebCashierFilter;
import biz.brarorex.pcng.domain.WebCashierItem;
import biz.brarorex.pcng.domain.WebCashierOrder;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

/**
 * Enable Online credit purchase
 * 
 */
public interface WebCashierManager {

	/**
	 * Handles a new web cashier order.
	 * 
	 * @param data the web cashier order data.
	 */
	void processWebCashierOrder(WebCashierOrder data);

	/**
	 * Returns the web cashier orders matching the given filter.
	 * 
	 * @param filter                   the filter
	 * @param sortColumn               the column to order by
	 * @param isDescending             if true, results will be ordered in
	 *                                 descending order
	 * @param firstResult              the offset row
	 * @param maximumResultsComponents the results to return
	 */
	List<WebCashierOrder> getWebCashierOrders(WebCashierFilter filter, @Nullable String sortColumn, boolean isDescending, int firstResult, int maximumResultsComponents);

	/**
	 * Returns the distinct types of purchases of the filtered orders
	 * 
	 * @param filter                   the filter
	 * @param sortColumn               the column to order by
	 * @param isDescending             if true, results will be ordered in
	 *                                 descending order
	 * @param firstResult              the offset row
	 * @param maximumResultsComponents the results to return
	 */
	List<Object[]> getWebCashierItemTypeSummary(WebCashierFilter filter, String sortColumn, boolean isDescending, int firstResult, int maximumResultsComponents);

	/**
	 * Gets web cashier purchase details for the given filter
	 * 
	 * @param filter                   the filter
	 * @param sortColumn               the column to order by
	 * @param isDescending             if true, results will be ordered in
	 *                                 descending order
	 * @param firstResult              the offset row
	 * @param maximumResultsComponents the results to return
	 */
	List<Object[]> getWebCashierPurchasesDetails(WebCashierFilter filter, String sortColumn, boolean isDescending, int firstResult, int maximumResultsComponents);

	/**
	 * returns the total results for filter
	 * 
	 * @param filter the filter
	 */
	public int countOrders(WebCashierFilter filter);

	/**
	 * Gets web cashier purchase
	 * 
	 * @param id the order id
	 * @return web cashier purchase
	 */
	@CheckForNull
	public WebCashierOrder getWebCashierOrderById(long id);

	/**
	 * Adds a new web cashier item
	 * 
	 * @param itemName  the item name
	 * @param itemPrice the item price
	 */
	void addNewWebCashierItem(String itemName, double itemPrice);

	/**
	 * Deletes a web cashier item
	 * 
	 * @param itemName the item to remove
	 */
	void deleteWebCashierItem(String itemName);

	/**
	 * gets a web cashier item
	 * 
	 * @param id the item id
	 * @return the item
	 */
	@CheckForNull
	WebCashierItem getWebCashierItemById(long id);

	/**
	 * gets a list of available web cashier items
	 */
	List<WebCashierItem> getWebCashierItems();

	/**
	 * gets a list of available web cashier items
	 * 
	 * @param sortColumn   the column to order by
	 * @param isDescending
	 * @param firstResult
	 * @param maxResults
	 */

	public List<WebCashierItem> getWebCashierItems(@Nullable String sortColumn, boolean isDescending, int firstResult, int maxResults);

	/**
	 * Gets a web cashier item by name
	 * 
	 * @param itemName
	 * @return the item
	 */
	@Nullable
	public WebCashierItem getWebCashierItemByName(String itemName);

	/**
	 * Returns the configured web cashier payment methods
	 * 
	 * @return the payment methods
	 */
	List<String> getWebCashierPaymentMethods();

	/**
	 * Checks to see if the web cashier is enabled or not
	 */
	public boolean isWebCashierEnabled();

	/**
	 * Uses the configured web cashier settings to find the account to charge a user
	 * for this purchase.
	 * 
	 * @param purchase
	 * @return the account name
	 */
	public String getChargeToAccountForPurchaseReceipt(WebCashierOrder purchase);
}
