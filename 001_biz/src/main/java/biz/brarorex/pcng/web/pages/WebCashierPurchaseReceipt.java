/*
 * Shows the receipt for one web cashier order, chosen by order ID, and returns the user to the
 * page they came from. `leavePage` sets the order ID and origin page name, then redirects to this
 * page. `pageBeginRender` loads the order by that ID, and a missing order adds an error and
 * redirects to the purchase page. The success, emailed-receipt and blank-email-warning messages
 * depend on whether the user came from the purchase page, whether mail is configured, the
 * auto-email setting and the user's email address. Submitting goes back to the origin page, or to
 * the purchase page when no origin was recorded.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.WebCashierOrder;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.WebCashierManager;
import biz.brarorex.pcng.web.util.WebUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WebCashierPurchaseReceipt extends BasePaperCutPage implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(WebCashierPurchaseReceipt.class);

    public static final String PAGE_NAME = "WebCashierPurchaseReceipt";

    public abstract void setOrderId(long orderId);
    public abstract long getOrderId();

    public abstract void setFromPageName(String fromPageName);
    public abstract String getFromPageName();

    public abstract void setOrder(WebCashierOrder order);
    public abstract WebCashierOrder getOrder();

    public abstract MailManager getMailManager();
    public abstract NotificationManager getNotificationManager();
    public abstract WebCashierManager getWebCashierManager();

    public String getReceiptDetailsURL() {
        getRequestCycle().getRequestContext().getRequest();
        // Builds a link to the receipt frame page through the external service, passing the order
        // ID as the order-id query parameter.
        return "/app?service=external/" + WebCashierPurchaseReceiptFrame.PAGE_NAME + "&order-id=" + getOrderId();
    }

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessWebCashierPurchaseSection);
    }

    @Override
    public void pageBeginRender(PageEvent event) {
        WebCashierOrder order = getWebCashierManager().getWebCashierOrderById(getOrderId());
        // A missing order adds an error and redirects to the purchase page.
        if (order == null) {
            logger.error("No Web Cashier order found with id: {}", getOrderId());
            addErrorMessage("No Web Cashier order found with id: " + getOrderId());
            WebUtils.redirectToPage(event.getRequestCycle(), "WebCashierPurchase");
        }
        setOrder(order);
    }

    @Override
    public void pageValidate(PageEvent event) {
        // Base-class validation runs before the feature check.
        super.pageValidate(event);
        if (!isEnableWebCashier()) {
            logger.info("Attempt to access Web Cashier page when feature is disabled.");
            WebUtils.redirectToPage(event.getRequestCycle(), "WebCashierPurchase");
        }
    }

    public String getTransactionSuccessfulMessage() {
        String message = getMessages().getMessage("transaction-successful");
        // The receipt-sent text is appended only when mail is configured, auto-email is on, and
        // the user has a non-blank email address, which is looked up twice.
        if (getMailManager().isMailConfigured() && getConfigManager().getBoolean("web-cashier.auto-email-receipt-users")) {
            if(StringUtils.isNotBlank(NotificationUtils.getUserEmailAddress(getConfigManager(), getOrder().getUsedByUser()))) {
                message = message + " ";
                message += format("receipt-sent", NotificationUtils.getUserEmailAddress(getConfigManager(), getOrder().getUsedByUser()));
            }
        }
        return message;
    }

    @SuppressWarnings("java:S2589")
    public boolean isDisplayBlankEmailAddressWarningMessage() {
        // True only when all four conditions hold. The last one limits the warning to arrivals
        // straight from the purchase page.
        return StringUtils.isBlank(NotificationUtils.getUserEmailAddress(getConfigManager(), getOrder().getUsedByUser())) &&
            getMailManager().isMailConfigured() &&
            getConfigManager().getBoolean("web-cashier.auto-email-receipt-users") &&
            "WebCashierPurchase".equals(getFromPageName());
    }

    public Boolean isEnableWebCashier() {
        return getWebCashierManager().isWebCashierEnabled();
    }

    public void leavePage(long orderId, String fromPageName) {
        // The origin page and order ID are set on this page instance before the redirect.
        setFromPageName(fromPageName);
        setOrderId(orderId);
        WebUtils.redirectToPage(getRequestCycle().getPage(WebCashierPurchaseReceipt.PAGE_NAME));
    }

    public boolean showTransactionSuccessfulMessage() {
        return "WebCashierPurchase".equals(getFromPageName());
    }

    @SuppressWarnings("squid:S1172") // Method arguments should not go unused
    public void formSubmit(IRequestCycle cycle) {
        returnToCallingPage();
    }

    private void returnToCallingPage() {
        // A blank or null origin page falls back to the purchase page.
        if (StringUtils.isBlank(getFromPageName())) {
            getRequestCycle().activate("WebCashierPurchase");
        } else {
            getRequestCycle().activate(getFromPageName());
        }
    }
}
