/*
 * Runs the gateway's remote-redirect card payment flow as a plugin of the server's extension
 * framework. createNewOrder gets an order id from the credit card gateway plugin and keeps the
 * order in an in-memory map. The gateway later posts the result to the servlet that preStartupHook
 * registers, and that servlet calls verifyTransaction. verifyTransaction finds the pending order,
 * checks the caller's IP and a two-round SHA-1 digest keyed with the shared secret, confirms the
 * order through the credit card plugin, and renders a configured message template. Settings are
 * read from GatewayConfig on each call, and services come from the Spring ApplicationContext,
 * which must be set before any service getter runs.
 */
package biz.brarorex.pcng.ext.paymentgateway.realex;

import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.paymentgateway.CreditCardGatewayPlugin;
import biz.brarorex.pcng.ext.paymentgateway.EventLog;
import biz.brarorex.pcng.ext.paymentgateway.GatewayConfig;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.plugin.EnableablePlugin;
import biz.brarorex.pcng.plugin.JettyContextPlugin;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.SpringContextPlugin;
import biz.brarorex.pcng.plugin.UserLinkPlugin;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.UserManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.webapp.WebAppContext;
import org.springframework.context.ApplicationContext;

/**
 * RealexRRPlugin is a Realex implementation of the credit card gateway 
 * plugin. It is designed to interface with the RealexRR remote-redirect plugin.
 */
