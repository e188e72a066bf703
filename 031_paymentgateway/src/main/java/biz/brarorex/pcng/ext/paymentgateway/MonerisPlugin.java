/*
 * Integrates a Moneris hosted pay page with the plugin framework: it checks configuration and
 * licensing, decides which users see the extension page, and registers a callback servlet on the
 * postback path. createNewOrder opens an order through the credit card gateway plugin and stores
 * its return URL in a shared synchronized map keyed by order id. When the user comes back, the
 * servlet sends a POST to verifyTransactionAfterUserReturn and a GET with cancelTXN to
 * cancelTransactionAfterReturn. Both callbacks remove the stored order before redirecting. An
 * approved return is confirmed by posting the transaction key to a verification URL and parsing
 * the reply with regular expressions before the order is credited.
 */
package biz.brarorex.pcng.ext.paymentgateway;

import biz.brarorex.pcng.plugin.EnableablePlugin;
import biz.brarorex.pcng.plugin.JettyContextPlugin;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.SpringContextPlugin;
import biz.brarorex.pcng.plugin.UserLinkPlugin;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.io.IOUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.webapp.WebAppContext;
import org.springframework.context.ApplicationContext;

/**
 * Acts as page provider, Jetty hook, Spring-aware bean and enableable plugin at once. The Spring
 * context must be injected before isLicensed or user access checks run, because both read beans
 * from it.
 */
