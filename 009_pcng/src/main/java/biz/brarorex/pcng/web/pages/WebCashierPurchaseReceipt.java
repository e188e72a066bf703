/*
 * Shows the receipt for one web cashier purchase order, using the order id and calling page name
 * that leavePage stores as page properties. pageValidate sends the user to WebCashierDeposit when
 * the feature is off. pageBeginRender then loads the order by id. The stored page name decides
 * whether the success text and blank-email warning appear, and where formSubmit returns.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.WebCashierOrder;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.WebCashierManager;
import biz.brarorex.pcng.web.util.WebUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

public abstract class WebCashierPurchaseReceipt extends BasePaperCutPage implements PageRenderListener {

    private static final Log logger = LogFactory.getLog(WebCashierPurchaseReceipt.class);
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

    /**
     * Builds an absolute URL from the current request's scheme, host and port, always writing the
     * port even when it is the default. It targets WebCashierPurchaseReceiptFrame, and order 42
     * ends it with &order-id=42, which the frame parses back into a long.
     */
    public String getReceiptDetailsURL() {
        HttpServletRequest r = getRequestCycle().getRequestContext().getRequest();
        StringBuilder sb = new StringBuilder();
        sb.append(r.getScheme());
        sb.append("://");
        sb.append(r.getServerName());
        sb.append(":");
        sb.append(r.getServerPort());
        sb.append("/app?service=external/");
        sb.append(WebCashierPurchaseReceiptFrame.PAGE_NAME);
        sb.append("&order-id=");
        sb.append(getOrderId());
        return sb.toString();
    }

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessWebCashierPurchaseSection);
    }

    /**
     * Reloads the order on every render from the id set by leavePage. A missing id logs an error,
     * queues an error message and redirects to WebCashierPurchase.
     */
    public void pageBeginRender(PageEvent event) {
        WebCashierOrder order = getWebCashierManager().getWebCashierOrderById(getOrderId());

        if (order == null) {
            logger.error("No Web Cashier order found with id: " + getOrderId());
            addErrorMessage("No Web Cashier order found with id: " + getOrderId());
            WebUtils.redirectToPage(event.getRequestCycle(), "WebCashierPurchase");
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

    public String getTransactionSuccessfulMessage() {
        String message = getMessages().getMessage("transaction-successful");
        // The receipt-sent sentence, carrying the user's email address, is appended after a space
        // only when mail is configured, web-cashier.auto-email-receipt-users is true and the
        // user's address is not blank.
        if (getMailManager().isMailConfigured() && getConfigManager().getBoolean("web-cashier.auto-email-receipt-users")
                && StringUtils.isNotBlank(getNotificationManager().getUserEmailAddress(getOrder().getUsedByUser()))) {
            message = message + " ";
            message = message + format("receipt-sent", 
                    getNotificationManager().getUserEmailAddress(getOrder().getUsedByUser()));    
        }
        return message;
    }

    public boolean isDisplayBlankEmailAddressWarningMessage() {
        // Covers the opposite email case: the address is blank while mail and automatic receipts
        // are on. It applies only when the user arrived from WebCashierPurchase, so fromPageName
        // must be set.
        return StringUtils.isBlank(getNotificationManager().getUserEmailAddress(getOrder().getUsedByUser()))
                    && getMailManager().isMailConfigured()
                        && getConfigManager().getBoolean("web-cashier.auto-email-receipt-users")
                        && getFromPageName().equals("WebCashierPurchase");
    }

    public Boolean isEnableWebCashier() {
        return getWebCashierManager().isWebCashierEnabled();
    }

    /**
     * Both values are stored before redirecting so the render and a later returnToCallingPage see
     * them. WebCashierTransactions passes its own page name here.
     */
    public void leavePage(long orderId, String fromPageName) {
        setFromPageName(fromPageName);
        setOrderId(orderId);

        WebUtils.redirectToPage(getRequestCycle().getPage("WebCashierPurchaseReceipt"));        
    }

    public boolean showTransactionSuccessfulMessage() {
        // Shown only right after a purchase, not when the receipt is opened from the transactions
        // list.
        return getFromPageName().equals("WebCashierPurchase");
    }

    public void formSubmit(IRequestCycle cycle) {
        returnToCallingPage();
    }

    private void returnToCallingPage() {
        // A blank calling page name falls back to WebCashierPurchase.
        if (StringUtils.isBlank(getFromPageName())) {
            getRequestCycle().activate("WebCashierPurchase");
        } else {
            getRequestCycle().activate(getFromPageName());
        }
    }

}
