package biz.brarorex.pcng.ext.paymentgateway.paypal.wps;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.paymentgateway.CreditCardGatewayPlugin;
import biz.brarorex.pcng.ext.paymentgateway.GatewayConfig;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.plugin.EnableablePlugin;
import biz.brarorex.pcng.plugin.JettyContextPlugin;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.SpringContextPlugin;
import biz.brarorex.pcng.plugin.UserLinkPlugin;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationInfo;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.webapp.WebAppContext;
import org.springframework.context.ApplicationContext;

/**
 * Reads its settings from GatewayConfig under "paypal." keys. It opens port 80 on Windows and
 * registers the IPN servlet. It completes orders through CreditCardGatewayPlugin only after PayPal
 * confirms the posted IPN.
 */
public class PayPalWPSPlugin implements EnableablePlugin, JettyContextPlugin, SpringContextPlugin, UserLinkPlugin {
    private static final Log logger = LogFactory.getLog(PayPalWPSPlugin.class);

    private static final String CONFIG_PREFIX = "paypal.";
    private static final String CONFIG_ENABLED = CONFIG_PREFIX + "enabled";
    private static final String CONFIG_ID = CONFIG_PREFIX + "id";
    private static final String CONFIG_CURRENCY = CONFIG_PREFIX + "currency";
    // optional
    private static final String CONFIG_ITEM_NAME = CONFIG_PREFIX + "item-name";
    // optional
    private static final String CONFIG_SHARED_SECRET = CONFIG_PREFIX + "shared-secret";
    // optional
    private static final String CONFIG_RETURN_BUTTON_TEXT = CONFIG_PREFIX + "return-button-text";
    /**
     * The name used in the PayPal "pagestyle" attribute.
     * Cut to {@link #PAYMENT_PAGE_STYLE_MAX_LENGTH}.
     */
    // optional
    private static final String CONFIG_PAYMENT_PAGE_STYLE = CONFIG_PREFIX + "payment-page-style";
    // optional
    private static final String CONFIG_PAGE_TITLE = CONFIG_PREFIX + "page-title";
    private static final String CONFIG_PAGE_HEADING = CONFIG_PREFIX
            + "page-heading"; // optional
    private static final String CONFIG_ALLOWED_GROUPS = CONFIG_PREFIX + "allowed-groups";
    public static final String CONFIG_ALLOWED_AMOUNTS = CONFIG_PREFIX + "allowed-amounts";
    // optional
    private static final String CONFIG_POSTBACK_ALLOWED_IP = CONFIG_PREFIX + "postback-allowed-ip";
    // optional
    private static final String CONFIG_ENABLE_PORT_80 = CONFIG_PREFIX + "enable-port-80";

    private static final String CONFIG_SUBMIT_URL = CONFIG_PREFIX + "submit-url";
    private static final String CONFIG_IPN_URL = CONFIG_PREFIX + "ipn-url";

    private static final String IPN_PARAM_AMOUNT = "mc_gross";
    private static final String IPN_PARAM_CURRENCY = "mc_currency";
    private static final String IPN_PARAM_INVOICE = "invoice";
    private static final String IPN_PARAM_PAYMENT_STATUS = "payment_status";
    private static final String IPN_PARAM_PAYMENT_STATUS_COMPLETED = "Completed";
    private static final String IPN_PARAM_RECEIVER_EMAIL = "receiver_email";

    /**
     * getPaymentPageStyle keeps at most this many characters. For example, a 40-character style
     * sends its first 30.
     */
    private static final int PAYMENT_PAGE_STYLE_MAX_LENGTH = 30;

    private static final String POSTBACK_URL_PATH = "/rpc/gateway/paypal-wps";
    /**
     * Both limits are 127 characters. The order id limit is passed to order creation, and the
     * email is cut to this length by getUserEmail.
     */
    private static final int MAX_ORDER_NUMBER_LENGTH = 127;
    private static final int MAX_USER_EMAIL_LENGTH = 127;

    private static final List<String> ADDITIONAL_PAGES = Arrays.asList(ExtnPayPalWPS.PAGE_NAME);

    /**
     * Volatile so that values set by startup hooks and setApplicationContext are visible to
     * request threads.
     */
    private volatile ApplicationContext _applicationContext;
    private volatile Connector _connector;

