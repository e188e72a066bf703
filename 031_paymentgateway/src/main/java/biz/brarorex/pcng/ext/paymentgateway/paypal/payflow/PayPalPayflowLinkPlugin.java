package biz.brarorex.pcng.ext.paymentgateway.paypal.payflow;

import biz.brarorex.pcng.ext.paymentgateway.CreditCardGatewayPlugin;
import biz.brarorex.pcng.ext.paymentgateway.GatewayConfig;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.plugin.EnableablePlugin;
import biz.brarorex.pcng.plugin.JettyContextPlugin;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.SpringContextPlugin;
import biz.brarorex.pcng.plugin.UserLinkPlugin;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.UserManager;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.webapp.WebAppContext;
import org.springframework.context.ApplicationContext;

/**
 * These types of gateways are also known as "hosted" gateways. They are hosted on the server of the gateway vendor. For PayPal,
 * this particular gateway is called "Payflow Link". The user visits a URL on PaperCut MF and is them forwarded to a hosted PayPal
 * Payflow Link page where they enter their credit card details and a confirmation page reports "Your funds have been added to your
 * account". PayPal's server then calls a URL on PaperCut MF with the relevant details of the transaction (auth code etc) so PaperCut MF
 * can verify that everything went well. If a malicious user works out how to call this callback URL, they could add credit to the
 * account. We defend against that by:
 * <ul>
 *  <li> Limiting access to the callback URL to the IP address of a PayPal server.</li>
 *  <li> Generating a random, hard to guess extension to the callback URL and ensuring (via the config files) that
 *  callbacks are only accepted from that URL.</li>
 *  <li> Verifying all the order details (amount etc) as they would have been constructed by the Payflow Link page.</li>
 * </ul>
 */
public class PayPalPayflowLinkPlugin implements UserLinkPlugin, JettyContextPlugin, SpringContextPlugin, EnableablePlugin {

    private static final Log logger = LogFactory.getLog(PayPalPayflowLinkPlugin.class);

    /**
     * The relative URL of the servlet that gets posted data when a payment completes.
     */
    public static final String BASE_SERVLET_PATH = "/rpc/gateway/payflow";

    /** The name of the property that transfers the order id in the payment URL. */
    public static final String USER_VAR_ORDER_ID = "USER1";
    /** The name of the property that transfers the username in the payment URL. */
    public static final String USER_VAR_USERNAME = "USER2";
    /**
     * The name of the property that transfers the return URL (where the user will end up after confirming the payment) in the
     * payment URL.
     */
    public static final String USER_VAR_RETURN_REDIRECT_URL = "USER3";

    private static final String CONFIG_PREFIX = "payflowlink.";
    private static final String CONFIG_ENABLED = CONFIG_PREFIX + "enabled";
    private static final String CONFIG_SECURITY_TOKEN = CONFIG_PREFIX + "security-token";
    private static final String CONFIG_ENABLE_PORT_80 = CONFIG_PREFIX + "enable-port-80";
    private static final String CONFIG_ALLOWED_IP = CONFIG_PREFIX + "allowed-ip";
    private static final String CONFIG_ALLOWED_GROUPS = CONFIG_PREFIX + "allowed-groups";

    /**
     * Must match the Tapestry page name of ExtnPayflowLink (its PAGE_NAME).
     */
    private static final List<String> PAGES = Arrays.asList("ExtnPayflowLink");

    // PayPal's way of reporting that a transaction was successful.
    private static final String RESPONSE_SUCCESS = "0";
    /**
     * Compared as a case-insensitive prefix of RESPMSG, so "approved" followed by more text still
     * counts as approved.
     */
    private static final String RESPMSG_APPROVED = "Approved";

    private @Nullable ApplicationContext _applicationContext;
    private @Nullable Connector _connector;

    /**
     * Whether or not this payment gateway module is enabled, regardless of whether or not it is licensed.
     * {@inheritDoc}
     */
    public boolean isPluginEnabled() {
        // A missing or unparsable enabled flag counts as disabled.
        return BooleanUtils.isTrue(getGatewayConfig().getBoolean(CONFIG_ENABLED));
    }

    /**
     * Whether or not this (standalone) payment gateway module is licensed.
     */
    public boolean isLicensed() {
        return GatewayUtils.isLicensed(getLicenseManager(), "payment-gateways-paypal-payflow");
    }

    public boolean isAccessibleByUser(String username) {
        if (!isPluginEnabled()) {
            return false;
        }

        return GatewayUtils.isAccessibleByUser(username, CONFIG_ALLOWED_GROUPS, getUserManager());
    }

    /**
     * Returns null rather than an empty list when the page should not be offered.
     */
    public List<String> additionalPages(String username) {
        if (isPluginEnabled() && isAccessibleByUser(username)) {
            return PAGES;
        } else {
            return null;
        }
    }

