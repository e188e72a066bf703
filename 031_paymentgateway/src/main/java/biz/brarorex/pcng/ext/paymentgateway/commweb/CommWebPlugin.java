package biz.brarorex.pcng.ext.paymentgateway.commweb;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import biz.brarorex.pcng.ext.paymentgateway.BasePaymentGatewayPlugin;
import biz.brarorex.pcng.ext.paymentgateway.CreditCardGatewayPlugin;
import biz.brarorex.pcng.ext.paymentgateway.EventLog;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.Checksum;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Integrates PaperCut with the CommWeb.com Payment Transaction web service.
 */
public class CommWebPlugin extends BasePaymentGatewayPlugin {

    protected static final Log logger = LogFactory.getLog(CommWebPlugin.class);

    public static final String CONFIG_PREFIX = "commweb.";

    public static final String CONFIG_ACCESS_CODE = "access-code";
    public static final String CONFIG_MERCHANT_ID = "merchant-id";
    public static final String CONFIG_LOCALE = "locale";
    public static final String CONFIG_SECRET_KEY = "secret-key";
    public static final String CONFIG_PAGE_CONTENT_ABOVE = "page-content-above";
    public static final String CONFIG_PAGE_CONTENT_BELOW = "page-content-below";
    public static final String CONFIG_HOSTED_PAYMENT_PAGE_URL = "hosted-payment-page-url";
    public static final String CONFIG_ACCOUNT_2 = "account2";
    public static final String CONFIG_CURRENCY = "currency";
    public static final String CONFIG_API_PASSWORD = "api-password";
    public static final String CONFIG_ORDER_DESCRIPTION = "order-description";
    public static final String CONFIG_MERCHANT_NAME = "merchant-name";

    private static final String DEFAULT_CURRENCY = "AUD";

    private static final List<String> PAGES = Arrays.asList("ExtnCommWeb");

    /**
     * Checkout sessions opened for account 2, by order id, until the gateway returns the user.
     */
    private final Map<String, CommWebOrder> _commWebOrders = new ConcurrentHashMap<String, CommWebOrder>();

    public static final String REQUIRED_RESPONSE_PARAMS =
        "vpc_Version,vpc_Command,vpc_MerchTxnRef,vpc_Merchant,vpc_OrderInfo,vpc_Amount,vpc_Locale,vpc_TxnResponseCode,vpc_TransactionNo";

    @Override
    public String getConfigPrefix() {
        return CONFIG_PREFIX;
    }

    @Override
    public boolean isLicensed() {
        LicenseManager lm = getApplicationContext().getBean("licenseManager", LicenseManager.class);
        return GatewayUtils.isLicensed(lm, "payment-gateways-commweb");
    }

    /**
     * Gets a new order id
     * 
     * @return a new unique order id
     */
    public String createNewOrder(String username, double amount) {
        return getCreditCardGatewayPlugin().createNewOrder(username, amount);
    }

    /**
     * Checks the plugin's configuration to see if all parameters have been set - typically used to test if the plugin
     * is ready for use.
     * 
     * @return an error message, or null if the plugin is configured
     */
    public String getIsConfigured() {

        String errorSuffix = "  Please check the payment gateway config file.";

        if (getAccessCode() == null) {
            EventLog.getInstance().logEvent("Access Code not provided.");
            return "Access Code not provided." + errorSuffix;
        }

        if (getMerchantId() == null) {
            EventLog.getInstance().logEvent("Merchant ID not provided.");
            return "Merchant ID not provided." + errorSuffix;
        }

        if (getSecretKey() == null) {
            EventLog.getInstance().logEvent("Secret key not provided.");
            return "Secret key not provided." + errorSuffix;
        }

        if (getAllowedAmounts() == null) {
            EventLog.getInstance().logEvent("Must specify at least one allowed payment amount.");
            return "Must specify at least one allowed payment amount." + errorSuffix;
        }

        if (getHostedPaymentPageURL() == null) {
            EventLog.getInstance().logEvent(
                "Invalid hosted payment page URL: "
                    + getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_HOSTED_PAYMENT_PAGE_URL) + ".");
            return "Invalid hosted payment page URL." + errorSuffix;
        }

