/*
 * Renders the details of one web cashier order inside the receipt frame, which is reached through
 * the external service URL built by the receipt page. activateExternalPage parses the order-id
 * request parameter into the orderId property, pageValidate checks that the feature is enabled,
 * and pageBeginRender loads the matching order. The getters then read fields of that loaded order
 * for the template. The current balance comes from the account transaction log linked to the
 * order.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.AccountTransactionFilter;
import biz.brarorex.pcng.domain.AccountTransactionLog;
import biz.brarorex.pcng.domain.WebCashierOrder;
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

public abstract class WebCashierDepositReceiptFrame extends BasePaperCutPage implements PageRenderListener, IExternalPage {
    
    private static final Logger logger = LoggerFactory.getLogger(WebCashierDepositReceiptFrame.class);

    public static final String PAGE_NAME = WebCashierDepositReceiptFrame.class.getSimpleName();

    public abstract WebCashierManager getWebCashierManager();

    public abstract AccountManager getAccountManager();

    public abstract void setOrderId(long id);

    public abstract long getOrderId();

    public abstract void setOrder(WebCashierOrder order);

    public abstract WebCashierOrder getOrder();

    /**
     * Takes the id only from the order-id request parameter and ignores the positional parameters;
     * Long.parseLong throws NumberFormatException when the value is missing or not numeric.
     */
    public void activateExternalPage(Object[] parameters, IRequestCycle cycle) {
        HttpServletRequest request = cycle.getRequestContext().getRequest();
        String orderId = request.getParameter("order-id");
        setOrderId(Long.parseLong(orderId));
    }

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessWebCashierDepositSection);
    }

    /**
     * Loads the order for the parsed id; when none exists it logs, queues an error and redirects
     * to the deposit page.
     */
    public void pageBeginRender(PageEvent event) {
        WebCashierOrder order = getWebCashierManager().getWebCashierOrderById(getOrderId());
        if (order == null) {
            logger.error("No Web Cashier order found with id: {}", getOrderId());
            addErrorMessage("No Web Cashier order found with id: " + getOrderId());
            WebUtils.redirectToPage(event.getRequestCycle(), "WebCashierDeposit");
        }
        setOrder(order);
    }

    /**
     * Base validation runs first; a disabled web cashier feature redirects to the deposit page.
     */
    @Override
    public void pageValidate(PageEvent event) {
        super.pageValidate(event);
        if (!isEnableWebCashier()) {
            logger.info("Attempt to access Web Cashier page when feature is disabled.");
            WebUtils.redirectToPage(event.getRequestCycle(), "WebCashierDeposit");
        }
    }

    public String getReceiptNumber() {
        return getOrder().getReceiptNumber();
    }

    /**
     * Appends the full name in parentheses when it is not blank, so "jsmith" with full name "Jane
     * Smith" becomes "jsmith (Jane Smith)", and "jsmith" alone otherwise.
     */
    public String getUserDisplayName() {
        String displayName = getOrder().getUsedByUser().getUserName();
        String fullName = getOrder().getUsedByUser().getFullName();
        if (StringUtils.isNotBlank(fullName)) {
            displayName += " (" + fullName + ")";
        }
        return displayName;
    }

    /**
     * Filters account transactions by this order's id and formats the balance recorded on the
     * first returned entry; returns null when no entry is found.
     */
    public String getCurrentBalance() {
        AccountTransactionFilter filter = new AccountTransactionFilter();
        filter.setWebcashierOrderId(getOrder().getId());
        List<AccountTransactionLog> webCashierLogs = getAccountManager().getTransactions(filter, -1, 1, null, false);
        if (webCashierLogs != null && !webCashierLogs.isEmpty()) {
            return getCreditUtilities().formatBalance(webCashierLogs.get(0).getBalance(), getLocale());
        }
        return null;
    }

    /**
     * Negates the order's usage cost before formatting, so a usage cost of -10 is shown as an
     * amount of 10.
     */
    public String getAmount() {
        return getCreditUtilities().formatBalance(-getOrder().getUsageCost(), getLocale());
    }

    public String getPaymentMethod() {
        return getOrder().getPaymentType();
    }

    /**
     * Lets the template show the payment method row only when the order has a payment type.
     */
    public boolean paymentMethodExist() {
        return getOrder().getPaymentType() != null;
    }

    public String getComment() {
        return getOrder().getComment();
    }

    /**
     * Blank covers null, empty and whitespace-only comments.
     */
    public Boolean isCommentEmpty() {
        return StringUtils.isBlank(getComment());
    }

    public String getTransactedBy() {
        return getOrder().getTransactedBy();
    }

    /**
     * Formats the order's usage date with the page's date-time formatting.
     */
    public String getDate() {
        return formatDateTime(getOrder().getUsageDate());
    }

    public Boolean isEnableWebCashier() {
        return getWebCashierManager().isWebCashierEnabled();
    }

    /**
     * Header text comes from the "web-cashier.deposit-receipt-header" config setting.
     */
    public String getDepositReceiptHeader() {
        return getConfigManager().getString("web-cashier.deposit-receipt-header");
    }
}
