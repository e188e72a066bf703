/*
 * Runs web cashier orders and manages the items the cashier sells. An order is validated, a
 * purchase is checked against the account's available credit, a prefixed receipt number is drawn
 * from a counter kept in config, the account is charged, and an HTML receipt may be emailed on a
 * background thread. Receipt text is built from message bundle entries, with purchase items laid
 * out in aligned columns. Item and order queries pass straight through to the two DAOs, and every
 * collaborator is supplied through a setter and read back through its getter.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.WebCashierFilter;
import biz.brarorex.pcng.domain.WebCashierItem;
import biz.brarorex.pcng.domain.WebCashierOrder;
import biz.brarorex.pcng.domain.WebCashierOrderDetail;
import biz.brarorex.pcng.persistence.WebCashierItemDAO;
import biz.brarorex.pcng.persistence.WebCashierOrderDAO;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.AdminNotificationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.TransactionHelper;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.WebCashierManager;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FindBugs treats the members of this class as non-null unless they are annotated otherwise.
 */
@DefaultAnnotation(Nonnull.class)
public class WebCashierManagerImpl extends ServiceBase implements WebCashierManager {

	/**
	 * Used by the background mail thread, which has no caller to report to.
	 */
	private static final Log logger = LogFactory.getLog(WebCashierManagerImpl.class);

	// Need this to make the dependencies available.
	private AccountManager _accountManager;
	private AdminNotificationManager _adminNotificationManager;
	private ConfigManager _configManager;
	private MailManager _mailManager;
	private NotificationManager _notificationManager;
	private UsageLogManager _usageLogManager;
	private UserManager _userManager;
	private WebCashierItemDAO _webCashierItemDAO;
	private WebCashierOrderDAO _webCashierOrderDAO;
	private CreditUtilities _creditUtilities;
	private TransactionHelper _transactionHelper;

	/**
	 * Receipt numbers are zero-padded to at least this many digits after a one-letter prefix that
	 * tells purchases from deposits.
	 */
	private final static int MIN_RECEIPT_NUMBER_LENGTH = 6;
	private final static String PURCHASE_ORDER_PREFIX = "P";
	private final static String DEPOSIT_ORDER_PREFIX = "D";

	/**
	 * All three checks run before the receipt counter is touched, so a rejected order never uses
	 * up a receipt number. The order goes through validation, then the credit check, then
	 * numbering, then charging, then email.
	 */
	public void processWebCashierOrder(final WebCashierOrder order) {
		Preconditions.checkNotNull(order, "Order cannot be null.");

		if (order.getUsedByUser() == null) {
			throw new ServiceException("Used by user was null; this is not valid.");
		}
		if (order.getAssociatedWithAccount() == null) {
			throw new ServiceException("Associated account was null; this is not valid.");
		}
		if (StringUtils.isBlank(order.getTransactedBy())) {
			throw new ServiceException("Transacted by user is blank.");
		}

		final List<Account> accounts = Lists.newArrayList(order.getAssociatedWithAccount());

		// Only purchases are checked, by asking whether the balance may move down by the usage
		// cost. Deposits skip this check.
		if (order.isPurchaseOrder() && !getAccountManager().allowBalanceAdjustment(accounts, -order.getUsageCost())) {
			throw new ServiceException("No order needs to be created. The cost: " + order.getUsageCost() + " is greater than the credit available in account.");
		}

		String receiptNum;
        // The lock and the separate transaction keep the read-increment-write of the counter as
        // one step for callers sharing this instance, and commit the new counter even if the later
        // charge fails.
        synchronized (this) {
            receiptNum = getTransactionHelper().runInNewTransaction(new TransactionHelper.InTxnRunnable<String>() {
                @Override
                public String run() {
                    // Example: a stored 41 becomes 42 and gives "P000042" for a purchase or
                    // "D000042" for a deposit. With no stored value the first receipt is 1.
                    // leftPad never truncates, so 1234567 gives "P1234567".
                    int receiptNumber = getConfigManager().getInteger("web-cashier.receipt-number", 0);
                    receiptNumber++;
                    getConfigManager().setInteger("web-cashier.receipt-number", receiptNumber);
                    StringBuilder receiptNumberString = new StringBuilder();
                    receiptNumberString.append(order.isPurchaseOrder() ? PURCHASE_ORDER_PREFIX : DEPOSIT_ORDER_PREFIX);
                    String num = StringUtils.leftPad(String.valueOf(receiptNumber), MIN_RECEIPT_NUMBER_LENGTH, '0');
                    receiptNumberString.append(num);
                    return receiptNumberString.toString();
                }
            });
        }

		// The receipt number is set before charging because the order itself is passed to
		// chargeForUsage.
		order.setReceiptNumber(receiptNum);
		// Charge Accounts
		getAccountManager().chargeForUsage(accounts, order);

		// This runs only after the charge returns. If the charge throws, no receipt is sent.
		emailReceiptIfRequired(order);
	}

