/*
 * Runs card payments through the Authorize.Net hosted payment form and handles the POSTback the
 * gateway sends once a payment finishes. createNewOrder gets an order id from the credit card
 * gateway plugin and stores a pending AuthorizeNetOrder under that id in a synchronized map. The
 * Jetty hooks register AuthorizeNetPOSTBackServlet on POSTBACK_URL_PATH, and its POST handler
 * calls verifyTransaction. That method checks the order id, source IP, response code and MD5
 * digest, confirms the order and records the outcome on the stored order. The caller later reads
 * and removes that outcome with finalize(orderId), so createNewOrder must come before the POSTback
 * and finalize after it.
 */
package biz.brarorex.pcng.ext.paymentgateway;

import biz.brarorex.pcng.plugin.JettyContextPlugin;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.LicenseManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.webapp.WebAppContext;

/**
 * Payment gateway plugin for the Authorize.Net gateway. It also uses JettyContextPlugin to register an
 * additional servlet for use as the POSTback URL from Authorize.Net.
 */
public class AuthorizeNetPlugin extends BasePaymentGatewayPlugin implements JettyContextPlugin {

    private static final Log logger = LogFactory.getLog(AuthorizeNetPlugin.class);

    /** Path of the POSTback page for the Authorize.Net server to send response data to. */
    public static final String POSTBACK_URL_PATH = "/rpc/gateway/authorize-net";

    /**
     * Every gateway config key below is read with this prefix in front, e.g.
     * "authorize-net.login".
     */
    public static final String CONFIG_PREFIX = "authorize-net.";

    public static final String CONFIG_LOGIN = "login";
    public static final String CONFIG_TRANSACTION_KEY = "transaction-key";
    public static final String CONFIG_MD5_HASH_VALUE = "md5-hash-value";
    public static final String CONFIG_PUBLIC_RELAY_RESPONSE_HOSTNAME = "public-relay-response-hostname";
    public static final String CONFIG_POST_URL = "post-url";
    public static final String CONFIG_SUCCESS_MESSAGE = "success-message";
    public static final String CONFIG_PAYMENT_FORM_DESCRIPTION = "payment-form-description";
    /**
     * Upper bound on the trimmed payment form description, enforced by getIsConfigured.
     */
    public static final int PAYMENT_DESCRIPTION_MAX_LENGTH = 255;
    public static final String CONFIG_POSTBACK_ALLOWED_IP = "postback-allowed-ip";

    /**
     * Passed to the credit card gateway plugin as the longest order id it may generate.
     */
    public static final int MAX_ORDER_NUMBER_LENGTH = 25;

    private static final String CHARSET_NAME_UTF8 = "UTF8";
    /**
     * JCE name of the MAC used for the form fingerprint; getIsConfigured fails if the runtime
     * cannot provide it.
     */
    private static final String ALGORITHM_NAME_HMAC_MD5 = "HmacMD5";

    private static final List<String> PAGES = Arrays.asList("ExtnAuthorizeNet");

    /**
     * Placed after each field of the fingerprint message, including the last one.
     */
    private static final String FINGERPRINT_HASH_FIELD_SEPARATOR = "^";

    /**
     * Values of the x_response_code POSTback field; any code other than these two is shown as an
     * error page.
     */
    private static final String RESPONSE_CODE_SUCCESS = "1";
    private static final String RESPONSE_CODE_DECLINED = "2";

    private enum ResponsePageType { Success, Declined, Error; }

    /**
     * Pending orders keyed by order id: createNewOrder adds entries, verifyTransaction reads them
     * and sets their outcome, and finalize removes them. The map is synchronized because servlet
     * request threads and callers of createNewOrder and finalize use it concurrently.
     */
    private Map<String, AuthorizeNetOrder> _authorizeNetOrders;

    /**
     * Set only on Windows in preStartupHook, and stopped and cleared in shutdownHook.
     */
    private Connector _connector = null;

    public AuthorizeNetPlugin() {
        _authorizeNetOrders = Collections.synchronizedMap(new HashMap<String, AuthorizeNetOrder>());
    }

