/*
 * Connects the application to PayPal's REST API for card and PayPal checkout, and supplies the
 * settings, security policy and order bookkeeping that a servlet and page need. preStartupHook
 * registers PayPalAdvancedCheckoutApiServlet under the base path when the plugin is enabled, and
 * getIsConfigured reports a reboot message until that has happened. Outbound calls share one
 * OkHttpClient and one OAuth access token. getAccessToken caches the token, getClientToken and the
 * create and capture calls reuse it, and invalidateCachedToken drops it after a 401. Internal
 * orders are created, read and confirmed through the credit card gateway plugin, while a 30-minute
 * cache maps each PayPal order id to its internal order, user and amount between create and
 * capture.
 */
package biz.brarorex.pcng.ext.paymentgateway.paypal.advancedCheckout;

import biz.brarorex.pcng.ext.paymentgateway.AESProperty;
import biz.brarorex.pcng.ext.paymentgateway.BasePaymentGatewayPlugin;
import biz.brarorex.pcng.ext.paymentgateway.CreditCardGatewayPlugin;
import biz.brarorex.pcng.ext.paymentgateway.GatewayConfig;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.plugin.WebServerPlugin;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.services.WebVisit;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as both a gateway plugin, supplying config, licensing and order access, and a web server
 * plugin, supplying the servlet and extra pages.
 */
public class PayPalAdvancedCheckoutPlugin extends BasePaymentGatewayPlugin implements WebServerPlugin {

  private static final Logger logger = LoggerFactory.getLogger(PayPalAdvancedCheckoutPlugin.class);

  private static final String CONFIG_PREFIX = "paypal-ac.";
  public static final String CONFIG_ENABLED = CONFIG_PREFIX + "enabled";
  public static final String CONFIG_CLIENT_ID = CONFIG_PREFIX + "client-id";
  /**
   * Marks the secret key for AES handling by the gateway configuration. Read it only through
   * getClientSecret or the config.
   */
  @AESProperty
  public static final String CONFIG_CLIENT_SECRET = CONFIG_PREFIX + "client-secret";
  public static final String CONFIG_API_URL = CONFIG_PREFIX + "api-url";
  public static final String PAYPAL_SDK_URL = "https://www.paypal.com/sdk/js";
  public static final String CONFIG_CURRENCY = CONFIG_PREFIX + "currency";
  public static final String CONFIG_PAGE_TITLE  = CONFIG_PREFIX + "page-title";
  public static final String CONFIG_PAGE_HEADING = CONFIG_PREFIX + "page-heading";
  public static final String CONFIG_SUCCESS_MESSAGE = CONFIG_PREFIX + "success-message";
  public static final String CONFIG_DECLINED_MESSAGE = CONFIG_PREFIX + "declined-message";
  public static final String CONFIG_ALLOWED_GROUPS = CONFIG_PREFIX + "allowed-groups";
  public static final String CONFIG_ALLOWED_AMOUNTS = CONFIG_PREFIX + "allowed-amounts";

  private static final String BASE_SERVLET_PATH = "/rpc/gateway/paypal-advanced";

  private static final List<String> PAGES = List.of("ExtnPayPalAdvancedCheckout");

  private final OkHttpClient httpClient;

  private static final int CONNECT_TIMEOUT_SECS = 15;
  private static final int READ_TIMEOUT_SECS = 30;
  private static final int WRITE_TIMEOUT_SECS = 30;

  /**
   * Passed to createNewOrder so the internal order id stays short enough to be sent to PayPal as
   * the purchase unit fields and the idempotency key.
   */
  private static final int MAX_INTERNAL_ORDER_ID_LENGTH = 100;

  /**
   * Ignores unknown properties so that extra fields in PayPal responses do not make parsing fail.
   */
  private final ObjectMapper objectMapper = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  /**
   * Set only by preStartupHook or setServletActive. Until it is true, getIsConfigured returns the
   * reboot message.
   */
  private volatile boolean servletActive = false;
  private volatile String cachedToken;
  private volatile long tokenExpiryTime;

  private volatile String cachedClientToken;
  private volatile long clientTokenExpiryTime;

