/*
 * Starts and completes Azure AD OpenID Connect sign-in for browser requests and for client
 * sessions. Each login URL carries a fresh state token and nonce. In the browser flow they go into
 * the HTTP session and into an in-memory queue of pending logins; in the client flow they go onto
 * the ClientSession. A returned ID token is checked with a consumer from getJwtConsumer, and
 * verifyJwt then compares the nonce and yields the username. A separate ten-minute cache maps
 * network usernames to client identities.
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

import jakarta.servlet.http.HttpServletRequest;

import java.math.BigInteger;
import java.net.URI;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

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

    /**
     * If this code or MFA_AUTH_ERROR_DEVICE appears anywhere in an authentication error,
     * isMfaRequired returns true.
     */
    public static final String MFA_AUTH_ERROR1 = "AADSTS50079";

    public static final String MFA_AUTH_ERROR_DEVICE = "AADSTS50076";
    public static final String PATH_MOBILE_RELEASE = "/mobile/release";
    public static final String PATH_WEB_CLIENT = "/client";

    /**
     * Path segments of the authorize endpoint, giving /{tenant}/oauth2/v2.0/authorize.
     */
    private static final String oAuth = "oauth2";
    private static final String oAuthVersion = "v2.0";
    private static final String oAuthEndpoint = "authorize";
    private static final Logger logger = LoggerFactory.getLogger(AzureMFAUtils.class);

    private static final int CACHE_INITIAL_CAPACITY = 500;

    /**
     * The queue is unbounded and safe for concurrent use. Entries are added by
     * generateLoginUrl and leave only through removeEntryFromCacheByStateToken.
     */
    private static final Queue<AzureMFARecentAuthentications> recentMFACache =
            new ConcurrentLinkedQueue<>();

    /**
     * Keyed by network username; an entry is dropped ten minutes after its last put, and a new put
     * for the same name replaces it and restarts that timer.
     */
    private static final Cache<String, ClientIdentity> clientMFACache =
            Caffeine.newBuilder()
                    .initialCapacity(CACHE_INITIAL_CAPACITY)
                    .expireAfterWrite(Duration.ofMinutes(10))
                    .build();

    /**
     * Null when no identity was stored for the name or the stored one has expired.
     */
    @Nullable
    public static ClientIdentity getClientIdentity(final String networkUsername) {
        return clientMFACache.getIfPresent(networkUsername);
    }

    public static void removeClientIdentity(final String networkUsername) {
        clientMFACache.invalidate(networkUsername);
    }

    public static void addClientIdentity(final String networkUsername, final ClientIdentity identity) {
        clientMFACache.put(networkUsername, identity);
    }

    /**
     * Expects a non-null error string, and an empty one means no MFA; a substring match is used,
     * so the code may sit anywhere in the message.
     */
    public static boolean isMfaRequired(final UserAuthenticationResponse response) {
        logger.debug("User authentication error is: {}", response);
        return !response.getError().isEmpty()
                && (response.getError().contains(MFA_AUTH_ERROR1)
                || response.getError().contains(MFA_AUTH_ERROR_DEVICE));
    }

    public static String generateLoginUrl(
            final HttpServletRequest request,
            final OAuth2Flow flow,
            final String region,
            final String tenantId,
            final String appId) {
        return generateLoginUrl(request, flow, region, tenantId, appId, null);
    }

    public static String generateLoginUrl(
            final HttpServletRequest request,
            final OAuth2Flow flow,
            final String region,
            final String tenantId,
            final String appId,
            @Nullable final String currentState) {
        // An origin already in the session is kept; a missing one defaults to "Home" and is
        // written back so later steps read the same value.
        String origin = (String) request.getSession().getAttribute("oAuth2RequestOrigin");
        if (origin == null) {
            request.getSession().setAttribute("oAuth2RequestOrigin", "Home");
            origin = "Home";
        }

        // The state token embeds the flow code and the optional current state, which is null for
        // the five-argument overload; both the token and the nonce are kept in the session for the
        // callback to compare.
        String stateToken = OAuth2StateToken.generate(currentState, flow.getCode());
        request.getSession().setAttribute("oAuth2StateToken", stateToken);
        // 130 random bits printed in base 32 give at most 26 characters (130 / 5), and fewer when
        // the leading bits are zero.
        String nonce = new BigInteger(130, new SecureRandom()).toString(32);
        request.getSession().setAttribute("oAuth2Nonce", nonce);
        // Queued with the origin so getRecentMFAEntryByStateToken can return the origin and nonce
        // for this token; it stays until removeEntryFromCacheByStateToken is called.
        recentMFACache.add(
                new AzureMFARecentAuthentications(origin, stateToken, nonce));

        return assembleUrl(region, request.getRequestURL().toString(), tenantId, appId, stateToken, nonce);
    }

    public static String generateLoginUrlForClientSession(
            final ClientSession session,
            final String region,
            final String server,
            final String tenantId,
            final String appId) {
        return generateLoginUrlForClientSessionWithFlow(OAuth2Flow.MICROSOFT_USERNAME_NATIVE_CLIENT_LOGIN, session,
                region, server, tenantId, appId);
    }

    public static String generateLoginForPrintAsOtherUserOnClient(
            final ClientSession session,
            final String region,
            final String server,
            final String tenantId,
            final String appId) {

        return generateLoginUrlForClientSessionWithFlow(OAuth2Flow.MICROSOFT_USERNAME_CLIENT_OTHER_USERNAME_LOGIN, session,
                region, server, tenantId, appId);
    }

    /**
     * Unlike the browser flow, the state token carries no current state, the values go only onto
     * the client session, nothing is queued in recentMFACache, and the redirect URI is built from
     * the given server string.
     */
    private static String generateLoginUrlForClientSessionWithFlow(
            final OAuth2Flow flow,
            final ClientSession session,
            final String region,
            final String server,
            final String tenantId,
            final String appId) {

        String stateToken = OAuth2StateToken.generate(flow.getCode());
        String nonce = new BigInteger(130, new SecureRandom()).toString(32);
        session.setStateToken(stateToken);
        session.setNonce(nonce);
        logger.debug("Setting state token and nonce to the client session with identity {}", session.getIdentity());

        return assembleUrl(region, server, tenantId, appId, stateToken, nonce);
    }

    private static String assembleUrl(final String region,
                                      final String serverInfo,
                                      final String tenantId,
                                      final String appId,
                                      final String stateToken,
                                      final String nonce) {
        // Azure authorization url, new HttpUrl.Builder relieves us from thinking about URL structure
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
                .build()
                .url()
                .toString();

        logger.debug("Generated authorization url {}", authorizationUrl);
        return authorizationUrl;
    }

    /**
     * Blank covers null, empty and whitespace-only input, all of which become "global" before the
     * address lookup.
     */
    public static String getLoginHost(String region) {
        if (StringUtils.isBlank(region)) {
            region = "global";
        }
        return AzureServiceAddresses.getLoginHostWithRegion(region);
    }

    public static JwtConsumer getJwtConsumer(final String region,
                                             final String tenantId,
                                             final String appId,
                                             @Nullable final NetworkSettings networkSettings) {
        HttpsJwks httpsJkws = new HttpsJwks("https://" + getLoginHost(region) + "/" + tenantId + "/discovery/v2.0/keys");
        HttpsJwksVerificationKeyResolver httpsJwksKeyResolver = new HttpsJwksVerificationKeyResolver(httpsJkws);

        // Without network settings the key fetch uses jose4j's default getter; with them it goes
        // through the configured proxy.
        if (networkSettings != null) {
            Get get = new Get();
            get.setHttpProxy(networkSettings.getProxy());
            httpsJkws.setSimpleHttpGet(get);
        }

        // The consumer rejects tokens whose signature fails against the fetched keys, whose
        // issuer is not the tenant, whose audience is not appId, or that lack a subject or expiry.
        // Rejection throws InvalidJwtException.
        return new JwtConsumerBuilder()
                .setExpectedIssuer("https://" + getLoginHost(region) + "/" + tenantId + "/v2.0")
                .setExpectedAudience(appId)
                .setRequireSubject()
                .setRequireExpirationTime()
                .setVerificationKeyResolver(httpsJwksKeyResolver)
                .build();
    }

    /**
     * Returns null when the nonce does not match, while a token that fails validation throws
     * instead; Objects.equals also counts a null expected nonce and a missing nonce claim as a
     * match.
     */
    @Nullable
    public static String verifyJwt(
            final JwtConsumer jwtConsumer,
            final String jwt,
            final String nonce)
            throws InvalidJwtException, MalformedClaimException {
        JwtClaims jwtClaims = jwtConsumer.processToClaims(jwt);
        logger.debug("Parsed claims from jwt token for User auth validation");
        if (!Objects.equals(nonce, jwtClaims.getStringClaimValue("nonce"))) {
            logger.debug(
                    "Invalid nonce in user ID token. Expected: {}, received: {}",
                    nonce,
                    jwtClaims.getStringClaimValue("nonce"));
            return null;
        }
        // The claim may itself be null if the token does not carry it.
        return jwtClaims.getStringClaimValue("preferred_username");
    }

    //Returns the authenticated username from the jwt assuming the jwt is valid
    //  (e.g. does not validate the nonce).
    public static String getMfaUsernameFromJwt(
            final JwtConsumer jwtConsumer,
            final String jwt)
            throws InvalidJwtException, MalformedClaimException {
        // Signature, issuer, audience, subject and expiry are still checked by the consumer. Only
        // the nonce is not.
        JwtClaims jwtClaims = jwtConsumer.processToClaims(jwt);
        logger.debug(
                "Verifying jwt for user client authentication. Username: {}",
                jwtClaims.getStringClaimValue("preferred_username"));
        return jwtClaims.getStringClaimValue("preferred_username");
    }

    public static String createRedirectUri(final String requestUri) {
        // Replaces the path of the given URL with /api/oauth2callback; Azure only redirects to
        // URIs registered for the app, so this must match a registered one.
        return WebUtils.replacePathInURI(URI.create(requestUri), "/api/oauth2callback").toString();
    }

    @Nullable
    public static AzureMFARecentAuthentications getRecentMFAEntryByStateToken(
            final String stateToken) {
        // Scans the whole queue and returns the first match in insertion order, or null.
        return recentMFACache.stream()
                .filter(authEntry -> authEntry.hasStateToken(stateToken))
                .findFirst()
                .orElse(null);
    }

    public static void removeEntryFromCacheByStateToken(final String stateToken) {
        // Removes every entry with this token, duplicates included.
        recentMFACache.removeIf(entry -> entry.hasStateToken(stateToken));
    }
}
