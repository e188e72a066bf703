/*
 * Tapestry page that shows PayPal's embedded checkout for one user, amount and PayPal order.
 * activate stores those values and switches the request cycle to this page. pageBeginRender then
 * runs before output: it sends the request back to ExtnPayPalAdvancedCheckout when no user is set
 * or the scheme is not HTTPS, and otherwise creates a fresh CSP nonce and sets the security
 * headers. The remaining getters feed the template, reading client id, token and currency from the
 * plugin that PluginManager returns.
 */
package biz.brarorex.pcng.ext.paymentgateway.paypal.advancedCheckout;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.paymentgateway.GatewayConfig;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.ext.paymentgateway.pages.BasePaymentGatewayPage;
import biz.brarorex.pcng.plugin.PluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.hc.core5.http.URIScheme;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PayPalAdvancedCheckoutEmbedded extends BasePaymentGatewayPage implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(PayPalAdvancedCheckoutEmbedded.class);
    /**
     * One generator is shared by all renders, so each nonce is unpredictable.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    public static final String PAGE_NAME = "PayPalAdvancedCheckoutEmbedded";

    public abstract String getOrderID();

    public abstract void setOrderID(String orderID);

    public abstract String getCspNonce();

    public abstract void setCspNonce(String cspNonce);

    /**
     * Must run before rendering, because pageBeginRender redirects when no user is stored; a null
     * user fails at getUserName.
     */
    public void activate(IRequestCycle cycle, User user, double amount, String paypalOrderID) {
        setUser(user);
        setAmount(amount);
        setOrderID(paypalOrderID);
        logger.debug("Redirecting user {} to PayPal Advanced Checkout for order {}",
                GatewayConfig.sanitizeForLog(user.getUserName()), GatewayConfig.sanitizeForLog(paypalOrderID));
        cycle.activate(this);
    }

    @Override public void pageBeginRender(PageEvent event) {
        if (getUser() == null) {
            throw new PageRedirectException("ExtnPayPalAdvancedCheckout");
        }

        // A plain http request is redirected away rather than rendering payment fields.
        if (!getRequest().getScheme().equalsIgnoreCase(URIScheme.HTTPS.toString())) {
            throw new PageRedirectException("ExtnPayPalAdvancedCheckout");
        }

        // 16 random bytes become a 24-character Base64 string; the same value goes to the template
        // and into the CSP header, so only script tags carrying it can run.
        byte[] nonceBytes = new byte[16];
        SECURE_RANDOM.nextBytes(nonceBytes);
        String nonce = Base64.getEncoder().encodeToString(nonceBytes);
        setCspNonce(nonce);

        HttpServletResponse servletResponse = getResponse();
        // Without a response the headers are skipped, but the nonce is still set.
        if (servletResponse != null) {
            servletResponse.setHeader("Content-Security-Policy",
                    getPlugin().getContentSecurityPolicy(nonce));
            servletResponse.setHeader("Referrer-Policy",
                    "strict-origin-when-cross-origin");
            servletResponse.setHeader("Permissions-Policy",
                    "camera=(), microphone=(), geolocation=(), usb=()");
        }
    }

    /**
     * Returns the amount formatted with 2 decimal places and dot as decimal separator.
     */
    public String getFormattedAmount() {
        return GatewayUtils.formatNumber(getAmount(), 2, Locale.US, false);
    }

    public String getCurrency() {
        return getPlugin().getCurrency();
    }

    /**
     * Builds the PayPal SDK script URL with the buttons and card-fields components,
     * the configured client id and currency.
     */
    public String getPayPalSdkScriptUrl() {
        // URL-encoding keeps a client id or currency containing & or spaces from breaking the
        // query string.
        return "https://www.paypal.com/sdk/js"
                + "?components=buttons,card-fields"
                + "&disable-funding=venmo,paylater"
                + "&client-id=" + URLEncoder.encode(getPlugin().getClientId(), StandardCharsets.UTF_8)
                + "&currency=" + URLEncoder.encode(getCurrency(), StandardCharsets.UTF_8);
    }

    public String getClientToken() {
        // A blank or whitespace-only token becomes null.
        return StringUtils.trimToNull(getPlugin().getClientToken());
    }

    /**
     * Returns the return URL that PayPal redirects back to.
     * Includes the order-id so the return page can recover session state.
     */
    public String getReturnUrl() {
        HttpServletRequest request = getRequest();
        // Without a request the URL starts at "/app" from the server root.
        String contextPath = request != null ? request.getContextPath() : "";
        // A null order ID yields an empty "order-id=" parameter; for example, context "/pc" and
        // order "ABC" give "/pc/app?service=external/ExtnPayPalAdvancedCheckout&order-id=ABC".
        String orderId = URLEncoder.encode(StringUtils.defaultString(getOrderID()), StandardCharsets.UTF_8);
        return contextPath + "/app?service=external/ExtnPayPalAdvancedCheckout"
                + "&order-id=" + orderId;
    }

    @Override
    public PayPalAdvancedCheckoutPlugin getPlugin() {
        // The plugin is looked up again on every call rather than cached.
        return PluginManager.getInstance().getPluginByClass(PayPalAdvancedCheckoutPlugin.class);
    }
}
