package biz.brarorex.pcng.ext.paymentgateway.cybersource.uc;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.paymentgateway.EventLog;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.ParseException;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.jose4j.json.internal.json_simple.JSONObject;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.keys.HmacKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Page for Cybersource's embedded Unified Checkout. When rendered, it requests
 * a Unified Checkout session from the Cybersource API and exposes the client
 * library URL, its integrity value, the session JSON Web Token and the postback
 * URL to the page template.
 */
public abstract class CybersourceUcEmbedded extends BasePaperCutPage implements PageRenderListener, IExternalPage {

  private static final Logger logger = LoggerFactory.getLogger(CybersourceUcEmbedded.class);

  private static final String PATH_SESSIONS = "/uc/v1/sessions";
  private static final String TYPE_JWT = "JWT";
  private static final String JWS_DIGEST_ALGORITHM = "SHA-256";
  private static final String ENCRYPTED_REQUEST = "encryptedRequest";
  private static final String CERT_TYPE_X509 = "X.509";
  private static final String ALGORITHM_RSA = "RSA";
  private static final String AUTHORIZATION_BEARER = "Bearer ";
  private static final int JWS_SECONDS_EXPIRY = 120;

  private static final String CLAIM_DIGEST = "digest";
  private static final String CLAIM_DIGEST_ALGORITHM = "digestAlgorithm";
  private static final String CLAIM_REQUEST_HOST = "request-host";
  private static final String CLAIM_REQUEST_METHOD = "request-method";
  private static final String CLAIM_REQUEST_RESOURCE_PATH = "request-resource-path";
  private static final String CLAIM_JWT_VERSION = "v-c-jwt-version";
  private static final String CLAIM_MERCHANT_ID = "v-c-merchant-id";
  private static final String CLAIM_RESPONSE_MLE_KID = "v-c-response-mle-kid";
  private static final String CLAIM_REQUEST_METHOD_VALUE = "post";
  private static final String CLAIM_JWT_VERSION_VALUE = "2";

  public static final String PAGE_NAME = "CybersourceUcEmbedded";

  /**
   * The plugin is looked up once, when the page instance is created.
   */
  private final CybersourceUcPlugin plugin = PluginManager.getInstance().getPluginByClass(CybersourceUcPlugin.class);

  private static final RestTemplate REST_TEMPLATE = new RestTemplate(new BufferingClientHttpRequestFactory(new HttpComponentsClientHttpRequestFactory(HttpClients.custom().build())));

  /**
   * The Unified Checkout client library URL path value to be used
   * dynamically with the script tag to load the JavaScript file.
   *
   * @param clientLibrary the URL path value
   */
  public abstract void setClientLibrary(String clientLibrary);

  /**
   * The Unified Checkout client library integrity value to be used
   * dynamically with the script tag to load the JavaScript file.
   *
   * @param clientLibraryIntegrity the integrity hash value.
   */
  public abstract void setClientLibraryIntegrity(String clientLibraryIntegrity);

  /**
   * The session token returned from the API session request to be passed
   * to the Unified Checkout client library.
   *
   * @param sessionJwt the JSON web token value
   */
  public abstract void setSessionJwt(String sessionJwt);

  /**
   * The handler request URL path to which the payment result is posted back.
   *
   * @param postbackUrl the handler URL path.
   */
  public abstract void setPostbackUrl(String postbackUrl);

  public abstract User getUser();

  public abstract void setUser(User u);

  public abstract double getAmount();

  public abstract String getOrderId();

  public abstract void setAmount(double amount);

  public abstract void setOrderId(String orderId);

  @Override
  public AccessRightList getPageAccessRights() {
    // Any registered user can open this page.
    return new AccessRightList(AccessRight.RegisteredUser);
  }