public class RealexRRPlugin implements EnableablePlugin, JettyContextPlugin,
      SpringContextPlugin, UserLinkPlugin {

   private static final Log logger = LogFactory
         .getLog(RealexRRPlugin.class);

   // configuration

   public static final String CONFIG_PREFIX = "realex-rr.";

   public static final String CONFIG_ALLOWED_GROUPS = 
      CONFIG_PREFIX + "allowed-groups";
   public static final String CONFIG_ALLOWED_AMOUNTS = 
      CONFIG_PREFIX + "allowed-amounts";
   public static final String CONFIG_CURRENCY = CONFIG_PREFIX + "currency";
   public static final String CONFIG_ENABLED = CONFIG_PREFIX + "enabled";
   public static final String CONFIG_FAILURE_NO_CHARGE_MESSAGE = 
      CONFIG_PREFIX + "failure-no-charge-message";
   public static final String CONFIG_FAILURE_POSSIBLE_CHARGE_MESSAGE = 
      CONFIG_PREFIX + "failure-possible-charge-message";
   public static final String CONFIG_HOSTED_ORDER_PAGE_URL = 
      CONFIG_PREFIX + "hosted-order-page-url";
   public static final String CONFIG_MERCHANT_ID = 
      CONFIG_PREFIX + "merchant-id";
   public static final String CONFIG_PAGE_TITLE = CONFIG_PREFIX + "page-title";
   public static final String CONFIG_PAGE_HEADING = CONFIG_PREFIX
         + "page-heading";
   /**
    * This key is built without CONFIG_PREFIX, so the allowed-IP setting is looked up under the
    * bare name postback-allowed-ip.
    */
   public static final String CONFIG_POSTBACK_ALLOWED_IP = 
      "postback-allowed-ip";
   public static final String CONFIG_SHARED_SECRET = 
      CONFIG_PREFIX + "shared-secret";
   public static final String CONFIG_SUB_ACCOUNT_NAME = 
      CONFIG_PREFIX + "sub-account-name";
   public static final String CONFIG_SUCCESS_MESSAGE = 
      CONFIG_PREFIX + "success-message";
   public static final String CONFIG_TRANSACTION_COMMENT = 
      CONFIG_PREFIX + "transaction-comment";

   // URL path of the POSTback servlet
   public static final String POSTBACK_URL_PATH = "/rpc/gateway/realex-rr";

   // custom fields provided in payment gateway request
   public static final String REQUEST_CUSTOM_FIELD_RETURN_REDIRECT_URL = 
      "RETURN_REDIRECT_URL";

   public static final String REQUEST_CUSTOM_FIELD_USER_NAME = "USER_NAME";
   public static final String REQUEST_CUSTOM_FIELD_USER_FULL_NAME = 
      "USER_FULL_NAME";
   public static final String REQUEST_CUSTOM_FIELD_USER_EMAIL = 
      "USER_EMAIL";

   // algorithm to use to calculate the SHA1 hash
   private static final String ALGORITHM_NAME_SHA_1 = "SHA";

   /**
    * The list is fixed-size and the same instance is returned to every allowed user.
    */
   private static final List<String> ADDITIONAL_PAGES = 
      Arrays.asList("ExtnRealexRR");

   // the maximum length of an order number
   private static final int MAX_ORDER_NUMBER_LENGTH = 40;
   
   /**
    * Set through setApplicationContext. Every service getter dereferences it, so those getters
    * need it set first.
    */
   private volatile ApplicationContext _applicationContext;
   
   /**
    * Holds a connector only when preStartupHook created one. This lets shutdownHook stop the
    * connector this plugin added and never one configured elsewhere.
    */
   private volatile Connector _connector;
   
   /**
    * Pending orders, keyed by order id. createNewOrder adds them, and verifyTransaction removes
    * one only after a postback for it passes the digest check. The map is wrapped synchronized so
    * single puts, gets and removes can come from different threads.
    */
   private final Map<String, RealexRROrder> _realexOrders = 
      Collections.synchronizedMap(new HashMap<String, RealexRROrder>());
      
   /*
    * Methods related to the PaperCut extension framework
    */

   public boolean isPluginEnabled() {
      // A missing setting reads as null and counts as disabled, the same as an explicit false.
      Boolean enabled = getGatewayConfig().getBoolean(CONFIG_ENABLED);
      return enabled != null && enabled;
   }

   public boolean isAccessibleByUser(String username) {
      // Membership in the configured allowed groups is decided by GatewayUtils with the user
      // manager, so this also needs the application context.
      return GatewayUtils.isAccessibleByUser(
         username, CONFIG_ALLOWED_GROUPS, getUserManager());
   }

   public boolean isLicensed() {
      return GatewayUtils.isLicensed(
         getLicenseManager(), "payment-gateways-realex-rr");
   }

   @SuppressWarnings("unchecked")
   public List<String> additionalPages(String username) {
      // Callers get null, not an empty list, when the plugin is disabled or the user is outside
      // the allowed groups.
      if (isPluginEnabled() && isAccessibleByUser(username)) {
         return ADDITIONAL_PAGES;
      } else {
         return null;
      }
   }

   public void preStartupHook(Server server, WebAppContext context) {

      if (!isPluginEnabled()) {
         // Disabled; don't start
         return;
      }

      // A port 80 connector is added only on Windows, and only when no existing connector already
      // uses port 80. On other systems no connector is added.
      if (SystemUtils.IS_OS_WINDOWS) {
         // Only add a port 80 connector if none exists yet
         boolean alreadyOnPort80 = 
            GatewayUtils.jettyConnectorsContainsPort(server.getConnectors(),80);
         if (!alreadyOnPort80) {
            logger.info("Enabling HTTP port 80 for Realex payment gateway.");
            _connector = new SocketConnector();
            _connector.setPort(80);
            server.addConnector(_connector);
         } else {
            logger.debug("Port 80 already set up");
         }
      }

      // add POSTback servlet
      try {
         context.addServlet(
            RealexRRPOSTBackServlet.class, POSTBACK_URL_PATH + "/*");
      } catch (Exception e) {
         logger.error("Unable to load Realex RR POSTback servlet.", e);
      }
   }

   public void postStartupHook(Server server, WebAppContext context) {

      try {
         // Reuses the filter already registered as hibernate and maps it onto the postback path
         // for direct requests. If the filter is absent or mapping fails, only a debug message is
         // logged.
         FilterHolder hibernateFilter = context.getServletHandler().getFilter(
               "hibernate");
         context.getServletHandler().addFilterWithMapping(hibernateFilter,
               POSTBACK_URL_PATH + "/*", Handler.REQUEST);
      } catch (Exception e) {
         logger.debug("Unable to enable Hibernate filter.", e);
      }
   }

   public void shutdownHook(Server server) {
      try {
         // Only a started connector that this plugin created is stopped. Clearing the field after
         // a successful stop makes a repeated shutdown do nothing, and any stop error is ignored.
         if (_connector != null && _connector.isStarted()) {
            _connector.stop();
            _connector = null;
         }
      } catch (Exception ignore) {
         // Do nothing
      }
   }

   /**
    * Returns null when the setup is usable, otherwise the message for the first problem found.
    * Checks run in order: digest support, merchant id, currency, allowed amounts, then hosted
    * order page URL. Each problem is logged, but never to the application log.
    */
   public String getIsConfigured() {

      String errorSuffix = 
         "  Please check the payment gateway config file.";
      
      try {
         MessageDigest.getInstance(ALGORITHM_NAME_SHA_1);
      } catch (NoSuchAlgorithmException nsae) {
         String error = "Required cryptographic functionality is not present."
               + "  Contact support for assistance.";
         logError(error, false);
         return error;
      }

      if (getMerchantId() == null) {
         String error = "Merchant id not provided.";
         logError(error, false);
         return error + errorSuffix;
      }

      if (getCurrency() == null) {
         String error = "Currency not provided.";
         logError(error, false);
         return error + errorSuffix;
      }

      if (getAllowedAmounts() == null) {
         String error = "Must specify at least one allowed payment amount.";
         logError(error, false);
         return error + errorSuffix;
      }

      // Any exception from reading the URL is swallowed here, so a malformed value and a null
      // result are reported by the same check below.
      URL orderPageURL = null;
      try {
         orderPageURL = getHostedOrderPageURL();
      } catch (Exception e) {
         // Do nothing
      }
      
      if (orderPageURL == null) {
         logError(
            "Invalid hosted order page URL: "
            + getGatewayConfig().getString(CONFIG_HOSTED_ORDER_PAGE_URL) +
                  ".",
            false);
         
         return "Invalid hosted order page URL." + errorSuffix;
      }

      // return null, as everything is ok
      return null;
   }

   /*
    * Methods supporting the credit card gateway plugin
    */

   /**
    * Create a new order with the provided details and returns a generated order Id
    * 
    * @param userName
    *           the username the order is for.
    * @param amount
    *           the cost of this order.
    * @param returnRedirectURL
    *           the url to call with the result of the transaction.
    * @return an order identifier.
    */
   public String createNewOrder(
      String userName, 
      double amount, 
      String returnRedirectURL) {

      // The id is generated by the credit card gateway plugin, which is passed
      // MAX_ORDER_NUMBER_LENGTH, 40, as the length limit.
      String orderId = getCreditCardGatewayPlugin().createNewOrder(
         userName, amount, MAX_ORDER_NUMBER_LENGTH);

      // The id is appended as one more query parameter, e.g. /pay?x=1 becomes
      // /pay?x=1&order-id=42. The stored URL, not the caller's string, is what later gains the
      // success flag.
      returnRedirectURL += ("&order-id=" + orderId);

      // create new order record with details provided
      RealexRROrder realexOrder = 
         new RealexRROrder(
            false, userName, amount, returnRedirectURL, false, null);
      // The order is kept until a postback for this id passes the digest check. A duplicate id
      // replaces the earlier entry.
      _realexOrders.put(orderId, realexOrder);

      return orderId;
   }
   
   /**
    * As with the other string getters, trimToNull turns a blank or whitespace-only setting into
    * null, and getIsConfigured treats that as not provided.
    */
   public String getAllowedAmounts() {
      return StringUtils.trimToNull(
         getGatewayConfig().getString(CONFIG_ALLOWED_AMOUNTS));
   }

   public String getCurrency() {
      return StringUtils.trimToNull(
         getGatewayConfig().getString(CONFIG_CURRENCY));
   }

   public URL getHostedOrderPageURL() throws MalformedURLException {
      // Parsing is left to GatewayConfig.getURL, and a malformed value surfaces as
      // MalformedURLException.
      return getGatewayConfig().getURL(CONFIG_HOSTED_ORDER_PAGE_URL);
   }

   public String getMerchantId() {
      return StringUtils.trimToNull(
         getGatewayConfig().getString(CONFIG_MERCHANT_ID));
   }

   public String getPageTitle() {
      return StringUtils.trimToNull(
         getGatewayConfig().getString(CONFIG_PAGE_TITLE));
   }

   public String getPageHeading() {
      return StringUtils.trimToNull(
         getGatewayConfig().getString(CONFIG_PAGE_HEADING));
   }

   public String getRealexSubAccountName() {
      return StringUtils.trimToNull(
         getGatewayConfig().getString(CONFIG_SUB_ACCOUNT_NAME));
   }

   public String getTransactionComment() {
      return StringUtils.trimToNull(
         getGatewayConfig().getString(CONFIG_TRANSACTION_COMMENT));
   }

   /**
    * Calculate the SHA1 hash for the provided details.
    * 
    * @param timestamp
    * @param orderId
    * @param formattedAmount
    * @return an SHA1 hash calculated with the provided details, null if an error
    *         occurred
    */
   public String calculateSHA1HashForOrder(
      String timestamp, 
      String orderId,
      String formattedAmount) {

      // run (1)
      String run1Data =
         timestamp + "." +
         getMerchantId() + "." + 
         orderId + "." +
         formattedAmount + "." +
         getCurrency();

      // Round one joins the fields with dots in a fixed order. For example, timestamp T, merchant
      // M, order 42, amount 1000 and currency EUR give T.M.42.1000.EUR. A null field appears as
      // the text null.
      String run1Hash = calculateSHA1Hash(run1Data);

      // run (2)
      String run2Data =
         run1Hash + "." +
         getSharedSecret();
      // Round two hashes the 40-character lowercase hex result of round one, a dot and the shared
      // secret, e.g. <hex>.secret. If round one returned null, the text null is hashed instead.
      String run2Hash = calculateSHA1Hash(run2Data);

      return run2Hash;
   }

   /**
    * Calculate the SHA1 hash for the provided details.
    * 
    * @param timestamp
    * @param orderId
    * @param resultCode
    * @param resultMessage
    * @param transactionId
    * @param authcode
    * @return an SHA1 hash calculated with the provided details, null if an error
    *         occurred
    */
   public String calculateSHA1HashForResponse(
      String timestamp, 
      String orderId,
      String resultCode,
      String resultMessage,
      String transactionId,
      String authcode) {

      // run (1)
      String run1Data =
         timestamp + "." +
         getMerchantId() + "." + 
         orderId + "." +
         resultCode + "." +
         resultMessage + "." +
         transactionId + "." +
         authcode;
         
      // Same two-round scheme as for orders, but round one covers timestamp, merchant id, order
      // id, result code, result message, transaction id and auth code, in that order. These are
      // the values the servlet reads from the postback.
      String run1Hash = calculateSHA1Hash(run1Data);

      // run (2)
      String run2Data =
         run1Hash + "." +
         getSharedSecret();
      String run2Hash = calculateSHA1Hash(run2Data);

      return run2Hash;
   }

   /** Errors are logged and swallowed; null is returned in that case */
   @SuppressWarnings("unused")
   protected String calculateSHA1Hash(String data) {
      
      String digest = null;
      try {

         // The digest named by ALGORITHM_NAME_SHA_1 is SHA-1, which yields 20 bytes. Hex.encodeHex
         // turns them into 40 lowercase hex characters.
         MessageDigest md = MessageDigest.getInstance(ALGORITHM_NAME_SHA_1);
         // The data is encoded as UTF-8 so that non-ASCII fields feed the same bytes into the
         // digest on every platform.
         md.update(data.getBytes("UTF-8"));
         byte[] digestBytes = md.digest();
         
         digest = String.valueOf(Hex.encodeHex(digestBytes));
         
      } catch (Exception e) {
         // Any exception, including one from a null data string, ends here and leaves digest null
         // for the caller.
         logError("Unable to calculate signature: " + e.getMessage(), false);
      }
      
      return digest;
   }

   public String getSharedSecret() {
      return StringUtils.trimToNull(
         getGatewayConfig().getString(CONFIG_SHARED_SECRET));
   }

   public String getUserErrorMessage() {
      return getGatewayConfig().getUserErrorMessage();
   }

   /**
    * Verify the transaction and process accordingly.
    * 
    * @param rr
    * @return a formatted page template according to the result of the
    *         transaction.
    */
   public synchronized TransactionVerificationResponse verifyTransaction(
         RealexRRResponse rr) {

      // The method is synchronized, so no other postback can look up the same order while this one
      // sits between the digest check and the removal.
      logInfo("Receiving transaction details from " + rr.getRemoteAddress());

      // do we know about this order?
      RealexRROrder realexOrder = _realexOrders.get(rr.getOrderId());
      // Unknown ids, including ids already verified and removed, get the possible-charge page with
      // a null order. The template then has no amount, return URL or user.
      if (realexOrder == null) {
         logWarn(
            "Unknown order ID: " + rr.getOrderId() + 
            ". Ignoring order and sending error page.", true);
         return new TransactionVerificationResponse(
            true, formatFailurePossibleChargeMessage(rr, null));
      }

      // only accept messages from our allowed IP range
      if (!GatewayUtils.isIPAddressValid(rr.getRemoteAddress(),
            getGatewayConfig().getString(CONFIG_POSTBACK_ALLOWED_IP))) {
         logWarn(
            "Denying access from disallowed IP address: " + 
            rr.getRemoteAddress(), true);
         // No order is passed here either. The order stays pending, so a later post from an
         // allowed address can still complete it.
         return new TransactionVerificationResponse(
            true, formatFailurePossibleChargeMessage(rr, null));
      }

      // verify the digest
      String calculatedHash = calculateSHA1HashForResponse(
            rr.getTimestamp(), rr.getOrderId(), rr.getResultCode(), 
            rr.getResultMessage(), rr.getTransactionId(), rr.getAuthcode());
      // The expected value is the posted SHA1HASH field, and both values are logged at debug level
      // only.
      logDebug(
         "Calculated digest on '" + rr + "': " +
         "'" + calculatedHash + "', " +
         "expected: '" + rr.getSha1Hash() + "'");

      // reject if we cannot validate the transaction
      if (!calculatedHash.equals(rr.getSha1Hash())) {
         // the hashes aren't equal; this could be due to a software
         // configuration issue or a tampered response; either way this is
         // an issue which requires investigation by the owner of the system
         logWarn(
            "Received transaction response with an invalid digest. " +
            "Configuration error or possible attack attempt. " +
            "Ensure that the configured shared secret is correct.", 
            true);
         // After a digest mismatch the order stays in the map. The page still shows that order's
         // amount and return URL.
         return new TransactionVerificationResponse(
            true, formatFailurePossibleChargeMessage(rr, realexOrder));
      }

      // transaction has been verified, so we can now delete it from
      // temporary store
      _realexOrders.remove(rr.getOrderId());

      // send messages based on whether the transaction was completed
      if (!rr.isResultCodeSuccess()) {
         // no charge was made from the user's card
         logInfo(
            "Realex reported failed transaction for order id " + 
            rr.getOrderId() + ". Code: " +
            rr.getResultCode() + ", message: " + rr.getResultMessage());
         
         // A declined payment is not flagged as an error, so the servlet answers 200 with the
         // no-charge message.
         return new TransactionVerificationResponse(
            false, formatFailureNoChargeMessage(rr,realexOrder));
         
      } else {
         // payment was successfully processed; complete the order
         logInfo(
            "Realex reported successful transaction for order id " + 
            rr.getOrderId() + ". Completing order.");
         // The credit card gateway plugin completes the order, and its response picks between the
         // success page and the possible-charge page.
         CreditCardGatewayPlugin.OrderResponse orderResponse = 
            getCreditCardGatewayPlugin().confirmOrder(rr.getOrderId());
         
         if (orderResponse.isSuccess()) {
            // all is OK
            logInfo("Order " + rr.getOrderId() + " completed.");
            // The success flag is appended to the stored URL, e.g.
            // /pay?x=1&order-id=42&success=true. The rebuilt order exposes it to the template as
            // return-url.
            String redirectURL = realexOrder.getReturnRedirectURL() + "&success=true";
            realexOrder = new RealexRROrder(
               true, realexOrder.getUserName(),
               realexOrder.getAmount(), redirectURL, true, 
               rr.getResultMessage());
            return new TransactionVerificationResponse(
               false, formatSuccessMessage(rr, realexOrder));

         } else {
            // couldn't complete order
            logError(
               "Could not confirm order " + rr.getOrderId() + ", message: " + 
               orderResponse.getMessage(), true);
            // Here the payment succeeded but the order could not be confirmed. The page uses the
            // possible-charge template with success=false, the response is flagged as an error so
            // the servlet sends 500, and an application log error is recorded.
            String redirectURL = 
               realexOrder.getReturnRedirectURL() + "&success=false";
            realexOrder = new RealexRROrder(
               true, realexOrder.getUserName(),
               realexOrder.getAmount(), redirectURL, true, 
               rr.getResultMessage());
            return new TransactionVerificationResponse(
               true, formatFailurePossibleChargeMessage(rr, realexOrder));
         }
      }
   }

   /*
    * intra-class helper methods
    */

   private String formatSuccessMessage(RealexRRResponse rr,
         RealexRROrder realexOrder) {

      // A missing template becomes an empty string rather than null before formatting.
      String template = StringUtils.trimToEmpty(
         getGatewayConfig().getString(RealexRRPlugin.CONFIG_SUCCESS_MESSAGE));
      return formatMessage(template, rr, realexOrder);
   }

   private String formatFailurePossibleChargeMessage(RealexRRResponse rr,
         RealexRROrder realexOrder) {

      String template = StringUtils.trimToEmpty(
         getGatewayConfig().getString(
            RealexRRPlugin.CONFIG_FAILURE_POSSIBLE_CHARGE_MESSAGE));
      return formatMessage(template, rr, realexOrder);
   }

   private String formatFailureNoChargeMessage(RealexRRResponse rr,
         RealexRROrder realexOrder) {

      String template = StringUtils.trimToEmpty(
         getGatewayConfig().getString(
            RealexRRPlugin.CONFIG_FAILURE_NO_CHARGE_MESSAGE));
      return formatMessage(template, rr, realexOrder);
   }

   private String formatMessage(
      String template, RealexRRResponse rr, RealexRROrder realexOrder) {

      // These named values go to the notification manager along with the template. amount and
      // return-url are present only when an order is known, and otherwise the user passed stays
      // null.
      Map<String, Object> notificationData = new HashMap<String, Object>();

      User user = null;
      if (realexOrder != null) {
         // The amount is formatted by the credit utilities using the server's default locale.
         String formattedAmount = 
            getCreditUtilities().formatCost(
               realexOrder.getAmount(), Locale.getDefault());
         notificationData.put("amount", formattedAmount);
         notificationData.put("return-url",realexOrder.getReturnRedirectURL());
         user = getUserManager().getUser(realexOrder.getUserName());
      }
      // The result code and message come from the postback, so they are HTML-escaped before going
      // into the page.
      notificationData.put("response-code", 
         StringEscapeUtils.escapeHtml(rr.getResultCode()));
      notificationData.put("response-message", 
         StringEscapeUtils.escapeHtml(rr.getResultMessage()));

      String formattedMessage = 
         getNotificationManager().formatMessage(template, user, 
               notificationData);
      // convert pound and euro signs to HTML entities
      formattedMessage = formattedMessage.replaceAll("\u00A3", "&pound;")
            .replaceAll("\u20AC", "&euro;");

      return formattedMessage;
   }

   private void logDebug(String msg) {
      // Debug messages reach the event log only when debug logging is on, prefixed DEBUG:.
      if (logger.isDebugEnabled()) {
         logger.debug(msg);
         EventLog.getInstance().logEvent("DEBUG: " + msg );
      }
   }

   private void logInfo(String msg) {
      logger.info(msg);
      EventLog.getInstance().logEvent(msg);
   }

   /**
    * doAppLog adds an application log entry prefixed with the gateway name. verifyTransaction sets
    * it when it rejects a postback, and getIsConfigured never does.
    */
   private void logWarn(String msg, boolean doAppLog) {
      logger.warn(msg);
      EventLog.getInstance().logEvent("WARN: " + msg);
      if (doAppLog) {
         getApplicationLogManager().logRaw(null, 
            ApplicationLogLevelEnum.WARNING, 
                  "Realex payment gateway: " + msg);
      }
   }

   private void logError(String msg, boolean doAppLog) {
      logger.error(msg);
      EventLog.getInstance().logEvent("ERROR: " + msg);
      if (doAppLog) {
         getApplicationLogManager().logRaw(null, 
            ApplicationLogLevelEnum.ERROR, 
               "Realex payment gateway: " + msg);
      }
   }
   
   /*
    * Simple get/set methods
    */

   public ApplicationContext getApplicationContext() {
      return _applicationContext;
   }

   public void setApplicationContext(ApplicationContext applicationContext) {
      _applicationContext = applicationContext;
   }

   protected ApplicationLogManager getApplicationLogManager() {
      // Each service getter looks up its bean by name and type on every call through the stored
      // ApplicationContext.
      return (ApplicationLogManager) getApplicationContext().getBean(
         "applicationLogManager", ApplicationLogManager.class);
   }

   protected CreditCardGatewayPlugin getCreditCardGatewayPlugin() {
      // Looked up through PluginManager on each call rather than kept in a field.
      return (CreditCardGatewayPlugin) PluginManager.getInstance()
         .getPluginByClass(CreditCardGatewayPlugin.class);
   }

   protected CreditUtilities getCreditUtilities() {
      return (CreditUtilities) getApplicationContext().getBean(
         "creditUtilities", CreditUtilities.class);
   }

   protected GatewayConfig getGatewayConfig() {
      return GatewayConfig.getInstance();
   }

   protected LicenseManager getLicenseManager() {
      return (LicenseManager) getApplicationContext()
            .getBean("licenseManager", LicenseManager.class);
   }

   protected NotificationManager getNotificationManager() {
      return (NotificationManager) getApplicationContext().getBean(
         "notificationManager", NotificationManager.class);
   }

   protected UserManager getUserManager() {
      return (UserManager) getApplicationContext()
            .getBean("userManager", UserManager.class);
   }
}
