/*
 * Renders the printable detail view of one web cashier purchase order, reached by an external
 * request whose order-id parameter names the order. activateExternalPage parses that id,
 * pageValidate redirects when the feature is off, and pageBeginRender loads and stores the order.
 * Every getter then reads from the stored order to fill the receipt fields.
 */
package biz.brarorex.pcng.web.pages;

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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

public abstract class WebCashierPurchaseReceiptFrame extends BasePaperCutPage implements PageRenderListener, IExternalPage {

    private static final Log logger = LogFactory.getLog(WebCashierPurchaseReceiptFrame.class);
    public static final String PAGE_NAME = WebCashierPurchaseReceiptFrame.class.getSimpleName();

    public abstract WebCashierManager getWebCashierManager();

    public abstract AccountManager getAccountManager();

    public abstract void setOrderId(long orderId);

    public abstract long getOrderId();

    public abstract void setOrder(WebCashierOrder order);
    public abstract WebCashierOrder getOrder();

    /**
     * Precondition: the request carries order-id as a decimal long. Long.parseLong throws
     * NumberFormatException for a missing or non-numeric value.
     */
    public void activateExternalPage(Object[] arguments, IRequestCycle cycle) {
        HttpServletRequest r = cycle.getRequestContext().getRequest();
        String orderId = r.getParameter("order-id");
        setOrderId(Long.parseLong(orderId));
    }

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessWebCashierPurchaseSection);
    }

    /**
     * A missing order logs, queues an error message and redirects to WebCashierDeposit, where the
     * receipt page uses WebCashierPurchase instead.
     */
    public void pageBeginRender(PageEvent event) {
        WebCashierOrder order = getWebCashierManager().getWebCashierOrderById(getOrderId());

        if (order == null) {
            logger.error("No Web Cashier order found with id: " + getOrderId());
            addErrorMessage("No Web Cashier order found with id: " + getOrderId());
            WebUtils.redirectToPage(event.getRequestCycle(), "WebCashierDeposit");
        }

        setOrder(order);
    }

    @Override
    public void pageValidate(PageEvent event) {
        super.pageValidate(event);
        // only if web cashier is enabled
        if (!isEnableWebCashier()) {
            logger.info("Attempt to access Web Cashier page when feature is disabled.");
            throw new PageRedirectException("WebCashierDeposit");
        }
    }

    public String getReceiptNumber() {
        return getOrder().getReceiptNumber();
    }

    public String getUserDisplayName() {
        // Shows the user name alone, or with the full name in brackets when that is not blank.
        // Name N with full name F gives "N (F)".
        String displayName = getOrder().getUsedByUser().getUserName();
        String fullName = getOrder().getUsedByUser().getFullName();
        if (StringUtils.isNotBlank(fullName)) {
            displayName = displayName + " (" + fullName + ")";
        }
        return displayName;
    }

    public String getAmount() {
        // The usage cost is negated before formatting in the page locale, so a cost of -12.50 is
        // shown as 12.50.
        return getCreditUtilities().formatBalance(-getOrder().getUsageCost(), getLocale());
    }

    public String getComment() {
        return getOrder().getComment();
    }

    public String getChargeTo() {
        // The charged-account label is worked out by WebCashierManager from the whole order.
        return getWebCashierManager().getChargeToAccountForPurchaseReceipt(getOrder());
    }

    public List<WebCashierOrderDetail> getDetails() {
        return getOrder().getDetails();
    }

    public double getTotal() {
        // Sums the detail subtotals afresh on each call. Subtotals 2.00 and 3.50 total 5.50, and
        // an empty detail list gives 0.
        double total = 0;
        for (WebCashierOrderDetail detail : getDetails()) {
            total += detail.getSubTotal();
        }
        return total;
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
        // Header text is read from the web-cashier.purchase-receipt-header config value on each
        // call.
        return getConfigManager().getString("web-cashier.purchase-receipt-header");
    }

}
