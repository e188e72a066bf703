/*
 * Runs a three-step sign-in flow. A client first registers its parameters and gets back a
 * generated request URI. A user login then consumes that URI. For clients that use codes, a
 * one-time authorization code is later swapped for a token after a SHA-256 PKCE check. Two
 * Caffeine caches carry the state between steps: pending registrations keyed by request URI, and
 * code contexts keyed by code. Entries are removed atomically when consumed, so each request URI
 * and each code can be used by only one login or exchange.
 */
package biz.brarorex.pcng.service.auth.impl;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.auth.AuthPrompt;
import biz.brarorex.pcng.service.auth.OAuthClientConfig;
import biz.brarorex.pcng.service.auth.OAuthResponseType;
import biz.brarorex.pcng.service.auth.SsoContextExpiry;
import biz.brarorex.pcng.service.auth.TokenIssuerService;
import biz.brarorex.pcng.service.auth.TrustedClientService;
import biz.brarorex.pcng.service.auth.UnifiedAuthException;
import biz.brarorex.pcng.service.auth.UnifiedAuthService;
import biz.brarorex.pcng.service.auth.dto.LoginServiceRequest;
import biz.brarorex.pcng.service.auth.dto.LoginServiceResponse;
import biz.brarorex.pcng.service.auth.dto.ParServiceRequest;
import biz.brarorex.pcng.service.auth.dto.ParServiceResponse;
import biz.brarorex.pcng.service.auth.dto.TokenClaims;
import biz.brarorex.pcng.service.auth.dto.TokenServiceRequest;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "unifiedAuthService")
public class UnifiedAuthServiceImpl implements UnifiedAuthService
{
    private static final Logger logger = LoggerFactory.getLogger (UnifiedAuthServiceImpl.class);

    /**
     * The only PKCE method accepted at registration; it is compared ignoring case, so "s256" also
     * passes.
     */
    private static final String CODE_CHALLENGE_METHOD = "S256";
    /**
     * Digest used to recompute the challenge from the verifier during the code exchange.
     */
    private static final String PKCE_HASH_ALGORITHM = "SHA-256";

    private final TrustedClientService trustedClientService;
    private final TokenIssuerService tokenIssuerService;
    private final ConfigManager configManager;

    /**
     * Pending registrations keyed by request URI. Prompt lookups read them without removing them,
     * clearAuthPrompt rewrites them in place, and the login step removes them.
     */
    private final Cache<String, ParServiceRequest> parRequests;
    /**
     * Login contexts keyed by the issued authorization code; the exchange step removes each entry
     * as it reads it.
     */
    private final Cache<String, AuthCodeContext> authCodes;

    /**
     * Holds what the login step fixes for the later exchange. The token lifetime is stored already
     * resolved, so the exchange issues the token without consulting the client config again.
     */
    private record AuthCodeContext (
            @NotNull String clientId,
            @NotNull String username,
            String codeChallenge,
            String codeChallengeMethod,
            int resolvedTokenLifetimeSeconds
    )
    {
        @Override
        public @NotNull String clientId()
        {
            return clientId;
        }

        @Override
        public @NotNull String username()
        {
            return username;
        }
    }

    @Autowired
    public UnifiedAuthServiceImpl (TrustedClientService trustedClientService,
                                   TokenIssuerService tokenIssuerService,
                                   ConfigManager configManager)
    {
        this.trustedClientService = trustedClientService;
        this.tokenIssuerService = tokenIssuerService;
        this.configManager = configManager;
        // Both caches come from the same builder, so they share one size cap and one TTL setting.
        this.parRequests = buildUnfiedAuthCache (configManager);
        this.authCodes = buildUnfiedAuthCache (configManager);
    }

    /**
     * Each call makes a new cache holding at most 100,000 entries. Expiry is handed to
     * SsoContextExpiry as a supplier of auth.sso.ttl.seconds, which defaults to 10 * 60 = 600
     * seconds.
     */
    private <K, V> Cache<K, V> buildUnfiedAuthCache (ConfigManager configManager)
    {
        return Caffeine.newBuilder ()
                .maximumSize (100_000)
                .expireAfter (new SsoContextExpiry<> (
                        () -> configManager.getLong("auth.sso.ttl.seconds", 10 * 60)
                ))
                .build ();
    }

