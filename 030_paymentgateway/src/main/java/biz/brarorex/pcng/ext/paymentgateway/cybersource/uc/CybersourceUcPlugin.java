/*
 * Runs the server side of the Cybersource Unified Checkout payment gateway: it checks licensing
 * and configuration, registers a postback servlet at startup, and turns the gateway's transaction
 * response into a receipt redirect. When the plugin is enabled, preStartupHook registers
 * CybersourceUcPostbackServlet and sets servletActive, and getIsConfigured reads that flag, so a
 * plugin enabled after startup reports itself unconfigured until a restart. On a postback, the
 * servlet validates the redirect URL and then hands the JWT parameter to processTransaction.
 * processTransaction decodes the payload into a CybersourceUcTransactionResponse, confirms
 * authorized orders through the credit card gateway plugin, and builds a redirect whose query
 * parameters ExtnCybersourceUnifiedCheckout reads back as the receipt.
 */
package biz.brarorex.pcng.ext.paymentgateway.cybersource.uc;

import biz.brarorex.pcng.ext.paymentgateway.AESProperty;
import biz.brarorex.pcng.ext.paymentgateway.BasePaymentGatewayPlugin;
import biz.brarorex.pcng.ext.paymentgateway.CreditCardGatewayPlugin;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.WebServerPlugin;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.ApplicationInfo;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.SignedJWT;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.crypto.Mac;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CybersourceUcPlugin extends BasePaymentGatewayPlugin implements WebServerPlugin {

  private static final Logger logger = LoggerFactory.getLogger(CybersourceUcPlugin.class);

  static final String POSTBACK_URL_PATH = "/rpc/gateway/cybersource-uc";

  private static final String CONFIG_PREFIX = "cybersource-uc.";
  private static final String CONFIG_MERCHANT_ID = "merchant-id";
  @AESProperty
  private static final String CONFIG_ACCESS_KEY = CONFIG_PREFIX + "access-key";
  @AESProperty
  private static final String CONFIG_SECRET_KEY = CONFIG_PREFIX + "secret-key";
  @AESProperty
  private static final String CONFIG_REQUEST_KEY_ID = CONFIG_PREFIX + "request-key-id";
  @AESProperty
  private static final String CONFIG_REQUEST_CERT = CONFIG_PREFIX + "request-cert";
  @AESProperty
  private static final String CONFIG_RESPONSE_KEY_ID = CONFIG_PREFIX + "response-key-id";
  @AESProperty
  private static final String CONFIG_RESPONSE_KEY = CONFIG_PREFIX + "response-key";
  private static final String CONFIG_COUNTRY = "country";
  private static final String CONFIG_LOCALE = "locale";
  private static final String CONFIG_CURRENCY = "currency";
  private static final String CONFIG_API_URL = "api-url";
  private static final String CONFIG_RECEIPT_HEADER = "receipt-header";
  public static final String CONFIG_PAYMENT_DESCRIPTION = "payment-description";

  private static final String ALGORITHM_NAME_HMAC_SHA256 = "HmacSHA256";
  /**
   * Passed as the third argument of getCreditCardGatewayPlugin().createNewOrder in createNewOrder.
   */
  private static final int SIZE_FIELD_TRANSACTION_UUID = 50;

  /**
   * Request parameter names that the postback servlet reads: the JWT transaction response and the
   * URL the user returns to.
   */
  private static final String PARAM_RESPONSE = "response";
  private static final String PARAM_REDIRECT = "redirect";

  /**
   * Compared case-insensitively, so "authorized" also passes; any other status ends the flow with
   * the status and message shown as an error.
   */
  private static final String STATUS_AUTHORIZED = "AUTHORIZED";

  /**
   * The only page offered by additionalPages.
   */
  private static final List<String> PAGES = List.of(ExtnCybersourceUnifiedCheckout.PAGE_NAME);

  // Receipt parameter names
  static final String RECEIPT_SUCCESS = "success";
  /**
   * These names link receiptRedirect to ExtnCybersourceUnifiedCheckout.activateExternalPage, which
   * reads the parameters back through the same constants.
   */
  static final String RECEIPT_MESSAGE = "message";
  static final String RECEIPT_ORDER_ID = "orderId";
  static final String RECEIPT_ORDER_AMOUNT = "orderAmount";
  static final String RECEIPT_TRANSACTION_ID = "transactionId";
  static final String RECEIPT_RECONCILIATION_ID = "reconciliationId";
  static final String RECEIPT_TIMESTAMP = "timestamp";

  // Parsers
  private final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  // Plugin internal state
  private volatile boolean servletActive = false;

  @Override
  public String getConfigPrefix() {
    return CONFIG_PREFIX;
  }

  @Override
  public boolean isLicensed() {
    LicenseManager lm = (LicenseManager) getApplicationContext().getBean("licenseManager", LicenseManager.class);

    // Any one of the three license features is enough.
    return GatewayUtils.isLicensed(lm, "payment-gateways-cybersource-uc")
            || GatewayUtils.isLicensed(lm, "payment-gateways-cybersource-sa")
            || GatewayUtils.isLicensed(lm, "payment-gateways-cybersource");
  }

  public String createNewOrder(final String username, final double amount) {
    return getCreditCardGatewayPlugin().createNewOrder(username, amount, SIZE_FIELD_TRANSACTION_UUID);
  }

  /**
   * Returns null when everything needed is present; otherwise returns the first problem found, in
   * the order checked. For example, with both the secret key and the currency missing, only
   * "Secret key not provided." is returned.
   */
  @CheckForNull
  @Override
  public String getIsConfigured() {
    final String errorSuffix = "  Please check the payment gateway config file.";

    // Check for necessary cryptography functionality
    try {
      // The Mac instance is thrown away; the call only probes whether the runtime has an
      // HmacSHA256 provider and throws NoSuchAlgorithmException if not.
      Mac.getInstance(ALGORITHM_NAME_HMAC_SHA256);
    } catch (NoSuchAlgorithmException nsae) {
      final String error = "Required cryptography functionality is not present.  Contact support for assistance.";
      GatewayUtils.LogHelper.logError(logger, error, nsae);
      return error;
    }

    // False either when the plugin was disabled at startup or when preStartupHook has not run yet;
    // both cases need a restart.
    if (!servletActive) {
      GatewayUtils.LogHelper.logError(logger, "Server restart required.");
      return "Please reboot the " + ApplicationInfo.getInstance().getApplicationName() + " server to register the plugin.";
    } else if (getMerchantId() == null) {
      GatewayUtils.LogHelper.logError(logger, "Merchant Id not provided.");
      return "Merchant Id not provided." + errorSuffix;
    } else if (getSecretKey() == null) {
      GatewayUtils.LogHelper.logError(logger, "Secret key not provided.");
      return "Secret key not provided." + errorSuffix;
    } else if (getAccessKey() == null) {
      GatewayUtils.LogHelper.logError(logger, "Access key not provided.");
      return "Access key not provided." + errorSuffix;
    } else if (getCountry() == null) {
      GatewayUtils.LogHelper.logError(logger, "Country not provided.");
      return "Country not provided." + errorSuffix;
    } else if (getLocale() == null) {
      GatewayUtils.LogHelper.logError(logger, "Locale not provided.");
      return "Locale not provided." + errorSuffix;
    } else if (getCurrency() == null) {
      GatewayUtils.LogHelper.logError(logger, "Currency not provided.");
      return "Currency not provided." + errorSuffix;
    } else if (getAllowedAmounts() == null) {
      GatewayUtils.LogHelper.logError(logger, "Must specify at least one allowed payment amount.");
      return "Must specify at least one allowed payment amount." + errorSuffix;
    }

    String errorMessage = null;
    URL apiURL = null;
    try {
      apiURL = getApiUrl();
    }  catch (Exception ignore) {}
    if (apiURL == null) {
      errorMessage = "Invalid API URL.";
      GatewayUtils.LogHelper.logError(logger, "Invalid API URL: " + getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_API_URL) + ".");
      errorMessage += errorSuffix;
    }

    return errorMessage;
  }

  @Override
  public List<String> additionalPages(String username) {
    // Returns null rather than an empty list when the plugin is off or the user has no access.
    return (isPluginEnabled() && isAccessibleByUser(username)) ? PAGES : null;
  }

  @Override
  public void preStartupHook(WebServer server) {
    // A plugin disabled at startup registers no servlet, and servletActive stays false.
    if (!isPluginEnabled()) {
      return;
    }

    server.addServlet(CybersourceUcPostbackServlet.class, POSTBACK_URL_PATH + "/*");
    servletActive = true;
  }

  <T> T getResponsePayload(String response, Class<T> clazz) {
    // The response arrives as a JWT; its payload holds the JSON body
    SignedJWT jwe = null;
    try {
      // A malformed token throws ParseException, which is rethrown unchecked, so
      // processTransaction gets an exception rather than a null payload.
      jwe = SignedJWT.parse(response);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }
    try {
      // The JWT payload is taken as a JSON string and mapped onto the requested record type with
      // the lenient mapper above.
      return getObjectMapper().readValue(jwe.getPayload().toString(), clazz);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  ////
  // Config Getters
  ////

  public String getMerchantId() {
    // trimToNull turns blank or whitespace-only values into null, which getIsConfigured treats as
    // missing; for example "  " becomes null.
    return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_MERCHANT_ID));
  }

  public String getAccessKey() {
    // This key constant already includes CONFIG_PREFIX, so no prefix is added here.
    return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_ACCESS_KEY));
  }

  public String getSecretKey() {
    return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_SECRET_KEY));
  }

  public String getRequestKeyId() {
    return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_REQUEST_KEY_ID));
  }

  public String getRequestCert() {
    return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_REQUEST_CERT));
  }

  public String getResponseKeyId() {
    return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_RESPONSE_KEY_ID));
  }

  public String getResponseKey() {
    return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_RESPONSE_KEY));
  }

  public String getCountry() {
    return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_COUNTRY));
  }

  public String getLocale() {
    return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_LOCALE));
  }

  public String getCurrency() {
    return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_CURRENCY));
  }

  public URL getApiUrl() throws MalformedURLException {
    return getGatewayConfig().getURL(CONFIG_PREFIX + CONFIG_API_URL);
  }

  public String getReceiptHeader() {
    // trimToEmpty never returns null, so an unset header comes back as "".
    return StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_RECEIPT_HEADER));
  }

  public String getPaymentDescription() {
    return StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_PREFIX + CONFIG_PAYMENT_DESCRIPTION));
  }

  public ObjectMapper getObjectMapper() {
    return this.objectMapper;
  }

  /**
   * Every result extends redirectUrl with "&name=value" pairs, so redirectUrl is expected to
   * already carry a query string. For example, status "DECLINED" with message "Insufficient funds"
   * gives redirectUrl + "&message=DECLINED: Insufficient funds".
   */
  String processTransaction(String redirectUrl, String payload) {
    CybersourceUcTransactionResponse response = getResponsePayload(payload, CybersourceUcTransactionResponse.class);

    // A null response or null status produces the generic error redirect instead of a success or
    // decline.
    if (response != null && response.status() != null) {
      if (!STATUS_AUTHORIZED.equalsIgnoreCase(response.status())) {
        return redirectUrl + "&" + RECEIPT_MESSAGE + "=" + response.status() + ": " + response.message();
      }

      // The order is confirmed only after the status check, so declined transactions never reach
      // the credit card plugin.
      CreditCardGatewayPlugin.OrderResponse orderResponse = confirmOrder(response);
      if (!orderResponse.isSuccess()) {
        return redirectUrl + "&" + RECEIPT_MESSAGE + "=Error confirming order details: " + orderResponse.getMessage();
      }
      return receiptRedirect(redirectUrl, response);
    } else {
      return redirectUrl + "&" + RECEIPT_MESSAGE + "=ERROR: Unable to process transaction reponse.";
    }
  }

  /**
   * Reads the order id from clientReferenceInformation.code and the total from
   * amountDetails.totalAmount, parses the total (for example "25.00" becomes 25.0) and confirms
   * the order through the credit card plugin.
   */
  CreditCardGatewayPlugin.OrderResponse confirmOrder(CybersourceUcTransactionResponse transactionResponse) {
    String orderId = transactionResponse.details().clientReferenceInformation().code();
    String textAmount = transactionResponse.details().orderInformation().amountDetails().totalAmount();
    CreditCardGatewayPlugin.OrderResponse orderResponse = null;

    Double amount = null;
    try {
      // Non-numeric text such as "abc" returns a failed OrderResponse without calling the credit
      // card plugin.
      amount = Double.valueOf(textAmount);
    } catch (NumberFormatException nfe) {
      GatewayUtils.LogHelper.logError(logger, "Cybersource UC order " + orderId + " has an invalid transaction amount.",
              null, getApplicationLogManager());
      return new CreditCardGatewayPlugin.OrderResponse(false, "Invalid order amount: " + textAmount);
    }
    orderResponse = getCreditCardGatewayPlugin().confirmOrderReentrant(orderId, amount);

    // An order that was already processed is logged at debug level only; a failure is written to
    // the application log as well, since it may need manual reconciliation.
    if (orderResponse.isAlreadyProcessed()) {
      GatewayUtils.LogHelper.logDebug(logger, "Order " + orderId + " has already been processed.");
    } else if (orderResponse.isSuccess()) {
      GatewayUtils.LogHelper.logInfo(logger, "Order " + orderId + " confirmed.");
    } else {
      GatewayUtils.LogHelper.logError(logger, "Could not confirm Cybersource UC order " + orderId +
              ", message: " + orderResponse.getMessage() + ". Manual reconciliation may be required.", null, getApplicationLogManager());
    }
    return orderResponse;
  }

  /**
   * Redirects to the receipt page.
   *
   * @return URL
   */
  String receiptRedirect(String redirectUrl, CybersourceUcTransactionResponse response) {
    // For example, it produces redirectUrl +
    // "&success=true&orderId=...&orderAmount=25.00&transactionId=...&reconciliationId=...&timestamp=...".
    StringBuilder url = new StringBuilder();

    url.append(redirectUrl);

    // Pass back success status and message
    url.append("&").append(RECEIPT_SUCCESS).append("=").append(true);
    // The message parameter is added only when the gateway sent non-blank text.
    if (StringUtils.isNotBlank(response.message())) {
      url.append("&").append(RECEIPT_MESSAGE).append("=").append(response.message());
    }

    // Pass back basic receipt information
    url.append("&").append(RECEIPT_ORDER_ID).append("=").append(response.details().clientReferenceInformation().code());
    url.append("&").append(RECEIPT_ORDER_AMOUNT).append("=").append(response.details().orderInformation().amountDetails().totalAmount());
    url.append("&").append(RECEIPT_TRANSACTION_ID).append("=").append(response.details().processorInformation().transactionId());
    url.append("&").append(RECEIPT_RECONCILIATION_ID).append("=").append(response.details().reconciliationId());
    url.append("&").append(RECEIPT_TIMESTAMP).append("=").append(response.details().submitTimeUtc());

    try {
      // The string is checked by building a java.net.URL from it; if that throws, the user is sent
      // to "/" instead.
      new URL(url.toString());
      return url.toString();
    } catch (Exception e) {
      GatewayUtils.LogHelper.logError(logger, "Unable to redirect user to receipt page. URL is invalid: " + url +
              ". Redirecting to login page.");
      return "/";
    }
  }

  public static class CybersourceUcPostbackServlet extends HttpServlet {

    /**
     * Looked up once, when the servlet is instantiated.
     */
    private final CybersourceUcPlugin plugin = PluginManager.getInstance().getPluginByClass(CybersourceUcPlugin.class);

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
      String payload = request.getParameter(PARAM_RESPONSE);
      String redirectUrl = request.getParameter(PARAM_REDIRECT);

      // The redirect URL is checked first because every later error is reported by appending to
      // it; without it, the only place to send the user is "/".
      if (redirectUrl == null) {
        GatewayUtils.LogHelper.logError(logger, "Unable to redirect user to receipt page due to missing URL. Redirecting to login page.");
        response.sendRedirect("/");
        return;
      }

      // This keeps the user on a path on this server, or on a URL whose host matches the request's
      // server name.
      if (!isLocalUrl(request, redirectUrl)) {
        GatewayUtils.LogHelper.logError(logger, "Unable to redirect user to receipt page due to a URL outside this server. Redirecting to login page.");
        response.sendRedirect("/");
        return;
      }

      if (payload == null) {
        response.sendRedirect(redirectUrl + "&" + RECEIPT_MESSAGE + "=ERROR: Missing transaction response parameters.");
        return;
      }

      // processTransaction always returns a URL, so every path through doPost ends in a redirect.
      response.sendRedirect(getPlugin().processTransaction(redirectUrl, payload));
    }

    private CybersourceUcPlugin getPlugin() {
      return plugin;
    }

    /**
     * Paths starting with "/" are accepted unless they start with "//" or "/\", which browsers
     * read as a host. For example, "/app?x=1" gives true and "//example.com/x" gives false.
     */
    private static boolean isLocalUrl(HttpServletRequest request, String url) {
      if (url.startsWith("/")) {
        return !url.startsWith("//") && !url.startsWith("/\\");
      }
      try {
        // Absolute URLs pass only when their host equals the request's server name, ignoring case;
        // an unparsable URL is treated as not local.
        return request.getServerName().equalsIgnoreCase(new URL(url).getHost());
      } catch (MalformedURLException e) {
        return false;
      }
    }
  }
}
