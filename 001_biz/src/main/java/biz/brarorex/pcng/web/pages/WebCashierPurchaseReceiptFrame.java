/*
 * Shows the receipt for one Web Cashier purchase order inside a frame. activateExternalPage reads
 * the order id from the request and stores it. pageValidate turns the visitor away when the
 * feature is off. pageBeginRender loads the order for that id and stores it on the page. The
 * template getters then read the stored order, so they depend on pageBeginRender having run first
 * in the same request.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.AccountTransactionFilter;
import biz.brarorex.pcng.domain.AccountTransactionLog;
import biz.brarorex.pcng.domain.WebCashierOrder;
import biz.brarorex.pcng.domain.WebCashierOrderDetail;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.WebCashierManager;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a Web Cashier purchase receipt for an individual purchase. This
 * is rendered as a frame within a HTML page.
 */
public abstract class WebCashierPurchaseReceiptFrame extends BasePaperCutPage
		implements PageRenderListener, IExternalPage {

	private static final Logger logger = LoggerFactory
			.getLogger(WebCashierPurchaseReceiptFrame.class);

	/**
	 * Derived from the simple class name, so renaming the class changes the page name that callers
	 * use.
	 */
	public static final String PAGE_NAME = WebCashierPurchaseReceiptFrame.class
			.getSimpleName();

	public abstract WebCashierManager getWebCashierManager();

	public abstract AccountManager getAccountManager();

	public abstract void setOrderId(long orderId);

	public abstract long getOrderId();

	public abstract void setOrder(WebCashierOrder order);

	public abstract WebCashierOrder getOrder();

	/**
	 * The id comes from the "order-id" request parameter, not from the parameters array.
	 * Long.parseLong throws NumberFormatException if the parameter is absent or not numeric.
	 */
	@Override
	public void activateExternalPage(Object[] parameters,
			IRequestCycle requestCycle) {
		HttpServletRequest request = requestCycle.getRequestContext()
				.getRequest();
		String orderId = request
				.getParameter("order-id");
		setOrderId(Long.parseLong(orderId));
	}

	@Override
	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.CanAccessWebCashierPurchaseSection);
	}

	@Override
	public void pageBeginRender(PageEvent pageEvent) {
		WebCashierOrder order = getWebCashierManager()
				.getWebCashierOrderById(getOrderId());
		if (order == null) {
			logger.error("No Web Cashier order found with id: {}", getOrderId());
			addErrorMessage("No Web Cashier order found with id: " + getOrderId());
			WebUtils.redirectToPage(pageEvent.getRequestCycle(), "WebCashierDeposit");
		}
		setOrder(order);
	}

	@Override
	public void pageValidate(PageEvent pe) {
		// Base page validation runs before the feature check, so its own checks still apply when
		// Web Cashier is enabled.
		super.pageValidate(pe);
		if (!isEnableWebCashier()) {
			logger.info("Attempt to access Web Cashier page when feature is disabled.");
			WebUtils.redirectToPage(pe.getRequestCycle(), "WebCashierPurchase");
		}
	}

	public String getReceiptNumber() {
		return getOrder().getReceiptNumber();
	}

	/**
	 * Appends the full name only when it is not blank. For example, user name "u1" with full name
	 * "A B" gives "u1 (A B)", while a blank full name gives just "u1".
	 */
	public String getUserDisplayName() {
		String displayName = getOrder().getUsedByUser().getUserName();
		String fullName = getOrder().getUsedByUser().getFullName();
		if (StringUtils.isNotBlank(fullName)) {
			displayName += " (" + fullName + ")";
		}
		return displayName;
	}

	public String getAmount() {
		double amount = getOrder().getUsageCost();
		//Negative amount represents a positive cash value
		amount = -amount;

		return getCreditUtilities().formatBalance(amount, getLocale());
	}

	public String getCurrentBalance() {
		// Look for current credit balance (if any) after account transaction
		// log
		AccountTransactionFilter filter = new AccountTransactionFilter();
		// Selects the account transactions tied to this order. The balance on the first
		// transaction returned is shown, and null is returned when there are none.
		filter.setWebcashierOrderId(getOrder().getId());
		List<AccountTransactionLog> webCashierLogs = getAccountManager()
				.getTransactions(filter, -1, 1, null, false);
		if (webCashierLogs != null && !webCashierLogs.isEmpty()) {
			return getCreditUtilities().formatBalance(
					webCashierLogs.getFirst().getBalance(), getLocale());
		}
		return null;
	}

	public String getComment() {
		return getOrder().getComment();
	}

	public String getChargeTo() {
		return getWebCashierManager().getChargeToAccountForPurchaseReceipt(getOrder());
	}

	public List<WebCashierOrderDetail> getDetails() {
		return getOrder().getDetails();
	}

	/**
	 * Adds up the detail subtotals. An order with no details gives 0.0.
	 */
	public double getTotal() {
		double ans = 0.0;
		for (WebCashierOrderDetail wcod : getDetails()) {
			ans = ans + wcod.getSubTotal();
		}
		return ans;
	}

	public Boolean isCommentEmpty() {
		return StringUtils.isBlank(getComment());
	}

	public String getTransactedBy() {
		return getOrder().getTransactedBy();
	}

	public String getDate() {
		return formatDateTime(getOrder().getUsageDate());
	}

	public Boolean isEnableWebCashier() {
		return getWebCashierManager().isWebCashierEnabled();
	}

	public String getPurchaseReceiptHeader() {
		String header = getConfigManager().getString("web-cashier.purchase-receipt-header");
		// The header comes from configuration and is rendered as HTML, so it is sanitized first.
		header = WebUtils.sanitizeHtmlContent(header);
		return header;
	}
}