public class MonerisPlugin implements UserLinkPlugin, JettyContextPlugin, SpringContextPlugin,
EnableablePlugin {

    protected static final Log logger = LogFactory.getLog(MonerisPlugin.class);

    public static final String RETURN_URL_PATH = "/rpc/gateway/moneris/";
    public static final String POSTBACK_URL_PATH = "/rpc/gateway/moneris/*";
    /**
     * Every config key shares this prefix, so CONFIG_ENABLED resolves to "moneris.enabled".
     */
    private static final String CONFIG_PREFIX = "moneris.";

    public static final String CONFIG_ENABLED = CONFIG_PREFIX + "enabled";
    public static final String CONFIG_STORE_ID = CONFIG_PREFIX + "store-id";
    public static final String CONFIG_PAY_PAGE_TOKEN = CONFIG_PREFIX + "pay-page-token";
    public static final String CONFIG_PAGE_TITLE = CONFIG_PREFIX + "page-title";
    public static final String CONFIG_PAGE_HEADING = CONFIG_PREFIX + "page-heading";
    public static final String CONFIG_SUCCESS_MESSAGE = CONFIG_PREFIX + "success-message";
    public static final String CONFIG_DECLINED_MESSAGE = CONFIG_PREFIX + "declined-message";
    public static final String CONFIG_RECEIPT_PAGE_CURRENCY = CONFIG_PREFIX + "receipt-page-currency";
    public static final String CONFIG_ALLOWED_GROUPS = CONFIG_PREFIX + "allowed-groups";
    public static final String CONFIG_ALLOWED_AMOUNTS = CONFIG_PREFIX + "allowed-amounts";
    public static final String CONFIG_PAYMENT_PAGE_URL = CONFIG_PREFIX + "payment-page-url";
    public static final String CONFIG_VERIFICATION_PAGE_URL = CONFIG_PREFIX + "verification-page-url";

    /**
     * 15000 ms gives a 15 second read timeout on the verification reply; it is set only as a read
     * timeout on the connection.
     */
    private static final int READ_TIMEOUT_MS = 15000;
    /**
     * The single extension page offered to users who pass the enabled and group checks.
     */
    private static final List<String> PAGES = Arrays.asList(new String[] { "ExtnMoneris" });
    /**
     * Replaces the trailing script name of the payment page URL when no verification URL is
     * configured.
     */
    private static final String VERIFY_TRANSACTION_PAGE = "/verifyTxn.php";
    
    private ApplicationContext _applicationContext;
    /**
     * Shared between the thread that creates an order and the callback threads, hence the
     * synchronized wrapper. Entries are added by createNewOrder and leave the map only through the
     * two callback methods.
     */
    private Map<String, MonerisOrder> _monerisOrders = Collections.synchronizedMap(new HashMap<String, MonerisOrder>());

    /**
     * A missing key yields null and counts as disabled, as does an explicit false.
     */
    public boolean isPluginEnabled() {
        Boolean enabled = GatewayConfig.getInstance().getBoolean(CONFIG_ENABLED);
        return enabled != null && enabled;
    }

    /**
     * Reads the license manager bean from the injected Spring context, so it needs
     * setApplicationContext to have run.
     */
    public boolean isLicensed() {
        LicenseManager lm = (LicenseManager) getApplicationContext().getBean("licenseManager", LicenseManager.class);
        return GatewayUtils.isLicensed(lm, "payment-gateways-moneris");
    }

    /**
     * Returns null when the setup is usable, otherwise the first failing check's message with the
     * common suffix. The checks run in order: store id, pay page token, allowed amounts, payment
     * page URL, then verification URL.
     */
    public String getIsConfigured() {
        GatewayConfig conf = GatewayConfig.getInstance();
        String errorSuffix = "  Please check the payment gateway config file.";
        
        if (StringUtils.isBlank(conf.getString(CONFIG_STORE_ID))) {
            EventLog.getInstance().logEvent("Hosted Paypage ID not provided.");
            return "Hosted Paypage ID not provided." + errorSuffix;
        }
        
        if (StringUtils.isBlank(conf.getString(CONFIG_PAY_PAGE_TOKEN))) {
            EventLog.getInstance().logEvent("Hosted Paypage Token not provided.");
            return "Hosted Paypage Token not provided." + errorSuffix;
        }

        if (StringUtils.isBlank(conf.getString(CONFIG_ALLOWED_AMOUNTS))) {
            EventLog.getInstance().logEvent("Must specify at least one allowed payment amount.");
            return "Must specify at least one allowed payment amount." + errorSuffix;
        }

        // The payment page URL is validated before anything derives from it, so
        // getPayment2VerificationURL below does not see a null value here.
        if (!validateURLFromConfig(CONFIG_PAYMENT_PAGE_URL)) {
            return "Invalid payment page URL." + errorSuffix;
        }

        if (logger.isDebugEnabled()) { 
            logger.debug(CONFIG_PAYMENT_PAGE_URL + "=" + conf.getString(CONFIG_PAYMENT_PAGE_URL));
        }
        // With no verification URL configured, the URL derived from the payment page must parse.
        // If it parses, short-circuiting passes the check; otherwise the config lookup decides.
        if (conf.getString(CONFIG_VERIFICATION_PAGE_URL) == null &&
                !validateURL(getPayment2VerificationURL()) &&
                !validateURLFromConfig(CONFIG_VERIFICATION_PAGE_URL)) {
            return "Invalid verification page URL." + errorSuffix;
        }
        if (logger.isDebugEnabled()) {
            logger.debug(conf.getString(CONFIG_VERIFICATION_PAGE_URL) != null ? 
                    CONFIG_VERIFICATION_PAGE_URL + "=" + conf.getString(CONFIG_VERIFICATION_PAGE_URL) :
                        "Generated txnurl=" + getPayment2VerificationURL());
        }
        
        return null;
    }

    /**
     * Swaps a trailing "/name.php" for "/verifyTxn.php", so ".../HPPDP/index.php" becomes
     * ".../HPPDP/verifyTxn.php". A URL not ending in such a segment comes back unchanged, and the
     * payment page URL must be non-null.
     */
    private String getPayment2VerificationURL() {
        return GatewayConfig.getInstance().getString(CONFIG_PAYMENT_PAGE_URL).replaceAll("(/\\w+\\.php)$", VERIFY_TRANSACTION_PAGE);
    }

    /**
     * Parses only to test syntax, and logs a malformed URL to the event log before returning
     * false.
     */
    private boolean validateURL(String url) {
        boolean valid;
        try {
            new URL(url);
            valid = true;
        } catch (MalformedURLException murle) {
            EventLog.getInstance().logEvent("Invalid page URL: " + url + ".");
            valid = false;
        }
        return valid;
    }

    /**
     * Any URL exception from the config lookup is treated like a missing value: both log the raw
     * config string and return false.
     */
    private boolean validateURLFromConfig(String key) {
        boolean result;
        URL pageURL = null;
        try {
            pageURL = GatewayConfig.getInstance().getURL(key);
        } catch (MalformedURLException murle) {
            // pageURL will be null
        }
        if (pageURL == null) {
            EventLog.getInstance().logEvent("Invalid page URL: " + GatewayConfig.getInstance().getString(key) + ".");
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Group membership is only consulted for an enabled gateway; the allowed-groups key is passed
     * on to GatewayUtils together with the user manager bean.
     */
    public boolean isAccessibleByUser(String username) {
        // a disabled gateway is not accessible to anyone
        if (!isPluginEnabled()) {
            return false;
        }
        return GatewayUtils.isAccessibleByUser(username, CONFIG_ALLOWED_GROUPS, getUserManager());
    }

    /**
     * Returns null rather than an empty list when the page should not be shown.
     */
    public List<String> additionalPages(String username) {
        if (isPluginEnabled() && isAccessibleByUser(username)) {
            return PAGES;
        }
        return null;
    }

    /**
     * The callback servlet is mounted on the wildcard postback path only when enabled. A failure
     * is logged and startup continues.
     */
    public void preStartupHook(Server server, WebAppContext context) {
        if (!isPluginEnabled()) {
            return;
        }
        try {
            context.addServlet(MonerisCallbackServlet.class, POSTBACK_URL_PATH);
        }
        catch(Exception e) {
            logger.error("Unable to load Moneris servlet.", e);
        }
    }

    /**
     * Maps the existing servlet filter named "hibernate" onto the postback path as well, so
     * callback requests pass through it. A missing filter or any other failure is logged at debug
     * level only.
     */
    public void postStartupHook(Server server, WebAppContext context) {
        try {
            FilterHolder hibernateFilter = context.getServletHandler().getFilter("hibernate");
            context.getServletHandler().addFilterWithMapping(hibernateFilter, POSTBACK_URL_PATH, 1);
        } catch (Exception e) {
            logger.debug("Unable to enable Hibernate filter.", e);
        }
    }
    public void shutdownHook(Server server) { }

    public ApplicationContext getApplicationContext() {
        return _applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        _applicationContext = applicationContext;
    }

    /**
     * Handles the user's return after payment. The checks run in order: known order id, non-blank
     * status, status "approved", transaction key present, server-side verification parsed,
     * matching order id, then approval code. Only when every check passes is the order confirmed
     * with the credit card plugin.
     */
    public void verifyTransactionAfterUserReturn(HttpServletRequest request, HttpServletResponse response) throws IOException {

        try {

            String orderId = request.getParameter("response_order_id");
            String msg = "Moneris server returned user after payment processing, order id: " + orderId;
            logger.info(msg);
            EventLog.getInstance().logEvent(msg);
            
            // The order is removed before any other check, so each order id is processed at most
            // once; a repeated or unknown id finds nothing and goes to "/".
            MonerisOrder mo = _monerisOrders.remove(orderId);
            if (mo == null) {
                // in this case no order was finalized.
                String msg1 = "Moneris callback URL accessed with the invalid order id " + 
                orderId + ". Redirecting user to the login page. Order will not be finalized.";
                logger.error(msg1);
                EventLog.getInstance().logEvent(msg1);
                response.sendRedirect("/");
                return;
            }

            // The remaining redirects append with '&', so their parameters join a query string
            // already present in the stored return URL.
            String status = request.getParameter("status");

            if (StringUtils.isBlank(status)) {
                // no response status, so there is neither a response code nor a message to go on
                String msg1 = "Moneris did not include a response status for order id " + 
                orderId + ". Displaying error message. Order will not be finalized.";
                logger.error(msg1);
                EventLog.getInstance().logEvent(msg1);
                String redirectURL = mo.getReturnRedirectURL() + "&response=error";
                response.sendRedirect(redirectURL);
                return;
            }

            // The comparison is exact and case-sensitive, so any status other than "approved" is
            // shown as a decline.
            if (!status.equals("approved")) {
                String msg1 = "Moneris indicated that order id " + 
                orderId + " was not approved (" + status + "). " +
                		"Displaying declined message. Order will not be finalized.";
                logger.error(msg1);
                EventLog.getInstance().logEvent(msg1);
                String redirectURL = mo.getReturnRedirectURL() + "&response=decline";
                response.sendRedirect(redirectURL);
                return;
            }

            // Without the key there is nothing to verify against, so the order is dropped and the
            // user goes to the login page.
            String transactionKey = request.getParameter("transactionKey");
            if (StringUtils.isBlank(transactionKey)) {
                String msg1 = "Moneris callback URL accessed without a transaction key. " + 
                "Ensure that Transaction Verification has been enabled as per the setup " +
                "notes. Order id: " + orderId + ". Redirecting user to the login page. " +
                		"Order will not be finalized.";
                logger.error(msg1);
                EventLog.getInstance().logEvent(msg1);
                response.sendRedirect("/");
                return;
            }

            // Confirm with Moneris that the transaction is legit and finalize it.

            String msg1 = "Finalizing transaction for order id: " + orderId + ", transaction key: " + transactionKey;
            logger.info(msg1);
            EventLog.getInstance().logEvent(msg1);
            // The verification call logs its own I/O errors and still returns whatever was read,
            // possibly an empty string. A string that lacks a required field then fails to parse
            // below.
            String responseString = sendTransactionVerification(transactionKey);

            TransactionVerificationResponse tvr;
            try {
                // A constructor failure means at least one of the four fields was absent or the
                // amount was not a number; the order stays unconfirmed.
                tvr = new TransactionVerificationResponse(responseString);
            } catch (Exception e) {
                // most likely couldn't find required fields, or couldn't parse response string
                String msg2 = "Unable to parse Moneris' transaction verification response, " +
                "order id: " + orderId + ". Order may have been finalized and requires further investigation. " +
                        "responseString=" + responseString;
                logger.error(msg2);
                EventLog.getInstance().logEvent(msg2);
                String redirectURL = mo.getReturnRedirectURL() + "&response=error";
                response.sendRedirect(redirectURL);
                return;
            }

            // The verified order id is trimmed before comparing, since the captured text can carry
            // surrounding whitespace.
            if (!orderId.equals(StringUtils.trim(tvr.getOrderId()))) {
                String msg2 = "Moneris' transaction verification response for order id " + orderId +
                " refers to a different order id (" + tvr.getOrderId() + "), transaction key: " + transactionKey +
                ". Displaying error message. Order will not be finalized.";
                logger.error(msg2);
                EventLog.getInstance().logEvent(msg2);
                String redirectURL = mo.getReturnRedirectURL() + "&response=error";
                response.sendRedirect(redirectURL);
                return;
            }
            
            // Approval comes from the verified response code, not from the status parameter
            // checked above.
            if (tvr.isApproved()) {
                // The amount credited is the one from the verification reply, not any amount in
                // the request.
                CreditCardGatewayPlugin.OrderResponse orderResponse = getCreditCardGatewayPlugin().confirmOrder(orderId, tvr.getAmount());
                if (orderResponse.isSuccess()) {
                    StringBuilder redirectURL = new StringBuilder();
                    redirectURL.append(mo.getReturnRedirectURL());
                    redirectURL.append("&response=approve");
                    redirectURL.append("&transaction-type=").append(encodeParam(request.getParameter("trans_name")));
                    // Missing request parameters become the text "null" through encodeParam, so an
                    // absent date and time give "null null".
                    redirectURL.append("&timestamp=").append(encodeParam(request.getParameter("date_stamp") + ' ' +
                        request.getParameter("time_stamp")));
                    redirectURL.append("&transaction-amount=").append(tvr.getAmount());
                    redirectURL.append("&order-id=").append(encodeParam(tvr.getOrderId()));
                    redirectURL.append("&cardholder-name=").append(encodeParam(request.getParameter("cardholder")));
                    redirectURL.append("&response-code=").append(encodeParam(tvr.getResponseCode()));
                    redirectURL.append("&response-message=").append(encodeParam(tvr.getResponseMessage()));
                    redirectURL.append("&bank-reference-number=").append(encodeParam(request.getParameter("bank_transaction_id")));
                    redirectURL.append("&bank-auth-code=").append(encodeParam(request.getParameter("bank_approval_code")));
                    redirectURL.append("&iso-code=").append(encodeParam(request.getParameter("iso_code")));
                    // The three optional fields are added only when present in the request.
                    if (request.getParameter("ISSNAME") != null) {
                        redirectURL.append("&interac-card-issuer-name=").append(encodeParam(request.getParameter("ISSNAME")));
                    }
                    if (request.getParameter("INVOICE") != null) {
                        redirectURL.append("&interac-invoice-number=").append(encodeParam(request.getParameter("INVOICE")));
                    }
                    if (request.getParameter("ISSCONF") != null) {
                        redirectURL.append("&interac-issuer-confirmation=").append(encodeParam(request.getParameter("ISSCONF")));
                    }
                    
                    String msg2 = "Moneris server returned user after payment processing, order id: " +
                        orderId + ", approved: true, response code: " + tvr.getResponseCode() +
                        ", response message: \"" + tvr.getResponseMessage() +
                        "\". Order confirmed. Redirecting user to: " + redirectURL;
                    logger.debug(msg2);
                    EventLog.getInstance().logEvent(msg2);

                    response.sendRedirect(redirectURL.toString());

                } else {
                    // The payment went through but crediting failed, so the user sees the error
                    // response.
                    String errorMsg = "Could not confirm order " + orderId + ", message: " +
                    orderResponse.getMessage() + ". Order was finalized but user has not received " +
                    "credit. Manual reconciliation is required.";
                    logger.error(errorMsg);
                    EventLog.getInstance().logEvent(errorMsg);
                    String redirectURL = mo.getReturnRedirectURL() + "&response=error";
                    response.sendRedirect(redirectURL);
                }
            } else {
                // A parsed reply whose code is not approved is shown as a decline.
                String redirectURL = mo.getReturnRedirectURL() + "&response=decline";
                String msg2 = "Moneris server returned user after payment processing, order id: " +
                orderId + ", approved: false, response code: " + tvr.getResponseCode() +
                ", response message: \"" + tvr.getResponseMessage() +
                "\". Order canceled. Redirecting user to: " + redirectURL;
                logger.debug(msg2);
                EventLog.getInstance().logEvent(msg2);

                response.sendRedirect(redirectURL);
            }

        } catch (Exception e) {
            // Any unexpected exception sends the user to "/" after logging; the order has already
            // left the map by then if it was found.
            String errorMsg = "Unexpected error processing transaction: " + e.getMessage() +
            	". Please send this log to support for assistance.";
            logger.error(errorMsg, e);
            EventLog.getInstance().logEvent(errorMsg);
            response.sendRedirect("/");
        }
    }

    /**
     * Handles a cancel return that arrives as a GET with cancelTXN. It reads the order id from
     * "order_id", not "response_order_id", and removes the order so a later callback cannot reuse
     * it.
     */
    public void cancelTransactionAfterReturn(HttpServletRequest request, HttpServletResponse response)
    throws IOException {

        String orderId = request.getParameter("order_id");
        MonerisOrder mo = null;
        // A blank id skips the lookup and is handled like an unknown one.
        if (StringUtils.isNotBlank(orderId)) {
            mo = _monerisOrders.remove(orderId);
        }
        if (mo == null) {
            // in this case no order was finalized.
            String msg = "Moneris callback URL accessed with the invalid order id " +
                orderId + ".  Redirecting user to the login page.";
            logger.error(msg);
            EventLog.getInstance().logEvent(msg);
            response.sendRedirect("/");
            return;
        }
        // The cancel outcome is passed back on the stored return URL.
        String redirectURL = mo.getReturnRedirectURL() + "&response=cancel";
        String msg = "Moneris server returned user after payment processing, user canceled transaction. Order id: " +
        request.getParameter("order_id") + ". Redirecting user to: " + redirectURL;
        logger.debug(msg);
        EventLog.getInstance().logEvent(msg);
        response.sendRedirect(redirectURL);
    }

    /**
     * String.valueOf turns null into "null" before UTF-8 form encoding, so this never throws on a
     * missing parameter.
     */
    private static String encodeParam(String value) throws IOException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Posts the store id, pay page token and transaction key as a form body and returns the reply
     * lines joined without separators. Joining them lets the single-line regular expressions of
     * TransactionVerificationResponse match across the whole reply.
     */
    private String sendTransactionVerification(String transactionKey) throws IOException {
        StringBuilder response = new StringBuilder();

        GatewayConfig conf = GatewayConfig.getInstance();

        // Only the transaction key is URL-encoded; the two config values are sent as stored.
        String data =
            "ps_store_id=" + conf.getString(CONFIG_STORE_ID) + '&' +
            "hpp_key="+  conf.getString(CONFIG_PAY_PAGE_TOKEN) + '&' +
            "transactionKey="+ encodeParam(transactionKey);

        URL txnurl = buildVerifyTxnURL();

        if (logger.isDebugEnabled()) {
            // the pay page token is kept out of the log
            String loggableData = "ps_store_id=" + conf.getString(CONFIG_STORE_ID) + '&' +
                "hpp_key=****" + '&' + "transactionKey=" + transactionKey;
            logger.debug("Sending transaction validation request to Monaris: " + loggableData + ", using txnurl=" + txnurl);
        }

        // Input and output are enabled on the connection, so the reply can be read after the body
        // is sent; caching is turned off.
        URLConnection urlConn = txnurl.openConnection();
        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);
        urlConn.setUseCaches(false);
        urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Setting this ensures a reasonable timeout gets enforced.
        urlConn.setReadTimeout(READ_TIMEOUT_MS);

        // A failure while sending is logged and does not stop the method, which still tries to
        // read a reply below.
        DataOutputStream printout = null;
        try {
            printout = new DataOutputStream(urlConn.getOutputStream());
            printout.writeBytes(data);

            if (logger.isDebugEnabled()) { logger.debug("Request was sent to " + txnurl); }

        } catch(Exception e) {

            if (logger.isDebugEnabled()) { logger.debug("Error received for request on verify transaction key: " + transactionKey, e); }
            String msg = "Error finalizing transaction with Moneris, transaction key: " + transactionKey +
            ". Order should not have been finalized but may require investigation.";
            logger.error(msg);
            EventLog.getInstance().logEvent(msg);
        } finally {
            if (printout != null) {
                IOUtils.closeQuietly(printout);
            }
        }

        // A read failure keeps whatever lines were already appended, so the caller may get a
        // partial or empty string.
        BufferedReader reader = null;
        try {
            InputStream is = urlConn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }

        } catch(Exception e) {

            if (logger.isDebugEnabled()) { logger.debug("Error received for reading response for verify transaction key: " + transactionKey, e); }
            String msg = "Error reading transaction finalization response from Moneris, transaction key: " + transactionKey +
            ". Order may have been finalized and requires further investigation.";
            logger.error(msg);
            EventLog.getInstance().logEvent(msg);
        } finally {
            if (reader != null) {
                IOUtils.closeQuietly(reader);
            }
        }

        if (logger.isDebugEnabled()) { logger.debug("Received Moneris transaction validation response string: " + response.toString()); }

        // An empty result makes the caller's parse fail, and it sends the error redirect.
        return response.toString();
    }

    /**
     * A configured verification URL takes precedence; otherwise the URL is derived from the
     * payment page URL, which throws if the derived text is malformed.
     */
    private URL buildVerifyTxnURL() throws MalformedURLException {
        URL txnurl = GatewayConfig.getInstance().getURL(CONFIG_VERIFICATION_PAGE_URL);
        if (txnurl == null) {
            txnurl = new URL(getPayment2VerificationURL());
        }
        return txnurl;
    }

    /**
     * Looked up on each call through the plugin manager rather than cached.
     */
    public CreditCardGatewayPlugin getCreditCardGatewayPlugin() {
        return (CreditCardGatewayPlugin) PluginManager.getInstance().getPluginByClass(CreditCardGatewayPlugin.class);
    }

    /**
     * The credit card plugin issues the order id, and the return URL is stored under it. A later
     * callback carrying that id reaches this URL exactly once.
     */
    public String createNewOrder(String username, double amount, String returnRedirectURL) {
        String orderId = getCreditCardGatewayPlugin().createNewOrder(username, amount);
        MonerisOrder mo = new MonerisOrder(returnRedirectURL);
        _monerisOrders.put(orderId, mo);
        return orderId;
    }

    /**
     * Returns the raw config value, or whatever the config yields when the key is absent.
     */
    public String getReceiptPageCurrency() {
        return getGatewayConfig().getString(CONFIG_RECEIPT_PAGE_CURRENCY);
    }

    private GatewayConfig getGatewayConfig() {
        return GatewayConfig.getInstance();
    }

    private UserManager getUserManager() {
        return (UserManager) getApplicationContext().getBean("userManager", UserManager.class);
    }

    /**
     * Mounted by preStartupHook. It holds no state of its own and resolves the plugin instance
     * through the plugin manager on each request.
     */
    public static class MonerisCallbackServlet extends HttpServlet {

        /**
         * POST is the payment return and always goes to verification.
         */
        protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
            debugLogRequest(request);
            getMonerisPlugin().verifyTransactionAfterUserReturn(request, response);
        }

        /**
         * A non-blank cancelTXN means the user cancelled. Any other GET gets a timestamped page
         * confirming that the postback path is reachable.
         */
        protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException{
            debugLogRequest(request);
            if (StringUtils.isNotBlank(request.getParameter("cancelTXN"))) {
                getMonerisPlugin().cancelTransactionAfterReturn(request, response);
            } else {
                response.getWriter().write(
                        "<html><body><h1>The Moneris eSELECT Plus Postback URL is accessible as of " +
                        new Date().toString() + "</h1>" +
                        "<p>Remember to ensure that the URL is externally accessible " +
                        "(i.e. that the Moneris server has access)</p>" +
                        "</body></html>");
            }
        }

        private MonerisPlugin getMonerisPlugin() {
            return (MonerisPlugin) PluginManager.getInstance().getPluginByClass(MonerisPlugin.class);
        }
        /**
         * Builds the log line only when debug is enabled, including every request parameter.
         */
        private void debugLogRequest(HttpServletRequest request) {
            if (logger.isDebugEnabled()) {
                StringBuilder msg = new StringBuilder();
                msg.append("Callback servlet accessed via ").append(request.getMethod());
                msg.append(", URL: ").append(request.getRequestURL());
                msg.append(", from: " + request.getRemoteAddr());
                msg.append(", params: ");
                for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
                    // Single-valued parameters print as plain text; multi-valued ones use the
                    // ArrayUtils array form such as "{a,b}".
                    String value = e.getValue().length > 1 ? ArrayUtils.toString(e.getValue()) : e.getValue()[0];
                    msg.append(e.getKey()).append('=').append(value).append(',');
                }
                logger.debug(msg.toString());
            }
        }
    }

    /**
     * Holds the per-order data kept between order creation and the callback: the URL the user
     * returns to.
     */
    public static class MonerisOrder {
        private String _returnRedirectURL;

        public MonerisOrder(String returnRedirectURL) {
            _returnRedirectURL = returnRedirectURL;
        }

        public String getReturnRedirectURL() {
            return _returnRedirectURL;
        }
    }

    /**
     * Extracts order id, amount, response code and status from the verification reply. Any missing
     * field or a non-numeric amount throws IllegalArgumentException.
     */
    private static class TransactionVerificationResponse {
        /**
         * Each pattern must match the entire string. The greedy leading ".*" settles on the last
         * place the key occurs where the rest still fits. The group takes characters up to the
         * next '<' or the end, so "order_id=ABC" yields "ABC".
         */
        private static final Pattern ORDER_ID_PATTERN = Pattern.compile(".*order_id\\s?=?\\s?([^<]*).*");
        private static final Pattern AMOUNT_PATTERN = Pattern.compile(".*amount\\s?=?\\s?([^<]*).*");
        private static final Pattern RESPONSE_CODE_PATTERN = Pattern.compile(".*response_code\\s?=?\\s?([^<]*).*");
        /**
         * The "status" value is stored as the response message.
         */
        private static final Pattern RESPONSE_MESSAGE_PATTERN = Pattern.compile(".*status\\s?=?\\s?([^<]*).*");

        private final String _orderId;
        private final double _amount;
        private final String _responseCode;
        private final String _responseMessage;

        /**
         * Fields are read in the order id, amount, response code, status sequence, and the first
         * one missing stops construction.
         */
        public TransactionVerificationResponse(String responseString) {
            Matcher m = ORDER_ID_PATTERN.matcher(responseString);
            if (m.matches() && m.groupCount() >= 1) {
                _orderId = m.group(1);
            } else {
                throw new IllegalArgumentException("Order id could not be found in response string");
            }
            // Double.valueOf turns "10.00" into 10.0; text that is not a number is rethrown as
            // IllegalArgumentException with the raw value.
            m = AMOUNT_PATTERN.matcher(responseString);
            if (m.matches() && m.groupCount() >= 1) {
                try {
                    _amount = Double.valueOf(m.group(1));
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException("Could not read amount from response string: " + m.group(1));
                }
            } else {
                throw new IllegalArgumentException("Amount could not be found in response string");
            }
            m = RESPONSE_CODE_PATTERN.matcher(responseString);
            if (m.matches() && m.groupCount() >= 1) {
                _responseCode = m.group(1);
            } else {
                throw new IllegalArgumentException("Response code could not be found in response string");
            }
            m = RESPONSE_MESSAGE_PATTERN.matcher(responseString);
            if (m.matches() && m.groupCount() >= 1) {
                _responseMessage = m.group(1);
            } else {
                throw new IllegalArgumentException("Response message could not be found in response string");
            }
        }

        /**
         * The code is trimmed and parsed as an integer. A value that is not numeric, or is null,
         * counts as not approved.
         */
        public boolean isApproved() {
            try {
                int responseCode = Integer.valueOf(StringUtils.trim(getResponseCode()));

                // For example "027" parses to 27 and is approved, while "050" parses to 50 and is
                // not.
                return responseCode < 50;

            } catch (Exception e) {
                return false;
            }
        }
        public String getOrderId() {
            return _orderId;
        }
        public double getAmount() {
            return _amount;
        }
        public String getResponseCode() {
            return _responseCode;
        }
        public String getResponseMessage() {
            return _responseMessage;
        }
    }

    /**
     * Prints the verification URL derived from a sample pay page URL, using the same replacement
     * as getPayment2VerificationURL, giving ".../HPPDP/verifyTxn.php".
     */
    public static void main(String[] args) {
        String url1 = "https://esqa.moneris.com/HPPDP/index.php";
        String url2 = url1.replaceAll("(/\\w+\\.php)$", "/verifyTxn.php");
        System.out.println(url2);
    }
}