    /**
     * @return the prefix for properties specific to this plugin.
     */
    public String getConfigPrefix() {
        return CONFIG_PREFIX;
    }

    /**
     * @return true if plugin is licensed, false otherwise
     */
    public boolean isLicensed() {
        // The license flag name is specific to this gateway and is checked through the application
        // context's license manager.
        LicenseManager lm = (LicenseManager) getApplicationContext().getBean("licenseManager", LicenseManager.class);
        return GatewayUtils.isLicensed(lm, "payment-gateways-authorize-net");
    }

    /**
     *
     * @param username the username of the user making the transaction
     * @param amount the amount of the order
     * @param returnRedirectURL the URL to redirect the user's browser to once the transaction is complete,
     *  the order number will be appended to the URL
     * @return order number, a set of unique characters (up to MAX_ORDER_NUMBER_LENGTH) used
     *  to identify the order in subsequent method calls to these services
     */
    public String createNewOrder(String username, double amount, String returnRedirectURL) {
        // The credit card gateway plugin creates the order and its id, limited to
        // MAX_ORDER_NUMBER_LENGTH characters; this class only keeps Authorize.Net state for it.
        String orderId = getCreditCardGatewayPlugin().createNewOrder(
                username, amount, MAX_ORDER_NUMBER_LENGTH);

        // Appends "&order-id=<id>" to the given URL, so a URL such as "/user?page=x" becomes
        // "/user?page=x&order-id=ABC". The caller's URL therefore needs a query string already.
        AuthorizeNetOrder ano = new AuthorizeNetOrder(returnRedirectURL + "&order-id=" + orderId);
        _authorizeNetOrders.put(orderId, ano);

        return orderId;
    }

    /**
     * @return null if configured, error message otherwise
     */
    public String getIsConfigured() {
        String errorSuffix = "  Please check the payment gateway config file.";

        // Checks run in a fixed order, and only the first failure is logged and returned. A
        // missing HMAC-MD5 provider is reported without the config-file suffix because it cannot
        // be fixed in config.
        try {
            // Will get an error if not present.
            Mac.getInstance(ALGORITHM_NAME_HMAC_MD5);

        } catch (NoSuchAlgorithmException nsae) {
            String error = "Required cryptography functionality is not present.  Contact support for assistance.";
            EventLog.getInstance().logEvent("ERROR: " + error);
            return error;
        }

        if (StringUtils.isBlank(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_LOGIN))) {
            String error = "Login/'API Login ID' not provided.";
            EventLog.getInstance().logEvent("ERROR: " + error);
            return error + errorSuffix;

        }