    public void preStartupHook(final Server server, final WebAppContext context) {
        if (!isPluginEnabled()) {
            // Zero overhead if not enabled as we don't register any servlets.
            return;
        }

        if (SystemUtils.IS_OS_WINDOWS) {
            // Windows only for this part.
            Boolean port80 = GatewayConfig.getInstance().getBoolean(CONFIG_ENABLE_PORT_80);
            boolean alreadyOnPort80 = GatewayUtils.jettyConnectorsContainsPort(server.getConnectors(), 80);
            // Opens port 80 when the option is absent or true, unless some connector already uses
            // port 80. The connector is kept so shutdownHook can stop it.
            if (!alreadyOnPort80 && (port80 == null || port80)) {
                logger.info("[Payflow] Enabling HTTP port 80 for PayPal PayflowLink payment gateway.");
                _connector = new SocketConnector();
                _connector.setPort(80);
                server.addConnector(_connector);
            } else if (alreadyOnPort80) {
                logger.debug("[Payflow] Port 80 already set up");
            }
        } else {
            logger.debug("[Payflow] Not on Windows so not enabling port 80 for PayPal Payflow Link module.");
        }

        try {
            // The wildcard lets postback URLs that carry the security token as an extra path
            // segment still reach the servlet.
            context.addServlet(PayPalPayflowLinkPostbackServlet.class, BASE_SERVLET_PATH + "/*");
        } catch (Exception e) {
            logger.error("[Payflow] Unable to load PayflowLink sevlet", e);
        }
    }

    /**
     * Have to set up Hibernate in this servlet because raw servlet don't go through the default Spring context
     * it seems.
     */
    public void postStartupHook(Server server, WebAppContext context) {
        try {
            FilterHolder hibernateFilter = context.getServletHandler().getFilter("hibernate");
            // Reuses the app's existing "hibernate" filter for the postback path. A failure here
            // is only logged at debug level and startup goes on.
            context.getServletHandler().addFilterWithMapping(hibernateFilter, BASE_SERVLET_PATH + "/*", 1);
        } catch (Exception e) {
            logger.debug("[Payflow] Unable to set Hibernate filter", e);
        }
    }

