/*
 * Runs web cashier orders and serves the queries and item upkeep around them. An order is checked,
 * given the next receipt number from a config counter, charged to its account through the job
 * event manager, and may then get an HTML receipt emailed on a background thread. Most other
 * public methods hand straight off to the item and order DAOs or read config values. All
 * collaborators arrive through the setters and must be set before any method is called. The
 * instance lock guards both receipt numbering and item creation.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionFilter;
import biz.brarorex.pcng.domain.AccountTransactionLog;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.WebCashierFilter;
import biz.brarorex.pcng.domain.WebCashierItem;
import biz.brarorex.pcng.domain.WebCashierOrder;
import biz.brarorex.pcng.domain.WebCashierOrderDetail;
import biz.brarorex.pcng.persistence.WebCashierItemDAO;
import biz.brarorex.pcng.persistence.WebCashierOrderDAO;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.JobEventManager;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.WebCashierManager;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebCashierManagerImpl implements WebCashierManager {

    private static final Logger logger = LoggerFactory.getLogger(WebCashierManagerImpl.class);

    private AccountManager _accountManager;
    private ConfigManager _configManager;
    private JobEventManager _jobEventManager;
    private MailManager _mailManager;
    private WebCashierItemDAO _webCashierItemDAO;
    private WebCashierOrderDAO _webCashierOrderDAO;
    private CreditUtilities _creditUtilities;
    private TransactionHelper _transactionHelper;
    private ApplicationLogManager _applicationLogManager;

    /**
     * Minimum width of the numeric part of a receipt: shorter numbers get leading zeros, longer
     * ones are kept whole (42 becomes "000042", 1234567 stays "1234567").
     */
    private static final int MIN_RECEIPT_NUMBER_LENGTH = 6;
    /**
     * Prefix for purchase receipts; every other order gets the deposit prefix, so counter 42 on a
     * purchase yields "P000042" and on a deposit "D000042".
     */
    private static final String PURCHASE_ORDER_PREFIX = "P";
    private static final String DEPOSIT_ORDER_PREFIX = "D";

    /**
     * The steps run in a set order: validate, check the balance, allocate the receipt number,
     * charge, then email. The receipt number is set on the order before the charge, so the order
     * handed to chargeForUsage and to the receipt email already carries it. A failed check throws
     * before the counter is touched, so no receipt number is used up.
     */
    @Override
    public void processWebCashierOrder(WebCashierOrder order) {

        Preconditions.checkNotNull(order, "Order cannot be null.");

        if (StringUtils.isBlank(order.getTransactedBy())) {
            throw new ServiceException("Transacted by user is blank.");
        }

        // The order's single account is wrapped in a list because both the balance check and the
        // charge take a list of accounts.
        List<Account> accounts = Lists.newArrayList(order.getAssociatedWithAccount());

        // Only purchases are checked. The cost is negated because a purchase lowers the balance: a
        // usage cost of 5.00 asks whether an adjustment of -5.00 is allowed. Deposits skip this
        // check.
        if (order.isPurchaseOrder()
                && !_accountManager.allowBalanceAdjustment(accounts, -order.getUsageCost())) {
            throw new ServiceException("No order needs to be created. The cost: " + order.getUsageCost()
                    + " is greater than the credit available in account.");
        }

        // The receipt number is read and incremented in a single thread of control.
        String receiptNum;
        // Reading, incrementing and storing the counter must not interleave. Otherwise two orders
        // on this instance could both read 41 and both get receipt 42.
        synchronized (this) {
            receiptNum = _transactionHelper.runInNewTransaction(() -> {
                // An unset counter reads as 0, so the first receipt ever issued is number 1.
                int receiptNumber = _configManager.getInteger("web-cashier.receipt-number", 0);
                receiptNumber++;
                _configManager.setInteger("web-cashier.receipt-number", receiptNumber);

                StringBuilder receiptNumberString = new StringBuilder();
                receiptNumberString.append(order.isPurchaseOrder() ? PURCHASE_ORDER_PREFIX : DEPOSIT_ORDER_PREFIX);
                String num = StringUtils.leftPad(String.valueOf(receiptNumber),
                        MIN_RECEIPT_NUMBER_LENGTH, '0');
                receiptNumberString.append(num);
                return receiptNumberString.toString();
            });
        }

        order.setReceiptNumber(receiptNum);
        // The email step comes after the charge because the receipt's balance line comes from a
        // transaction log that matches this order's id.
        _jobEventManager.chargeForUsage(accounts, order);
        emailReceiptIfRequired(order);
    }

    /**
     * Returns quietly when auto-emailing is off or the user has no address. When mail is not set
     * up it writes an application log error and sends nothing. The body is HTML wrapped in a
     * monospace pre block, so the tabs, newlines and padded columns built below keep their
     * alignment.
     */
    private void emailReceiptIfRequired(WebCashierOrder order) {

        if (!_configManager.getBoolean("web-cashier.auto-email-receipt-users"))
            return;

        if (!_mailManager.isMailConfigured()) {
            _applicationLogManager.logError(getClass(), "WebCashierManager.smtp-not-configured");
            return;
        }

        String emailAddress = NotificationUtils.getUserEmailAddress(_configManager, order.getUsedByUser());
        if (StringUtils.isNotBlank(emailAddress)) {
            // The server's default locale is used for every message and number in the receipt, not
            // a locale tied to the user.
            Locale locale = Locale.getDefault();
            StringBuilder body = new StringBuilder();
            String subject = Messages.getString(getClass(), locale,
                    "WebCashierManager.email-receipt-subject", order.getReceiptNumber());
            body.append("<html>");
            body.append("<head><style type=\"text/css\">pre { font-family: monospace; }</style></head>");
            body.append("<body>");
            body.append("<pre>");
            // Fetched once for either branch; when it is empty, the balance line is left out.
            Optional<Double> balanceAfterOrder = fetchBalanceAfterOrder(order);

            if (order.isDepositOrder()) {

                String receiptHeader = _configManager.getString("web-cashier.deposit-receipt-header");
                body.append(receiptHeader);
                body.append("\n\n\t");
                appendCommonEmailBody(order, locale, body);
                // The deposit's usage cost is negated for display, so a usage cost of -10.00 shows
                // as 10.00 added.
                body.append(Messages.getString(getClass(), locale,
                        "WebCashierManager.amount-added", _creditUtilities.formatCost(-order.getUsageCost(), locale)));
                body.append("\n\t");
                appendBalanceAfterToEmailBody(body, locale, balanceAfterOrder);
                if (StringUtils.isNotBlank(order.getPaymentType())) {
                    body.append(Messages.getString(getClass(), locale,
                            "WebCashierManager.payment-method", order.getPaymentType()));
                    body.append("\n\t");
                }
                body.append(Messages.getString(getClass(), locale,
                        "WebCashierManager.transacted-by", order.getTransactedBy()));
                body.append("\n\t");
                // In the deposit receipt the comment is the last line, so no separator follows it.
                if (StringUtils.isNotBlank(order.getComment())) {
                    body.append(Messages.getString(getClass(), locale,
                            "WebCashierManager.comment", order.getComment()));
                }
                body.append("</pre>");
                body.append("</body>");
                body.append("</html>");
            } else {
                String receiptHeader = _configManager.getString("web-cashier.purchase-receipt-header");
                body.append(receiptHeader);
                body.append("\n\n\t");
                // Both strings are computed up front; neither call writes to the body.
                String chargeTo = getChargeToAccountForPurchaseReceipt(order);
                String details = getFormattedDetails(order.getDetails(), locale);
                appendCommonEmailBody(order, locale, body);
                body.append(Messages.getString(getClass(), locale,
                        "WebCashierManager.usage-cost", _creditUtilities.formatCost(order.getUsageCost(), locale)));
                body.append("\n\t");
                body.append(Messages.getString(getClass(), locale,
                        "WebCashierManager.charge-to", chargeTo));
                body.append("\n\t");
                appendBalanceAfterToEmailBody(body, locale, balanceAfterOrder);
                body.append(Messages.getString(getClass(), locale,
                        "WebCashierManager.transacted-by", order.getTransactedBy()));
                body.append("\n\t");
                if (StringUtils.isNotBlank(order.getComment())) {
                    body.append(Messages.getString(getClass(), locale,
                            "WebCashierManager.comment", order.getComment()));
                    body.append("\n\t");
                }
                // The item table goes last because it starts with its own blank lines and ends
                // with the total row.
                body.append(Messages.getString(getClass(), locale, "WebCashierManager.items", details));
                body.append("</pre>");
                body.append("</body>");
                body.append("</html>");
            }
            // The send runs on its own thread, so this call returns before the mail is delivered
            // and never sees a send failure.
            sendReceiptNotification(order, Lists.newArrayList(emailAddress), subject, body.toString());
        }
    }

    /**
     * Writes the receipt number, usage date and user name lines that open both receipt kinds. Each
     * line ends in a newline and tab, so the next line keeps the same indent.
     */
    private void appendCommonEmailBody(WebCashierOrder order, Locale locale, StringBuilder body) {
        body.append(Messages.getString(getClass(), locale,
                "WebCashierManager.receipt-number", order.getReceiptNumber()));
        body.append("\n\t");
        body.append(Messages.getString(getClass(), locale,
                "WebCashierManager.usage-date", Formatter.formatStandardDateTime(order.getUsageDate(), locale)));
        body.append("\n\t");
        body.append(Messages.getString(getClass(), locale,
                "WebCashierManager.user-name", order.getUsedByUser().getUserName()));
        body.append("\n\t");
    }

    /**
     * Adds the balance line with its trailing newline and tab only when a balance was found.
     */
    private void appendBalanceAfterToEmailBody(StringBuilder body, Locale locale, Optional<Double> balanceAfterOrder) {
        if (balanceAfterOrder.isPresent()) {
            body.append(Messages.getString(getClass(), locale,
                    "WebCashierManager.balance-after", _creditUtilities.formatBalance(balanceAfterOrder.get(), locale)));
            body.append("\n\t");
        }
    }

    /**
     * Looks up transaction logs whose web cashier order id matches this order and takes the
     * balance from the first one returned. When none match, the result is empty and the receipt
     * simply has no balance line.
     */
    private Optional<Double> fetchBalanceAfterOrder(WebCashierOrder webCashierOrder) {
        AccountTransactionFilter accountTransactionFilter = new AccountTransactionFilter();
        accountTransactionFilter.setWebcashierOrderId(webCashierOrder.getId());
        List<AccountTransactionLog> accountTransactionLogs = _accountManager.getTransactions(accountTransactionFilter, -1, 1, null, false);
        if (accountTransactionLogs.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(accountTransactionLogs.get(0).getBalance());
    }

    /**
     * Notifications can generally be sent in a new thread so that this method doesn't block.<br>
     * If a failure happens, we only need to log the error but nothing else.
     */
    private void sendReceiptNotification(final WebCashierOrder order, final List<String> emailAddress, final String subject, final String body) {
        // A new thread per receipt, named with the current time in milliseconds. Any exception
        // from the send is caught and logged with the order, so it never reaches the caller.
        Thread t = new Thread(() -> {
            try {
                logger.debug("Send Web Cashier order notification to: " + emailAddress + ", subject: " + subject);
                _mailManager.send(emailAddress, subject, body);
            } catch (Exception e) {
                logger.error("Error sending Web Cashier order notifications: " + e.getMessage() + " Order: " + order, e);
            }
        }, ("web-cashier-receipt-email-" + System.currentTimeMillis()));
        // As a daemon thread it does not keep the JVM alive, so a send still running at shutdown
        // is dropped.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Returns the length of the longest string, or 0 for an empty list; used to size the table
     * columns.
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
     * Builds a plain-text item table in two passes. The first pass renders every quantity, name
     * and cost to measure the column widths. The second pass prints each row with the quantity
     * right-aligned, the name left-aligned and the cost right-aligned. A total row comes last.
     */
    private String getFormattedDetails(List<WebCashierOrderDetail> details, Locale locale) {
        StringBuilder orderDetails = new StringBuilder();

        List<String> itemNames = new ArrayList<>();
        List<String> itemCosts = new ArrayList<>();
        List<String> itemQuantities = new ArrayList<>();

        // The total is the sum of the detail subtotals and does not read the order's usage cost.
        double totalCost = 0.0;

        for (WebCashierOrderDetail detail : details) {
            itemNames.add(detail.getItemName() + " @ " + _creditUtilities.formatCost(detail.getItemCost(), locale));
            itemCosts.add(_creditUtilities.formatCost(detail.getSubTotal(), locale));
            itemQuantities.add(Formatter.formatInteger(detail.getQuantity(), locale) + " x");

            totalCost += detail.getSubTotal();
        }

        int maxItemNameLength = findMaxLength(itemNames);
        // Cost and quantity columns get two extra spaces: if the widest cost string is 6
        // characters, that column is 8 wide.
        int maxItemCostLength = findMaxLength(itemCosts) + 2;
        int maxItemQuantityLength = findMaxLength(itemQuantities) + 2;

        orderDetails.append("\n\n\t");
        for (WebCashierOrderDetail detail : details) {

            // With quantity width 5, name width 10 and cost width 8, the pattern becomes "%1$5s
            // %2$-10s %3$8s".
            orderDetails.append(String.format("%1$" + maxItemQuantityLength + "s %2$-" + maxItemNameLength + "s %3$" + maxItemCostLength + "s",
                    Formatter.formatInteger(detail.getQuantity(), locale) + " x",
                    detail.getItemName() + " @" + _creditUtilities.formatCost(detail.getItemCost(), locale),
                    _creditUtilities.formatCost(detail.getSubTotal(), locale)));

            orderDetails.append("\n\t");
        }

        // The label spans the quantity column, one space and the name column, so the total cost
        // lines up under the item costs: widths 5 and 10 give 16.
        int maxTotalLength = maxItemQuantityLength + maxItemNameLength + 1;
        orderDetails.append(String.format("%1$" + maxTotalLength + "s %2$" + maxItemCostLength + "s",
                Messages.getString(getClass(), "WebCashierManager.total"), _creditUtilities.formatCost(totalCost, locale)));

        return orderDetails.toString();
    }

    @Override
    public List<WebCashierOrder> getWebCashierOrders(WebCashierFilter filter, @Nullable String sortField, boolean sortDescending, int startIndex, int maxResults) {
        return _webCashierOrderDAO.getWebCashierOrders(filter, sortField, sortDescending, startIndex, maxResults);
    }

    @Override
    public int countOrders(WebCashierFilter filter) {
        return _webCashierOrderDAO.count(filter);
    }

    /**
     * A shared account shows its display name. A user account shows the user name, followed by the
     * account type name in parentheses when multiple personal accounts are enabled. Any other
     * account type yields an empty string.
     */
    @Override
    public String getChargeToAccountForPurchaseReceipt(WebCashierOrder order) {
        String chargeTo = "";
        Account account = order.getAssociatedWithAccount();
        AccountTypeEnum type = order.getAssociatedWithAccount().getAccountType();
        if (type.isSharedAccount()) {
            chargeTo = account.getDisplayName();
        } else if (type.isUserAccount()) {
            if (_accountManager.isMultiplePersonalAccountsEnabled()) {
                chargeTo = order.getUsedByUser().getUserName() + " (" + _accountManager.getUserAccountName(account.getAccountType()) + ")";
            } else {
                chargeTo = order.getUsedByUser().getUserName();
            }
        }
        return chargeTo;
    }

    @Override
    public List<WebCashierItem> getWebCashierItems(@Nullable String sortField, boolean sortDescending, int startIndex, int maxResults) {
        return _webCashierItemDAO.getWebCashierItems(sortField, sortDescending, startIndex, maxResults);
    }

    /**
     * Returns raw DAO rows; the meaning of each array position is set by the DAO query.
     */
    @Override
    public List<Object[]> getWebCashierItemTypeSummary(WebCashierFilter filter, String sortField,
                                                       boolean sortDescending, int startIndex, int maxResults) {
        return _webCashierOrderDAO.getWebCashierItemTypeSummary(filter, sortField, sortDescending, startIndex, maxResults);
    }

    @Override
    public List<Object[]> getWebCashierPurchasesDetails(WebCashierFilter filter, String sortField,
                                                        boolean sortDescending, int startIndex, int maxResults) {
        return _webCashierOrderDAO.getWebCashierPurchaseOrderDetails(filter, sortField, sortDescending, startIndex, maxResults);
    }

    @Override
    public WebCashierOrder getWebCashierOrderById(long orderId) {
        return _webCashierOrderDAO.findById(orderId);
    }

    /**
     * Zero cost is allowed and a blank name is rejected. These checks run before taking the lock.
     */
    @Override
    public void addNewWebCashierItem(String itemName, double cost) {
        Preconditions.checkArgument(cost >= 0, "Cost cannot be less than 0");
        Preconditions.checkArgument(StringUtils.isNotBlank(itemName), "Item name cannot be blank");

        // The uniqueness check and the save share one lock, so two concurrent adds of the same
        // name on this instance cannot both pass the check. A duplicate fails with an
        // IllegalStateException.
        synchronized (this) {
            Preconditions.checkState(getWebCashierItemByName(itemName) == null, "Item '" + itemName + "' is not unique");
            WebCashierItem item = new WebCashierItem(itemName, cost);
            _webCashierItemDAO.save(item);
        }
    }

    /**
     * An unknown name throws IllegalArgumentException instead of being ignored.
     */
    @Override
    public void deleteWebCashierItem(String itemName) {
        // We physically delete the item here.
        WebCashierItem item = getWebCashierItemByName(itemName);
        if (item == null) {
            throw new IllegalArgumentException("Item: " + itemName + " does not exist.");
        }
        _webCashierItemDAO.delete(item);
    }

    @Override
    public List<WebCashierItem> getWebCashierItems() {
        return _webCashierItemDAO.getAllWebCashierItems();
    }

    @Override
    public WebCashierItem getWebCashierItemByName(String itemName) {
        return _webCashierItemDAO.getWebCashierItemByName(itemName);
    }

    @Override
    public WebCashierItem getWebCashierItemById(long id) {
        return _webCashierItemDAO.findById(id);
    }

    @Override
    public boolean isWebCashierEnabled() {
        return _configManager.getBoolean("web-cashier.enable");
    }

    /**
     * Splits the comma-separated config value and strips spaces from each entry, so " Cash, Card "
     * gives [Cash, Card]. A blank value gives an empty list. Empty entries between commas stay as
     * empty strings, while trailing ones are dropped by split.
     */
    @Override
    public List<String> getWebCashierPaymentMethods() {
        String s = _configManager.getString("web-cashier.payment-methods");
        if (StringUtils.isBlank(s)) {
            return Collections.emptyList();
        }
        return Lists.newArrayList(StringUtils.stripAll(s.split(",")));
    }

    /**
     * Setter injection; this and the following setters must all run before the manager is used.
     */
    public void setAccountManager(AccountManager accountManager) {
        _accountManager = accountManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        _configManager = configManager;
    }

    public void setJobEventManager(JobEventManager jobEventManager) {
        _jobEventManager = jobEventManager;
    }

    public void setMailManager(MailManager mailManager) {
        _mailManager = mailManager;
    }

    public void setWebCashierItemDAO(WebCashierItemDAO webCashierItemDAO) {
        _webCashierItemDAO = webCashierItemDAO;
    }

    public void setWebCashierOrderDAO(WebCashierOrderDAO webCashierOrderDAO) {
        _webCashierOrderDAO = webCashierOrderDAO;
    }

    public void setCreditUtilities(CreditUtilities creditUtilities) {
        _creditUtilities = creditUtilities;
    }

    public void setTransactionHelper(TransactionHelper transactionHelper) {
        _transactionHelper = transactionHelper;
    }

    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        _applicationLogManager = applicationLogManager;
    }
}