    @Override
    public ParServiceResponse registerAuthContext (@NotNull ParServiceRequest request)
            throws UnifiedAuthException
    {
        logger.debug ("Step 1: Received PAR request for client: [{}]", request);

        // Checks run in this order: feature flag, method present, method equal to S256, then
        // client known. Nothing is stored unless all of them pass.
        requiresUnifiedAuthEnabled ();

        // A null method is checked on its own so the caller gets a "required" message instead of
        // an "unsupported" one.
        if (request.codeChallengeMethod () == null)
        {
            logger.debug ("PAR request rejected: Missing code_challenge_method for client: {}", request.clientId ());
            throw new UnifiedAuthException ("code_challenge_method is required. Please use 'S256'.");
        }

        if (!CODE_CHALLENGE_METHOD.equalsIgnoreCase (request.codeChallengeMethod ()))
        {
            logger.debug ("PAR request rejected: Invalid code_challenge_method [{}] for client: {}", request.codeChallengeMethod (), request.clientId ());
            throw new UnifiedAuthException ("Unsupported PKCE method. Only 'S256' is allowed.");
        }

        // A null config means the client ID is not registered with the trusted client service.
        final OAuthClientConfig clientConfig = trustedClientService.getClient (request.clientId ());
        if (clientConfig == null)
        {
            logger.debug ("PAR request rejected: Unknown client ID [{}]", request.clientId ());
            throw new UnifiedAuthException ("Client not found");
        }

        // Only a fully validated request reaches the cache.
        String requestUri = storeParRequest (request);
        logger.debug ("PAR successful. Generated context URI [{}] for client [{}]", requestUri, request.clientId ());

        return new ParServiceResponse (requestUri, 5);
    }

    @Override
    public LoginServiceResponse generateLoginResponse (@NotNull LoginServiceRequest request)
            throws UnifiedAuthException
    {
        logger.debug ("Step 2: Linking user [{}] to auth context [{}]", request.username (), request.requestUri ());

        requiresUnifiedAuthEnabled ();

        // The prefix check rejects malformed URIs before the cache is touched. It uses the same
        // message as a missing entry, so the caller cannot tell the two apart.
        if (!request.requestUri ().startsWith ("urn:papercut:params:oauth:request_uri:"))
        {
            logger.debug ("Login linkage failed: Invalid request URI format: [{}]", request.requestUri ());
            throw new UnifiedAuthException ("Invalid request URI");
        }

        // remove rather than get, so if two logins race on one URI, only one receives the
        // registration. The entry is gone even if the client lookup below fails, so a retry needs
        // a fresh registration.
        ParServiceRequest par = parRequests.asMap ().remove (request.requestUri ());

        if (par == null)
        {
            logger.debug ("Login linkage failed: Context not found or expired for URI [{}]", request.requestUri ());
            throw new UnifiedAuthException ("Invalid request URI");
        }

        final OAuthClientConfig clientConfig = trustedClientService.getClient (par.clientId ());
        if (clientConfig == null)
        {
            logger.debug ("Login linkage failed: Client [{}] not found in registry.", par.clientId ());
            throw new UnifiedAuthException ("Client not found");
        }

        // Clamped against the client's limits; see resolveTokenLifetime.
        int tokenLifetimeSeconds = resolveTokenLifetime (clientConfig, par.tokenLifetimeSeconds ());
        logger.debug ("Resolved token lifetime to [{}] seconds (Requested: [{}], Default: [{}])",
                tokenLifetimeSeconds,
                par.tokenLifetimeSeconds (),
                clientConfig.defaultTokenLifetimeSeconds ());

        // For ID_TOKEN clients the token is issued right away and no code is stored. The redirect
        // is built from the state alone, and the cookie path travels with the token.
        if (clientConfig.responseType () == OAuthResponseType.ID_TOKEN)
        {
            logger.debug ("Generating immediate ID Token for internal client [{}]", clientConfig.clientId ());
            String jwtToken = tokenIssuerService.issueToken (new TokenClaims (
                    request.username (),
                    clientConfig.clientId (),
                    tokenLifetimeSeconds
            ));

            final String redirectUri = clientConfig.buildRedirectUri (par.state ());
            logger.debug ("Login successful (ID_TOKEN). Redirecting user [{}] to [{}]", request.username (), redirectUri);

            return new LoginServiceResponse (
                    clientConfig.responseType (),
                    jwtToken,
                    clientConfig.cookiePath(),
                    clientConfig.isLogoutSession (par.prompt()),
                    redirectUri
            );
        }

        // Every other response type gets a one-time code tied to the PKCE challenge from
        // registration. The response then carries no token and no cookie path, and the redirect
        // includes the port, the code and the state.
        String authCode = storeAuthCode (new AuthCodeContext (
                clientConfig.clientId (),
                request.username (),
                par.codeChallenge (),
                par.codeChallengeMethod (),
                tokenLifetimeSeconds
        ));

        logger.debug ("Generated Auth Code for user [{}] via client [{}]", request.username (), clientConfig.clientId ());

        return new LoginServiceResponse (
                clientConfig.responseType (),
                null,
                null,
                clientConfig.isLogoutSession (par.prompt()),
                clientConfig.buildRedirectUri (par.port (), authCode, par.state ())
        );
    }

