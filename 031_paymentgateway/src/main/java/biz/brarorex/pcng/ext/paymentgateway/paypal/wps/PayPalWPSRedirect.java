/*
 * Backs a Tapestry page that sends a logged-in user's credit purchase to PayPal's hosted payment
 * form. activate stores the user and amount, asks the PayPal WPS plugin for a new order id and
 * then renders this page. The getters fill the form's fields at render time, each reading the
 * plugin's settings or the current request, and the plugin is looked up afresh on every call.
 * Rendering without a user sends the visitor to the ExtnPayPalWPS page instead.
 */
package biz.brarorex.pcng.ext.paymentgateway.paypal.wps;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;

import java.util.Locale;

import javax.annotation.CheckForNull;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

@SuppressWarnings("InstanceMethodNamingConvention")
public abstract class PayPalWPSRedirect extends BasePaperCutPage implements PageRenderListener {

    private static final Log logger = LogFactory.getLog(PayPalWPSRedirect.class);

    /**
     * Taken from the class's simple name, so renaming the class renames the page.
     */
    public static final String PAGE_NAME = PayPalWPSRedirect.class.getSimpleName();

    /**
     * Null until activate sets it; pageBeginRender relies on this to detect that the page was
     * reached without going through activate.
     */
    @CheckForNull
    public abstract User getUser();

    public abstract void setUser(final User user);

    /**
     * Tapestry implements these abstract accessors as page properties, so their values exist only
     * for the current request cycle.
     */
    public abstract double getAmount();

    public abstract void setAmount(final double amount);

    public abstract String getOrderId();

    public abstract void setOrderId(final String orderId);

    public abstract NotificationManager getNotificationManager();

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.RegisteredUser);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    public void activate(final IRequestCycle cycle, final User user, final double amount) {
        setUser(user);
        setAmount(amount);

        // The user must be non-null here. The order is created before the page renders so that
        // getOrderId can feed the return and cancel URLs.
        final String orderId = getPayPalWPSPlugin().createNewOrder(user.getUserName(), amount);
        setOrderId(orderId);
        logger.debug("Created order " + orderId + " for user " + user.getUserName() + ". Redirecting user to PayPal.");
        // Renders this page with the properties set above; the browser then submits the form to
        // the provider.
        cycle.activate(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pageBeginRender(PageEvent pageEvent) {
        // Throwing PageRedirectException stops rendering and moves the cycle to the ExtnPayPalWPS
        // page.
        if (getUser() == null) {
            throw new PageRedirectException(ExtnPayPalWPS.PAGE_NAME);
        }
    }

    public String getPayPalID() {
        return getPayPalWPSPlugin().getPayPalID();
    }

    public String getBN() {
        return getPayPalWPSPlugin().getBN();
    }

    public String getFormattedAmount() {
        // Uses a fixed US locale rather than the server's default, so the amount sent to the
        // provider does not depend on where the server runs.
        final String formattedAmount = GatewayUtils.formatNumber(getAmount(), 2, Locale.US, false);
        return formattedAmount;
    }

    public String getItemName() {
        return getPayPalWPSPlugin().getItemName();
    }

    public String getCurrency() {
        return getPayPalWPSPlugin().getCurrency();
    }

    public String getPaymentPageStyle() {
        return getPayPalWPSPlugin().getPaymentPageStyle();
    }

    public String getReturnURL() {
        // Scheme, host and port come from the request that is rendering this page, so the provider
        // returns the user to the same address they are using now.
        final HttpServletRequest request = getRequestCycle().getRequestContext().getRequest();
        final String returnURL = getPayPalWPSPlugin().getReturnURL(request.getScheme(), request.getServerName(),
                request.getServerPort(), getOrderId());
        return returnURL;
    }

    public String getReturnButtonText() {
        return getPayPalWPSPlugin().getReturnButtonText();
    }

    public String getReturnCancelURL() {
        final HttpServletRequest request = getRequestCycle().getRequestContext().getRequest();
        final String returnURL = getPayPalWPSPlugin().getReturnCancelURL(request.getScheme(), request.getServerName(),
                request.getServerPort(),
                getOrderId());
        return returnURL;
    }

    public String getSubmitURL() {
        return getPayPalWPSPlugin().getSubmitURL();
    }

    public String getUserEmail() {
        // getUser cannot be null here, because pageBeginRender has already redirected any render
        // that lacks a user.
        return getPayPalWPSPlugin().getUserEmail(getUser());
    }

    public String getIpnURL() {
        return getPayPalWPSPlugin().getIpnURL();
    }

    private PayPalWPSPlugin getPayPalWPSPlugin() {
        return (PayPalWPSPlugin) PluginManager.getInstance().getPluginByClass(PayPalWPSPlugin.class);
    }
}