    /**
     * {@inheritDoc}
     */
    public boolean isPluginEnabled() {
        // A missing or unparsed key counts as disabled.
        Boolean enabled = getGatewayConfig().getBoolean(CONFIG_ENABLED);
        return enabled != null && enabled.booleanValue();
    }

    /**
     * {@inheritDoc}
     */
    public void preStartupHook(Server server, WebAppContext context) {
        // A disabled plugin adds neither the port 80 connector nor the servlet.
        if (!isPluginEnabled()) {
            return;
        }

        // enable port 80, for use with PayPal WPS IPN
        if (SystemUtils.IS_OS_WINDOWS) {
            Boolean port80 = GatewayConfig.getInstance().getBoolean(CONFIG_ENABLE_PORT_80);
            final boolean alreadyOnPort80 = GatewayUtils.jettyConnectorsContainsPort(server.getConnectors(), 80);
            // Port 80 opens when the setting is absent or true, unless a connector already uses
            // it. Setting it false opts out. Only a connector created here is kept in _connector,
            // so shutdownHook stops nothing it did not add.
            if (!alreadyOnPort80 && (port80 == null || port80.booleanValue())) {
                logger.info("Enabling HTTP port 80 for PayPal WPS payment gateway.");
                _connector = new SocketConnector();
                _connector.setPort(80);
                server.addConnector(_connector);
            } else if (alreadyOnPort80) {
                logger.debug("Port 80 already set up");
            }
        }

        // Add servlet for postback iterations
        try {
            // The wildcard mapping lets extra path segments reach the servlet. This matters
            // because the shared secret check only needs the secret somewhere in the request URI.
            context.addServlet(PayPalWPSPOSTBackServlet.class, POSTBACK_URL_PATH + "/*");
        } catch (Exception e) {
            logger.error("Unable to load PayPal WPS POSTback servlet.", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void postStartupHook(Server server, WebAppContext context) {
        // Add Hibernate filter, as the servlet actions to validate and perform actions against
        // the remaining order will require Hibernate
        try {
            // Maps the existing "hibernate" filter onto the postback path so order lookups and
            // updates made by the servlet run inside it. The 1 is Jetty's REQUEST dispatch type.
            // Failure is logged only at debug, and the servlet then runs without the filter.
            FilterHolder hibernateFilter = context.getServletHandler().getFilter("hibernate");
            context.getServletHandler().addFilterWithMapping(hibernateFilter, POSTBACK_URL_PATH + "/*", 1);
        } catch (Exception e) {
            logger.debug("Unable to enable Hibernate filter.", e);
        }

    }

    /**
     * {@inheritDoc}
     */
    public void shutdownHook(Server server) {
        try {
            // The connector is only stopped if started. It is then cleared so a second call does
            // nothing. Stop failures are swallowed so shutdown carries on.
            if (_connector != null && _connector.isStarted()) {
                _connector.stop();
                _connector = null;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public List<String> additionalPages(final String username) {
        // Returns null, not an empty list, when the plugin is disabled or the user is not in an
        // allowed group.
        if (isPluginEnabled() && isAccessibleByUser(username)) {
            return ADDITIONAL_PAGES;
        }
        return null;
    }

    /**
     * @return a message indicating the cause of the non-configured state, or null if the plugin is correctly configured
     */
    @CheckForNull
    public String getIsConfigured() {
        // Checks run in a fixed order and return the first failure only. The submit URL counts as
        // invalid if getURL throws anything.
        String errorSuffix = " Please check the payment gateway config file.";

        if (getPayPalID() == null) {
            String error = "PayPal ID not provided.";
            GatewayUtils.LogHelper.logError(logger, error);
            return error + errorSuffix;
        }
        if (getCurrency() == null) {
            String error = "Currency not provided.";
            GatewayUtils.LogHelper.logError(logger, error);
            return error + errorSuffix;
        }
        if (getAllowedAmounts() == null) {
            String error = "Must specify at least one allowed payment amount.";
            GatewayUtils.LogHelper.logError(logger, error);
            return error + errorSuffix;
        }
        try {
            getGatewayConfig().getURL(CONFIG_SUBMIT_URL);
        } catch (Exception e) {
            GatewayUtils.LogHelper.logError(logger, "Invalid hosted order page URL: " + getSubmitURL());
            return "Invalid hosted order page URL." + errorSuffix;
        }
        return null;
    }

    /**
     * Creates a new stored order and returns the order id
     *
     * @param userName   - username of user who is paying (to show in reports as well)
     * @param amount     - the amount to be paid (required to validate any postback information)
     * @return the unique orderID
     */
    public String createNewOrder(final String userName, final double amount) {
        // Passes MAX_ORDER_NUMBER_LENGTH as the length limit for the new order number.
        String orderId = getCreditCardGatewayPlugin().createNewOrder(userName, amount, MAX_ORDER_NUMBER_LENGTH);
        return orderId;
    }

    /**
     * @param username
     * @return true if the user is in a group that's allowed to pay for printing
     */
    public boolean isAccessibleByUser(final String username) {
        return GatewayUtils.isAccessibleByUser(username, CONFIG_ALLOWED_GROUPS, getUserManager());
    }

    /**
     * @return true if the PayPal WPS plugin is licensed.
     */
    public boolean isLicensed() {
        return GatewayUtils.isLicensed(getLicenseManager(), "payment-gateways-paypal-wps");
    }

    /**
     * @return the configured allowed amounts based on the config in {@link #CONFIG_ALLOWED_AMOUNTS} before any processing.
     */
    public String getAllowedAmounts() {
        // Blank or whitespace-only values become null, which getIsConfigured reports as missing.
        return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_ALLOWED_AMOUNTS));
    }

    /**
     * @return the BN to use in the PayPal transaction
     */
    public String getBN() {
        ApplicationInfo ai = ApplicationInfo.getInstance();
        // For example, owner "Acme" and application "App" give "Acme_BuyNow_App_AU".
        return ai.getCopyrightOwner() + "_BuyNow_" + ai.getApplicationName() + "_AU";
    }

    /**
     * @return the currency to use in the PayPal transactions
     */
    public String getCurrency() {
        return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_CURRENCY));
    }

    /**
     * @return the configured item name to use in the PayPal transaction before any processing.
     */
    public String getItemName() {
        // Never null, so a missing item name yields an empty string.
        return StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_ITEM_NAME));
    }

