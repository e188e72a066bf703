/*
 * Signs users in to the web server through Microsoft's identity platform, in two steps.
 * initializeFlow builds the authorize URL and stores a fresh state token and nonce in the HTTP
 * session. The ID token that comes back is then checked by authorizeLogin: validate runs it
 * through a jose4j consumer from getJwtConsumer, which verifies the signature against the tenant's
 * published keys and checks issuer, audience, subject and expiry. After that the nonce is compared
 * and preferred_username is returned. The flow decides which tenant and app IDs are read from
 * ConfigManager, and the login host follows the configured region.
 */
package biz.brarorex.pcng.service.userSync.azureAD;

import biz.brarorex.pcng.service.impl.AzureServiceAddresses;
import biz.brarorex.pcng.service.oauth2.OAuth2Flow;
import biz.brarorex.pcng.service.oauth2.OAuth2StateToken;
import biz.brarorex.pcng.web.util.WebUtils;

import com.papercut.server.lang.service.ConfigManager;

import java.math.BigInteger;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Objects;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import okhttp3.HttpUrl;

import org.apache.commons.lang.StringUtils;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Used for login to the web server
 */

@Service
public class MicrosoftLoginAuth {

    private static final Logger logger = LoggerFactory.getLogger(MicrosoftLoginAuth.class);

    public static final String USER_CANCELED_ERROR = "consent_required";

    /**
     * These three fixed segments follow the tenant segment in the authorization path, giving
     * /<tenant>/oauth2/v2.0/authorize.
     */
    private final String oAuth = "oauth2";

    private final String oAuthVersion = "v2.0";

    private final String oAuthEndpoint = "authorize";

    private final ConfigManager configManager;

    @Autowired
    public MicrosoftLoginAuth(ConfigManager configManager) {
        this.configManager = configManager;
    }


    public String initializeFlow(HttpServletRequest request, @Nullable String requestUri, OAuth2Flow flow) {
        logger.info("Initializing authorization flow with microsoft. Request: {}, flow: {}",
                request.getRequestURL(), flow.getCode());
        configManager.getString("auth.microsoft.region");
        // A request URI, when given, travels in the state token ahead of the flow.
        final String stateToken = OAuth2StateToken.generate(requestUri, flow.getCode());
        request.getSession().setAttribute("oAuth2StateToken", stateToken);
        // The nonce is 130 random bits written in base 32, so it has at most 26 characters,
        // because each base-32 digit holds 5 bits. The token's nonce claim must later equal the
        // value passed to authorizeLogin.
        final String nonce = new BigInteger(130, new SecureRandom()).toString(32);
        request.getSession().setAttribute("oAuth2Nonce", nonce);

        // The response type is id_token with response_mode form_post, so the ID token comes back
        // as a form field POSTed to /api/oauth2callback, not in the query string. The state
        // parameter carries the same value just stored in the session.
        final String authorizationUrl = new HttpUrl.Builder()
                .scheme("https")
                .host(getLoginHost())
                .addPathSegment(getTenantID(flow))
                .addPathSegment(oAuth)
                .addPathSegment(oAuthVersion)
                .addPathSegment(oAuthEndpoint)
                .addQueryParameter("client_id", getAppID(flow))
                .addQueryParameter("state", stateToken)
                .addQueryParameter("redirect_uri", createRedirectUri(request.getRequestURL().toString()))
                .addQueryParameter("response_type", "id_token")
                .addQueryParameter("scope", "openid profile")
                .addQueryParameter("prompt", "select_account")
                .addQueryParameter("response_mode", "form_post")
                .addQueryParameter("nonce", nonce)
                .build()
                .url()
                .toString();

        logger.trace("Initializing login flow with authorization url {}", authorizationUrl);
        return authorizationUrl;
    }

    /**
     * The region is read again on every call, and a blank or missing value falls back to "global".
     * getJwtConsumer calls this twice per validation, so the key URL and the expected issuer both
     * follow the current setting.
     */
    private String getLoginHost() {
        String region = configManager.getString("auth.microsoft.region");
        if (StringUtils.isBlank(region)) {
            region = "global";
        }
        return AzureServiceAddresses.getLoginHostWithRegion(region);
    }