  /**
   * Creates a new order for the user and amount and activates this page.
   *
   * @param cycle the Apache Tapestry request cycle in progress
   * @param u the selected user for which the session request will be submitted
   * @param amount the add credit transaction value for which the session request
   *        will be submitted to Cybersource
   */
  public void activate(IRequestCycle cycle, User u, double amount) {
    setUser(u);
    setAmount(amount);
    // A new order is created on every activation, before the session request is made, so a failed
    // render still leaves that order behind.
    String orderId = getPlugin().createNewOrder(u.getUserName(), amount);
    setOrderId(orderId);
    logger.debug("Created order {} for user {}. Redirecting user to Cybersource Unified Checkout.", orderId, u.getUserName());
    cycle.activate(this);
  }

  /**
   * Called when the Apache Tapestry page begins rendering. This method makes
   * an outgoing session request to the Cybersource Unified Checkout API and
   * sets the response information required to dynamically load the client
   * library on the page. In the event of an error, the user is returned to the
   * Cybersource add credit page with an error message.
   *
   * @param event the Apache Tapestry page event
   */
  @Override
  public void pageBeginRender(PageEvent event) {

    // A null user means activate did not run for this page, so the user is redirected before any
    // API call is made.
    if (getUser() == null) throw new PageRedirectException("ExtnCybersourceUnifiedCheckout");

    // The body is encrypted before the token is built because the token's digest claim covers the
    // exact encrypted string that is posted. Any change to the body after this line breaks the
    // signature.
    final String body = encryptBody(createBody());
    final MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
    headers.add("Content-Type", "application/json");
    // This must match the request-host claim in the signed token, which is taken from the same API
    // URL.
    headers.add("Host", getApiUrl().getHost());
    headers.add(HttpHeaders.AUTHORIZATION, AUTHORIZATION_BEARER + getJsonWebToken(body));

    try {
      final HttpEntity<String> request = new HttpEntity<>(body, headers);
      // The path must stay equal to the request-resource-path claim, which is PATH_SESSIONS.
      final ResponseEntity<String> responseEntity = getRestTemplate().postForEntity(getApiUrl() + PATH_SESSIONS, request, String.class);
      final CybersourceUcSessionResponse entity = getPlugin().getObjectMapper().readValue(responseEntity.getBody(), CybersourceUcSessionResponse.class);
      // The response is encrypted for the key named in the v-c-response-mle-kid claim, so it is
      // decrypted with the matching response private key.
      final String sessionJwt = decryptJsonWebToken(entity.encryptedResponse());
      final CybersourceUcSessionPayload sessionPayload = getPlugin().getResponsePayload(sessionJwt, CybersourceUcSessionPayload.class);
      // getFirst throws on an empty ctx list; the generic catch below then redirects with that
      // error.
      setClientLibrary(sessionPayload.ctx().getFirst().data().clientLibrary());
      setClientLibraryIntegrity(sessionPayload.ctx().getFirst().data().clientLibraryIntegrity());
      setSessionJwt(sessionJwt);
      setPostbackUrl("/rpc/gateway/cybersource-uc");
    } catch (final HttpClientErrorException e) {
      // The status code is the fallback message when the error body gives neither rmsg nor an
      // encrypted error.
      String errorMessage = e.getStatusCode().toString();
      final CybersourceUcSessionResponse apiResponse = e.getResponseBodyAs(CybersourceUcSessionResponse.class);
      CybersourceUcErrorResponse errorResponse = null;
      if (apiResponse != null) {
        // A plain rmsg takes precedence, and the encrypted body is only decrypted when no rmsg is
        // present.
        if (apiResponse.response() != null && apiResponse.response().rmsg() != null) {
          errorMessage = apiResponse.response().rmsg();
        } else if (apiResponse.encryptedResponse() != null) {
          try {
            errorResponse = getPlugin().getObjectMapper().readValue(decryptJsonWebToken(apiResponse.encryptedResponse()), CybersourceUcErrorResponse.class);
          } catch (JsonProcessingException ex) {
            throw new RedirectException(ex);
          }
          errorMessage = errorResponse.message();
        }
      }
      errorMessage = "Failed to initialize Cybersource: " + errorMessage;
      logger.error(errorMessage);
      addErrorMessage(errorMessage);
      if (errorResponse != null) {
        for (CybersourceUcErrorResponse.Error error : errorResponse.errors()) {
          addErrorMessage(error.message());
          logger.error(error.message());
        }
      }
      throw new PageRedirectException("ExtnCybersourceUnifiedCheckout");
    } catch (final PageRedirectException e) {
      throw e;
    } catch (final Exception e) {
      throw new RedirectException(e);
    }
  }