    /**
     * @return the configuration for payment page style.
     */
    public String getPaymentPageStyle() {
        String paymentPageStyle = StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_PAYMENT_PAGE_STYLE));
        // Trimmed first, then cut. An unset value gives an empty string, never null.
        return StringUtils.left(paymentPageStyle, PAYMENT_PAGE_STYLE_MAX_LENGTH);
    }

    /**
     * @return the PayPal ID to send in the form
     */
    public String getPayPalID() {
        return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_ID));
    }

    /**
     * @return the text to show on the PayPal hosted form page
     */
    @CheckForNull
    public String getPageTitle() {
        return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_PAGE_TITLE));
    }

    /**
     * @return the text for the heading to show at the top of the embedded form.
     */
    @CheckForNull
    public String getPageHeading() {
        return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_PAGE_HEADING));
    }

    /**
     * @return the URL to submit the PayPal WPS form to
     */
    public String getSubmitURL() {
        // Returned untrimmed and possibly null. The same URL receives both the payment form and
        // the IPN validation post.
        return getGatewayConfig().getString(CONFIG_SUBMIT_URL);
    }

    /**
     * The URL that PayPal will send the user to after payment
     *
     * @param scheme     - the scheme detected by the servlet in the originating request
     * @param serverName - the server name as per the originating request
     * @param orderId    - the uniquely generated order id for this transaction
     * @return the URL that PayPal will send the user to after payment
     */
    public String getReturnURL(String scheme, String serverName, int serverPort, String orderId) {
        StringBuilder url = new StringBuilder();
        // The status marker distinguishes a normal return ("check") from a cancel ("cancel") on
        // the same page.
        url.append(getBaseReturnURL(scheme, serverName, serverPort, orderId));
        url.append("&status=check");
        return url.toString();
    }

    public String getReturnButtonText() {
        return getGatewayConfig().getString(CONFIG_RETURN_BUTTON_TEXT);
    }

    /**
     * The URL that PayPal will send the user to if cancelled
     *
     * @param scheme     - the scheme detected by the servlet in the originating request
     * @param serverName - the server name as per the originating request
     * @param orderId    - the uniquely generated order id for this transaction
     * @return the URL that PayPal will send the user to if cancelled
     */
    public String getReturnCancelURL(String scheme, String serverName, int serverPort, String orderId) {
        StringBuilder url = new StringBuilder();
        url.append(getBaseReturnURL(scheme, serverName, serverPort, orderId));
        url.append("&status=cancel");
        return url.toString();
    }

    private String getBaseReturnURL(String scheme, String serverName, int serverPort, String orderId) {
        StringBuilder sb = new StringBuilder();
        sb.append(scheme).append("://");
        sb.append(serverName).append(":").append(serverPort);
        sb.append("/app?service=external/").append(ExtnPayPalWPS.PAGE_NAME);
        sb.append("&order-id=").append(orderId);
        return sb.toString();
    }

    /**
     * Gets a user's email address
     *
     * @param user - the user whose email address to retrieve
     * @return a stripped version of the user's email address (to fit within the PayPal spec). May be empty.
     */
    public String getUserEmail(User user) {
        // A null address becomes empty, and longer addresses keep their first 127 characters.
        String email = StringUtils.trimToEmpty(getNotificationManager().getUserEmailAddress(user));
        return StringUtils.left(email, MAX_USER_EMAIL_LENGTH);
    }

    /**
     * @return the plugin's error message that it would like displayed to the user.
     */
    public String getUserErrorMessage() {
        return getGatewayConfig().getUserErrorMessage();
    }

    /**
     * @return the configured IPN URL value in the {@link #CONFIG_IPN_URL} config key.
     */
    public String getIpnURL() {
        return getGatewayConfig().getString(CONFIG_IPN_URL);
    }

    /**
     * @param orderId - the order id to check
     * @return the stored status of the order
     */
    public PayPalWPSOrderStatus getOrderStatus(String orderId) {
        // No stored order gives Unknown, and an order without a response gives Pending. Otherwise
        // the response's success flag picks Approved or Declined.
        CreditCardGatewayPlugin ccgp = getCreditCardGatewayPlugin();
        if (!ccgp.isOrderExists(orderId)) {
            return PayPalWPSOrderStatus.Unknown;
        }
        CreditCardGatewayPlugin.OrderResponse or = ccgp.getExistingOrderReponse(orderId);
        if (or == null) {
            return PayPalWPSOrderStatus.Pending;
        }
        if (or.isSuccess()) {
            return PayPalWPSOrderStatus.Approved;
        } else {
            return PayPalWPSOrderStatus.Declined;
        }
    }

    /**
     * Cancels order as per orderID
     *
     * @param orderId - the order id to cancel
     */
    public void cancelOrder(final String orderId) {
        GatewayUtils.LogHelper.logInfo(logger, "Canceling order " + orderId);

        getCreditCardGatewayPlugin().cancelOrder(orderId);
    }

    /**
     * <p>
     * If the IPN has come from PayPal, attempt to resolve/complete the order.
     * </p>
     *
     * @param remoteAddress the IP of the remote sender.
     * @param requestURI    the URI that was requested.
     * @param params        the POSTed parameters.
     * @return true if the IPN was accepted (the order was completed or is not yet complete), false if it was
     *         rejected or the order could not be completed.
     */
    public boolean validateIPNAndCompleteOrder(final String remoteAddress,
                                                 final String requestURI,
                                                 final Map<String, String> params) {
        // The steps run in a fixed order: local checks on IP and secret, then the PayPal postback,
        // then the field checks. No posted value is used to change an order until PayPal has
        // verified the whole message. Every false return makes the servlet answer 500.
        GatewayUtils.LogHelper.logInfo(logger, "Receiving IPN from PayPal. IP: " + remoteAddress
                + ", details: " + params);
        // validate IP
        if (!GatewayUtils.isIPAddressValid(remoteAddress, getGatewayConfig().getString(CONFIG_POSTBACK_ALLOWED_IP))) {
            GatewayUtils.LogHelper.logWarn(logger, "Received transaction details (IPN) from a disallowed IP address. "
                            + "Transaction ignored. See payment gateway log file for details.", null,
                    getApplicationLogManager());
            return false;
        }

        // if a shared secret is configured, the requested URI must contain it
        String localSecret = getGatewayConfig().getString(CONFIG_SHARED_SECRET);
        // A blank or unset secret turns this check off entirely.
        if (StringUtils.isBlank(localSecret)) {
            GatewayUtils.LogHelper.logDebug(logger, "Shared secret not configured. Skipping validation.");
        } else {
            // The secret only has to appear somewhere in the URI. For example, a post to the
            // postback path followed by /<secret> passes.
            if (!requestURI.contains(localSecret)) {
                GatewayUtils.LogHelper.logWarn(logger, "PayPal reported a transaction "
                                + "(IPN) but it could not be processed due to incorrect information (invalid "
                                + "shared secret). See payment gateway log file for details.", null,
                        getApplicationLogManager());
                return false;
            }
        }

        // we send back the data to PayPal to validate
        boolean validated;
        try {
            // A communication failure is treated the same as an unverified IPN.
            validated = validateIPNWithPayPal(params);
        } catch (IOException ioe) {
            GatewayUtils.LogHelper.logError(logger, "Error validating IPN with PayPal: " + ioe.getMessage());
            validated = false;
        }
        GatewayUtils.LogHelper.logInfo(logger, "IPN validation complete (valid=" + validated + ")");
        if (!validated) {
            return false;
        }

        String orderId = params.get(IPN_PARAM_INVOICE);
        String paymentStatus;

        // A blank invoice is rejected, since without it there is no order to act on.
        if (StringUtils.isBlank(orderId)) {
            GatewayUtils.LogHelper.logWarn(logger, "PayPal reported a transaction "
                            + "(IPN) but it could not be processed due to missing information (no order id). "
                            + "See payment gateway log file for details.", null, getApplicationLogManager());
            return false;
        }
        paymentStatus = params.get(IPN_PARAM_PAYMENT_STATUS);
        if (paymentStatus == null) {
            GatewayUtils.LogHelper.logWarn(logger, "PayPal reported a transaction "
                            + "(IPN) but it could not be processed due to missing information (no payment status). "
                            + "See payment gateway log file for details.", null, getApplicationLogManager());
            return false;
        }
        GatewayUtils.LogHelper.logInfo(logger, "PayPal reporting updated status for order id "
                + orderId + ": " + paymentStatus);
        // The comparison is exact and case-sensitive. Any other status, such as a pending one, is
        // accepted with true but leaves the order untouched. The order is then completed by a
        // later IPN that carries "Completed".
        if (!IPN_PARAM_PAYMENT_STATUS_COMPLETED.equals(paymentStatus)) {
            GatewayUtils.LogHelper.logInfo(logger, "Order id " + orderId + " not yet complete, "
                    + "no further processing required.");
            return true;
        }

        // now check that the transaction recipient email is covered
        final String receiverEmail = params.get(IPN_PARAM_RECEIVER_EMAIL);
        // The receiver must equal the configured PayPal ID exactly, case included.
        if (!getPayPalID().equals(receiverEmail)) {
            GatewayUtils.LogHelper.logWarn(logger, "PayPal IPN receiver_email '"
                            + receiverEmail + "' does not match configured PayPal ID '"
                            + getPayPalID() + "'. Ignoring.");
            GatewayUtils.LogHelper.logWarn(logger,
                    "PayPal reported a transaction "
                            + "(IPN) but it could not be processed due incorrect information (payment is "
                            + "for a different PayPal ID). See payment gateway log file for details.", null,
                    getApplicationLogManager());
            return false;
        }

        // now check that the transaction is in our expected currency
        final String currency = params.get(IPN_PARAM_CURRENCY);
        // The currency code must match the configured one exactly. For example, "usd" does not
        // match "USD".
        if (!getCurrency().equals(currency)) {
            GatewayUtils.LogHelper.logWarn(logger, "PayPal IPN currency '"
                            + currency + "' does not match configured currency '"
                            + getCurrency() + "'. Ignoring.");
            GatewayUtils.LogHelper
                    .logWarn(
                            logger,
                            "PayPal reported a transaction "
                                    + "(IPN) but it could not be processed due incorrect information (payment "
                                    + "was in a different currency). See payment gateway log file for details.",
                            null, getApplicationLogManager());
            return false;
        }

        String amountStr = params.get(IPN_PARAM_AMOUNT);
        double amount;
        try {
            // For example, "10.00" parses to 10.0. Text that is not a number is rejected.
            amount = Double.valueOf(amountStr);
        } catch (NumberFormatException nfe) {
            GatewayUtils.LogHelper.logWarn(logger, "PayPal IPN contains invalid payment amount: "
                            + amountStr + "'. Ignoring.");
            GatewayUtils.LogHelper
                    .logWarn(
                            logger,
                            "PayPal reported a transaction "
                                    + "(IPN) but it could not be processed due incorrect information (invalid "
                                    + "payment amount). See payment gateway log file for details.", null,
                            getApplicationLogManager());
            return false;
        }

        GatewayUtils.LogHelper.logInfo(logger, "Completing order " + orderId + " for " + amount);

        // The amount PayPal reports is handed to confirmation. Whether the order was already
        // processed is only logged, so only isSuccess decides the outcome.
        final CreditCardGatewayPlugin.OrderResponse result = getCreditCardGatewayPlugin().confirmOrder(orderId, amount);

        GatewayUtils.LogHelper.logInfo(logger, "Order " + orderId + " result: " + result.isSuccess()
                + ", previously processed? " + result.isAlreadyProcessed() + ", message: "
                + result.getMessage());

        return result.isSuccess();
    }

    /**
     * <p/>
     * Validates the IPN by posting it back to PayPal and asking them to verify it.
     *
     * @param params the parameters originally posted.
     * @return true if the response from PayPal indicates it's valid.
     * @throws IOException if there's a communication problem contacting PayPal.
     */
    private boolean validateIPNWithPayPal(final Map<String, String> params) throws IOException {
        GatewayUtils.LogHelper.logDebug(logger, "Validating IPN with PayPal...");
        // generate internal form
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        // command asking PayPal to verify the posted IPN
        formParams.add(new BasicNameValuePair("cmd", "_notify-validate"));
        for (Map.Entry<String, String> e : params.entrySet()) {
            formParams.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        // The form is encoded as UTF-8.
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams, Charset.forName("UTF-8"));

        // submit form to gateway URL
        HttpPost httppost = new HttpPost(getSubmitURL());
        httppost.setEntity(entity);

        boolean valid = false;
        try {
            // A new client is created for every validation.
            valid = new DefaultHttpClient().execute(httppost, new ResponseHandler<Boolean>() {

                public Boolean handleResponse(final HttpResponse response) throws IOException {
                    boolean valid = false;
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        String responseString = EntityUtils.toString(entity);
                        GatewayUtils.LogHelper.logDebug(logger,
                                "Received IPN verification response: " + responseString);

                        // Only a body exactly equal to "VERIFIED" counts as valid. Any other body,
                        // extra whitespace included, or a missing entity gives false.
                        valid = responseString.equals("VERIFIED");
                    }
                    return valid;
                }
            });
        } catch (ClientProtocolException cpe) {
            // Logged twice, as a short notice to the application log and the detail to the gateway
            // log. The exception is then rethrown, and the caller treats it as not validated.
            GatewayUtils.LogHelper.logError(
                    logger,
                    "Error validating transaction with PayPal. "
                            + "See Payment Gateway event.log file for details.", null, getApplicationLogManager());
            GatewayUtils.LogHelper.logError(logger, "Error validating transaction with PayPal: "
                    + cpe.getMessage());
            throw cpe;
        } catch (IOException ioe) {
            GatewayUtils.LogHelper.logError(
                    logger,
                    "Error validating transaction with PayPal. "
                            + "See Payment Gateway event.log file for details.", null, getApplicationLogManager());
            GatewayUtils.LogHelper.logError(logger, "Error validating transaction with PayPal: "
                    + ioe.getMessage());
            throw ioe;
        }
        return valid;
    }

    private ApplicationContext getApplicationContext() {
        return _applicationContext;
    }

    public void setApplicationContext(final ApplicationContext applicationContext) {
        _applicationContext = applicationContext;
    }

    private ApplicationLogManager getApplicationLogManager() {
        // Each service is looked up from the application context on every call. This needs
        // setApplicationContext to have run first.
        return getApplicationContext().getBean("applicationLogManager", ApplicationLogManager.class);
    }

    private CreditCardGatewayPlugin getCreditCardGatewayPlugin() {
        return (CreditCardGatewayPlugin) PluginManager.getInstance().getPluginByClass(
                CreditCardGatewayPlugin.class);
    }

    private GatewayConfig getGatewayConfig() {
        return GatewayConfig.getInstance();
    }

    private LicenseManager getLicenseManager() {
        return getApplicationContext().getBean("licenseManager", LicenseManager.class);
    }

    private NotificationManager getNotificationManager() {
        return getApplicationContext().getBean("notificationManager", NotificationManager.class);
    }

    private UserManager getUserManager() {
        return getApplicationContext().getBean("userManager", UserManager.class);
    }
}
