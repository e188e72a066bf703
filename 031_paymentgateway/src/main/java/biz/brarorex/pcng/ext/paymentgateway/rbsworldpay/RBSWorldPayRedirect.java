/*
 * Backs the page that sends a user's credit purchase to the WorldPay hosted payment page. activate
 * looks up the visiting user, records the amount, creates an order through the plugin and renders
 * this page. The getters then supply the form's fields from the plugin's settings, the user record
 * and the current request. activate and pageBeginRender both send the visitor to ExtnRBSWorldPay
 * when no user is set, and a payment page URL that cannot be parsed returns them there with an
 * error message.
 */
package biz.brarorex.pcng.ext.paymentgateway.rbsworldpay;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.paymentgateway.EventLog;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

@SuppressWarnings("InstanceMethodNamingConvention")
public abstract class RBSWorldPayRedirect extends BasePaperCutPage implements PageRenderListener, IExternalPage {

    private static final Log logger = LogFactory.getLog(RBSWorldPayRedirect.class);

    /**
     * A fixed literal, so renaming the class does not change the page name.
     */
    public static final String PAGE_NAME = "RBSWorldPayRedirect";

    public abstract User getUser();

    public abstract void setUser(final User user);

    public abstract double getAmount();

    public abstract void setAmount(final double amount);

    public abstract String getOrderId();

    public abstract void setOrderId(final String orderId);

    public abstract NotificationManager getNotificationManager();

    public abstract UserManager getUserManager();

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.RegisteredUser);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    public void activate(final IRequestCycle cycle, final double amount) {
        // The user is resolved from the user name stored in the visit, not passed in by the
        // caller.
        setUser(getUserManager().getUser(getPaperCutVisit().getUserName()));
        setAmount(amount);

        if (getUser() == null) {
            WebUtils.redirectToPage(cycle, "ExtnRBSWorldPay");
        }

        // The order id created here becomes part of the return URL, which processUserReturn later
        // reads back.
        final String orderId = getRBSWorldPayPlugin().createNewOrder(getUser().getUserName(), amount);
        setOrderId(orderId);
        logger.debug("Created order " + orderId + " for user " + getUser().getUserName() +
                ". Redirecting user to RBS WorldPay HPP.");
        cycle.activate(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pageBeginRender(PageEvent pageEvent) {
        // Covers renders that reach this page without going through activate, leaving the user
        // property empty.
        if (getUser() == null) {
            WebUtils.redirectToPage(getRequestCycle(), "ExtnRBSWorldPay");
        }
    }

    public String getHostedPaymentPageURL() {
        try {
            return getRBSWorldPayPlugin().getHostedPaymentPageURL().toString();
        } catch (Exception e) {
            final String errorMsg = "Unable to parse hosted payment page URL: " + e.getMessage();
            logger.error(errorMsg, e);
            // Logs the error, queues the plugin's user-facing message and activates
            // ExtnRBSWorldPay. The null return is what the template receives if rendering
            // continues.
            returnToAddCreditPageAndLogError(errorMsg);
            return null;
        }
    }

    public String getInstallationId() {
        return getRBSWorldPayPlugin().getInstallationId();
    }

    public String getMerchantCode() {
        return getRBSWorldPayPlugin().getMerchantCode();
    }

    public String getTestMode() {
        // Returns the string "100" when test mode is on and "0" otherwise; these are the values
        // placed in the form.
        return getRBSWorldPayPlugin().isTestMode() ? "100" : "0";
    }

    public String getFormattedAmount() {
        // Formatted with two as the digit count and a fixed US locale, the same as the PayPal
        // page, so the result does not depend on the server's default locale.
        final String formattedAmount = GatewayUtils.formatNumber(getAmount(), 2, Locale.US, false);
        return formattedAmount;
    }

    public String getCurrency() {
        return getRBSWorldPayPlugin().getCurrency();
    }

    public String getItemDescription() {
        return getRBSWorldPayPlugin().getItemDescription();
    }

    public String getEmail() {
        return getNotificationManager().getUserEmailAddress(getUser());
    }

    public String getUserFullName() {
        final String fullName = getUser().getFullName();
        // For example, full name " A B " and user name "ab" give "A B (ab)". A null full name
        // gives " (ab)".
        return StringUtils.trimToEmpty(fullName) + " (" + getUser().getUserName() + ")";
    }

    public String getReturnURL() {
        final HttpServletRequest request = getRequestCycle().getRequestContext().getRequest();
        final String returnURL = request.getScheme() + "://" + request.getServerName() + ":" +
                request.getServerPort() + RBSWorldPayPlugin.BASE_SERVLET_PATH +
                RBSWorldPayPlugin.PATH_RETURN + "?order-id=" + getOrderId();
        return returnURL;
    }

    protected void returnToAddCreditPageAndLogError(final String errorMsg) {
        EventLog.getInstance().logEvent(errorMsg);
        addErrorMessage(getRBSWorldPayPlugin().getUserErrorMessage());
        // Activating another page in the cycle replaces this page's render with ExtnRBSWorldPay,
        // which shows the queued error.
        getRequestCycle().activate("ExtnRBSWorldPay");
    }

    private RBSWorldPayPlugin getRBSWorldPayPlugin() {
        return (RBSWorldPayPlugin) PluginManager.getInstance().getPluginByClass(RBSWorldPayPlugin.class);
    }
}
