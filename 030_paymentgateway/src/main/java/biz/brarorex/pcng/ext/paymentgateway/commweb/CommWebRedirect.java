package biz.brarorex.pcng.ext.paymentgateway.commweb;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.paymentgateway.CreditCardGatewayPlugin;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CommWeb account 2: hands the browser to CommWeb's hosted checkout for the session that
 * ExtnCommWeb opened for the order named by the orderID parameter. The checkout returns the
 * browser to ExtnCommWeb's external service with the result indicator, which
 * CommWebPlugin.processCallbackResponse matches against the order's success indicator.
 */
public abstract class CommWebRedirect extends BasePaperCutPage implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(CommWebRedirect.class);

    public static final String PAGE_NAME = "CommWebRedirect";

    /** The checkout library, on the host of the hosted payment page. */
    private static final String CHECKOUT_SCRIPT_PATH = "/static/checkout/checkout.min.js";

    public abstract CommWebPlugin.CommWebOrder getOrder();

    public abstract void setOrder(CommWebPlugin.CommWebOrder order);

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.RegisteredUser);
    }

    /**
     * An order that ExtnCommWeb did not store, or that was created for another user, is refused:
     * the user goes back to the add credit page with an error.
     */
    public void pageBeginRender(PageEvent event) {
        var orderId = getRequestCycle().getRequestContext().getParameter("orderID");
        var order = orderId == null ? null : getCommWebPlugin().getCommWebOrder().get(orderId);
        var cardOrder = order == null ? null : getCreditCardGatewayPlugin().getOrderReadOnly(orderId);
        var userName = getPaperCutVisit().getUserName();
        if (cardOrder == null || !cardOrder.getUsername().equals(userName)) {
            logger.warn("Refused CommWeb order {} for user {}: no such order of the user", orderId, userName);
            addErrorMessage(getMessage("unknown-order"));
            throw new PageRedirectException(ExtnCommWeb.PAGE_NAME);
        }
        setOrder(order);
    }

    public String getCheckoutScriptURL() throws MalformedURLException {
        return new URL(new URL(getCommWebPlugin().getHostedPaymentPageURL()), CHECKOUT_SCRIPT_PATH).toString();
    }

    /**
     * ExtnCommWeb's external service, at the address this page was asked for.
     */
    public String getReturnURL() {
        return getRequest().getRequestURL() + "?service=external/" + ExtnCommWeb.PAGE_NAME;
    }

    private CommWebPlugin getCommWebPlugin() {
        return PluginManager.getInstance().getPluginByClass(CommWebPlugin.class);
    }

    private CreditCardGatewayPlugin getCreditCardGatewayPlugin() {
        return PluginManager.getInstance().getPluginByClass(CreditCardGatewayPlugin.class);
    }
}