    public void shutdownHook(Server server) {
        try {
            // Stops only the connector this plugin added. Errors are swallowed so the rest of
            // shutdown continues.
            if (_connector != null && _connector.isStarted()) {
                _connector.stop();
                _connector = null;
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Called by PayPalPayflowLinkPostbackServlet when Payflow silently posts back results (typically from back end server).
     *
     * Will save the order as successful and return an OK status to Payflow (or a 500 status if we encounter errors so
     * that Payflow retries the post).
     * @param request The postback request received from Payflow.
     * @param response Can be used to return a status code to Payflow.
     * @throws IOException If an I/O error reading parameters from the request or writing to the response.
     */
    public void processPostback(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // Log the entire request for security debugging.
        if (logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("[Payflow] Postback request URI: ").append(request.getRequestURI());
            Enumeration<String> names = request.getParameterNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                String[] values = request.getParameterValues(name);
                if (values == null) {
                    continue;
                }
                sb.append("\n\t").append(name).append('=').append(Arrays.toString(values));
            }
            GatewayUtils.LogHelper.logDebug(logger, sb.toString());
        }

        // We have to do our best to log anything that comes here so that when
        // users experience problems we can see the calls that were made.
        GatewayUtils.LogHelper.logInfo(logger, "[Payflow] Payflow postback request received from IP: " + request.getRemoteAddr());

        // 0. If there is a security token attached to this page, then this version of the postback URL
        // MUST contain it.
        String token = GatewayConfig.getInstance().getString(CONFIG_SECURITY_TOKEN);
        // The token check runs before the IP check. The token may appear anywhere in the URI, and
        // a blank token skips the check entirely.
        if (StringUtils.isNotBlank(token) && !request.getRequestURI().contains(token)) {
            String msg = ""
                    + "[Payflow] Invalid Payflow postback URL (contains invalid security token). URI: "
                    + request.getRequestURI();
            GatewayUtils.LogHelper.logError(logger, msg);
            response.sendError(403);
            return;
        }

        // 1. Ensure it's from a known Payflow server
        if (!GatewayUtils.isIPAddressValid(request.getRemoteAddr(), getGatewayConfig().getString(CONFIG_ALLOWED_IP))) {
            // Both gate failures answer 403 before any payment parameter is read.
            GatewayUtils.LogHelper.logError(logger,
                    "[Payflow] Invalid IP address accessing Payflow postback URL: " + request.getRemoteAddr());
            response.sendError(403);
            return;
        }

        // Taken from USER1/USER2. Either one is null when absent or blank, which is rejected
        // further down with a 500.
        String orderId = extractOrderIdFromRequest(request);
        String username = extractUsernameFromRequest(request);

        // AMT is preferred; AMOUNT is used only when AMT is missing or blank.
        String amountStr = request.getParameter("AMT");
        if (StringUtils.isBlank(amountStr)) {
            // Not sure which key name will come in so use either one if present.
            amountStr = request.getParameter("AMOUNT");
        }
        final String result = request.getParameter("RESULT");
        String respMsg = StringUtils.trimToEmpty(request.getParameter("RESPMSG"));

        // isNumeric rejects null and any non-digit character, so negative codes such as "-1" also
        // get a 500.
        if (!StringUtils.isNumeric(result)) {
            GatewayUtils.LogHelper.logError(logger, "[Payflow] Invalid Payflow post data. Invalid result code: %s", result);
            response.sendError(500);
            return;
        }

        double amountAdded = 0;
        try {
            // A null amount throws NullPointerException and bad text throws NumberFormatException.
            // Both are caught, so either one gives a 500.
            amountAdded = Double.parseDouble(amountStr);
        } catch (Exception e) {
            GatewayUtils.LogHelper.logError(logger, "[Payflow] Invalid Payflow post data. Invalid amount: %s", amountStr);
            response.sendError(500);
            return;
        }

        // Checked only after the result and amount pass. A request with bad data and missing user
        // fields therefore reports the earlier error.
        if (orderId != null && username != null) {
            String postbackData = String.format("User: %s, order: %s, result: %s, respMsg: %s, amount: %s", username,
                    orderId, result, respMsg, amountStr);
            GatewayUtils.LogHelper.logDebug(logger, "[Payflow] Received postback data: " + postbackData);

            // Same rule as isResponseSuccess. Only this branch adds credit.
            if (RESPONSE_SUCCESS.equals(result) && StringUtils.startsWithIgnoreCase(respMsg, RESPMSG_APPROVED)) {

                GatewayUtils.LogHelper.logInfo(logger,
                        "[Payflow] Received valid transaction from Payflow Link server: " + postbackData);
                // Passes the amount PayPal reported, since the order was created with -1.0 and no
                // real amount.
                CreditCardGatewayPlugin.OrderResponse orderResponse = getCreditCardGatewayPlugin().confirmOrder(orderId, amountAdded);
                if (!orderResponse.isSuccess()) {
                    GatewayUtils.LogHelper
                            .logError(logger,
                                    "[Payflow] Cannot complete order due to invalid/unknown order id [orderId=%s]: %s"
                                    , orderId, orderResponse.getMessage());
                    // Force a retry later as we could be hiding transient errors.
                    response.sendError(500);
                    return;
                }

                GatewayUtils.LogHelper.logInfo(logger, "[Payflow] Order processed successfully [orderId=%s]", orderId);
            } else {
                // Now the "non-success" cases. Any response other than the OK one above must return the
                // *same* code and not retry (since it's a legitimate failure).
                if (respMsg.equalsIgnoreCase("AVSDECLINED")) {
                    // For AVSDECLINED response we still tell Payflow that this transaction was
                    // successful so they don't retry (as they would with other failures).
                    GatewayUtils.LogHelper.logDebug(logger,
                            "[Payflow] PayPal reporting transaction declined due to AVS failure. " +
                                    "Possible temporary decline (user may retry).");
                } else if (respMsg.equalsIgnoreCase("CSCDECLINED")) {
                    // CSC declines are treated like AVS declines. They are logged at debug and the
                    // response keeps its default status.
                    GatewayUtils.LogHelper.logDebug(logger,
                            "[Payflow] PayPal reporting transaction declined due to invalid CSC. " +
                                    "Possible temporary decline (user may retry).");
                } else {
                    GatewayUtils.LogHelper.logInfo(logger,
                            "[Payflow] PayPal server reported declined/failed transaction (may be temporary): " +
                                    "RESULT=%s RESPMSG=%s DATA=%s",
                                    result, respMsg, postbackData);
                }
                // And do nothing...
            }
        } else {
            // Missing order id or username gives a 500, unlike declines, which are answered
            // normally.
            GatewayUtils.LogHelper.logError(logger, "[Payflow] Invalid Payflow post data. Missing user data.");
            response.sendError(500);
            return;
        }
    }

    /**
     * Called by PayPalPayflowLinkPostbackServlet after a user returns from the PayFlow server (after completing
     * or aborting a payment). This is essentially for bookkeeping as the "real" checking is done by the silent post
     * call to the payment gateway.
     *
     * This just redirects the user back to the PaperCut MF Payflow link page with some sort of status message (for success
     * and possibly error cases). Text feedback is added with the "&amp;success=true" or "&amp;error=true" appended
     * to the return redirect.
     *
     * @param request The request received when the user returns from the PayPal payment pages.
     * @param response Used to redirect the user to an appropriate page with success/fail results.
     * @throws IOException If an I/O error occurs when redirecting the user back from PayPal.
     */
    public void handleUserReturn(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String returnRedirectUrl = extractReturnRedirectUrlFromRequest(request);
        // USER3 comes from the request, so it is kept only if it is http(s) on the same host that
        // received this request. The port is not compared. A rejected URL falls through to the
        // /user redirect.
        if (returnRedirectUrl != null && !isReturnUrlOnThisServer(returnRedirectUrl, request)) {
            GatewayUtils.LogHelper.logWarn(logger,
                    "[Payflow] User returning from Payflow with a return URL that does not point to this server.");
            returnRedirectUrl = null;
        }
        boolean success = false;

        final String result = request.getParameter("RESULT");
        String respMsg = StringUtils.trimToEmpty(request.getParameter("RESPMSG"));
        // This result only picks the message shown to the user. Credit is added only by the
        // postback.
        success = isResponseSuccess(result, respMsg);

        if (returnRedirectUrl != null) {
            // Joined with "&" on the assumption that the URL already has a query string, as the
            // one built by ExtnPayflowLink does.
            String resultParam = success ? "&success=true" : "&error=true";
            String url = returnRedirectUrl + resultParam;
            GatewayUtils.LogHelper.logInfo(logger, "[Payflow] User returning from PayPal payment pages, redirecting to %s", url);
            response.sendRedirect(url);
        } else {
            // No url set to redirect to. Just hope the user is logged in and
            // send them to the login page (via root page which ends up there)
            GatewayUtils.LogHelper
                    .logWarn(
                            logger,
                            "[Payflow] User returning from Payflow but missing URL to redirect them to. Redirecting to login page instead.");
            response.sendRedirect("/user");
        }
    }

    /**
     * Determine whether or not this is a success response.
     */
    private boolean isResponseSuccess(final String result, String respMsg) {
        return RESPONSE_SUCCESS.equals(result) && StringUtils.startsWithIgnoreCase(respMsg, RESPMSG_APPROVED);
    }

    /**
     * Determine whether the return URL is an http(s) URL on the host that received this request.
     */
    private boolean isReturnUrlOnThisServer(String url, HttpServletRequest request) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            // A relative URL has a null host and so never matches the server name.
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && StringUtils.equalsIgnoreCase(request.getServerName(), uri.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Extracts the order id from the given USER variable.
     */
    @CheckForNull
    protected String extractOrderIdFromRequest(HttpServletRequest request) {
        return StringUtils.trimToNull(request.getParameter(USER_VAR_ORDER_ID));
    }

    /**
     * Extracts the username from the given USER variable.
     */
    @CheckForNull
    protected String extractUsernameFromRequest(HttpServletRequest request) {
        return StringUtils.trimToNull(request.getParameter(USER_VAR_USERNAME));
    }

    /**
     * Extracts the return redirect URL from the given USER variable, i.e. the URL to the PaperCut MF page that contains
     * the Payflow link form.
     */
    @CheckForNull
    protected String extractReturnRedirectUrlFromRequest(HttpServletRequest request) {
        return StringUtils.trimToNull(request.getParameter(USER_VAR_RETURN_REDIRECT_URL));
    }

    /**
     * @param username User name to generate an order for.
     * @return New order (transaction) ID. This routine also logs orders. We will use this order ID to map
     *         back the gateway payment callback.
     */
    public String createOrder(String username) {
        // -1.0 is passed for the amount. The real amount is only known when the postback calls
        // confirmOrder.
        return getCreditCardGatewayPlugin().createNewOrder(username, -1.0);
    }

    public ApplicationContext getApplicationContext() {
        return _applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        _applicationContext = applicationContext;
    }

    private CreditCardGatewayPlugin getCreditCardGatewayPlugin() {
        // Looked up on every call, not cached.
        return (CreditCardGatewayPlugin) PluginManager.getInstance().getPluginByClass(CreditCardGatewayPlugin.class);
    }

    public GatewayConfig getGatewayConfig() {
        return GatewayConfig.getInstance();
    }

    // Look up the beans we need from the application context.
    public LicenseManager getLicenseManager() {
        // Both lookups need setApplicationContext to have been called first, because the context
        // field starts out null.
        return (LicenseManager) getApplicationContext().getBean("licenseManager", LicenseManager.class);
    }

    private UserManager getUserManager() {
        return (UserManager) getApplicationContext().getBean("userManager", UserManager.class);
    }

}
