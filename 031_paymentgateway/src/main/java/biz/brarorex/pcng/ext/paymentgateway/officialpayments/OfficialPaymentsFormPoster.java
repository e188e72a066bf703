package biz.brarorex.pcng.ext.paymentgateway.officialpayments;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.UserManager;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

/**
 * Form poster page that posts to the payment processing service.
 */
public abstract class OfficialPaymentsFormPoster extends BaseOfficialPaymentsPage implements PageRenderListener {

    private static final Log logger = LogFactory.getLog(OfficialPaymentsFormPoster.class);

    @Override
    @CheckForNull
    public abstract User getUser();

    @Override
    public abstract void setUser(User user);

    @Override
    public abstract Double getAmount();

    @Override
    public abstract void setAmount(Double amount);

    /**
     * Our unique identifier for the order.
     */
    public abstract String getOrderId();

    /**
     * Sets our unique identifier for the order. This becomes the "payment identifier"
     * in the request to the payment processor.
     */
    public abstract void setOrderId(String paymentIdentifier);

    /**
     * The payment processor's product identifier, used to identify the customer
     * order/account.
     */
    public abstract String getProductId();

    public abstract void setProductId(String productId);

    /**
     * URL that submits order details to the payment processor.
     */
    public abstract String getSubmitUrl();

    public abstract void setSubmitUrl(String submitUrl);

    /**
     * URL that runs on PaperCut NG behind the scenes to complete payments.
     */
    public abstract String getPostbackUrl();

    public abstract void setPostbackUrl(String postbackUrl);


    public abstract NotificationManager getNotificationManager();

    @Override
    public abstract UserManager getUserManager();

    @Override
    public void pageBeginRender(PageEvent event) {
    }

    /**
     * Activates this page.
     * 
     * @param user the user to load the credits up for
     * @param amountRequested the amount in the payment-gateway configured currency
     */
    public void activate(IRequestCycle cycle,
        OfficialPaymentsConfig config, User user, double amountRequested) {

        // set the target url
        setProductId(config.getProductId());
        setSubmitUrl(config.getSubmitUrl());
        setUser(user);
        setAmount(amountRequested);

        // Generate an order and cache the required information
        String orderId = getPaymentGatewayPlugin().createNewOrder(user, amountRequested);
        if (orderId == null) {
            // Some error occurred prior to redirecting the user, so just return here.
            logger.error("Failed to create a new order for user: " + user);
            return;
        }
        setOrderId(orderId);

        if (StringUtils.isBlank(config.getSharedSecret())) {
            // Only set the pingback URL if we're not using a shared secret
            setPostbackUrl(config.getPostbackUrl() 
                + OfficialPaymentsPlugin.POSTBACK_URL_PATH + "?order-id=" + getOrderId());
        }
        
        logger.debug("Created order " + orderId + " for user " + user.getUserName()
            + ". Redirecting user to Official Payments.");

        // activate the payments page
        cycle.activate(this);
    }
    
    /**
     * @return The URL that the user's browser should be returned to upon completion of a
     *          successful payment request. Please be aware that we can't rely on this
     *          URL being requested.
     */
    public String getReturnUrl() {
        HttpServletRequest request = getRequestCycle().getRequestContext().getRequest();
        
        Map<String, String> args = new HashMap<String, String>();
        args.put("order-id", getOrderId());
        args.put("status", "check");
        
        return ReturnUrlBuilder.withInternalPage(
            request, ExtnOfficialPayments.class, args);
    }

    /**
     * @return The cancel URL that the user's browser should be returned to in the case of a payment
     *          abort/cancellation. This URL may not be requested if the user's browser crashes
     *          or some other party failure occurs in transit.
     */
    public String getCancelUrl() {
        HttpServletRequest request = getRequestCycle().getRequestContext().getRequest();
        
        Map<String, String> args = new HashMap<String, String>();
        args.put("order-id", getOrderId());
        args.put("status", "cancel");
        
        return ReturnUrlBuilder.withInternalPage(
            request, ExtnOfficialPayments.class, args);
    }
    
    public String getErrorUrl() {
        
        HttpServletRequest request = getRequestCycle().getRequestContext().getRequest();
       
        Map<String, String> args = new HashMap<String, String>();
        args.put("order-id", getOrderId());
        args.put("status", "check");
               
        return ReturnUrlBuilder.withInternalPage(
            request, ExtnOfficialPayments.class, args);
        
    }
    
    public String getUserEmail() {
        return StringUtils.trimToEmpty(getNotificationManager().getUserEmailAddress(getUser()));
    }

}