    @Override
    public String exchangeCodeForToken (@NotNull TokenServiceRequest request)
            throws UnifiedAuthException
    {
        logger.debug ("Step 3: Client [{}] is exchanging an auth code. request [{}]", request.clientId (), request);

        requiresUnifiedAuthEnabled ();

        // The code is removed before the client and PKCE checks, so a failed exchange still uses
        // it up and it cannot be retried.
        AuthCodeContext authCodeContext = authCodes.asMap ().remove (request.authCode ());
        if (authCodeContext == null)
        {
            logger.debug ("Token exchange failed: Invalid or expired auth code for client [{}].", request.clientId ());
            throw new UnifiedAuthException ("Invalid authorization code");
        }

        // The caller must be the client the code was issued to.
        if (!authCodeContext.clientId ().equals (request.clientId ()))
        {
            logger.debug ("Token exchange failed: Client ID mismatch. Expected [{}] but got [{}]", authCodeContext.clientId (), request.clientId ());
            throw new UnifiedAuthException ("Invalid client id");
        }

        logger.debug ("Verifying PKCE for client [{}]", request.clientId ());
        // The verifier sent now must hash to the challenge stored at registration.
        if (!validateCodeVerifier (request.codeVerifier (), authCodeContext.codeChallenge (), authCodeContext.codeChallengeMethod ())) {
            logger.debug ("Token exchange failed: PKCE verification failed for client [{}]", request.clientId ());
            throw new UnifiedAuthException ("Invalid code challenge");
        }

        logger.debug ("Token exchange successful. Issuing JWT for user [{}] via client [{}]", authCodeContext.username (), request.clientId ());
        // Uses the lifetime resolved during login, not any value from this request.
        return tokenIssuerService.issueToken (new TokenClaims (
                authCodeContext.username (),
                authCodeContext.clientId (),
                authCodeContext.resolvedTokenLifetimeSeconds ()
        ));
    }

    @Override
    public AuthPrompt getAuthPrompt (@NotNull String requestUri) throws UnifiedAuthException
    {
        requiresUnifiedAuthEnabled ();

        if (!requestUri.startsWith ("urn:papercut:params:oauth:request_uri:"))
        {
            logger.debug("Auth prompt retrieval failed: Invalid request URI format: [{}]", requestUri);
            throw new UnifiedAuthException ("Invalid request URI");
        }

        // getIfPresent leaves the entry in place, so the login step can still consume it
        // afterwards.
        ParServiceRequest par = parRequests.getIfPresent (requestUri);

        if (par == null)
        {
            logger.debug ("Auth prompt retrieval failed: Context not found or expired for URI [{}]", requestUri);
            throw new UnifiedAuthException ("Invalid request URI");
        }

        final OAuthClientConfig clientConfig = trustedClientService.getClient (par.clientId ());
        if (clientConfig == null)
        {
            logger.debug ("Auth prompt retrieval failed: Client [{}] not found in registry.", par.clientId ());
            throw new UnifiedAuthException ("Client not found");
        }

        // May be null, for example once clearAuthPrompt has run on this URI.
        return par.prompt ();
    }

    @Nullable
    @Override
    public String getLoginTargetMessageKey (String requestUri)
    {
        // Unlike the other lookups, this one skips the feature flag check. It returns null instead
        // of throwing for a blank or wrongly prefixed URI, a missing entry or an unknown client.
        if (StringUtils.isBlank (requestUri) || !requestUri.startsWith ("urn:papercut:params:oauth:request_uri:"))
        {
            return null;
        }

        final ParServiceRequest par = parRequests.getIfPresent (requestUri);
        if (par == null)
        {
            return null;
        }

        final OAuthClientConfig clientConfig = trustedClientService.getClient (par.clientId ());
        return clientConfig != null ? clientConfig.loginMessageKey () : null;
    }