        return null;
    }

    /**
     * If this plugin needs extra web pages to be embedded then this method allows them to publish them.
     * 
     * @return a list of page templates served by the plugin
     */
    public List<String> additionalPages(String username) {
        if (isPluginEnabled() && isAccessibleByUser(username)) {
            return PAGES;
        }
        return null;
    }

    public String getAccessCode() {
        return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_ACCESS_CODE));
    }

    public String getMerchantId() {
        return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_MERCHANT_ID));
    }

    public String getSecretKey() {
        return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_SECRET_KEY));
    }

    public String getLocale() {
        return StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_LOCALE));
    }

    public String getPageContentAbove() {
        return StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_PAGE_CONTENT_ABOVE));
    }

    public String getPageContentBelow() {
        return StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_PAGE_CONTENT_BELOW));
    }

    public String getHostedPaymentPageURL() {
        try {
            return getGatewayConfig().getURL(CONFIG_PREFIX + CONFIG_HOSTED_PAYMENT_PAGE_URL).toString();
        } catch (Exception e) {
            // missing or malformed URL is reported as not configured
        }
        return null;
    }

    /**
     * Account 2 pays through a checkout session opened over the NVP API instead of the hosted
     * payment page.
     */
    public boolean isCommWebAccount2() {
        Boolean account2 = getGatewayConfig().getBoolean(CONFIG_PREFIX + CONFIG_ACCOUNT_2);
        return account2 != null && account2;
    }

    public String getCurrency() {
        String currency = StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_CURRENCY));
        return currency == null ? DEFAULT_CURRENCY : currency;
    }

    public String getAPIPassword() {
        return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_API_PASSWORD));
    }

    public String getOrderDescription() {
        return StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_ORDER_DESCRIPTION));
    }

    public String getMerchantName() {
        return StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_MERCHANT_NAME));
    }

    /**
     * The open account 2 checkout sessions, by order id.
     */
    public Map<String, CommWebOrder> getCommWebOrder() {
        return _commWebOrders;
    }

    /**
     * The SHA-256 secure hash: an HMAC-SHA256, keyed with the hex-decoded secret, of the vpc_ and
     * user_ fields (less the hash fields themselves) as "key=value" pairs joined with "&" in key
     * order, as upper case hex.
     */
    public String convertMapToHashedValue(Map<String, String> parameters, String secret) {
        List<String> sortParamKeys = new ArrayList<String>(parameters.keySet());
        Collections.sort(sortParamKeys);

        StringBuilder hashData = new StringBuilder();
        for (String key : sortParamKeys) {
            if (!(key.startsWith("vpc_") || key.startsWith("user_"))
                    || key.equals("vpc_SecureHash") || key.equals("vpc_SecureHashType")) {
                continue;
            }
            if (hashData.length() > 0) {
                hashData.append('&');
            }
            hashData.append(key).append('=').append(parameters.get(key));
        }

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Hex.decodeHex(secret.toCharArray()), "HmacSHA256"));
            byte[] digest = mac.doFinal(hashData.toString().getBytes(StandardCharsets.UTF_8));
            return Hex.encodeHexString(digest).toUpperCase();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to create the CommWeb secure hash: " + e.getMessage(), e);
        }
    }

    public String convertMapToMD5(Map<String, String> parameters, String secret) {
        StringBuffer hashData = new StringBuffer();
        List<String> sortParamKeys = new ArrayList<String>(parameters.keySet());
        Collections.sort(sortParamKeys); // sort alphabetically

        hashData.append(secret);
        for (String key : sortParamKeys) {
            hashData.append(parameters.get(key));
        }

        return Checksum.getMD5Sum(hashData.toString());
    }

    private String validateResponseParams(Map<String, String> parameters) {
        // First do a simple field check
        String[] requiredParams = REQUIRED_RESPONSE_PARAMS.split(",");
        for (String reqParam : requiredParams) {
            if (!parameters.containsKey(reqParam)) {
                return ("parameter: " + reqParam + " is missing");
            }
        }
        // validate the digital signature
        String vpcSecureHash = parameters.remove("vpc_SecureHash");
        String vpcSecureHashType = parameters.remove("vpc_SecureHashType");
        parameters.remove("service"); // 'service' is not part of the response hash
        String hashDigest = convertMapToHashedValue(parameters, getSecretKey());
        if (!hashDigest.equalsIgnoreCase(vpcSecureHash)) {
            return ("hash mismatch: " + hashDigest + " vs " + vpcSecureHash);
        }

        return null;
    }

    /**
     * Processes the response received from the hosted payment system. Note: payment details (e.g. credit card info) are
     * entered into the hosted payment page. This method is responsible for handling the response from the hosted
     * payment page and confirming or canceling the order.
     * 
     * @param parameters a map of (String,String) key-value set parameters, e.g. username, amount, etc..
     * @return Error message if there was a problem, or null if no errors.
     */
    public String processTransaction(Map<String, String> parameters) {
        CreditCardGatewayPlugin.OrderResponse response = null;

        // Get the transaction details
        String transactionId = StringUtils.trimToEmpty(parameters.get("vpc_TransactionNo"));
        String orderId = StringUtils.trimToEmpty(parameters.get("vpc_OrderInfo"));
        String amount = StringUtils.trimToEmpty(parameters.get("vpc_Amount"));
        String errorMsg = StringUtils.trimToEmpty(parameters.get("vpc_Message"));
        String logSuffix =
            " Transaction id: " + transactionId + ", order id: " + orderId + ", payment amount: " + amount
                + ", error message: " + errorMsg + ".";
        String fullDetails = " Reported transaction details: " + parameters;

        // Validate the response data.
        String errString = validateResponseParams(parameters);
        if (errString != null) {
            // Response from CommWeb is invalid!

            // This is very weird. Something could be wrong, maybe this is a hacking attempt.
            // We won't confirm the order and instead cancel it. The failure will
            // need to be dealt with manually.
            String msg =
                "CommWeb transaction response contains invalid payment response data. Detected error: \"" + errString
                    + "\" " + "Order will not be confirmed." + logSuffix;
            logger.error(msg + fullDetails);
            EventLog.getInstance().logEvent("ERROR: " + msg + fullDetails);
            getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.ERROR, msg);

            getCreditCardGatewayPlugin().cancelOrder(orderId);
            return msg;
        }

        // Check if the transaction was approved by the hosted payment processor.
        if (!isTransactionApproved(parameters)) {
            // Order was not approved - the customer may have canceled the order or perhaps
            // there was a problem in processing the payment (e.g. card expired, insufficient
            // funds, etc.)
            // The error message can be displayed to the user to try and help them fix the problem.
            String msg = "Order was canceled or declined by CommWeb: " + errorMsg + logSuffix;
            logger.info(msg);
            EventLog.getInstance().logEvent(msg);
            getCreditCardGatewayPlugin().cancelOrder(orderId);
            return msg;
        }

        // Transaction was approved - confirm the order
        Double paymentAmount = null;
        try {
            paymentAmount = Double.valueOf(amount);
            paymentAmount = paymentAmount / 100; // Amount was in cents - convert to dollars
        } catch (Exception e) {
            // Invalid transaction amount.
            String msg = "Invalid transaction amount." + logSuffix;
            logger.error(msg);
            EventLog.getInstance().logEvent("ERROR: " + msg);
            getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.ERROR, msg);
            getCreditCardGatewayPlugin().cancelOrder(orderId);

            return msg;
        }

        // Confirm the order
        response = getCreditCardGatewayPlugin().confirmOrder(orderId, paymentAmount);
        if (!response.isSuccess()) {
            // Could not confirm the order. This is problematic - the user has not been charged
            // but the order is also not confirmed. It could be because of bad input data or
            // perhaps because the backend system is down.
            String msg =
                "Could not confirm CommWeb order. Message: " + response.getMessage()
                    + ". Manual reconciliation may be required." + logSuffix;
            logger.error(msg + fullDetails);
            EventLog.getInstance().logEvent("ERROR: " + msg + fullDetails);
            getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.ERROR, msg);
            return msg;
        }

        // All good - order confirmed.
        String msg = "Order confirmed." + logSuffix;
        logger.info(msg);
        EventLog.getInstance().logEvent(msg);

        return null;

    }

    /**
     * Processes the return from an account 2 checkout session. The session's success indicator is
     * known only to this server and to CommWeb, which hands it back as the result indicator only
     * when the payment succeeded; the order whose indicator matches is confirmed.
     *
     * @param parameters the parameters the user was returned with
     * @return Error message if there was a problem, or null if no errors.
     */
    public String processCallbackResponse(Map<String, String> parameters) {
        String resultIndicator = StringUtils.trimToNull(parameters.get("resultIndicator"));

        String orderId = null;
        CommWebOrder order = null;
        if (resultIndicator != null) {
            for (Map.Entry<String, CommWebOrder> entry : _commWebOrders.entrySet()) {
                if (resultIndicator.equals(entry.getValue().getSuccessIndicator())) {
                    orderId = entry.getKey();
                    order = entry.getValue();
                    break;
                }
            }
        }

        if (order == null || _commWebOrders.remove(orderId) == null) {
            String msg = "Order was canceled or declined by CommWeb. Result indicator: " + resultIndicator + ".";
            logger.info(msg);
            EventLog.getInstance().logEvent(msg);
            return msg;
        }

        String logSuffix = " Session id: " + order.getSessionID() + ", order id: " + orderId
            + ", payment amount: " + order.getAmount() + ".";

        Double paymentAmount;
        try {
            paymentAmount = Double.valueOf(order.getAmount());
        } catch (NumberFormatException e) {
            String msg = "Invalid transaction amount." + logSuffix;
            logger.error(msg);
            EventLog.getInstance().logEvent("ERROR: " + msg);
            getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.ERROR, msg);
            getCreditCardGatewayPlugin().cancelOrder(orderId);
            return msg;
        }

        CreditCardGatewayPlugin.OrderResponse response = getCreditCardGatewayPlugin().confirmOrder(orderId, paymentAmount);
        if (!response.isSuccess()) {
            String msg =
                "Could not confirm CommWeb order. Message: " + response.getMessage()
                    + ". Manual reconciliation may be required." + logSuffix;
            logger.error(msg);
            EventLog.getInstance().logEvent("ERROR: " + msg);
            getApplicationLogManager().logRaw("", ApplicationLogLevelEnum.ERROR, msg);
            return msg;
        }

        String msg = "Order confirmed." + logSuffix;
        logger.info(msg);
        EventLog.getInstance().logEvent(msg);
        return null;
    }

    /**
     * A checkout session opened with CommWeb for one order (account 2).
     */
    public static class CommWebOrder {
        private final String _successIndicator;
        private final String _sessionID;
        private final String _amount;

        public CommWebOrder(String successIndicator, String sessionID, String amount) {
            _successIndicator = successIndicator;
            _sessionID = sessionID;
            _amount = amount;
        }

        public String getSuccessIndicator() {
            return _successIndicator;
        }

        public String getSessionID() {
            return _sessionID;
        }

        public String getAmount() {
            return _amount;
        }

        /**
         * The success indicator is left out: it is the proof of payment.
         */
        @Override
        public String toString() {
            return "CommWebOrder{sessionID='" + _sessionID + "', amount='" + _amount + "'}";
        }
    }

    /**
     * txnResponse Code 0 = approved. Any other response code means it was not approved for some reason.
     */
    private boolean isTransactionApproved(Map<String, String> parameters) {
        try {
            int transactionCode = Integer.parseInt(parameters.get("vpc_TxnResponseCode"));
            return transactionCode == 0;
        } catch (NumberFormatException e) {
            // missing or non-numeric code means not approved
        }
        return false;
    }

}