  /**
   * Entries expire 30 minutes after being written, and at most 5000 are kept. An evicted or
   * expired order id reads back as null from getOrderStatus and removeOrderStatus.
   */
  private final Cache<String, PayPalAdvancedCheckoutOrderStatus> orderStatuses = CacheBuilder.newBuilder()
      .expireAfterWrite(Duration.ofMinutes(30))
      .maximumSize(5000)
      .build();

  /**
   * Putting the same PayPal order id again replaces the earlier status and restarts its 30-minute
   * expiry.
   */
  public void recordOrderStatus(String paypalOrderId, String internalOrderId, String username, double amount, String currency) {
    orderStatuses.put(paypalOrderId,
        new PayPalAdvancedCheckoutOrderStatus(internalOrderId, paypalOrderId, username, amount, currency));
  }

  public PayPalAdvancedCheckoutOrderStatus getOrderStatus(String paypalOrderId) {
    return orderStatuses.getIfPresent(paypalOrderId);
  }

  /**
   * Removes and returns the status in one map operation, so when two callers race on the same id,
   * only one gets a non-null status.
   */
  public PayPalAdvancedCheckoutOrderStatus removeOrderStatus(String paypalOrderId) {
    return orderStatuses.asMap().remove(paypalOrderId);
  }

  void setServletActive(boolean servletActive) {
    this.servletActive = servletActive;
  }