  /**
   * Creates a new Cybersource Unified Checkout session request object with the
   * organization billing location and the default browser scheme and server
   * name with post values. Once all properties are applied, the object is
   * serialized into a JSON string. If an exception occurs, an error message
   * is logged and user is redirected back to the Cybersource add credit page.
   *
   * @return a JSON string of the Cybersource Unified Checkout session request object.
   */
  private String createBody() {
    final CybersourceUcSessionRequest requestBody = new CybersourceUcSessionRequest();
    requestBody.setCountry(getPlugin().getCountry());
    requestBody.setLocale(getPlugin().getLocale());
    HttpServletRequest request = getRequest();
    requestBody.setTargetOrigins(List.of(request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()));

    final CybersourceUcSessionRequest.Data data = new CybersourceUcSessionRequest.Data();

    final CybersourceUcSessionRequest.Data.OrderInformation orderInformation = new CybersourceUcSessionRequest.Data.OrderInformation();
    // The same formatted amount goes into amountDetails and the single line item, so the two
    // always agree.
    orderInformation.setAmountDetails(new CybersourceUcSessionRequest.Data.OrderInformation.AmountDetails(getPlugin().getCurrency(), getFormattedAmount()));
    orderInformation.setBillTo(new CybersourceUcSessionRequest.Data.OrderInformation.BillTo(getUserEmailAddress()));
    orderInformation.setLineItems(List.of(new CybersourceUcSessionRequest.Data.OrderInformation.LineItems(getPlugin().getPaymentDescription(), getFormattedAmount())));
    data.setOrderInformation(orderInformation);

    // The order id from activate is the client reference that links the payment result to this
    // order.
    data.setClientReferenceInformation(new CybersourceUcSessionRequest.Data.ClientReferenceInformation(getOrderId()));
    requestBody.setData(data);

    try {
      return getPlugin().getObjectMapper().writeValueAsString(requestBody);
    } catch (final JsonProcessingException e) {
      throw new RedirectException(e);
    }
  }

  /**
   * Creates a new JSON Web Encryption object and returns a JSON string which
   * contains the encrypted session request payload data. If an exception occurs,
   * an error message is logged and user is redirected back to the Cybersource
   * add credit page.
   *
   * @return a JSON string of the encrypted Cybersource session request object.
   */
  private String encryptBody(String body) {
    // The content key is wrapped with RSA-OAEP-256 and the payload is encrypted with AES-256-GCM.
    // The kid tells the API which certificate was used, and iat is in epoch seconds.
    final JWEObject object = new JWEObject(
            new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM)
                    .contentType(TYPE_JWT)
                    .keyID(getPlugin().getRequestKeyId())
                    .customParam("iat", NumericDate.now().getValue())
                    .build(),
            new Payload(body));