	/**
	 * The method stops quietly when auto-email is off. It logs an error when mail is not
	 * configured, and it sends nothing when the user has no email address. Every field goes into
	 * one <pre> block, so the tab and newline separators control the layout.
	 */
	private void emailReceiptIfRequired(WebCashierOrder order) {
		if (!getConfigManager().getBoolean("web-cashier.auto-email-receipt-users")) {
			return;
		}

		if (!getMailManager().isMailConfigured()) {
			getApplicationLogManager().logError(getClass(), "WebCashierManager.smtp-not-configured");
			return;
		}

		String emailAddress = getNotificationManager().getUserEmailAddress(order.getUsedByUser());
		if (StringUtils.isNotBlank(emailAddress)) {

			// The server's default locale is used for messages, dates and costs, not a per-user
			// locale.
			Locale locale = Locale.getDefault();
			String subject = "";
			StringBuilder body = new StringBuilder();
			subject = Messages.getString(getClass(), locale, "WebCashierManager.email-receipt-subject", new String[] { order.getReceiptNumber() });

			String chargeTo;
			String details;

			body.append("<html>");
			body.append("<head><style type=\"text/css\">pre { font-family: monospace; }</style></head>");
			body.append("<body>");
			body.append("<pre>");

			// In the deposit layout the optional comment is the last line, so no separator follows
			// it.
			if (order.isDepositOrder()) {
				body.append(getConfigManager().getString("web-cashier.deposit-receipt-header"));
				body.append("\n\n\t");

				body.append(Messages.getString(getClass(), locale, "WebCashierManager.receipt-number",
						new String[] { order.getReceiptNumber() }));
				body.append("\n\t");
				body.append(Messages.getString(getClass(), locale, "WebCashierManager.usage-date",
						new String[] { Formatter.formatStandardDateTime(order.getUsageDate(), locale) }));
				body.append("\n\t");
				body.append(Messages.getString(getClass(), locale, "WebCashierManager.user-name",
						new String[] { order.getUsedByUser().getUserName() }));
				body.append("\n\t");
				// Negate the cost
				body.append(Messages.getString(getClass(), locale, "WebCashierManager.amount-added",
						new String[] { getCreditUtilities().formatCost(-order.getUsageCost(), locale) }));
				body.append("\n\t");
				// payment method (is optional)
				if (StringUtils.isNotBlank(order.getPaymentType())) {
					body.append(Messages.getString(getClass(), locale, "WebCashierManager.payment-method",
							new String[] { order.getPaymentType() }));
					body.append("\n\t");
				}
				body.append(Messages.getString(getClass(), locale, "WebCashierManager.transacted-by",
						new String[] { order.getTransactedBy() }));
				body.append("\n\t");
				// comment (is optional)
				if (StringUtils.isNotBlank(order.getComment())) {
					body.append(Messages.getString(getClass(), locale, "WebCashierManager.comment",
							new String[] { order.getComment() }));
				}

				body.append("</pre>");
				body.append("</body>");
				body.append("</html>");
			} else {
				// Purchase Order
				body.append(getConfigManager().getString("web-cashier.purchase-receipt-header"));
				body.append("\n\n\t");

				// Both strings are computed up front because they are only substituted into
				// message templates further down.
				chargeTo = getChargeToAccountForPurchaseReceipt(order);
				details = getFormattedDetails(order.getDetails(), locale);

				body.append(Messages.getString(getClass(), locale, "WebCashierManager.receipt-number",
						new String[] { order.getReceiptNumber() }));
				body.append("\n\t");
				body.append(Messages.getString(getClass(), locale, "WebCashierManager.usage-date",
						new String[] { Formatter.formatStandardDateTime(order.getUsageDate(), locale) }));
				body.append("\n\t");
				body.append(Messages.getString(getClass(), locale, "WebCashierManager.user-name",
						new String[] { order.getUsedByUser().getUserName() }));
				body.append("\n\t");
				body.append(Messages.getString(getClass(), locale, "WebCashierManager.usage-cost",
						new String[] { getCreditUtilities().formatCost(order.getUsageCost(), locale) }));
				body.append("\n\t");
				body.append(Messages.getString(getClass(), locale, "WebCashierManager.charge-to", new String[] { chargeTo }));
				body.append("\n\t");
				body.append(Messages.getString(getClass(), locale, "WebCashierManager.transacted-by", new String[] { order.getTransactedBy() }));
				body.append("\n\t");
				// comment (is optional)
				if (StringUtils.isNotBlank(order.getComment())) {
					body.append(Messages.getString(getClass(), locale, "WebCashierManager.comment", new String[] { order.getComment() }));
					// In the purchase layout the separator is needed because the items block
					// follows the comment.
					body.append("\n\t");
				}

				body.append(Messages.getString(getClass(), locale, "WebCashierManager.items", new String[] { details }));

				body.append("</pre>");
				body.append("</body>");
				body.append("</html>");
			}

			sendReceiptNotification(order, Lists.newArrayList(emailAddress), subject, body.toString());
		}
	}