  /**
   * Each call can take up to 15 seconds to connect, and 30 seconds each for reads and writes.
   */
  public PayPalAdvancedCheckoutPlugin() {
    this.httpClient = new OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT_SECS, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT_SECS, TimeUnit.SECONDS)
        .writeTimeout(WRITE_TIMEOUT_SECS, TimeUnit.SECONDS)
        .build();
  }

  @Override
  public String getConfigPrefix() {
    return CONFIG_PREFIX;
  }

  @Override
  public boolean isLicensed() {
    LicenseManager lm = getApplicationContext().getBean("licenseManager", LicenseManager.class);
    // Either of the two license keys is enough to enable the plugin.
    return GatewayUtils.isLicensed(lm, "payment-gateways-paypal-wps")
        || GatewayUtils.isLicensed(lm, "payment-gateways-paypal-ac");
  }

  public void preStartupHook(WebServerPlugin.WebServer server) {
    // A disabled plugin registers no servlet, so servletActive stays false.
    if (!isPluginEnabled()) {
      return;
    }

    server.addServlet(PayPalAdvancedCheckoutApiServlet.class, BASE_SERVLET_PATH + "/*");

    servletActive = true;
  }

  /**
   * Returns the page list only when the plugin is enabled and the user may access it. Otherwise it
   * returns an empty list.
   */
  public List<String> additionalPages(String username) {
    if (isPluginEnabled() && isAccessibleByUser(username)) {
      return PAGES;
    }
    return Collections.emptyList();
  }

  public String getSuccessMessage() {
    var msg = getGatewayConfig().getString(CONFIG_SUCCESS_MESSAGE);
    // A blank or whitespace-only message becomes null, so callers can fall back to their own
    // default text.
    return StringUtils.trimToNull(msg);
  }

  public String getDeclinedMessage() {
    var msg = getGatewayConfig().getString(CONFIG_DECLINED_MESSAGE);
    return StringUtils.trimToNull(msg);
  }

  public String getClientId() {
    return StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_CLIENT_ID));
  }

  public String getClientSecret() {
    return StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_CLIENT_SECRET));
  }

  public String getCurrency() {
    // Trims and uppercases the code, so " usd " becomes "USD". A missing value becomes "", not
    // null.
    return StringUtils.trimToEmpty(getGatewayConfig().getString(CONFIG_CURRENCY)).toUpperCase(Locale.ROOT);
  }

  /**
   * Returns null when everything is valid. Otherwise it returns the first failing check as a
   * message, checked in order: servlet registered, client id, secret, API URL, currency, allowed
   * amounts, then URL shape.
   */
  public String getIsConfigured() {
    if(!servletActive){
      return "Please reboot the " +
          ApplicationInfo.getInstance().getApplicationName() + " server to register the plugin.";
    }

    GatewayConfig conf = getGatewayConfig();
    final String errorSuffix = " Please check the payment gateway config file.";

    if (StringUtils.isBlank(conf.getString(CONFIG_CLIENT_ID))) {
      return "PayPal Client ID is not provided." + errorSuffix;
    }
    if (StringUtils.isBlank(conf.getString(CONFIG_CLIENT_SECRET))) {
      return "PayPal Client Secret is not provided." + errorSuffix;
    }

    String apiBaseUrl = getApiBaseUrl();
    if (StringUtils.isBlank(apiBaseUrl)) {
      return "PayPal API URL is not provided." + errorSuffix;
    }
    if (StringUtils.isBlank(conf.getString(CONFIG_CURRENCY))) {
      return "PayPal Currency is not provided." + errorSuffix;
    }
    if (StringUtils.isBlank(getAllowedAmounts())) {
      return "Must specify at least one allowed payment amount." + errorSuffix;
    }

    // URI.create throws IllegalArgumentException on a malformed value. A parsed URL is still
    // rejected unless it uses https, has a host and carries no user info.
    try {
      URI apiUrl = URI.create(apiBaseUrl);
      if (!"https".equalsIgnoreCase(apiUrl.getScheme())
          || apiUrl.getHost() == null
          || apiUrl.getUserInfo() != null) {
        return "PayPal API URL must be an HTTPS URL without embedded credentials." + errorSuffix;
      }
    } catch (IllegalArgumentException e) {
      return "PayPal API URL is invalid." + errorSuffix;
    }
    return null;
  }

  public WebVisit getWebVisit() {
    // Returns null when no application context has been set yet.
    return getApplicationContext() != null
        ? getApplicationContext().getBean(WebVisit.class)
        : null;
  }

  public CreditCardGatewayPlugin.CreditCardOrder getOrderReadOnly(String orderId) {
    return getCreditCardGatewayPlugin().getOrderReadOnly(orderId);
  }

  public CreditCardGatewayPlugin.OrderResponse confirmOrder(String orderId, String reference, double amount) {
    return getCreditCardGatewayPlugin().confirmOrder(orderId, reference, amount);
  }

  public CreditCardGatewayPlugin.OrderResponse getExistingOrderResponse(String orderId) {
    return getCreditCardGatewayPlugin().getExistingOrderReponse(orderId);
  }

  /**
   * Delegates to the credit card plugin with the length cap, so the returned id is what gets
   * passed to createPayPalOrder as internalOrderId.
   */
  public String createNewOrder(String username, double amount) {
    return getCreditCardGatewayPlugin().createNewOrder(username, amount,
        MAX_INTERNAL_ORDER_ID_LENGTH);
  }

  public String getApiBaseUrl() {
    try {
      // Trims the value and strips a single trailing slash, so appended paths such as
      // "/v1/oauth2/token" do not produce a double slash. Only one slash is removed, and a blank
      // value returns null.
      String configuredUrl = StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_API_URL));
      return (configuredUrl != null && configuredUrl.endsWith("/"))
          ? configuredUrl.substring(0, configuredUrl.length() - 1)
          : configuredUrl;
    } catch (Exception e) {
      logger.error("Error retrieving PayPal API base URL from configuration", e);
      return null;
    }
  }

  public boolean isSandbox() {
    String apiUrl = getApiBaseUrl();
    // Detection works by substring match on the configured API URL, so any URL containing the
    // sandbox domain counts as sandbox.
    return apiUrl != null && apiUrl.contains("sandbox.paypal.com");
  }

  public String getPayPalSdkUrl() {
    return PAYPAL_SDK_URL;
  }

  public String getContentSecurityPolicy(String nonce) {
    String sandboxDomain = isSandbox() ? " https://www.sandbox.paypal.com" : "";
    // The nonce directive is added only for a non-blank nonce. The fixed sha256 source is always
    // included.
    String nonceDirective = StringUtils.isNotBlank(nonce)
        ? " 'nonce-" + nonce + "'"
        : "";
    String sha256Directive = " 'sha256-6uurjXd1Jifl7a9A0g46YzSuTVhxEMD+UMNeZEF2qDI='";

    // Each PayPal-facing directive also lists the sandbox origin when isSandbox is true. Frames,
    // forms and the base URI stay limited to this site, and plugins are blocked.
    return "default-src 'self'; "
        + "script-src 'self'" + nonceDirective + sha256Directive + " https://www.paypal.com" + sandboxDomain + " https://www.paypalobjects.com; "
        + "style-src 'self' 'unsafe-inline'" + " https://www.paypal.com" + sandboxDomain + "; "
        + "frame-src 'self'" + " https://www.paypal.com" + sandboxDomain + " https://www.paypalobjects.com; "
        + "frame-ancestors 'self'; "
        + "form-action 'self'; "
        + "connect-src 'self'" + " https://www.paypal.com" + sandboxDomain + " https://c.paypal.com https://www.paypalobjects.com; "
        + "img-src 'self' data:" + " https://www.paypal.com" + sandboxDomain + " https://www.paypalobjects.com; "
        + "font-src 'self' data: https://www.paypalobjects.com; "
        + "object-src 'none'; "
        + "base-uri 'self';";
  }

  public String getAccessToken() throws IOException {
    // Fast path without the lock. tokenExpiryTime is written before cachedToken, so a thread that
    // sees the new token also sees its expiry.
    if (cachedToken != null && System.currentTimeMillis() < tokenExpiryTime) {
      return cachedToken;
    }

    synchronized (this) {
      // Re-checks under the lock, so threads that queued behind a refresh reuse the token just
      // fetched rather than requesting another.
      if (cachedToken != null && System.currentTimeMillis() < tokenExpiryTime) {
        return cachedToken;
      }

      String clientId = getClientId();
      String clientSecret = getClientSecret();
      if (StringUtils.isBlank(clientId) || StringUtils.isBlank(clientSecret)) {
        throw new IOException("PayPal AC credentials not configured completely.");
      }

      String url = getApiBaseUrl() + "/v1/oauth2/token";
      RequestBody formBody = new FormBody.Builder().add("grant_type", "client_credentials").build();

      Request request = new Request.Builder()
          .url(url)
          .header("Authorization", Credentials.basic(clientId, clientSecret))
          .header("Accept", "application/json")
          .post(formBody)
          .build();

      try (Response response = httpClient.newCall(request).execute()) {
        if (!response.isSuccessful() || response.body() == null) {
          throw new IOException("Failed to obtain PayPal AC OAuth token: HTTP " + response.code());
        }

        String responseBody = response.body().string();
        var tokenResponse = objectMapper.readValue(responseBody, PayPalAdvancedCheckoutPayload.OAuthTokenResponse.class);
        if (tokenResponse == null || StringUtils.isBlank(tokenResponse.accessToken())) {
          throw new IOException("PayPal AC OAuth response missing access_token");
        }

        // Assumes 3600 seconds when PayPal omits expires_in. The safety margin is the smaller of 5
        // minutes and half the lifetime. For example, 32400 s gives an expiry of now plus
        // 32,100,000 ms, while 300 s gives now plus 150,000 ms.
        long expiresIn = tokenResponse.expiresIn() != null ? tokenResponse.expiresIn() : 3600L;
        long expiresInMillis = expiresIn * 1000L;
        long bufferMillis = Math.min(TimeUnit.MINUTES.toMillis(5), expiresInMillis / 2);

        tokenExpiryTime = System.currentTimeMillis() + expiresInMillis - bufferMillis;
        cachedToken = tokenResponse.accessToken();
        return cachedToken;
      }
    }
  }

  /**
   * Clears both cached tokens, so the next getAccessToken or getClientToken call fetches fresh
   * ones.
   */
  public synchronized void invalidateCachedToken() {
    this.cachedToken = null;
    this.tokenExpiryTime = 0L;
    this.cachedClientToken = null;
    this.clientTokenExpiryTime = 0L;
  }

  public String createPayPalOrder(String internalOrderId, double amount, boolean cardPayment, String returnUrl, String cancelUrl)
      throws IOException {
    // Asks GatewayUtils for two decimal places in Locale.US.
    String formattedAmount = GatewayUtils.formatNumber(amount, 2, Locale.US, false);

    // 3DS configuration for credit card payments
    PayPalAdvancedCheckoutPayload.CreateOrderRequest.PaymentSource paymentSource = null;
    // A card payment source is attached only for card payments with a non-blank return URL.
    // Otherwise paymentSource stays null.
    if (cardPayment && StringUtils.isNotBlank(returnUrl)) {
      paymentSource = PayPalAdvancedCheckoutPayload.CreateOrderRequest.PaymentSource.forCard3DS(
          returnUrl, cancelUrl
      );
    }

    // Builds an order with intent "CAPTURE", one purchase unit in the configured currency, and the
    // internal order id supplied for both id fields of the unit.
    var payload = new PayPalAdvancedCheckoutPayload.CreateOrderRequest(
        "CAPTURE",
        List.of(new PayPalAdvancedCheckoutPayload.CreateOrderRequest.PurchaseUnitRequest(
            new PayPalAdvancedCheckoutPayload.Amount(getCurrency(), formattedAmount),
            internalOrderId,
            internalOrderId)),
        paymentSource);

    String jsonPayload = objectMapper.writeValueAsString(payload);
    RequestBody body = RequestBody.create(jsonPayload, MediaType.parse("application/json; charset=utf-8"));

    Request.Builder requestBuilder = new Request.Builder()
        .url(getApiBaseUrl() + "/v2/checkout/orders")
        .header("Authorization", "Bearer " + getAccessToken())
        .header("Content-Type", "application/json")
        .post(body);
    // PayPal treats repeated requests with the same PayPal-Request-Id as one, so retrying a create
    // for the same internal order reuses that key.
    if (StringUtils.isNotBlank(internalOrderId)) {
      requestBuilder.header("PayPal-Request-Id", "create-" + internalOrderId);
    }
    Request request = requestBuilder.build();

    try (Response response = httpClient.newCall(request).execute()) {
      // A 401 clears the cached tokens, but the body is still returned. Every status except an
      // empty body goes back to the caller as raw JSON for it to inspect.
      if (response.code() == 401) {
        invalidateCachedToken();
      }
      if (response.body() == null) {
        throw new IOException("Empty response from PayPal AC create order api.");
      }
      return response.body().string();
    }
  }

  /**
   * Synchronized, so concurrent callers share one generated client token.
   */
  public synchronized String getClientToken() {
    long now = System.currentTimeMillis();
    // A cached client token counts as valid for 50 minutes from the start of the call that fetched
    // it.
    if (cachedClientToken != null && now < clientTokenExpiryTime) {
      return cachedClientToken;
    }
    try {
      Request request = new Request.Builder()
          .url(getApiBaseUrl() + "/v1/identity/generate-token")
          .header("Authorization", "Bearer " + getAccessToken())
          .post(RequestBody.create("", null))
          .build();
      try (Response response = httpClient.newCall(request).execute()) {
        if (response.isSuccessful() && response.body() != null) {
          // A missing client_token field reads as "", which falls through to the empty-string
          // result.
          var json = objectMapper.readTree(response.body().string());
          var token = json.path("client_token").asText("");
          if (StringUtils.isNotBlank(token)) {
            cachedClientToken = token;
            clientTokenExpiryTime = now + TimeUnit.MINUTES.toMillis(50);
            return token;
          }
        }
      }
    } catch (Exception e) {
      logger.warn("Failed to generate PayPal client token: {}", GatewayConfig.sanitizeForLog(e.getMessage()));
    }
    return "";
  }

  /**
   * Fetches the access token before building the request, so missing credentials throw before any
   * capture call is made.
   */
  public String capturePayPalOrder(String paypalOrderId, String idempotencyKey) throws IOException {
    String accessToken = getAccessToken();

    String url = getApiBaseUrl() + "/v2/checkout/orders/" + paypalOrderId + "/capture";

    RequestBody body = RequestBody.create(
        "{}",
        MediaType.parse("application/json; charset=utf-8")
    );

    Request.Builder requestBuilder = new Request.Builder()
        .url(url)
        .header("Authorization", "Bearer " + accessToken)
        .header("Content-Type", "application/json")
        .header("Prefer", "return=representation")
        .post(body);

    // Prefixing with "capture-" keeps this key separate from the "create-" key, even when both
    // come from the same id.
    if (StringUtils.isNotBlank(idempotencyKey)) {
      requestBuilder.header("PayPal-Request-Id", "capture-" + idempotencyKey);
    }

    Request request = requestBuilder.build();
    try (Response response = httpClient.newCall(request).execute()) {
      // As with create, a 401 only drops the cached tokens. The caller receives the error body and
      // decides whether to retry.
      if (response.code() == 401) {
        invalidateCachedToken();
      }
      if (response.body() == null) {
        throw new IOException("Empty response from PayPal AC capture order api.");
      }
      return response.body().string();
    }
  }

}
