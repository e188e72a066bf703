/*
 * Connects the credit-card gateway to the WorldPay hosted payment page. Settings come from the
 * gateway config under the "rbs-worldpay." prefix, and getIsConfigured reports the first required
 * one that is missing. preStartupHook mounts the nested servlet under BASE_SERVLET_PATH, but only
 * when the plugin is enabled; postStartupHook maps the context's "hibernate" filter onto that same
 * path. The servlet flattens request parameters and dispatches on the path. Transaction callbacks
 * go to processTransaction, which checks caller IP, callback password, currency and status before
 * confirming or cancelling the order through the credit-card gateway plugin. User returns go to
 * processUserReturn, which redirects to the ExtnRBSWorldPay page with the order's outcome.
 */
package biz.brarorex.pcng.ext.paymentgateway.rbsworldpay;

import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.ext.paymentgateway.BasePaymentGatewayPlugin;
import biz.brarorex.pcng.ext.paymentgateway.CreditCardGatewayPlugin;
import biz.brarorex.pcng.ext.paymentgateway.EventLog;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.plugin.JettyContextPlugin;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.service.LicenseManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.webapp.WebAppContext;

public class RBSWorldPayPlugin extends BasePaymentGatewayPlugin implements JettyContextPlugin {

    protected static final Log logger = LogFactory.getLog(RBSWorldPayPlugin.class);

    public static final String BASE_SERVLET_PATH = "/rpc/gateway/rbs-worldpay";

    /**
     * Prepended to each CONFIG_ key below; for example, the currency setting is read from
     * "rbs-worldpay.currency".
     */
    public static final String CONFIG_PREFIX = "rbs-worldpay.";

    public static final String CONFIG_INSTALLATION_ID = "installation-id";

    public static final String CONFIG_MERCHANT_CODE = "merchant-code";

    public static final String CONFIG_TEST_MODE = "test-mode";

    public static final String CONFIG_PAYMENT_RESPONSE_PASSWORD = "payment-response-password";

    public static final String CONFIG_CURRENCY = "currency";

    public static final String CONFIG_ITEM_DESCRIPTION = "item-description";

    public static final String CONFIG_PAGE_CONTENT_ABOVE = "page-content-above";

    public static final String CONFIG_PAGE_CONTENT_BELOW = "page-content-below";

    public static final String CONFIG_HOSTED_PAYMENT_PAGE_URL = "hosted-payment-page-url";

    public static final String CONFIG_LOGO_SCRIPT_URL = "logo-script-url";

    public static final String CONFIG_POSTBACK_ALLOWED_IP = "postback-allowed-ip";

    /**
     * The PATH_ values are compared against the lowercased request path info as prefixes, so they
     * must stay lowercase to match.
     */
    public static final String PATH_TRANSACTION = "/transaction";

    public static final String PATH_RETURN = "/return";

    public static final String PATH_CHECK = "/check";

    /**
     * The list returned by additionalPages when the plugin is enabled and the user may access it.
     */
    private static final List<String> PAGES = Arrays.asList("ExtnRBSWorldPay");

    @Override
    public String getConfigPrefix() {
        return CONFIG_PREFIX;
    }