    /**
     * Returns the user name taken from a verified ID token, or null on any failure. The flow
     * decides which tenant and app ID the token must match.
     */
    @Nullable
    public String authorizeLogin(OAuth2Flow flow, String idToken, String nonce) {
        return validate(flow, idToken, nonce);
    }

    /**
     * Returns the preferred_username claim, or null if the signature, issuer, audience, subject or
     * expiry checks fail, or if the nonce differs. Every failure is logged and swallowed, so callers only
     * ever see null.
     */
    private final String validate(OAuth2Flow flow, String jwt, String nonce) {
        try {
            final JwtConsumer jwtConsumer = getJwtConsumer(flow);
            final JwtClaims jwtClaims = jwtConsumer.processToClaims(jwt);
            logger.debug("Parsed claims from jwt token for User auth validation");

            // The comparison is exact and case-sensitive against the nonce claim. A token that
            // passed every signature and claim check is still rejected if it differs.
            if (!Objects.equals(nonce, jwtClaims.getStringClaimValue("nonce"))) {
                logger.info("Invalid nonce in user ID token. Expected: {}, received: {}",
                        nonce, jwtClaims.getStringClaimValue("nonce"));
                return null;
            }

            // The result is null when the token carries no preferred_username claim, so the caller
            // cannot tell this apart from a failed validation.
            return jwtClaims.getStringClaimValue("preferred_username");
        } catch (InvalidJwtException e) {
            // Invalid token, user needs to reauthenticate
            if (e.hasExpired()) {
                logger.info("ID token has expired user needs to reauthenticate");
            } else {
                logger.info("Invalid user ID token received: {}", e);
            }
            return null;
        } catch (MalformedClaimException e) {
            logger.info("Details from ID token invalid: {}", e);
            return null;
        } catch (Exception e) {
            logger.info("could not validate token: {}", e);
            return null;
        }
    }

    private final JwtConsumer getJwtConsumer(OAuth2Flow flow) throws Exception {
        final HttpsJwks httpsJkws = new HttpsJwks("https://" + getLoginHost() + "/" + getTenantID(flow) + "/discovery/v2.0/keys");
        final HttpsJwksVerificationKeyResolver httpsJwksKeyResolver = new HttpsJwksVerificationKeyResolver(httpsJkws);

        // Create the JWT Consumer
        return new JwtConsumerBuilder()
                .setExpectedIssuer("https://" + getLoginHost() + "/" + getTenantID(flow) + "/v2.0") // issued by the configured tenant
                .setExpectedAudience(getAppID(flow)) // to whom the JWT is intended
                .setRequireSubject() // the JWT must have a subject claim
                .setRequireExpirationTime() // the JWT must have an expiration time
                .setVerificationKeyResolver(httpsJwksKeyResolver) // get the key from the Microsoft JWKS
                .build();
    }

    /**
     * Only the user-auth tenant and app IDs are checked here, because those are what the
     * MICROSOFT_LOGIN flow reads. The user-sync IDs used by other flows do not affect this result.
     */
    public boolean isEnabled() {
        return configManager.getBoolean("auth.web-login.microsoft-sign-in.enabled", false)
                && StringUtils.isNotEmpty(configManager.getString("azure-ad-tenant-id-user-auth"))
                && StringUtils.isNotEmpty(configManager.getString("azure-ad-app-id-user-auth"));
    }

    /**
     * Builds the callback address by giving the incoming request URL the path /api/oauth2callback
     * through WebUtils.replacePathInURI.
     */
    public String createRedirectUri(String requestUri) {
        return WebUtils.replacePathInURI(URI.create(requestUri), "/api/oauth2callback")
                .toString();
    }

    /**
     * Microsoft sign-in uses the user-auth app. The other Microsoft flows (the multi-factor
     * prompts after a password login) use the Azure AD app of the user sync source.
     */
    private final String getTenantID(OAuth2Flow flow) {
        return getConfigManager().getString(flow == OAuth2Flow.MICROSOFT_LOGIN
                ? "azure-ad-tenant-id-user-auth" : "azure-ad-tenant-id-user-sync");
    }

    /**
     * The app ID is also the expected audience, so a login token issued for the user-sync app
     * fails validation.
     */
    private final String getAppID(OAuth2Flow flow) {
        return getConfigManager().getString(flow == OAuth2Flow.MICROSOFT_LOGIN
                ? "azure-ad-app-id-user-auth" : "azure-ad-app-id-user-sync");
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }
}