    @Override
    public void clearAuthPrompt (@NotNull String requestUri)
    {
        // Returns quietly instead of throwing when the flag is off or the URI is malformed, so
        // callers never see an error from this method.
        if (!configManager.getBoolean ("auth.unified.enabled", false))
        {
            logger.debug ("Clear auth prompt failed: Unified authentication not enabled");
            return;
        }

        if (!requestUri.startsWith ("urn:papercut:params:oauth:request_uri:"))
        {
            logger.debug("Clear auth prompt failed: Invalid request URI format: [{}]", requestUri);
            return;
        }

        // computeIfPresent does the read and replace as one atomic step, and an absent URI is a
        // no-op. When the prompt is already null, the same instance is returned and the entry is
        // left as it was.
        parRequests.asMap().computeIfPresent (requestUri, (key, currentPar) ->
        {
            if (currentPar.prompt () == null)
            {
                return currentPar;
            }

            logger.debug ("Clearing auth prompt for request URI: [{}]", requestUri);
            // A copy with only the prompt set to null; every other field is carried over
            // unchanged.
            return new ParServiceRequest (
                    currentPar.clientId (),
                    currentPar.state (),
                    currentPar.codeChallenge (),
                    currentPar.codeChallengeMethod (),
                    currentPar.port (),
                    currentPar.tokenLifetimeSeconds (),
                    null // Only clear the prompt
            );
        });
    }

    /**
     * Builds URIs such as "urn:papercut:params:oauth:request_uri:" plus a random UUID. putIfAbsent
     * never overwrites an existing registration; on a collision the loop draws a new UUID and
     * tries again.
     */
    private String storeParRequest (ParServiceRequest request)
    {
        var map = parRequests.asMap ();
        String requestUri;
        do
        {
            String uuid = java.util.UUID.randomUUID ().toString ();
            requestUri = "urn:papercut:params:oauth:request_uri:" + uuid;
        } while (map.putIfAbsent (requestUri, request) != null);
        return requestUri;
    }

    /**
     * Same retry-until-free pattern as storeParRequest, but the key is the bare UUID string.
     */
    private String storeAuthCode (AuthCodeContext authCodeContext)
    {
        var map = authCodes.asMap ();
        String authCode;
        do
        {
            authCode = java.util.UUID.randomUUID ().toString ();
        } while (map.putIfAbsent (authCode, authCodeContext) != null);
        return authCode;
    }

    /**
     * Suppose the default is 3600 and the max is 7200. A request of 0 or less gives 3600, a
     * request of 1800 gives 1800, and a request of 9000 is capped to 7200. A positive request is
     * only bounded by the max, never by the default.
     */
    private int resolveTokenLifetime (@NotNull OAuthClientConfig clientConfig, int clientRequestedLifetime)
    {
        int finalLifetime = clientConfig.defaultTokenLifetimeSeconds ();

        if (clientRequestedLifetime > 0)
        {
            finalLifetime = Math.min (clientRequestedLifetime, clientConfig.maxTokenLifetimeSeconds ());
        }

        return finalLifetime;
    }

    /**
     * The verifier's US-ASCII bytes are hashed with SHA-256 and encoded as unpadded URL-safe
     * Base64. The result must equal the stored challenge exactly, case included. A null verifier
     * or null challenge fails at once.
     */
    private boolean validateCodeVerifier (String codeVerifier, String codeChallenge, String method)
    {
        if (codeVerifier == null || codeChallenge == null)
        {
            return false;
        }

        try
        {
            MessageDigest digest = MessageDigest.getInstance (PKCE_HASH_ALGORITHM);
            byte[] hash = digest.digest (codeVerifier.getBytes (StandardCharsets.US_ASCII));
            String calculatedChallenge = Base64.getUrlEncoder ()
                    .withoutPadding ()
                    .encodeToString (hash);
            return calculatedChallenge.equals (codeChallenge);
        }

        catch (NoSuchAlgorithmException e)
        {
            logger.debug ("{} algorithm not found", PKCE_HASH_ALGORITHM, e);
            // Returning false instead of throwing means a missing digest algorithm shows up as an
            // "Invalid code challenge" failure during the exchange.
            return false;
        }
    }

    private void requiresUnifiedAuthEnabled () throws UnifiedAuthException
    {
        // The flag is read from config on every call and defaults to off.
        if (!configManager.getBoolean ("auth.unified.enabled", false))
        {
            logger.debug ("Operation cannot be completed as Unified authentication not enabled");
            throw new UnifiedAuthException ("Unified authentication not enabled");
        }
    }
}