    @Override
    public boolean isLicensed() {
        final LicenseManager lm = (LicenseManager) getApplicationContext().getBean("licenseManager",
                LicenseManager.class);
        return GatewayUtils.isLicensed(lm, "payment-gateways-rbs-worldpay");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String createNewOrder(final String username, final double amount) {
        // Orders live in the credit-card gateway plugin; this plugin only creates, confirms and
        // cancels them there.
        final String orderId = getCreditCardGatewayPlugin().createNewOrder(username, amount);
        return orderId;
    }

    @Override
    public String getIsConfigured() {
        final String errorSuffix = "  Please check the payment gateway config file.";
        if (getInstallationId() == null) {
            EventLog.getInstance().logEvent("Installation id not provided.");
            return "Installation id not provided." + errorSuffix;
        }

        if (getPaymentResponsePassword() == null) {
            EventLog.getInstance().logEvent("Payment response password not provided.");
            return "Payment response password not provided." + errorSuffix;
        }

        if (getCurrency() == null) {
            EventLog.getInstance().logEvent("Currency not provided.");
            return "Currency not provided." + errorSuffix;
        }

        // Only a null result counts as missing here.
        if (getAllowedAmounts() == null) {
            EventLog.getInstance().logEvent("Must specify at least one allowed payment amount.");
            return "Must specify at least one allowed payment amount." + errorSuffix;
        }

        // A lookup that throws and one that returns null both end in the same invalid-URL message
        // below.
        URL paymentPageURL = null;
        try {
            paymentPageURL = getHostedPaymentPageURL();
        } catch (Exception e) {
            // handled below
        }

        if (paymentPageURL == null) {
            EventLog.getInstance()
                    .logEvent("Invalid hosted payment page URL: "
                            + getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_HOSTED_PAYMENT_PAGE_URL) + ".");
            return "Invalid hosted payment page URL." + errorSuffix;
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> additionalPages(String username) {
        // Null rather than an empty list when the plugin is disabled or the user lacks access.
        if (isPluginEnabled() && isAccessibleByUser(username)) {
            return PAGES;
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void preStartupHook(final Server server, final WebAppContext context) {
        if (!isPluginEnabled()) {
            return;
        }

        try {
            // A failure is only logged, so server startup continues without the callback servlet.
            context.addServlet(RBSWorldPayPOSTBackServlet.class, BASE_SERVLET_PATH + "/*");
        } catch (Exception e) {
            logger.error("Unable to load POSTback servlet.", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void postStartupHook(final Server server, final WebAppContext context) {
        try {
            FilterHolder hibernateFilter = context.getServletHandler().getFilter("hibernate");
            // Puts the servlet's requests behind the same "hibernate" filter the web app already
            // defines. Any failure is logged at debug level only.
            context.getServletHandler().addFilterWithMapping(hibernateFilter, BASE_SERVLET_PATH + "/*", 1);
        } catch (Exception e) {
            logger.debug("Unable to enable Hibernate filter.", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdownHook(final Server server) {
    }

    /**
     * Required settings (installation id, merchant code, password, currency) return null when
     * blank, so getIsConfigured can detect them; optional text settings return "" instead.
     */
    public String getInstallationId() {
        return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_INSTALLATION_ID));
    }

    public String getMerchantCode() {
        return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_MERCHANT_CODE));
    }

    public boolean isTestMode() {
        final String testMode = StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_TEST_MODE));
        // Any value starting with Y in any case turns test mode on: " yes " trims to "yes",
        // uppercases to "YES", and gives true. An unset value becomes "" and gives false.
        return testMode.toUpperCase().startsWith("Y");
    }

    public String getPaymentResponsePassword() {
        return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_PAYMENT_RESPONSE_PASSWORD));
    }

    public String getCurrency() {
        return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_CURRENCY));
    }

