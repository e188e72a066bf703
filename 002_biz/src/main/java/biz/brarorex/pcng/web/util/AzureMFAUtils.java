/*
 * Supports Microsoft Entra (Azure AD) OpenID Connect sign-in. It builds authorize URLs for browser
 * sessions and for client sessions. It also builds JWT consumers that check ID tokens against the
 * tenant's published keys, and it reads the username from those tokens. Browser logins save their
 * state token and nonce in the HTTP session and in a static queue, while client logins save them
 * on the ClientSession object. A static cache keyed by network username keeps a ClientIdentity for
 * ten minutes after each put.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.service.ClientIdentity;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.impl.AzureServiceAddresses;
import biz.brarorex.pcng.service.impl.ClientSession;
import biz.brarorex.pcng.service.network.NetworkSettings;
import biz.brarorex.pcng.service.oauth2.OAuth2Flow;
import biz.brarorex.pcng.service.oauth2.OAuth2StateToken;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.math.BigInteger;
import java.net.URI;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import okhttp3.HttpUrl;

import org.apache.commons.lang.StringUtils;
import org.jose4j.http.Get;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AzureMFAUtils {

  // Authentication error codes that indicate MFA is required; re-authenticate interactively.
  public static final String MFA_AUTH_ERROR1 = "AADSTS50079";
  /**
   * Both error codes are matched as substrings of the error text by isMfaRequired.
   */
  public static final String MFA_AUTH_ERROR_DEVICE = "AADSTS50076";

  public static final String PATH_MOBILE_RELEASE = "/mobile/release";
  public static final String PATH_WEB_CLIENT = "/client";

  /**
   * These form the path /{tenantId}/oauth2/v2.0/authorize.
   */
  private static final String oAuth = "oauth2";
  private static final String oAuthVersion = "v2.0";

  private static final String oAuthEndpoint = "authorize";

  private static final Logger logger = LoggerFactory.getLogger(AzureMFAUtils.class);

  /**
   * This only sets the starting capacity; nothing here limits the size, and entries leave only by
   * expiry or invalidation.
   */
  private static final int CACHE_INITIAL_CAPACITY = 500;

  /**
   * Pending browser logins are kept here from URL creation until removed by state token. The
   * queue is unbounded and safe for concurrent use.
   */
  private static final Queue<AzureMFARecentAuthentications> recentMFACache = new ConcurrentLinkedQueue<>();

  // Caching login request for username for some time in order avoiding redirect to azure portal and multiple re-login
  private static final Cache<String, ClientIdentity> clientMFACache
      = Caffeine.newBuilder()
                .initialCapacity(CACHE_INITIAL_CAPACITY)
                .expireAfterWrite(Duration.ofMinutes(10)) // timeout for logging in after 10 minutes
                .build();

  @Nullable
  public static ClientIdentity getClientIdentity(String networkUsername) {
    // Returns null if no identity was put, or if ten minutes have passed since the last put for
    // this username.
    return clientMFACache.getIfPresent(networkUsername);
  }

  public static void removeClientIdentity(String networkUsername) {
    clientMFACache.invalidate(networkUsername);
  }

  public static void addClientIdentity(String networkUsername, ClientIdentity identity) {
    clientMFACache.put(networkUsername, identity);
  }

  public static boolean isMfaRequired(UserAuthenticationResponse response) {

    logger.debug("User authentication error is: {}", response);

    // The error must not be null. For example, an error of "AADSTS50076: ..." returns true, and an
    // empty error returns false.
    return !response.getError().isEmpty() && (response.getError().contains(MFA_AUTH_ERROR1) || response.getError().contains(MFA_AUTH_ERROR_DEVICE));
  }

  public static String generateLoginUrl(final HttpServletRequest request, OAuth2Flow flow, String region, String tenantId, String appId){

    String origin = (String) request.getSession().getAttribute("oAuth2RequestOrigin");

    // When no origin is set yet, "Home" is written back to the session, so later requests in the
    // same session see the same origin.
    if (origin == null) {
      request.getSession().setAttribute("oAuth2RequestOrigin", "Home");
      origin = "Home";
    }

    // The state token encodes the flow code and is kept in the session and in the queue entry, so
    // the callback can be matched either way.
    String stateToken = OAuth2StateToken.generate(flow.getCode());
    request.getSession().setAttribute("oAuth2StateToken", stateToken);

    // 130 random bits written in base 32 give at most 26 characters (130 / 5), and fewer when the
    // leading digits are zero.
    String nonce = new BigInteger(130, new SecureRandom()).toString(32);
    request.getSession().setAttribute("oAuth2Nonce", nonce);

    // The entry stays queued until removeEntryFromCacheByStateToken is called with its token.
    recentMFACache.add(new AzureMFARecentAuthentications(origin, stateToken, nonce));

    // The redirect URI is built from this request's own URL.
    return assembleUrl(region, request.getRequestURL().toString(), tenantId, appId, stateToken, nonce);
  }

  public static String generateLoginUrlForClientSession(ClientSession session, String region, String server, String tenantId, String appId){

    return generateLoginUrlForClientSessionWithFlow(
        OAuth2Flow.MICROSOFT_USERNAME_NATIVE_CLIENT_LOGIN, session, region, server, tenantId, appId);
  }

  public static String generateLoginForPrintAsOtherUserOnClient(ClientSession session, String region, String server, String tenantId, String appId) {

    return generateLoginUrlForClientSessionWithFlow(
        OAuth2Flow.MICROSOFT_USERNAME_CLIENT_OTHER_USERNAME_LOGIN, session, region, server, tenantId, appId);
  }

  private static String generateLoginUrlForClientSessionWithFlow(OAuth2Flow flow, ClientSession session, String region, String server, String tenantId, String appId) {

    // In the client-session variant, the token and nonce go on the ClientSession rather than the
    // HTTP session or the queue.
    String stateToken = OAuth2StateToken.generate(flow.getCode());
    String nonce = new BigInteger(130, new SecureRandom()).toString(32);

    session.setStateToken(stateToken);
    session.setNonce(nonce);

    logger.debug("Setting state token and nonce to the client session with identity {}", session.getIdentity());
    return assembleUrl(region, server, tenantId, appId, stateToken, nonce);
  }

  private static String assembleUrl(String region, String serverInfo, String tenantId, String appId, String stateToken, String nonce) {

    String authorizationUrl = new HttpUrl.Builder()
        .scheme("https")
        .host(getLoginHost(region))
        .addPathSegment(tenantId)
        .addPathSegment(oAuth)
        .addPathSegment(oAuthVersion)
        .addPathSegment(oAuthEndpoint)
        .addQueryParameter("client_id", appId)
        .addQueryParameter("state", stateToken)
        .addQueryParameter("redirect_uri", createRedirectUri(serverInfo))
        .addQueryParameter("response_type", "id_token")
        .addQueryParameter("scope", "openid profile")
        .addQueryParameter("prompt", "select_account")
        .addQueryParameter("response_mode", "form_post")
        .addQueryParameter("nonce", nonce)
        .build().url().toString();

    logger.debug("Generated authorization url {}", authorizationUrl);
    return authorizationUrl;
  }

  public static String getLoginHost(String region) {

    // A null, empty or whitespace-only region is treated as "global".
    if (StringUtils.isBlank(region)) {
      region = "global";
    }

    return AzureServiceAddresses.getLoginHostWithRegion(region);
  }

  public static JwtConsumer getJwtConsumer(String region, String tenantId, String appId, @Nullable NetworkSettings networkSettings) {

    // Signing keys are fetched from the tenant's discovery endpoint on the same login host used
    // for the expected issuer.
    HttpsJwks httpsJkws = new HttpsJwks("https://" + getLoginHost(region) + "/" + tenantId + "/discovery/v2.0/keys");
    HttpsJwksVerificationKeyResolver httpsJwksKeyResolver = new HttpsJwksVerificationKeyResolver(httpsJkws);

    // Without network settings the key fetch uses the library's default HTTP getter and no proxy.
    if (networkSettings != null) {
      Get get = new Get();
      get.setHttpProxy(networkSettings.getProxy());
      httpsJkws.setSimpleHttpGet(get);
    }

    // Tokens must carry a valid signature, an issuer of the configured tenant, an audience equal
    // to appId, a subject and an expiry time.
    return new JwtConsumerBuilder()
        .setExpectedIssuer("https://" + getLoginHost(region) + "/" + tenantId + "/v2.0")
        .setExpectedAudience(appId)
        .setRequireSubject()
        .setRequireExpirationTime()
        .setVerificationKeyResolver(httpsJwksKeyResolver)
        .build();
  }

  @Nullable
  public static String verifyJwt(JwtConsumer jwtConsumer, String jwt, String nonce) throws InvalidJwtException, MalformedClaimException {

    // Throws InvalidJwtException when the token fails any check that the consumer enforces.
    JwtClaims jwtClaims = jwtConsumer.processToClaims(jwt);

    logger.debug("Parsed claims from jwt token for User auth validation");

    // A nonce mismatch returns null instead of throwing, so callers must treat null as a failed
    // login.
    if (!Objects.equals(nonce, jwtClaims.getStringClaimValue("nonce"))) {

      logger.debug("Invalid nonce in user ID token. Expected: {}, received: {}", nonce, jwtClaims.getStringClaimValue("nonce"));
      return null;
    }

    return jwtClaims.getStringClaimValue("preferred_username");
  }

  public static String getMfaUsernameFromJwt(JwtConsumer jwtConsumer, String jwt) throws InvalidJwtException, MalformedClaimException {

    // Only the checks built into the consumer are applied here, and the preferred_username claim
    // is returned.
    JwtClaims jwtClaims = jwtConsumer.processToClaims(jwt);

    logger.debug("Verifying jwt for user client authentication. Username: {}", jwtClaims.getStringClaimValue("preferred_username"));
    return jwtClaims.getStringClaimValue("preferred_username");
  }

  public static String createRedirectUri(String requestUri) {

    // The callback URL is taken from the request URL, with its path swapped for
    // /api/oauth2callback by WebUtils.replacePathInURI.
    return WebUtils.replacePathInURI(URI.create(requestUri), "/api/oauth2callback").toString();
  }

  @Nullable
  public static AzureMFARecentAuthentications getRecentMFAEntryByStateToken(String stateToken) {
    // Scans the queue in insertion order and returns the first entry with this token, or null if
    // there is none.
    return recentMFACache.stream()
        .filter(authEntry -> authEntry.hasStateToken(stateToken))
        .findFirst()
        .orElse(null);
  }

  public static void removeEntryFromCacheByStateToken(String stateToken) {
    // Removes every queued entry that carries this token.
    recentMFACache.removeIf(entry -> entry.hasStateToken(stateToken));
  }
}