	/**
	 * The send runs on its own daemon thread, so order processing never waits on mail. A failure
	 * is only logged and does not reach the caller. A pending send can be lost if the JVM exits
	 * first.
	 */
	private void sendReceiptNotification(final WebCashierOrder order, final List<String> emailAddress, final String subject, final String body) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					logger.debug("Send Web Cashier order notification to: " + emailAddress + ", subject: " + subject);
					getMailManager().send(emailAddress, subject, body);
				} catch (Exception e) {
					logger.error("Error sending Web Cashier order notifications: " + e.getMessage() + " Order: " + order, e);
				}
			}
		}, "web-cashier-receipt-email-" + System.currentTimeMillis());
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Returns the longest string length in the list, or 0 for an empty list. It is used to size
	 * the column widths.
	 */
	private int findMaxLength(List<String> list) {
		int maxLength = 0;
		for (String s : list) {
			if (maxLength < s.length()) {
				maxLength = s.length();
			}
		}
		return maxLength;
	}

	/**
	 * Builds three column lists in the first pass to measure widths, then formats each row with
	 * the quantity right-aligned, the name left-aligned and the subtotal right-aligned. The total
	 * is the sum of the detail subtotals, not the order's usage cost.
	 */
	private String getFormattedDetails(List<WebCashierOrderDetail> details, Locale locale) {

		StringBuilder orderDetails = new StringBuilder();

		List<String> itemNames = new ArrayList<String>();
		List<String> itemCosts = new ArrayList<String>();
		List<String> itemQuantities = new ArrayList<String>();

		double totalCost = 0;
		for (WebCashierOrderDetail detail : details) {
			itemNames.add(detail.getItemName() + " @ " + getCreditUtilities().formatCost(detail.getItemCost(), locale));
			itemCosts.add(getCreditUtilities().formatCost(detail.getSubTotal(), locale));
			itemQuantities.add(Formatter.formatInteger(detail.getQuantity(), locale) + " x");
			totalCost += detail.getSubTotal();
		}

		int maxItemNameLength = findMaxLength(itemNames);
		// The two extra characters pad the cost and quantity columns. Example: the longest cost
		// "$10.00" (6) gives width 8, so "%8s" right-aligns each cost.
		int maxItemCostLength = findMaxLength(itemCosts) + 2;
		int maxItemQuantityLength = findMaxLength(itemQuantities) + 2;

		orderDetails.append("\n\n\t");

		for (WebCashierOrderDetail detail : details) {
			orderDetails.append(String.format("%1$" + maxItemQuantityLength + "s %2$-" + maxItemNameLength + "s %3$" + maxItemCostLength + "s",
					Formatter.formatInteger(detail.getQuantity(), locale) + " x", detail.getItemName() + " @"
							+ getCreditUtilities().formatCost(detail.getItemCost(), locale),
					getCreditUtilities().formatCost(detail.getSubTotal(), locale)));
			orderDetails.append("\n\t");
		}

		// The total label spans the quantity and name columns plus the single space between them,
		// so the total amount lines up under the item costs.
		int maxTotalLength = maxItemQuantityLength + maxItemNameLength + 1;
		orderDetails.append(String.format("%1$" + maxTotalLength + "s %2$" + maxItemCostLength + "s",
				Messages.getString(getClass(), "WebCashierManager.total", new String[] {}), getCreditUtilities().formatCost(totalCost, locale)));

		return orderDetails.toString();
	}

	/**
	 * These query methods hand the filter, sort field and paging window (startIndex, maxResults)
	 * unchanged to the order DAO.
	 */
	public List<WebCashierOrder> getWebCashierOrders(WebCashierFilter filter, String sortField, boolean sortDescending, int startIndex, int maxResults) {
		return getWebCashierOrderDAO().getWebCashierOrders(filter, sortField, sortDescending, startIndex, maxResults);
	}

	public int countOrders(WebCashierFilter filter) {
		return getWebCashierOrderDAO().countOrders(filter);
	}

	/**
	 * A shared account shows its display name. A personal account shows the user name, followed by
	 * the account-type name in parentheses when multiple personal accounts are enabled. Any other
	 * account type gives an empty string.
	 */
	public String getChargeToAccountForPurchaseReceipt(WebCashierOrder order) {
		String chargeTo = "";
		Account account = order.getAssociatedWithAccount();
		AccountTypeEnum type = order.getAssociatedWithAccount().getAccountType();
		if (type.isSharedAccount()) {
			chargeTo = account.getDisplayName();
		} else if (type.isUserAccount()) {
			if (getAccountManager().isMultiplePersonalAccountsEnabled()) {
				chargeTo = order.getUsedByUser().getUserName() + " (" + getAccountManager().getUserAccountName(account.getAccountType()) + ")";
			} else {
				chargeTo = order.getUsedByUser().getUserName();
			}
		}
		return chargeTo;
	}

	public List<WebCashierItem> getWebCashierItems(String sortField, boolean sortDescending, int startIndex, int maxResults) {
		return getWebCashierItemDAO().getWebCashierItems(sortField, sortDescending, startIndex, maxResults);
	}

	public List<Object[]> getWebCashierItemTypeSummary(WebCashierFilter filter, String sortField, boolean sortDescending, int startIndex, int maxResults) {
		return getWebCashierOrderDAO().getWebCashierItemTypeSummary(filter, sortField, sortDescending, startIndex, maxResults);
	}

	public List<Object[]> getWebCashierPurchasesDetails(WebCashierFilter filter, String sortField, boolean sortDescending, int startIndex, int maxResults) {
		return getWebCashierOrderDAO().getWebCashierPurchaseOrderDetails(filter, sortField, sortDescending, startIndex, maxResults);
	}

	public WebCashierOrder getWebCashierOrderById(long orderId) {
		return getWebCashierOrderDAO().getWebCashierOrderById(orderId);
	}

	/**
	 * A negative cost or a blank name fails with IllegalArgumentException, while a zero cost is
	 * allowed. A duplicate name fails with IllegalStateException.
	 */
	public void addNewWebCashierItem(String itemName, double cost) {
		Preconditions.checkArgument(cost >= 0, "Cost cannot be less than 0");
		Preconditions.checkArgument(StringUtils.isNotBlank(itemName), "Item name cannot be blank");
		// Holding the lock across the lookup and the save stops two concurrent adds on this
		// instance from both passing the uniqueness check.
		synchronized (this) {
			Preconditions.checkState(getWebCashierItemByName(itemName) == null, "Item '" + itemName + "' is not unique");
			WebCashierItem item = new WebCashierItem(itemName, cost);
			getWebCashierItemDAO().saveWebCashierItem(item);
		}
	}

	/**
	 * An unknown name throws IllegalArgumentException instead of deleting nothing.
	 */
	public void deleteWebCashierItem(String itemName) {
		WebCashierItem item = getWebCashierItemByName(itemName);
		if (item == null) {
			throw new IllegalArgumentException("Item: " + itemName + " does not exist.");
		}
		getWebCashierItemDAO().deleteWebCashierItem(item);
	}

	public List<WebCashierItem> getWebCashierItems() {
		return getWebCashierItemDAO().getAllWebCashierItems();
	}

	public WebCashierItem getWebCashierItemByName(String itemName) {
		return getWebCashierItemDAO().getWebCashierItemByName(itemName);
	}

	public WebCashierItem getWebCashierItemById(long id) {
		return getWebCashierItemDAO().getWebCashierItemById(id);
	}

	public boolean isWebCashierEnabled() {
		return getConfigManager().getBoolean("web-cashier.enable");
	}

	/**
	 * A blank setting gives an empty immutable list. For example " Cash, Card ,Cheque" gives
	 * [Cash, Card, Cheque]. An empty entry between commas is kept as "", while trailing empty
	 * entries are dropped by String.split.
	 */
	public List<String> getWebCashierPaymentMethods() {
		String s = getConfigManager().getString("web-cashier.payment-methods");
		if (StringUtils.isBlank(s)) {
			return Collections.emptyList();
		}
		// Return a list of the elements in the list with leading and trailing whitespace removed.
		return Lists.newArrayList(StringUtils.stripAll(s.split(",")));
	}

	/**
	 * Collaborators are injected through these setters. Each getter returns null until its setter
	 * has been called, and the methods above reach every dependency only through these getters.
	 */
	public AccountManager getAccountManager() {
		return _accountManager;
	}

	public void setAccountManager(AccountManager accountManager) {
		_accountManager = accountManager;
	}

	public AdminNotificationManager getAdminNotificationManager() {
		return _adminNotificationManager;
	}

	public void setAdminNotificationManager(AdminNotificationManager adminNotificationManager) {
		_adminNotificationManager = adminNotificationManager;
	}

	public ConfigManager getConfigManager() {
		return _configManager;
	}

	public void setConfigManager(ConfigManager configManager) {
		_configManager = configManager;
	}

	public void setMailManager(MailManager mailManager) {
		this._mailManager = mailManager;
	}

	public MailManager getMailManager() {
		return _mailManager;
	}

	public NotificationManager getNotificationManager() {
		return _notificationManager;
	}

	public void setNotificationManager(NotificationManager notificationManager) {
		this._notificationManager = notificationManager;
	}

	public UsageLogManager getUsageLogManager() {
		return _usageLogManager;
	}

	public void setUsageLogManager(UsageLogManager usageLogManager) {
		_usageLogManager = usageLogManager;
	}

	public UserManager getUserManager() {
		return _userManager;
	}

	public void setUserManager(UserManager userManager) {
		_userManager = userManager;
	}

	public void setWebCashierItemDAO(WebCashierItemDAO webCashierItemDAO) {
		this._webCashierItemDAO = webCashierItemDAO;
	}

	public WebCashierItemDAO getWebCashierItemDAO() {
		return _webCashierItemDAO;
	}

	public void setWebCashierOrderDAO(WebCashierOrderDAO webCashierOrderDAO) {
		this._webCashierOrderDAO = webCashierOrderDAO;
	}

	public WebCashierOrderDAO getWebCashierOrderDAO() {
		return _webCashierOrderDAO;
	}

	public CreditUtilities getCreditUtilities() {
		return _creditUtilities;
	}

	public void setCreditUtilities(CreditUtilities creditUtilities) {
		this._creditUtilities = creditUtilities;
	}

	public TransactionHelper getTransactionHelper() {
		return _transactionHelper;
	}

	public void setTransactionHelper(TransactionHelper transactionHelper) {
		_transactionHelper = transactionHelper;
	}
}