    try {
      final CertificateFactory factory = CertificateFactory.getInstance(CERT_TYPE_X509);
      // The request certificate is stored as Base64 DER, and only its RSA public key is used.
      final X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(getPlugin().getRequestCert())));
      object.encrypt(new RSAEncrypter((RSAPublicKey) certificate.getPublicKey()));
    } catch (final Exception e) {
      throw new RedirectException(e);
    }

    final JSONObject jsonBody = new JSONObject();
    // This produces {"encryptedRequest": "<compact JWE>"}, and that exact string is what gets
    // digested and posted.
    jsonBody.put(ENCRYPTED_REQUEST, object.serialize());
    return jsonBody.toString();
  }

  /**
   * Create a JSON Web Signature object and returns the generated JSON Web Token
   * string. If an exception occurs, an error message is logged and user is
   * redirected back to the Cybersource add credit page.
   *
   * @param body the encrypted session request body.
   * @return a JSON string of a JSON Web Token.
   */
  private String getJsonWebToken(String body) {
    final JsonWebSignature jws = new JsonWebSignature();
    // The header alg is set here and again by setAlgorithmHeaderValue below, with the same value
    // both times.
    jws.setHeader("alg", "HS256");
    jws.setHeader("kid", getPlugin().getAccessKey());
    jws.setHeader("typ", TYPE_JWT);
    jws.setPayload(getJwtClaimsJson(body));
    jws.setAlgorithmHeaderValue("HS256");
    try {
      // The shared secret is stored as Base64 and decoded to raw bytes for the HMAC key, so an
      // invalid Base64 value fails here and redirects.
      jws.setKey(new HmacKey(Base64.getDecoder().decode(getPlugin().getSecretKey())));
      return jws.getCompactSerialization();
    } catch (final Exception e) {
      throw new RedirectException(e);
    }
  }

  /**
   * Generates JSON Web Signature claims object and returns a JSON string
   * containing the claims object.
   *
   * @param body the encrypted session request body.
   * @return a JSON string of a JSON Web Signature claims object.
   */
  private String getJwtClaimsJson(String body) {
    final JwtClaims claims = new JwtClaims();
    // NumericDate counts in seconds, so the expiry is now plus 120. A token built at 1000 expires
    // at 1120.
    final NumericDate expirationTime = NumericDate.now();

    claims.setStringClaim(CLAIM_DIGEST, generateDigest(body));
    claims.setStringClaim(CLAIM_DIGEST_ALGORITHM, JWS_DIGEST_ALGORITHM);
    expirationTime.addSeconds(JWS_SECONDS_EXPIRY);
    claims.setExpirationTime(expirationTime);
    // iat is read from the clock separately from the expiry base, so the two can sit on different
    // seconds.
    claims.setIssuedAtToNow();
    claims.setIssuer(getPlugin().getMerchantId());
    claims.setJwtId(UUID.randomUUID().toString());
    claims.setStringClaim(CLAIM_REQUEST_HOST, getApiUrl().getHost());
    claims.setStringClaim(CLAIM_REQUEST_METHOD, CLAIM_REQUEST_METHOD_VALUE);
    claims.setStringClaim(CLAIM_REQUEST_RESOURCE_PATH, PATH_SESSIONS);
    claims.setStringClaim(CLAIM_JWT_VERSION, CLAIM_JWT_VERSION_VALUE);
    claims.setStringClaim(CLAIM_MERCHANT_ID, getPlugin().getMerchantId());
    // This tells the API which key to encrypt the response for. getResponseKey must return the
    // private key that pairs with it.
    claims.setStringClaim(CLAIM_RESPONSE_MLE_KID, getPlugin().getResponseKeyId());

    return claims.toJson();
  }

  /**
   * Generate a SHA-256 digest of the encoded session request body and return
   * the digest as a Base64 encoded string. If an exception occurs, an error
   * message is logged and user is redirected back to the Cybersource add
   * credit page.
   *
   * @param messageBody the encrypted session request body.
   * @return a string of a Base64 encoded digest.
   */
  private String generateDigest(String messageBody) {
    final MessageDigest messageDigest;
    try {
      messageDigest = MessageDigest.getInstance(JWS_DIGEST_ALGORITHM);
    } catch (final NoSuchAlgorithmException e) {
      throw new RedirectException(e);
    }
    // Hashing the UTF-8 bytes of the encrypted JSON matches the posted bytes, because that JSON
    // contains only ASCII characters.
    messageDigest.update(messageBody.getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(messageDigest.digest());
  }

  /**
   * Decrypt the encrypted JSON Web Token string and returns the decrypted
   * session response payload data as a JSON string. If an exception occurs,
   * an error message is logged and user is redirected back to the Cybersource
   * add credit page.
   *
   * @param encrypted the encrypted session response token string.
   * @return a JSON string of the decrypted session response token data.
   */
  private String decryptJsonWebToken(String encrypted) {
    JWEObject object = null;
    try {
      object = JWEObject.parse(encrypted);
    } catch (final ParseException e) {
      throw new RedirectException(e);
    }
    try {
      object.decrypt(new RSADecrypter(getResponseKey()));
    } catch (final JOSEException e) {
      throw new RedirectException(e);
    }
    return object.getPayload().toString();
  }

  /**
   * Creates a new private RSA key each time it is called. If an exception
   * occurs, an error message is logged and user is redirected back to the
   * Cybersource add credit page.
   *
   * @return a new private RSA key instance of type RSAPrivateKey.
   */
  private RSAPrivateKey getResponseKey() {
    final KeyFactory factory;
    try {
      factory = KeyFactory.getInstance(ALGORITHM_RSA);
      // The response key is stored as Base64 PKCS#8 DER and is parsed again on every call.
      return (RSAPrivateKey) factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(getPlugin().getResponseKey())));
    } catch (final Exception e) {
      throw new RedirectException(e);
    }
  }

  /**
   * Returns the user's account email address.
   *
   * @return the user's email address.
   */
  public String getUserEmailAddress() {
    return NotificationUtils.getUserEmailAddress(getConfigManager(), getUser());
  }

  /**
   * Formats the current add credit amount value and returns a string in US Locale
   * with 2 decimal places and no grouping separator.
   *
   * @return the formatted add credit amount.
   */
  public String getFormattedAmount() {
    // For example, 12.5 becomes "12.50" and 1234.5 becomes "1234.50", with no comma.
    return GatewayUtils.formatNumber(getAmount(), 2, Locale.US, false);
  }

  /**
   * Returns the shared configured REST template instance which will be used to provide
   * a means of making outgoing HTTP requests to the Cybersource Unified Checkout API.
   *
   * @return the shared configured REST template instance.
   */
  public RestTemplate getRestTemplate() {
    // A single client is shared across calls. The buffering factory keeps the response in memory
    // so it can be read more than once.
    return REST_TEMPLATE;
  }

  protected void returnToAddCreditPageAndLogError(String errorMsg) {
    EventLog.getInstance().logEvent(errorMsg);
    addErrorMessage(getPlugin().getUserErrorMessage());
    getRequestCycle().activate("ExtnCybersourceUnifiedCheckout");
  }

  private URL getApiUrl() {
    try {
      return getPlugin().getApiUrl();
    } catch (final Exception e) {
      final String errorMsg = "Unable to parse API URL: " + e.getMessage();
      logger.error(errorMsg, e);
      returnToAddCreditPageAndLogError(errorMsg);
      // The add credit page has already been activated when this redirect is thrown.
      throw new PageRedirectException("ExtnCybersourceUnifiedCheckout");
    }
  }

  /**
   * Builds the absolute URL of the Cybersource add credit page for the
   * current order.
   *
   * @return a string of the fully qualified URL to which to redirect the user.
   */
  public String getReturnRedirectUrl() {
    final HttpServletRequest r = getRequest();
    final String returnRedirectURL = r.getScheme() + "://" + r.getServerName() + ":" +
            r.getServerPort() + "/app?service=external/ExtnCybersourceUnifiedCheckout" +
            "&order-id=" + getOrderId();
    logger.debug("Building redirect URL: {}", returnRedirectURL);
    return returnRedirectURL;
  }

  private CybersourceUcPlugin getPlugin() {
    return plugin;
  }

  /**
   * Inner RedirectException to log error messages as well as to return
   * relevant rendered response back to user with PageRedirectException.
   */
  public class RedirectException extends RuntimeException {
    /**
     * This constructor never returns normally. It logs the cause, shows its message to the user
     * and then throws PageRedirectException to the add credit page, so `throw new
     * RedirectException(e)` always surfaces as that redirect.
     */
    public RedirectException(Exception e) {
      logger.error(e.getMessage(), e);
      addErrorMessage(e.getMessage());
      throw new PageRedirectException("ExtnCybersourceUnifiedCheckout");
    }
  }
}