        if (StringUtils.isBlank(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_TRANSACTION_KEY))) {
            String error = "Transaction key not provided.";
            EventLog.getInstance().logEvent("ERROR: " + error);
            return error + errorSuffix;

        }

        if (StringUtils.isBlank(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_MD5_HASH_VALUE))) {
            String error = "MD5 Hash Value not provided.";
            EventLog.getInstance().logEvent("ERROR: " + error);
            return error + errorSuffix;

        }

        if (StringUtils.isBlank(getGatewayConfig().getString(
                CONFIG_PREFIX + CONFIG_PUBLIC_RELAY_RESPONSE_HOSTNAME))) {
            String error = "Public relay response hostname not provided.";
            EventLog.getInstance().logEvent("ERROR: " + error);
            return error + errorSuffix;

        }

        // Measured on the trimmed value, so a description of 256 visible characters fails while
        // 255 with surrounding spaces passes.
        if (getPaymentFormDescription().length() > PAYMENT_DESCRIPTION_MAX_LENGTH) {
            String error = "Payment description (" + CONFIG_PREFIX + CONFIG_PAYMENT_FORM_DESCRIPTION
                    + ") must not be longer than " + PAYMENT_DESCRIPTION_MAX_LENGTH + " characters.";
            EventLog.getInstance().logEvent("ERROR: " + error);
            return error + errorSuffix;

        }

        // Only checks that the key is not blank; the amounts themselves are not parsed here.
        if (StringUtils.isBlank(getGatewayConfig().getString(CONFIG_PREFIX + "allowed-amounts"))) {
            String error = "Must specify at least one allowed payment amount.";
            EventLog.getInstance().logEvent("ERROR: " + error);
            return error + errorSuffix;

        }

        URL paymentPageURL = null;
        // A malformed URL is swallowed, leaving paymentPageURL null, so it is reported by the same
        // branch as a missing value.
        try {
            paymentPageURL = getGatewayConfig().getURL(CONFIG_PREFIX + CONFIG_POST_URL);
        } catch (MalformedURLException murle) {
            // throw an error below.
        }

        if (paymentPageURL == null) {
            EventLog.getInstance().logEvent("ERROR: Invalid POST URL: "
                    + getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_POST_URL) + ".");
            return "Invalid POST URL." + errorSuffix;
        }

        return null;
    }

    /**
     * @param username the user's username trying to access the page
     * @return list of page names of any pages or links that this plugin wants to contribute.  NULL if none.
     */
    public List<String> additionalPages(String username) {
        // Null rather than an empty list means no pages are contributed.
        if (isPluginEnabled() && isAccessibleByUser(username)) {
            return PAGES;

        } else {
            return null;

        }
    }

    /**
     * Registers an additional servlet for use as the POSTBACK page.
     *
     * @param server the Jetty server object, can be used to add connectors and other things
     * @param context the main context being added to by the web.xml
     */
    public void preStartupHook(Server server, WebAppContext context) {
        if (!isPluginEnabled()) {
            return;
        }

        // On Windows an extra connector listening on port 80 is added before startup; it is kept
        // in _connector so shutdownHook can stop it.
        if (SystemUtils.IS_OS_WINDOWS) {
            logger.info("Enabling HTTP port 80 for Authorize.Net payment gateway.");
            _connector = new SocketConnector();
            _connector.setPort(80);
            server.addConnector(_connector);
        }

        try {
            context.addServlet(AuthorizeNetPlugin.AuthorizeNetPOSTBackServlet.class, POSTBACK_URL_PATH + "/*");
        } catch (Exception e) {
            logger.error("Unable to load Authorize.Net POSTback servlet.", e);
        }
    }

    /**
     * Maps the app's Hibernate filter onto the Authorize.Net POSTback path.
     *
     * @param server the Jetty server object, can be used to add connectors and other things.
     * @param context the main context being added to by the web.xml
     */
    public void postStartupHook(Server server, WebAppContext context) {
        try {
            // Runs after startup so the "hibernate" filter holder from web.xml exists. If it
            // cannot be found or mapped, the error is logged at debug level only.
            FilterHolder hibernateFilter = context.getServletHandler().getFilter("hibernate");
            context.getServletHandler().addFilterWithMapping(hibernateFilter, POSTBACK_URL_PATH + "/*", 1);
        } catch (Exception e) {
            logger.debug("Unable to enable Hibernate filter.", e);
        }
    }

    /**
     * Removes the Authorize.Net specific connector if present.
     * @param server main jetty server object
     */
    public void shutdownHook(Server server) {
        try {
            // Stops the connector only if it was created and is running. Errors while stopping are
            // ignored so that shutdown continues.
            if (null != _connector && _connector.isStarted()) {
                _connector.stop();
                _connector = null;
            }
        }  catch (Exception e) { }
    }

    public String calculateFingerprintHash(String transactionKey, String login,
            String sequenceNumber, String timestamp, String amount) {

        try {
            // Fields are joined with "^" and a trailing "^": login "L", sequence "7", timestamp
            // "1000", amount "5.00" give "L^7^1000^5.00^". That message is HMAC-MD5 signed with
            // the transaction key and returned as lowercase hex.
            String message = login + FINGERPRINT_HASH_FIELD_SEPARATOR +
                    sequenceNumber + FINGERPRINT_HASH_FIELD_SEPARATOR +
                    timestamp + FINGERPRINT_HASH_FIELD_SEPARATOR +
                    amount + FINGERPRINT_HASH_FIELD_SEPARATOR;

            return digestHMACMD5AsHexString(transactionKey, message);

        } catch (NoSuchAlgorithmException nsae) {
            logger.error("Error initializing cryptography: " + nsae.getMessage());

        } catch (InvalidKeyException ike) {
            logger.error("Error initializing cryptography: " + ike.getMessage());

        }

        // Reached only when a crypto exception was caught, so callers get null instead of an
        // exception.
        return null;
    }

    /**
     * Handles one POSTback. The order lookup comes first so that every later error page can link
     * to the order's own return URL. The remaining checks run as IP, response code, configured
     * hash, digest and amount, and each failure sends a page and returns. Only when all checks
     * pass is the order confirmed and its outcome recorded.
     */
    public void verifyTransaction(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // Fallback link used only when the order id is unknown: the request's host name with the
        // configured server port and "/user".
        String returnRedirectURL = "http://" + request.getServerName()
                + ":" + ServerConfig.getInstance().getServerPort() + "/user";
        String mD5HashValue = getGatewayConfig().getString("authorize-net." + CONFIG_MD5_HASH_VALUE);
        String login = getGatewayConfig().getString("authorize-net." + CONFIG_LOGIN);

        String orderId = request.getParameter("x_po_num");
        String responseCode = request.getParameter("x_response_code");
        String responseReasonCode = request.getParameter("x_response_reason_code");
        String responseReasonText = request.getParameter("x_response_reason_text");
        String transactionId = request.getParameter("x_trans_id");
        String amountStr = request.getParameter("x_amount");
        // Lowercased so the comparison below matches the lowercase hex computed locally. A missing
        // field leaves this null, which never equals the computed digest.
        String digest = StringUtils.lowerCase(request.getParameter("x_MD5_Hash"));
        String authCode = request.getParameter("x_auth_code");
        String userName = request.getParameter("x_cust_id");
        // Codes "27" and text "X" give "27 - X"; absent parameters show as "null - null".
        String reason = responseReasonCode + " - " + responseReasonText;

        AuthorizeNetOrder ano = _authorizeNetOrders.get(orderId);

        if (null == ano) {
            String msg = "Invalid order ID: " + orderId + ". Ignoring order and sending error page.";
            EventLog.getInstance().logEvent(msg);
            logger.error(msg);
            sendResponsePage(response, AuthorizeNetPlugin.ResponsePageType.Error, transactionId,
                    orderId, authCode, userName, amountStr, returnRedirectURL, reason);
            return;

        } else {
            returnRedirectURL = ano.getReturnRedirectURL();

        }

        // The allowed source address comes from the postback-allowed-ip setting and is checked
        // against the connection's remote address.
        if (!isIPAddressValid(request.getRemoteAddr(),
                getGatewayConfig().getString(getConfigPrefix() + CONFIG_POSTBACK_ALLOWED_IP))) {
            String msg = "Invalid IP address (" + request.getRemoteAddr() + ") accessing Authorize.Net postback "
                    + "URL: " + request.getRequestURI();
            EventLog.getInstance().logEvent(msg);
            logger.error(msg);
            sendResponsePage(response, AuthorizeNetPlugin.ResponsePageType.Error, transactionId,
                    orderId, authCode, userName, amountStr, returnRedirectURL, reason);
            return;
        }

        // Declined (code "2") gets the declined page, any other non-success code gets the error
        // page. The stored order's outcome is left unset in both cases.
        if (!RESPONSE_CODE_SUCCESS.equals(responseCode)) {

            AuthorizeNetPlugin.ResponsePageType type;

            if (RESPONSE_CODE_DECLINED.equals(responseCode)) {
                type = AuthorizeNetPlugin.ResponsePageType.Declined;
            } else {
                type = AuthorizeNetPlugin.ResponsePageType.Error;
            }

            String msg = "Failed transaction reported by Authorize.Net. Reason "
                    + reason;
            EventLog.getInstance().logEvent(msg);
            logger.error(msg);
            sendResponsePage(response, type, transactionId, orderId, authCode,
                    userName, amountStr, returnRedirectURL, reason);
            return;

        }

        // Without the shared hash value the digest cannot be recomputed, so the POSTback is
        // rejected instead of accepted unverified.
        if (StringUtils.isBlank(mD5HashValue)) {
            String msg = "No MD5 Hash Value is configured; Authorize.Net response cannot be verified. "
                    + "Ensure that the configured 'MD5 Hash Value' is set.";
            EventLog.getInstance().logEvent(msg);
            logger.error(msg);
            sendResponsePage(response, AuthorizeNetPlugin.ResponsePageType.Error, transactionId,
                    orderId, authCode, userName, amountStr, returnRedirectURL, reason);
            return;
        }

        // The fields are concatenated with no separator: hash value "h", login "L", transaction
        // "99", amount "5.00" give "hL995.00". The MD5 of that string, in lowercase hex, must
        // equal x_MD5_Hash.
        String message = mD5HashValue + login + transactionId + amountStr;
        String calculatedDigest = digestMD5AsHexString(message);

        if (logger.isDebugEnabled()) {
            // The hashed message contains the configured secret, so it is not logged
            logger.debug("Calculated digest: '" + calculatedDigest
                    + "', expected: '" + digest + "'");
        }

        if (!calculatedDigest.equals(digest)) {
            String msg = "Calculated digest does not match Authorize.Net's digest. "
                    + "Configuration error or possible attack attempt. Ensure that the configured 'MD5 Hash Value' is correct.";
            EventLog.getInstance().logEvent(msg);
            logger.error(msg);
            sendResponsePage(response, AuthorizeNetPlugin.ResponsePageType.Error, transactionId,
                    orderId, authCode, userName, amountStr, returnRedirectURL, reason);
            return;
        }

        double amountAdded = 0;

        try {
            // Parsed only after the digest has matched, so the amount used is the one covered by
            // the hash; "5.00" gives 5.0.
            amountAdded = Double.parseDouble(amountStr);
        } catch (NumberFormatException nfe) {
            String msg = "Invalid Authorize.Net post data. Invalid amount: "
                    + amountStr;
            EventLog.getInstance().logEvent(msg);
            logger.error(msg);
            sendResponsePage(response, AuthorizeNetPlugin.ResponsePageType.Error, transactionId,
                    orderId, authCode, userName, amountStr, returnRedirectURL, reason);
            return;
        }

        String msg = "Authorize.Net reported successful transaction for order id "
                + orderId + ", completing order.  Remote address: "
                + request.getRemoteAddr();
        EventLog.getInstance().logEvent(msg);
        logger.info(msg);

        // The credit card gateway plugin confirms the order with the amount reported by the
        // gateway, not the amount given to createNewOrder.
        CreditCardGatewayPlugin.OrderResponse orderResponse = getCreditCardGatewayPlugin().confirmOrder(orderId, amountAdded);

        if (orderResponse.isSuccess()) {
            msg = "Order " + orderId + " confirmed.";
            EventLog.getInstance().logEvent(msg);
            logger.info(msg);
            sendResponsePage(response, AuthorizeNetPlugin.ResponsePageType.Success, transactionId,
                    orderId, authCode, userName, amountStr, returnRedirectURL, reason);
            // Stores the outcome for finalize; orders stopped by an earlier check keep a null
            // outcome.
            ano.setSuccessful(true);
        } else {
            String errorMsg = "Could not confirm order " + orderId
                    + ", message: " + orderResponse.getMessage();
            EventLog.getInstance().logEvent(errorMsg);
            logger.error(errorMsg);
            sendResponsePage(response, AuthorizeNetPlugin.ResponsePageType.Error, transactionId,
                    orderId, authCode, userName, amountStr, returnRedirectURL, reason);
            ano.setSuccessful(false);
        }

    }

    /**
     * Writes the HTML shown to the payer. Error pages also set status 500. Values from the
     * POSTback are HTML-escaped, while the success message, error message and description from
     * config are inserted as they are, so they may contain markup.
     */
    private void sendResponsePage(HttpServletResponse response, AuthorizeNetPlugin.ResponsePageType type,
            String transactionId, String orderId, String authCode, String userName, String total,
            String returnRedirectURL, String reason)
            throws IOException {

        response.setContentType("text/html");

        if (type == ResponsePageType.Error) {
            // Set the HTTP response code to 500
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        StringBuilder page = new StringBuilder();

        String successMessage = getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_SUCCESS_MESSAGE);
        String errorMessage = getGatewayConfig().getString("user-error-message");
        String paymentFormDescription = getPaymentFormDescription();
        // Server time at page creation, formatted with Date.toString.
        String timestamp = new Date().toString();

        page.append("<html>");
        page.append("<head><title>");

        switch (type) {
            case Success:
                page.append("Payment Receipt");
                break;
            case Declined:
                page.append("Payment Declined");
                break;
            case Error:
                page.append("Payment Error");
                break;
        }

        page.append("</title></head>");
        page.append("<body style=\"text-align: center;\">");

        switch (type) {
            case Success:
                page.append("<h1>Payment Receipt</h1>");
                page.append("<pre>").append(successMessage).append("</pre>");
                break;

            case Declined:
                page.append("<h1>Payment Declined</h1>");
                page.append("<p>Your payment was declined.</p>");
                page.append("<p>Reason: ").append(StringEscapeUtils.escapeHtml(reason)).append(".</p>");
                break;

            case Error:
                page.append("<h1>Payment Error</h1>");
                page.append("<pre>").append(errorMessage).append("</pre>");
                break;
        }

        // Receipt details are not shown for declined payments
        if (type != ResponsePageType.Declined) {
            page.append("<table style=\"margin: 1em auto; text-align: left;\"><tbody>");

            page.append("<tr>");
            page.append("<th>Description:</th>");
            page.append("<td>").append(paymentFormDescription).append("</td>");
            page.append("</tr>");

            page.append("<tr>");
            page.append("<th>Date/Time:</th>");
            page.append("<td>").append(timestamp).append("</td>");
            page.append("</tr>");

            page.append("<tr>");
            page.append("<th>Transaction ID:</th>");
            page.append("<td>").append(StringEscapeUtils.escapeHtml(transactionId)).append("</td>");
            page.append("</tr>");

            page.append("<tr>");
            page.append("<th>Order ID:</th>");
            page.append("<td>").append(StringEscapeUtils.escapeHtml(orderId)).append("</td>");
            page.append("</tr>");

            page.append("<tr>");
            page.append("<th>Authorization Code:</th>");
            page.append("<td>").append(StringEscapeUtils.escapeHtml(authCode)).append("</td>");
            page.append("</tr>");

            page.append("<tr>");
            page.append("<th>User Name:</th>");
            page.append("<td>").append(StringEscapeUtils.escapeHtml(userName)).append("</td>");
            page.append("</tr>");

            page.append("<tr>");
            page.append("<th>Total:</th>");
            page.append("<td>").append(StringEscapeUtils.escapeHtml(total)).append("</td>");
            page.append("</tr>");

            page.append("</tbody></table>");
        }

        // Different button labels
        page.append("<a href=\"" + StringEscapeUtils.escapeHtml(returnRedirectURL) + "\">");

        switch (type) {
            case Success:
                page.append("Done");
                break;
            case Error: // fall through as desired label is the same
            case Declined:
                page.append("OK");
                break;
        }

        page.append("</a>");

        page.append("</body>");
        page.append("</html>");

        response.getWriter().write(page.toString());
    }

    /**
     * Returns the recorded outcome and removes the order, so a second call for the same id returns
     * null. Null also comes back for an unknown id or for an order whose POSTback never reached
     * confirmation.
     */
    public Boolean finalize(String orderId) {
        AuthorizeNetOrder ano = _authorizeNetOrders.get(orderId);
        if (null == ano) {
            return null;
        }

        Boolean success = ano.getSuccessful();
        _authorizeNetOrders.remove(orderId);

        return success;
    }

    public String getPaymentFormDescription() {
        // A missing setting becomes "", which lets getIsConfigured check the length without a null
        // check.
        return StringUtils.trimToEmpty(
                getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_PAYMENT_FORM_DESCRIPTION));
    }

    private String digestHMACMD5AsHexString(String secret, String message) throws NoSuchAlgorithmException, InvalidKeyException {
        try {
            // Both the key and the message are encoded as UTF-8 bytes. The UTF-8 encoding failure
            // branch returns null instead of throwing.
            SecretKeySpec key = new SecretKeySpec(secret.getBytes(CHARSET_NAME_UTF8), ALGORITHM_NAME_HMAC_MD5);
            Mac mac = Mac.getInstance(key.getAlgorithm());
            mac.init(key);
            byte[] messageUTF8 = message.getBytes(CHARSET_NAME_UTF8);
            byte[] digest = mac.doFinal(messageUTF8);
            // Hex.encodeHex produces lowercase hex digits, two per byte of the 16-byte digest.
            return new String(Hex.encodeHex(digest));
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }

    private String digestMD5AsHexString(String message) {
        // md5Hex already returns hex text; lowercasing keeps it in the same form as the received
        // digest.
        return StringUtils.lowerCase(DigestUtils.md5Hex(message));
    }

    /**
     * The servlet to handle POSTBACK requests from the Authorize.Net gateway.
     */
    public static class AuthorizeNetPOSTBackServlet extends HttpServlet {

        /**
         * All POSTback handling is passed to the plugin instance, which owns the pending order
         * map.
         */
        protected void doPost(HttpServletRequest request, HttpServletResponse response)
                throws ServletException, IOException {
            debugLogRequest(request);
            getAuthorizeNetPlugin().verifyTransaction(request, response);
        }

        /**
         * A GET only confirms that the endpoint is reachable; it reads no parameters and changes
         * no order.
         */
        protected void doGet(HttpServletRequest request, HttpServletResponse response)
                throws ServletException, IOException {
            debugLogRequest(request);
            response.setContentType("text/html");
            response.getWriter().write("<html><body><h1>The Authorize.Net POSTback URL is accessible as of "
                    + new Date().toString() + "</h1>"
                    + "<p>Remember to ensure that the URL is externally accessible "
                    + "(i.e. that the Authorize.Net server has access)</p>"
                    + "</body></html>");
        }

        private AuthorizeNetPlugin getAuthorizeNetPlugin() {
            // The servlet is created by Jetty from its class and has no reference to the plugin,
            // so the plugin is looked up through PluginManager on each request.
            return (AuthorizeNetPlugin) PluginManager.getInstance().getPluginByClass(AuthorizeNetPlugin.class);
        }

        /**
         * Builds the log line only when debug is enabled. Each parameter appears as "name=value,"
         * with a single value shown as it is and several values in ArrayUtils.toString form.
         */
        private void debugLogRequest(HttpServletRequest request) {
            if (logger.isDebugEnabled()) {
                StringBuilder msg = new StringBuilder();
                msg.append("POSTback servlet accessed via ").append(request.getMethod());
                msg.append(", URL: ").append(request.getRequestURL());
                msg.append(", from: " + request.getRemoteAddr());
                msg.append(", params: ");
                for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
                    String value = e.getValue().length > 1
                            ? ArrayUtils.toString(e.getValue())
                            : e.getValue()[0];
                    msg.append(e.getKey()).append('=').append(value).append(',');
                }
                logger.debug(msg.toString());
            }
        }
    }

    /**
     * Per-order state held between createNewOrder and finalize: the return link and an outcome
     * that stays null until verifyTransaction confirms or fails the order.
     */
    public static class AuthorizeNetOrder {

        private String _returnRedirectURL;
        private Boolean _successful;

        public AuthorizeNetOrder(String returnRedirectURL) {
            _returnRedirectURL = returnRedirectURL;
            _successful = null;
        }

        public String getReturnRedirectURL() {
            return _returnRedirectURL;
        }

        public Boolean getSuccessful() {
            return _successful;
        }

        /**
         * @param successful the success state to set
         */
        public void setSuccessful(Boolean successful) {
            _successful = successful;
        }
    }
}
