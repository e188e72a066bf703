/*
 * Shows the confirmation page after a web cashier deposit, with the order's details rendered
 * inside a separate frame page. The calling page uses leavePage to store the new order id and its
 * own page name, then redirects here. pageValidate sends the request to the deposit page when the
 * feature is disabled, and pageBeginRender loads the order for the stored id. The message getters
 * read that loaded order and the mail settings. On submit, the user is sent back to the stored
 * calling page.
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

public abstract class WebCashierDepositReceipt extends BasePaperCutPage implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(WebCashierDepositReceipt.class);

    public static final String PAGE_NAME = "WebCashierDepositReceipt";

    public abstract void setOrderId(long id);

    public abstract long getOrderId();

    public abstract void setFromPageName(String fromPageName);

    public abstract String getFromPageName();

    public abstract void setOrder(WebCashierOrder order);

    public abstract WebCashierOrder getOrder();

    public abstract MailManager getMailManager();

    public abstract NotificationManager getNotificationManager();

    public abstract WebCashierManager getWebCashierManager();

    /**
     * Builds a relative URL for the frame page's external service, carrying the order id in the
     * order-id parameter that the frame's activateExternalPage parses; id 42 gives
     * "/app?service=external/WebCashierDepositReceiptFrame&order-id=42".
     */
    public String getReceiptDetailsURL() {
        getRequestCycle().getRequestContext().getRequest();

        StringBuilder sb = new StringBuilder();

        sb.append("/app?service=external/");
        sb.append(WebCashierDepositReceiptFrame.PAGE_NAME);
        sb.append("&order-id=");
        sb.append(getOrderId());

        return sb.toString();
    }

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessWebCashierDepositSection);
    }

    /**
     * Loads the order for the id stored by leavePage before rendering; when no order exists it
     * logs, queues an error message and redirects to the deposit page.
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
     * Runs the base page validation first, then redirects to the deposit page if the web cashier
     * feature is switched off.
     */
    @Override
    public void pageValidate(PageEvent event) {
        super.pageValidate(event);
        if (!isEnableWebCashier()) {
            logger.info("Attempt to access Web Cashier page when feature is disabled.");
            WebUtils.redirectToPage(event.getRequestCycle(), "WebCashierDeposit");
        }
    }

    /**
     * Appends the "receipt-sent" text with the user's e-mail address only when mail is configured,
     * the auto-email setting is on and the address is non-blank; otherwise only the success text
     * is returned.
     */
    public String getTransactionSuccessfulMessage() {
        String message = getMessages().getMessage("transaction-successful");
        if (getMailManager().isMailConfigured() && getConfigManager().getBoolean("web-cashier.auto-email-receipt-users")) {
            if (StringUtils
                    .isNotBlank(NotificationUtils.getUserEmailAddress(getConfigManager(), getOrder().getUsedByUser()))) {
                message += " ";
                message += format("receipt-sent",
                        NotificationUtils.getUserEmailAddress(getConfigManager(), getOrder().getUsedByUser()));
            }
        }
        return message;
    }

    /**
     * True only when receipts would be auto-emailed but the user has no address, and the visit
     * came from the deposit page; fromPageName must already be set, normally by leavePage.
     */
    public boolean isDisplayBlankEmailAddressWarningMessage() {
        return StringUtils.isBlank(NotificationUtils.getUserEmailAddress(getConfigManager(), getOrder().getUsedByUser())) &&
                getMailManager().isMailConfigured() && getConfigManager().getBoolean("web-cashier.auto-email-receipt-users") &&
                getFromPageName().equals("WebCashierDeposit");

    }

    public String getBlankEmailWarningMessage() {
        return format("email-blank", getOrder().getUsedByUser().getUserName());
    }

    public Boolean isEnableWebCashier() {
        return getWebCashierManager().isWebCashierEnabled();
    }

    /**
     * Stores the order id and calling page name as page properties before redirecting, so
     * pageBeginRender and returnToCallingPage can use them on the next request.
     */
    public void leavePage(long cashierOrderId, String fromPageName) {
        setFromPageName(fromPageName);
        setOrderId(cashierOrderId);
        WebUtils.redirectToPage(getRequestCycle().getPage(PAGE_NAME));
    }

    /**
     * The success text is shown only when the receipt was reached from the deposit page.
     */
    public boolean showTransactionSuccessfulMessage() {
        return getFromPageName().equals("WebCashierDeposit");
    }

    public void formSubmit(IRequestCycle cycle) {
        returnToCallingPage();
    }

    /**
     * A blank or null stored page name falls back to the deposit page.
     */
    private void returnToCallingPage() {
        // Return to the page that called this one.
        if (StringUtils.isBlank(getFromPageName())) {
            getRequestCycle().activate("WebCashierDeposit");
        } else {
            getRequestCycle().activate(getFromPageName());
        }
    }
}
