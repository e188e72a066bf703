/*
 * Runs a two-stage PayPal top-up page: the user picks an amount, formSubmit validates it and hands
 * a new order to the embedded checkout page, and the return from PayPal lands in
 * activateExternalPage, which shows a receipt only for a verified order. The abstract
 * payment-stage and order-ID properties carry state between these steps and choose what the
 * template renders. pageBeginRender fills in missing defaults and adds warnings before each
 * render. The plugin is fetched from the PluginManager on every access rather than held in a
 * field.
 */
package biz.brarorex.pcng.ext.paymentgateway.paypal.advancedCheckout;

import biz.brarorex.pcng.ext.paymentgateway.BasePaymentGatewayPlugin;
import biz.brarorex.pcng.ext.paymentgateway.CreditCardGatewayPlugin;
import biz.brarorex.pcng.ext.paymentgateway.GatewayConfig;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.ext.paymentgateway.pages.BasePaymentGatewayPage;
import biz.brarorex.pcng.plugin.PluginManager;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hc.core5.http.URIScheme;
import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExtnPayPalAdvancedCheckout extends BasePaymentGatewayPage implements PageRenderListener, IExternalPage {

    private static final Logger logger = LoggerFactory.getLogger(ExtnPayPalAdvancedCheckout.class);

    /**
     * Every path other than a verified completion leaves the page at SELECT_AMOUNT, so
     * SHOW_RECEIPT is reached only from the success branch of activateExternalPage.
     */
    public enum PaymentStage {
        SELECT_AMOUNT,
        SHOW_RECEIPT,
    }
    
    /**
     * Expected values of the "result" request parameter on return from PayPal; any other value,
     * including a missing one, is reported as an unknown status.
     */
    private static final String PAYMENT_STATUS_COMPLETE = "complete";
    private static final String PAYMENT_STATUS_CANCEL = "cancel";
    
    public abstract void setPaymentStage(PaymentStage paymentStage);

    public abstract PaymentStage getPaymentStage();

    public abstract String getOrderID();

    public abstract void setOrderID(String orderId);

    public boolean isShowingReceipt() {
        return getPaymentStage() == PaymentStage.SHOW_RECEIPT;
    }

    public boolean isSelectAmount() {
        return getPaymentStage() == PaymentStage.SELECT_AMOUNT;
    }

    public String getSuccessMessage() {
        String msg = getPayPalAdvancedCheckoutPlugin().getSuccessMessage();
        // A blank or whitespace-only plugin message falls back to the localized "success-message"
        // text.
        return StringUtils.isNotBlank(msg) ? msg : getMessages().getMessage("success-message");
    }

    public BasePaymentGatewayPlugin getPlugin() {
        return getPayPalAdvancedCheckoutPlugin();
    }

    public void pageBeginRender(PageEvent event) {
        // Each default is set only when missing, so values set earlier in the same request, such
        // as the stage chosen by activateExternalPage, are kept.
        if (getUser() == null) {
            this.setUser(getUserManager().getUser(getPaperCutVisit().getUserName()));
        }

        // The HTTPS check only adds an error message; it does not stop the page from rendering.
        if (!getRequest().getScheme().equalsIgnoreCase(URIScheme.HTTPS.toString())) {
            addErrorMessage("An HTTPS login is required to use this payment gateway.");
        }

        if (getAmountsModel() == null) {
            this.setAmountsModel(createAmountsModel());
        }

        if (getPaymentStage() == null) {
            setPaymentStage(PaymentStage.SELECT_AMOUNT);
        }

        // Licence and configuration warnings are skipped while the form is rewinding, so they are
        // added only during the real render pass; getIsConfigured returns an error text, or null
        // when configured.
        if (!event.getRequestCycle().isRewinding()) {
            if (!getPayPalAdvancedCheckoutPlugin().isLicensed()) {
                addWarningMessage(GatewayUtils.getNotLicensedUserMessage());
                logger.error("PayPal Advanced Checkout is not licensed");
            }

            var configError = getPayPalAdvancedCheckoutPlugin().getIsConfigured();
            if (configError != null) {
                addWarningMessage(configError);
                logger.error(configError);
            }
        }
    }

    /**
     * User has submitted the payment form. Open the Advanced Checkout page with
     * the provided details
     *
     * @param cycle Tapestry request cycle
     */
    public void formSubmit(IRequestCycle cycle) {
        // Checks run in order (user, plugin state and group access, positive amount, allowed
        // list), and each failure returns before any order is created.
        if (getUser() == null) {
            logger.warn("PayPal checkout submission rejected: no user available");
            addErrorMessage(getGatewayConfig().getUserErrorMessage());
            return;
        }

        var plugin = getPayPalAdvancedCheckoutPlugin();
        if (!plugin.isPluginEnabled()
                || !plugin.isLicensed()
                || !plugin.isAccessibleByUser(getUser().getUserName())) {
            addErrorMessage(getGatewayConfig().getUserErrorMessage());
            logger.warn("User {} attempted to submit payment while plugin disabled/unlicensed or not in allowed groups",
                    GatewayConfig.sanitizeForLog(getUser().getUserName()));
            return;
        }

        var amount = getAmount();
        if (amount == null || amount <= 0) {
            addErrorMessage(getMessages().getMessage("select-amount"));
            return;
        }

        // A missing or empty list accepts any positive amount. With [10.0, 20.0], an amount of
        // 15.0 is rejected, and because contains uses Double equality the amount must match
        // exactly.
        List<Double> allowedAmounts = getGatewayConfig().getDoubleList(plugin.getConfigPrefix() + "allowed-amounts");
        if (allowedAmounts != null && !allowedAmounts.isEmpty() && !allowedAmounts.contains(amount)) {
            addErrorMessage(getMessages().getMessage("select-amount"));
            logger.warn("User {} attempted payment with unapproved amount: {}",
                    GatewayConfig.sanitizeForLog(getUser().getUserName()), amount);
            return;
        }

        var orderId = plugin.createNewOrder(this.getUser().getUserName(), amount);
        if (orderId == null) {
            addErrorMessage(getGatewayConfig().getUserErrorMessage());
            logger.debug("Failed to create internal order ID for user: {}", getUser().getUserName());
            return;
        }
        // The order ID is stored on the page before the hand-off so it matches the one the
        // embedded checkout receives.
        setOrderID(orderId);

        var embeddedCheckout = (PayPalAdvancedCheckoutEmbedded) cycle.getPage("PayPalAdvancedCheckoutEmbedded");
        embeddedCheckout.activate(cycle, getUser(), amount, orderId);
    }

    /**
     * Handle redirection from PayPal
     */
    public void activateExternalPage(Object[] arguments, IRequestCycle cycle) {

        HttpServletRequest req = getRequest();
        if (req == null) {
            logger.warn("Cannot process PayPal payment return without an HTTP request.");
            addErrorMessage(getGatewayConfig().getUserErrorMessage());
            setPaymentStage(PaymentStage.SELECT_AMOUNT);
            return;
        }
        String orderID = req.getParameter("order-id");
        String result = req.getParameter("result");

        if (PAYMENT_STATUS_COMPLETE.equals(result)) {
            // When the page's user property is unset, the username falls back to the visit's
            // username, so a signed-in user can still be matched to the order.
            String currentUsername = this.getUser() != null ? this.getUser().getUserName() : null;
            if (currentUsername == null && this.getPaperCutVisit() != null) {
                currentUsername = this.getPaperCutVisit().getUserName();
            }

            // A missing order-id parameter skips the lookup and fails the ownership check below;
            // usernames are compared ignoring case.
            CreditCardGatewayPlugin.CreditCardOrder order = (orderID != null) ? getPayPalAdvancedCheckoutPlugin().getOrderReadOnly(orderID) : null;

            if (order == null || currentUsername == null || !currentUsername.equalsIgnoreCase(order.getUsername())) {
                logger.warn("Order ownership mismatch or not found for order ID: {}", GatewayConfig.sanitizeForLog(orderID));
                addErrorMessage(getGatewayConfig().getUserErrorMessage());
                setPaymentStage(PaymentStage.SELECT_AMOUNT);
            } else {
                // The "complete" parameter alone never produces a receipt; the plugin must hold a
                // recorded response for this order that reports success.
                var response = getPayPalAdvancedCheckoutPlugin().getExistingOrderResponse(orderID);
                if (response != null && response.isSuccess()) {
                    // The message is HTML-escaped because it can come from plugin configuration
                    // rather than the localized messages.
                    addStatusMessage(StringEscapeUtils.escapeHtml(this.getSuccessMessage()));
                    setPaymentStage(PaymentStage.SHOW_RECEIPT);
                    setOrderID(orderID);
                } else {
                    addErrorMessage(getGatewayConfig().getUserErrorMessage());
                    // The log falls back to a fixed text so a missing response is told apart from
                    // a failed one.
                    String message = response != null ? response.getMessage() : "no recorded order response found";
                    logger.warn("Payment verification failed for order {}: {}", GatewayConfig.sanitizeForLog(orderID),
                            GatewayConfig.sanitizeForLog(message));
                    setPaymentStage(PaymentStage.SELECT_AMOUNT);
                }
            }
        } else if (PAYMENT_STATUS_CANCEL.equals(result)) {
            addWarningMessage(getMessages().getMessage("transaction-cancelled"));
            setPaymentStage(PaymentStage.SELECT_AMOUNT);
        } else {
            addWarningMessage(getMessages().getMessage("payment-status-unknown"));
            setPaymentStage(PaymentStage.SELECT_AMOUNT);
        }
    }

    public void redirectToSummaryPage(IRequestCycle cycle) {
        // Leaves this page for the user summary page, for example from the receipt view.
        cycle.activate("UserSummary");
    }

    protected PayPalAdvancedCheckoutPlugin getPayPalAdvancedCheckoutPlugin() {
        // Returns the plugin instance registered for this class; every plugin check on this page
        // goes through this lookup.
        return PluginManager.getInstance().getPluginByClass(PayPalAdvancedCheckoutPlugin.class);
    }

    /**
     * Name under which this page is registered, for use by other pages when they activate or link
     * to it.
     */
    public static final String PAGE_NAME = "ExtnPayPalAdvancedCheckout";
}