    public String getItemDescription() {
        return StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_ITEM_DESCRIPTION));
    }

    public String getPageContentAbove() {
        return StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_PAGE_CONTENT_ABOVE));
    }

    public String getPageContentBelow() {
        return StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_PAGE_CONTENT_BELOW));
    }

    public URL getHostedPaymentPageURL() throws MalformedURLException {
        // Throws MalformedURLException when the configured value cannot be parsed; getIsConfigured
        // and RBSWorldPayRedirect both catch it.
        return getGatewayConfig().getURL(CONFIG_PREFIX + CONFIG_HOSTED_PAYMENT_PAGE_URL);
    }

    public String getLogoScriptURL() {
        final String logoScriptURL = StringUtils
                .trimToNull(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_LOGO_SCRIPT_URL));
        // The installation id is appended directly to the configured prefix; for example, a prefix
        // ending "?inst=" with id "123" gives "...?inst=123". A blank prefix gives null.
        return (logoScriptURL == null ? null : logoScriptURL + getInstallationId());
    }

    /**
     * Handles the provider's transaction callback. The IP and password checks return at once,
     * leaving the order neither confirmed nor cancelled. Currency and status failures are chained
     * through the response variable so that only the first one is logged, and then the order is
     * cancelled at the end.
     */
    protected void processTransaction(final Map<String, String> parameters, final String remoteAddress) {
        CreditCardGatewayPlugin.OrderResponse response = null;

        // The provider's cartId parameter is read as this system's order id.
        final String orderId = parameters.get("cartId");
        // Paid amount and currency
        final String amount = parameters.get("amount");
        final String currency = parameters.get("currency");

        // Handle authorised amount and currency if different to amount
        final String authAmount = parameters.get("authAmount");
        // authAmount and authCurrency are used only for the log text.
        final String authCurrency = parameters.get("authCurrency");

        String logSuffix = " Order id: " + orderId + ", payment amount: " + amount + " " +
                currency + ".";
        // The "paid as" note is added whenever authCurrency differs from the configured currency.
        // For example, configured "GBP" and authCurrency "EUR" append " (paid as 11.80 EUR)". A
        // missing authCurrency also differs, appending "null null".
        if (!getCurrency().equalsIgnoreCase(authCurrency)) {
            logSuffix += " (paid as " + authAmount + " " + authCurrency + ")";
        }
        // Built from a masked copy, so the callback password never reaches the logs.
        String fullDetails = " Reported transaction details: " + maskPaymentResponsePassword(parameters);

        // The caller's address is checked first, so requests from other addresses are rejected
        // before any parameter is trusted.
        if (!isIPAddressValid(remoteAddress, getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_POSTBACK_ALLOWED_IP))) {
            final String msg = "Invalid IP address (" + remoteAddress +
                    ") accessing the RBS WorldPay transaction URL. Ignoring request.";
            logger.error(msg);
            EventLog.getInstance().logEvent("ERROR: " + msg + fullDetails);
            response = new CreditCardGatewayPlugin.OrderResponse(false, "Order failed validation.");
            return;
        }

        if (!isValid(parameters)) {
            final String msg = "RBS WorldPay transaction response contains invalid payment response password. " +
                    "Order will not be confirmed." + logSuffix;
            logger.error(msg + fullDetails);
            EventLog.getInstance().logEvent("ERROR: " + msg + fullDetails);
            getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.ERROR, msg);
            response = new CreditCardGatewayPlugin.OrderResponse(false, "Order failed validation.");
            return;
        }

        // The currency parameter is trimmed and compared ignoring case, so " gbp" matches a
        // configured "GBP".
        if (response == null && !getCurrency().equalsIgnoreCase(StringUtils.trimToEmpty(currency))) {
            final String msg = "RBS WorldPay transaction currency does not match the configured currency (" +
                    getCurrency() + "). Order will not be confirmed." + logSuffix;
            logger.error(msg + fullDetails);
            EventLog.getInstance().logEvent("ERROR: " + msg + fullDetails);
            getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.ERROR, msg);
            response = new CreditCardGatewayPlugin.OrderResponse(false, "Order failed validation.");
        }

        // Only a transStatus of "Y" (any case) counts as approved; any other value, or a missing
        // one, is treated as cancelled or declined.
        if (response == null && !isTransactionApproved(parameters)) {
            final String msg = "Order was canceled or declined by RBS WorldPay." + logSuffix;
            logger.info(msg);
            EventLog.getInstance().logEvent(msg);
            response = new CreditCardGatewayPlugin.OrderResponse(false,
                    "Order canceled or declined by processor.");
        }

        if (response == null) {
            Double paymentAmount = null;

            try {
                // A missing amount (null) or text such as "abc" throws here and becomes a failure
                // response. Because the cancel call sits in the else branch of this block, an
                // unparseable amount leaves the order unconfirmed and uncancelled.
                paymentAmount = Double.valueOf(amount);
            } catch (Exception e) {
                final String msg = "Invalid transaction amount." + logSuffix;
                logger.error(msg);
                EventLog.getInstance().logEvent("ERROR: " + msg);
                getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.ERROR, msg);
                response = new CreditCardGatewayPlugin.OrderResponse(false, "Invalid order amount: " + amount);
            }

            if (paymentAmount != null) {
                // Confirms using the amount the provider reports, not the amount the order was
                // created with.
                response = getCreditCardGatewayPlugin().confirmOrder(orderId, paymentAmount);
                if (response.isSuccess()) {
                    final String msg = "Order confirmed." + logSuffix;
                    logger.info(msg);
                    EventLog.getInstance().logEvent(msg);
                } else {
                    final String msg = "Could not confirm RBS WorldPay order. Message: " + response.getMessage() +
                            ". Manual reconciliation may be required." + logSuffix;
                    logger.error(msg + fullDetails);
                    EventLog.getInstance().logEvent("ERROR: " + msg + fullDetails);
                    getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.ERROR, msg);
                }
            }
        } else {
            // Reached only when the currency or status check set a failure response.
            getCreditCardGatewayPlugin().cancelOrder(orderId);
        }
    }

    /**
     * Handles the browser returning from the payment page. The order-id parameter comes from the
     * return URL built by RBSWorldPayRedirect.
     */
    protected String processUserReturn(final HttpServletRequest request, final Map<String, String> parameters) {
        final String orderId = parameters.get("order-id");
        final String message = parameters.get("message");
        final CreditCardGatewayPlugin.OrderResponse response = getCreditCardGatewayPlugin()
                .getExistingOrderReponse(orderId);

        // With no stored response for the order, the user is sent to "/" instead of the credit
        // page.
        if (response == null) {
            final String msg = "Tried to send user back to the web interface but the provided order id does not " +
                    "exist or has not yet been processed.  Order id: " + orderId + ". Sending user to login page.";
            logger.error(msg);
            EventLog.getInstance().logEvent("ERROR: " + msg);
            return "/";
        }

        StringBuilder returnRedirectURL = new StringBuilder();
        returnRedirectURL.append(request.getScheme()).append("://").append(request.getServerName()).append(":")
                .append(request.getServerPort())
                .append("/app?service=external/").append("ExtnRBSWorldPay")
                .append("&success=").append(response.isSuccess());
        if (StringUtils.isNotBlank(message)) {
            // The message is URL-encoded, so "paid in full" becomes "paid+in+full".
            returnRedirectURL.append("&message=").append(encodeURLParameter(message));
        }

        final String msg = "User returned from payment pages, redirecting to: " +
                returnRedirectURL.toString();
        logger.debug(msg);
        EventLog.getInstance().logEvent(msg);
        return returnRedirectURL.toString();
    }

    private boolean isValid(final Map<String, String> parameters) {
        final String paymentResponsePassword = StringUtils.trimToEmpty(parameters.get("callbackPW"));
        // A missing callbackPW becomes "", which never equals the configured password. When no
        // password is configured, the getter returns null and equals(null) is false, so every
        // callback fails.
        return paymentResponsePassword.equals(getPaymentResponsePassword());
    }

    private boolean isTransactionApproved(final Map<String, String> parameters) {
        final String transactionStatus = StringUtils.trimToEmpty(parameters.get("transStatus"));
        return transactionStatus.equalsIgnoreCase("Y");
    }

    /**
     * Returns a copy of the parameters with the payment response password masked, for logging.
     */
    private static Map<String, String> maskPaymentResponsePassword(final Map<String, String> parameters) {
        // Works on a copy so the caller's map, which processTransaction still uses, keeps the real
        // value.
        final Map<String, String> masked = new HashMap<String, String>(parameters);
        if (masked.containsKey("callbackPW")) {
            masked.put("callbackPW", "********");
        }
        return masked;
    }

    private static String encodeURLParameter(final String value) {
        try {
            // Java requires every platform to support UTF-8, so the catch branch does not run in
            // practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Servlet which can receive notifications about transactions directly from the RBS WorldPay HPP.
     */
    @SuppressWarnings("serial")
    public static class RBSWorldPayPOSTBackServlet extends HttpServlet {

        /**
         * GET and POST both go through handleRequest, so the provider may call back with either
         * method.
         */
        @Override
        protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
                throws ServletException, IOException {
            handleRequest(request, response);
        }

        @Override
        protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
                throws ServletException, IOException {
            handleRequest(request, response);
        }

        private void handleRequest(final HttpServletRequest request, final HttpServletResponse response)
                throws IOException {
            // Logs every request, with the password masked, before any path or parameter handling.
            debugLogRequest(request);
            final Map<String, String> parameters = normalizeParameterValues(request.getParameterMap());

            // A null path info becomes "". The path is lowercased with a fixed locale, so
            // "/Transaction" matches PATH_TRANSACTION. Matching is by prefix, so "/transaction/x"
            // matches too.
            final String pathInfo = StringUtils.trimToEmpty(request.getPathInfo()).toLowerCase(Locale.US);
            if (pathInfo.startsWith(PATH_TRANSACTION)) {
                // Writes no body and leaves the default status; the outcome is recorded only
                // through the order and the logs.
                getRBSWorldPayPlugin().processTransaction(parameters, request.getRemoteAddr());
            } else if (pathInfo.startsWith(PATH_RETURN)) {
                final String returnRedirectURL = getRBSWorldPayPlugin().processUserReturn(request, parameters);
                response.sendRedirect(returnRedirectURL);
            } else if (pathInfo.startsWith(PATH_CHECK)) {
                // Lets an administrator confirm that the URL can be reached; the page does nothing
                // else.
                response.getWriter().write("<html><body><h1>The RBS WorldPay URL is accessible as of " +
                        new Date().toString() + "</h1>" +
                        "<p>Remember to ensure that the URL is externally accessible " +
                        "(i.e. that the RBS WorldPay server has access)</p>" +
                        "</body></html>");
            } else {
                final String msg = "RBS WorldPay URL accessed with invalid parameters: " +
                        request.getRequestURI();
                logger.debug(msg);
                EventLog.getInstance().logEvent(msg);
                // Every path not matched above gets a 404 with no body.
                response.setStatus(404);
            }
        }

        /**
         * Multi-valued parameters are joined with commas, so ["a","b"] becomes "a,b", while a
         * single value passes through unchanged.
         */
        private Map<String, String> normalizeParameterValues(final Map<String, String[]> parameters) {
            final Map<String, String> normalizedParameters = new HashMap<String, String>(parameters.size());
            for (final Map.Entry<String, String[]> entry : parameters.entrySet()) {
                normalizedParameters.put(entry.getKey(), StringUtils.join(entry.getValue(), ","));
            }
            return normalizedParameters;
        }

        private RBSWorldPayPlugin getRBSWorldPayPlugin() {
            // The nested class is static and holds no plugin reference, so it looks the plugin up
            // on each request.
            return (RBSWorldPayPlugin) PluginManager.getInstance().getPluginByClass(RBSWorldPayPlugin.class);
        }

        private void debugLogRequest(final HttpServletRequest request) {
            final StringBuilder msg = new StringBuilder();
            final Map<String, String[]> parameterMap = request.getParameterMap();
            msg.append("RBS WorldPay servlet accessed from: ").append(request.getRemoteAddr());
            msg.append(", URL: ").append(request.getRequestURL());
            msg.append(", params: ").append(maskPaymentResponsePassword(normalizeParameterValues(parameterMap)));
            logger.debug(msg.toString());
            EventLog.getInstance().logEvent(msg.toString());
        }
    }
}
