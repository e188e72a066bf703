/*
 * Serves the JSON endpoints of the browser-based mobile release client. It signs a user into a
 * web-client session keyed by username, "WEB_CLIENT" and caller IP, by one of several routes: a
 * Google OAuth code left in the HTTP session, a remember-me cookie, a Base64 password with an
 * optional Azure MFA detour, an existing session or SSO, or a unified-auth JWT cookie reached
 * through a PAR redirect. Every data endpoint first calls getAndValidateSession and rejects with
 * 403 unless that session belongs to the named user. Most successful logins go through
 * getAuthenticatedSessionResponse, which sets the session user and TTL, issues a fresh auth cookie
 * and stores its hash on the user for authenticateAuthCookie to compare later. The unified flow
 * needs getRedirect to store a one-time state UUID in the HTTP session before checkAuthentication
 * consumes it.
 */
package biz.brarorex.pcng.webservices.rest.resources;

import biz.brarorex.pcng.common.ClientAction;
import biz.brarorex.pcng.common.ClientAuthResponse;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.domain.release.ReleaseMode;
import biz.brarorex.pcng.domain.release.ReleaseResponse;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ClientIdentity;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.auth.AuthPrompt;
import biz.brarorex.pcng.service.auth.UnifiedAuthService;
import biz.brarorex.pcng.service.auth.dto.ParServiceRequest;
import biz.brarorex.pcng.service.auth.dto.ParServiceResponse;
import biz.brarorex.pcng.service.impl.ClientSession;
import biz.brarorex.pcng.service.oauth2.OAuth2AuthenticationResponse;
import biz.brarorex.pcng.service.oauth2.OAuth2Flow;
import biz.brarorex.pcng.util.BeanProvider;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.CacheControlHeaderFeature;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.util.AzureMFAUtils;
import biz.brarorex.pcng.web.util.WebUtils;
import biz.brarorex.pcng.webservices.rest.model.HeldJobViewModel;
import biz.brarorex.pcng.webservices.rest.model.PrinterViewModel;
import biz.brarorex.pcng.webservices.xmlrpc.ClientApiHelper;

import com.google.common.base.Charsets;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.ext.device.JobReleasePrinterStatus;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IEngine;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.StringUtils.trimToEmpty;

@Path(MobileReleaseResource.PATH)
public class MobileReleaseResource {

    private static final Logger logger = LoggerFactory.getLogger(MobileReleaseResource.class);
    public static final String PATH = "/internal/mobilerelease";
    /**
     * HTTP session attribute under which the Tapestry engine is kept; performUnifiedLogout reads
     * it to reach the Visit and log it out.
     */
    private static final String SESSION_ATTR_TAPESTRY_ENGINE = "org.apache.tapestry.engine:papercut";
    /**
     * HTTP session attribute holding the state UUID; getRedirect writes it and checkAuthentication
     * reads and removes it, so each value can be presented once.
     */
    private static final String SESSION_ATTR_AUTH_STATE = "mobileReleaseAuthState";

    private final ServletContext _servletContext;
    private final HttpServletRequest _httpRequest;
    private final BeanProvider beanProvider;
    /**
     * Used only by getRedirect to register the pushed authorization context.
     */
    private final UnifiedAuthService authService;
    /**
     * Read by performUnifiedLogout; other methods fetch a ConfigManager again through
     * beanProvider.
     */
    private final ConfigManager configManager;
    /**
     * Verifies the unified-auth JWT in checkAuthentication only; the MFA endpoints build their own
     * consumer from the Azure settings and shadow this field.
     */
    private final JwtConsumer jwtConsumer;

    public MobileReleaseResource(@Context ServletContext _servletContext,
                                 @Context HttpServletRequest _httpRequest) {
        this._servletContext = _servletContext;
        this._httpRequest = _httpRequest;
        // BeanProvider resolves every service this resource uses from the servlet context.
        this.beanProvider = new BeanProvider(_servletContext);
        this.authService = beanProvider.getUnifiedAuthService();
        this.configManager = beanProvider.getConfigManager();
        // The required audience is the same string getRedirect sends as the client identifier in
        // ParServiceRequest, so tokens issued for other clients fail processToClaims.
        this.jwtConsumer = beanProvider.getJwtConsumer()
                .setExpectedAudience("internal-mobile-release").build();
    }

    /**
     * Chooses one credential source in a fixed order: nothing runs if mobile release is disabled;
     * then a pending OAuth code in the HTTP session wins; then authCookie; then password; and with
     * none of these it tries the existing session or SSO. A password that decodes to blank text
     * and a failed SSO attempt both fall through to the generic login-failed response at the end.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("api/{username}/log-in")
    @CacheControlHeaderFeature.CacheControlHeader("no-cache")
    public MobileReleaseAuthenticationResponse logIn(@PathParam("username") final String inputUsername,
                                                     @FormParam("password") final String passwordBase64,
                                                     @FormParam("authCookie") final String authCookie) {

        // Computed once; it becomes part of the session identity in the username-only branch and
        // appears in the log lines.
        String remoteIP = getRemoteIP();
        logger.debug("Performing Mobile Release login for: {} from {}. Has password: {}, Has authCookie: {}", inputUsername, remoteIP, StringUtils.isNotBlank(passwordBase64), StringUtils.isNotBlank(authCookie));

        final ConfigManager configManager = beanProvider.getConfigManager();
        // Read before the enable check so that even the disabled response tells the client whether
        // remember-me is on.
        final boolean rememberMeEnabled = configManager.getBoolean("mobile-release.remember-me");

        if (!configManager.getBoolean("mobile-release.enable")) {
            return MobileReleaseAuthenticationResponse.failed(getMessage("login-not-allowed"), rememberMeEnabled);
        }

        // The helper removes the OAuth code from the HTTP session as it reads it, so a code is
        // acted on by one request only and takes priority over any credentials sent in the form.
        final Optional<OAuth2AuthenticationResponse> oauth2AuthenticationResponse = getOAuth2AuthenticationResponse();
        if (oauth2AuthenticationResponse.isPresent()) {
            return beanProvider.getTransactionHelper().runInTransaction(() -> {
                final OAuth2AuthenticationResponse response = oauth2AuthenticationResponse.get();
                logger.debug("OAuth authentication response: {}", response);
                // A provider-side authentication failure and a known-but-unauthorized user get
                // different message keys.
                if (!response.isAuthenticated()) {
                    logger.warn("OAuth login authentication failed for user at {}", getRemoteIP());
                    return MobileReleaseAuthenticationResponse.failed(getMessage("google-login-failed"), rememberMeEnabled, true);
                }
                if (!response.isAuthorized()) {
                    logger.warn("OAuth login for unauthorized user {} at {}", response.getUsername(), getRemoteIP());
                    return MobileReleaseAuthenticationResponse.failed(getMessage("google-login-unknown-user"), rememberMeEnabled, true);
                }

                // The OAuth username is mapped through resolveUser, and the resolved name, not the
                // provider's, becomes the session user and cookie owner.
                final String username = beanProvider.getAuthenticationManager().resolveUser(response.getUsername());
                final User user = beanProvider.getUserManager().getUser(username);
                if (null != user) {
                    logger.debug("OAuth login successful for user {} at {}", response.getUsername(), getRemoteIP());
                    return getAuthenticatedSessionResponse(user, username, rememberMeEnabled);
                }
                logger.warn("OAuth login failed to load user {} at {}", response.getUsername(), getRemoteIP());
                return MobileReleaseAuthenticationResponse.failed(getMessage("google-login-unknown-user"), rememberMeEnabled, true);
            });
        } else if (StringUtils.isNotBlank(authCookie)) {
            // With remember-me off the cookie is ignored entirely and the failure carries no
            // message.
            if (rememberMeEnabled){
                return authenticateAuthCookie(authCookie, inputUsername, remoteIP);
            } else {
                return MobileReleaseAuthenticationResponse.failed(false);
            }
        } else if (StringUtils.isNotBlank(passwordBase64)) {
            // Empty or whitespace-only decoded text skips authentication and reaches the final
            // login-failed return.
            final String password = decodeBase64(passwordBase64);

            if (StringUtils.isNotBlank(password)) {
                return beanProvider.getTransactionHelper().runInTransaction(() -> {
                    // An unknown user is rejected before authenticateUser is ever called.
                    final String resolvedUsername = beanProvider.getAuthenticationManager().resolveUser(inputUsername);
                    final User user = beanProvider.getUserManager().getUser(resolvedUsername);
                    if (user != null) {
                        final UserAuthenticationResponse authResponse = beanProvider.getAuthenticationManager().authenticateUser(resolvedUsername, password);
                        if (authResponse.isValid()) {
                            // The session is opened under getRealUserName from the auth response,
                            // which may differ from the name typed in.
                            return getAuthenticatedSessionResponse(user, authResponse.getRealUserName(), rememberMeEnabled);
                        }
                        else if (AzureMFAUtils.isMfaRequired(authResponse)) {
                            // Records "/mobile/release" as the OAuth2 request origin in the HTTP
                            // session, then builds a Microsoft login URL from the region, tenant
                            // and app-id settings; authenticateMfaUser later verifies the
                            // resulting token against the same three settings.
                            _httpRequest.getSession().setAttribute("oAuth2RequestOrigin", "/mobile/release");
                            String mfaLoginUrl = AzureMFAUtils.generateLoginUrl(
                                    _httpRequest,
                                    OAuth2Flow.MICROSOFT_USERNAME_LOGIN,
                                    configManager.getString("auth.microsoft.region"),
                                    configManager.getString("azure-ad-tenant-id-user-sync"),
                                    configManager.getString("azure-ad-app-id-user-sync")
                            );
                            logger.debug("MFA required - will go through {} for MFA", mfaLoginUrl);
                            return MobileReleaseAuthenticationResponse.failedMfa("MFA", rememberMeEnabled, false, true, mfaLoginUrl);
                        }
                        else {
                            return MobileReleaseAuthenticationResponse.failed(authResponse.getError(), rememberMeEnabled);
                        }
                    }
                    return MobileReleaseAuthenticationResponse.failed(getMessage("login-failed"), rememberMeEnabled);
                });
            }
        } else {
            // Username-only path: the name is normalised twice (network form, then UserUtils) so
            // it matches how the session user was stored, and the session lookup is per remote IP.
            final String normalizedUsername = UserUtils.normaliseUsername(beanProvider.getUserManager().normaliseNetworkUsername(inputUsername));
            final ClientIdentity identity = ClientIdentity.create(normalizedUsername, "WEB_CLIENT", remoteIP);
            final ClientSession session = beanProvider.getClientManager().getClientSession(identity);
            // Plain equals here is case-sensitive, while getAndValidateSession compares ignoring
            // case.
            if (normalizedUsername.equals(session.getAuthenticatedUser())) {
                if (rememberMeEnabled) {
                    logger.debug("Have username only, existing session for this user, login allowed.");
                    // No new cookie is generated on this path; the response carries whatever is
                    // stored under client-auth-cookie-hash, or null when the user or attribute is
                    // missing.
                    String cookie = beanProvider.getTransactionHelper().runInTransaction(() -> {
                        User user = beanProvider.getUserManager().getUser(normalizedUsername);

                        if (user == null) {
                            return null;
                        }

                        return user.getAttributes().getString("client-auth-cookie-hash").orElse(null);
                    });

                    return MobileReleaseAuthenticationResponse.authenticated(normalizedUsername, cookie, rememberMeEnabled);
                } else {
                    logger.debug("Remember me disabled either on a server config level or in the front end UI by end user. Username only login for {} not allowed.", normalizedUsername);
                    // Without remember-me an existing session is torn down instead of reused, so
                    // re-entering with only a username needs fresh credentials next time.
                    getClientApiHelper().clearAuthentication(normalizedUsername, "WEB_CLIENT", remoteIP);
                    return MobileReleaseAuthenticationResponse.failed(getMessage("login-failed"), rememberMeEnabled);
                }
            } else {
                // SSO runs in a transaction because attemptSsoLogin is given the UserManager and
                // may read or create user data.
                final ClientAuthResponse result = beanProvider.getTransactionHelper().runInTransaction(() -> beanProvider.getClientManager().attemptSsoLogin(_httpRequest, beanProvider.getUserManager()));

                if (result.isSuccess()) {
                    // ssoLogin true is what later makes logOut return the SSO logout URL for this
                    // session.
                    authenticateSession(result.getRealName(), true);
                    return MobileReleaseAuthenticationResponse.authenticated(result.getRealName(), result.getAuthCookie(), rememberMeEnabled);
                }
            }
        }

        return MobileReleaseAuthenticationResponse.failed(getMessage("login-failed"), rememberMeEnabled);
    }

    /**
     * Lets the client ask, before login, whether remember-me is allowed; a missing setting reads
     * as false here, whereas logIn reads the same key without a default.
     */
    @GET
    @Path("api/remember-me")
    @Produces(MediaType.APPLICATION_JSON)
    public boolean rememberMeEnabled() {
        return beanProvider.getConfigManager().getBoolean("mobile-release.remember-me", false);
    }

    /**
     * Final leg of the unified-auth flow: it expects the JWT cookie set by the login app plus the
     * state query parameter. A missing value, state mismatch or blank subject restarts the flow
     * with a fresh redirect; an unknown user or any exception restarts it with the LOGIN prompt.
     * The JWT cookie is expired on every exit through the finally block.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("api/login")
    @CacheControlHeaderFeature.CacheControlHeader("no-cache")
    public MobileReleaseAuthenticationResponse checkAuthentication(@Context HttpServletRequest request,
                                                                   @Context HttpServletResponse response,
                                                                   @QueryParam("state") String state) {
        try {
            // getCookies returns null when the request carries no cookies, so an empty array
            // stands in for the stream.
            String jwtToken = Arrays.stream(Optional.ofNullable(request.getCookies()).orElse(new Cookie[0]))
                    .filter(c -> "papercut_jwt".equals(c.getName()))
                    .findFirst()
                    .map(Cookie::getValue)
                    .orElse(null);

            if (StringUtils.isBlank(jwtToken) || StringUtils.isBlank(state)) {
                logger.debug("Missing JWT token or state parameter. Initiating redirect. hasJwt: {}, hasState: {}",
                        isNotBlank(jwtToken), isNotBlank(state));
                return getRedirect(request);
            }

            // Validate the state parameter before processing the JWT token
            String sessionStateToken = (String) request.getSession(false).getAttribute(SESSION_ATTR_AUTH_STATE);
            // Removal happens before the comparison, so a state value is consumed whether or not
            // it matches and a replayed callback must start over.
            request.getSession(false).removeAttribute(SESSION_ATTR_AUTH_STATE); // One-time use

            // Calling equals on the client value also covers a session with no stored state: null
            // never equals, so it redirects.
            if (!state.equals(sessionStateToken)) {
                logger.debug("State mismatch in mobile release login. Client: {}, Session: {}", state, sessionStateToken);
                return getRedirect(request);
            }

            logger.debug("Attempting to verify JWT token with state: {}", state);
            // Checks signature, expiry and the "internal-mobile-release" audience; any failure
            // throws into the catch below, which redirects with LOGIN.
            JwtClaims claims = jwtConsumer.processToClaims(jwtToken);
            // The JWT subject is taken as the local username without resolveUser mapping.
            String usernameFromClaims = claims.getSubject();

            if (StringUtils.isBlank(usernameFromClaims)) {
                logger.debug("Username missing in JWT claims. Redirecting.");
                return getRedirect(request);
            }

            return beanProvider.getTransactionHelper().runInTransaction(() -> {
                User user = beanProvider.getUserManager().getUser(usernameFromClaims);
                if (user != null) {
                    return getAuthenticatedSessionResponse(user, usernameFromClaims, beanProvider.getConfigManager().getBoolean("mobile-release.remember-me"));
                } else {
                    logger.debug("JWT provided for non-existent user: {}", usernameFromClaims);
                    return getRedirect(request, AuthPrompt.LOGIN);
                }
            });
        } catch (Exception e) {
            // If the token is invalid, trigger the redirect.
            logger.debug("Invalid or expired JWT cookie: {}. Clearing cookie and forcing re-auth.", e.getMessage());
            return getRedirect(request, AuthPrompt.LOGIN);
        } finally {
            // Always clear the JWT cookie
            String contextPath = request.getRequestURI();
            // The cookie path is this request's URI, falling back to "/"; a browser only drops a
            // cookie whose path matches the one it was set with.
            String cookiePath = (contextPath != null && !contextPath.isEmpty()) ? contextPath : "/";
            Cookie cookie = new Cookie("papercut_jwt", "");
            cookie.setPath(cookiePath);
            cookie.setMaxAge(0);
            response.addCookie(cookie);
        }
    }

    /**
     * Redirect with no prompt hint; used when the flow simply has not started or the state did not
     * match.
     */
    private MobileReleaseAuthenticationResponse getRedirect(@NotNull HttpServletRequest request) {
        return getRedirect(request, null);
    }

    /**
     * Each call stores a new random state, replacing any earlier one, so only the most recent
     * redirect can complete in checkAuthentication. The state, client identifier and prompt are
     * registered as a pushed authorization request, and the client is sent to "/app" with the
     * returned request_uri. Any failure here turns into a plain failed response with remember-me
     * reported off.
     */
    private MobileReleaseAuthenticationResponse getRedirect(@NotNull HttpServletRequest request, AuthPrompt authPrompt) {
        try {
            String uuid = UUID.randomUUID().toString();

            request.getSession().setAttribute(SESSION_ATTR_AUTH_STATE, uuid);
            logger.debug("Initiating auth flow redirect. Generated local state: {}, Prompt: {}", uuid, authPrompt);

            ParServiceResponse resp = authService
                    .registerAuthContext(new ParServiceRequest(
                            "internal-mobile-release", uuid, authPrompt));

            String loginUrl = "/app?request_uri=" + resp.requestUri();
            logger.debug("Registered PAR context. Request URI: {}. Returning redirect to: {}", resp.requestUri(), loginUrl);
            return MobileReleaseAuthenticationResponse.redirectToUnifiedAuth(loginUrl);
        } catch (Exception e) {
            logger.error("Failed to push auth request for mobile-release. prompt: {}", authPrompt, e);
            return MobileReleaseAuthenticationResponse.failed("Internal Server Error", false);
        }
    }

    /**
     * Second half of the password-plus-MFA path: the client posts the ID token and nonce from the
     * Microsoft login. verifyJwt returns the preferred username, or null when there is none. The
     * catch blocks turn expiry, other invalid tokens, malformed claims and anything else into
     * distinct message keys; the two jose4j exceptions must precede the general catch.
     */
    @POST
    @Path("api/verify-jwt")
    public MobileReleaseAuthenticationResponse authenticateMfaUser(@FormParam("jwt") String jwt, @FormParam("nonce") String nonce) {
        final ConfigManager configManager = beanProvider.getConfigManager();
        final boolean rememberMeEnabled = configManager.getBoolean("mobile-release.remember-me");
        try {
            final JwtConsumer jwtConsumer = AzureMFAUtils.getJwtConsumer(
                    configManager.getString("auth.microsoft.region"),
                    configManager.getString("azure-ad-tenant-id-user-sync"),
                    configManager.getString("azure-ad-app-id-user-sync"),
                    beanProvider.getNetworkSettings());
            final String preferredUsername = AzureMFAUtils.verifyJwt(jwtConsumer, jwt, nonce);

            if (preferredUsername == null) {
                return MobileReleaseAuthenticationResponse.failed(getMessage("error-jwt-has-no-username"), rememberMeEnabled);
            }

            // Same resolve-then-load pattern as the password path; success opens the session and
            // rotates the auth cookie.
            return beanProvider.getTransactionHelper().runInTransaction(() -> {
                String resolvedUsername = beanProvider.getAuthenticationManager().resolveUser(preferredUsername);
                User user = beanProvider.getUserManager().getUser(resolvedUsername);

                if (user == null) {
                    return MobileReleaseAuthenticationResponse.failed(getMessage("error-user-not-found"), rememberMeEnabled);
                }

                return getAuthenticatedSessionResponse(user, resolvedUsername, rememberMeEnabled);
            });
        } catch (InvalidJwtException e) {
            if (e.hasExpired()) {
                logger.debug("ID token has expired user needs to reauthenticate");
                return MobileReleaseAuthenticationResponse.failed(getMessage("error-token-expired"), rememberMeEnabled);
            }
            logger.debug("Invalid user ID token received", e);
            return MobileReleaseAuthenticationResponse.failed(getMessage("error-invalid-token"), rememberMeEnabled);
        } catch (MalformedClaimException e) {
            logger.debug("Details from ID token invalid", e);
            return MobileReleaseAuthenticationResponse.failed(getMessage("error-malformed-token"), rememberMeEnabled);
        } catch (Exception e) {
            logger.debug("could not validate token", e);
            return MobileReleaseAuthenticationResponse.failed(getMessage("error-general"), rememberMeEnabled);
        }
    }

    /**
     * Verifies an MFA token in the same way as authenticateMfaUser, but for a client that wants a
     * Hashtable reply. On success it issues and stores an auth cookie without authenticating any
     * web-client session here. The success reply also carries the enable and remember-me settings.
     */
    @POST
    @Path("api/client/verify-jwt")
    public Hashtable<String, Object> authenticateMfaClient(@FormParam("jwt") String jwt, @FormParam("nonce") String nonce) {
        final ConfigManager configManager = beanProvider.getConfigManager();
        final boolean rememberMeEnabled = configManager.getBoolean("mobile-release.remember-me");
        getRemoteIP();
        try {
            final JwtConsumer jwtConsumer = AzureMFAUtils.getJwtConsumer(
                    configManager.getString("auth.microsoft.region"),
                    configManager.getString("azure-ad-tenant-id-user-sync"),
                    configManager.getString("azure-ad-app-id-user-sync"),
                    beanProvider.getNetworkSettings());
            final String preferredUsername = AzureMFAUtils.verifyJwt(jwtConsumer, jwt, nonce);

            if (preferredUsername == null) {
                // A literal text rather than a localized message key, and unlike the other
                // failures it omits the remember-me flag.
                return ClientAuthResponse.newFail("User not found").saveToHashtable();
            }

            return beanProvider.getTransactionHelper().runInTransaction(() -> {
                String resolvedUsername = beanProvider.getAuthenticationManager().resolveUser(preferredUsername);
                User user = beanProvider.getUserManager().getUser(resolvedUsername);

                if (user == null) {
                    return ClientAuthResponse.newFail(getMessage("error-user-not-found"), rememberMeEnabled).saveToHashtable();
                }

                ClientManager.ClientAuthCookie cac = beanProvider.getClientManager().generateAuthCookie(resolvedUsername);
                String authCookie = cac.getCookie();
                // Overwriting the stored hash means any cookie issued earlier no longer matches in
                // authenticateAuthCookie.
                user.getAttributes().setString("client-auth-cookie-hash", cac.getHashedCookie());
                logger.debug("Auth cookie generated, user {} now has a hashed cookie", preferredUsername);
                return ClientAuthResponse.newSuccess(resolvedUsername, authCookie, configManager.getBoolean("mobile-release.enable"), configManager.getBoolean("mobile-release.remember-me")).saveToHashtable();
            });
        } catch (InvalidJwtException e) {
            if (e.hasExpired()) {
                logger.debug("ID token has expired user needs to reauthenticate");
                return ClientAuthResponse.newFail(getMessage("error-token-expired"), rememberMeEnabled).saveToHashtable();
            }
            logger.debug("Invalid user ID token received", e);
            return ClientAuthResponse.newFail(getMessage("error-invalid-token"), rememberMeEnabled).saveToHashtable();
        } catch (MalformedClaimException e) {
            logger.debug("Details from ID token invalid", e);
            return ClientAuthResponse.newFail(getMessage("error-malformed-token"), rememberMeEnabled).saveToHashtable();
        } catch (Exception e) {
            logger.debug("could not validate token", e);
            return ClientAuthResponse.newFail(getMessage("error-general"), rememberMeEnabled).saveToHashtable();
        }
    }

    /**
     * The cookie must split into exactly two parts on ':', with the first part taken as the
     * username. For example "alice:abc123" gives ["alice", "abc123"], while "alice", "a:b:c" and
     * "alice:" (split drops the trailing empty part) are rejected. The path username is only
     * logged; the session is opened for the cookie's user.
     */
    private MobileReleaseAuthenticationResponse authenticateAuthCookie(final String authCookie, final String inputUsername, final String remoteIP) {
        final String[] cookieUsernameAndHash = trimToEmpty(authCookie).split(":");

        if (cookieUsernameAndHash.length != 2) {
            logger.debug("Invalid auth cookie used when authenticating to mobile release");
            return MobileReleaseAuthenticationResponse.failed(null, true);
        }

        return beanProvider.getTransactionHelper().runInTransaction(() -> {
            final String usernameFromCookie = cookieUsernameAndHash[0];
            final User user = beanProvider.getUserManager().getUser(usernameFromCookie);
            if (user != null) {
                String storedHash = user.getAttributes().getString("client-auth-cookie-hash").orElse("");
                // The hash is calculated over the full cookie string as received, not over the
                // split parts, and must equal the hash stored when the cookie was issued.
                String calculatedHash = beanProvider.getClientManager().calculateAuthCookieHash(authCookie);
                if (storedHash.equals(calculatedHash)) {
                    authenticateSession(user.getUserName(), false);
                    // A matching cookie is returned unchanged rather than rotated.
                    return MobileReleaseAuthenticationResponse.authenticated(user.getUserName(), authCookie, true);
                }

            }
            logger.info("User client tried authenticating with invalid authentication cookie. User: {}, IP:{}", inputUsername, remoteIP);
            return MobileReleaseAuthenticationResponse.failed(true);
        });
    }

    @Nullable
    private String decodeBase64(String input) {
        // Decodes bytes as UTF-8 on both sides; for example "cGFzcw==" yields "pass".
        return new String(Base64.decodeBase64(input.getBytes(Charsets.UTF_8)), Charsets.UTF_8);
    }

    /**
     * Order matters: the session is authenticated first, then a new cookie is generated for the
     * same name and its hash stored on the user, replacing the previous one. Every caller runs
     * this inside runInTransaction, so the attribute write belongs to that transaction.
     */
    private MobileReleaseAuthenticationResponse getAuthenticatedSessionResponse(User user, String name, boolean rememberMeEnabled) {
        authenticateSession(name, false);
        ClientManager.ClientAuthCookie cac = beanProvider.getClientManager().generateAuthCookie(name);
        user.getAttributes().setString("client-auth-cookie-hash", cac.getHashedCookie());
        return MobileReleaseAuthenticationResponse.authenticated(name, cac.getCookie(), rememberMeEnabled);
    }

    private Optional<OAuth2AuthenticationResponse> getOAuth2AuthenticationResponse() {
        // getSession() creates a session if none exists; the code is removed immediately so a
        // retry cannot reuse it.
        final String authCode = (String)_httpRequest.getSession().getAttribute("oAuth2Code");
        _httpRequest.getSession().removeAttribute("oAuth2Code");

        if (null != authCode) {
            // OAuth2 requires the redirect URI sent with the code exchange to match the one used
            // when the code was issued; it is rebuilt from this request's URL.
            final String url = beanProvider.getGoogleLoginConfig().createRedirectUri(_httpRequest.getRequestURL().toString());
            final AuthenticationManager authenticationManager = beanProvider.getAuthenticationManager();
            return Optional.of(authenticationManager.authenticateOAuth2UserAuthCode(url, authCode, OAuth2Flow.GOOGLE_LOGIN_MOBILE_RELEASE));
        }

        return Optional.empty();
    }

    /**
     * Serialized as the log-out reply; logoutUrl stays null unless the session came from SSO and a
     * logout URL is configured.
     */
    private static class LogoutResp {
        public String logoutUrl;
    }

    /**
     * Validates the session before doing anything else, so another user's name yields 403 and
     * nothing is cleared. Then it decides on the SSO logout URL, ends the unified-auth state and
     * finally clears the web-client authentication for this IP.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("api/log-out")
    @CacheControlHeaderFeature.CacheControlHeader("no-cache")
    public LogoutResp logOut(@Context HttpServletRequest request,
                             @Context HttpServletResponse response,
                             @QueryParam("username") String username) {
        // Retrieve and validate active session
        ClientSession session = getAndValidateSession(username);

        String logoutUrl = beanProvider.getConfigManager().getString("auth.web-login.sso-logout-url");

        LogoutResp resp = new LogoutResp();
        if (session.isSsoLogin() && logoutUrl != null) {
            resp.logoutUrl = logoutUrl;
        }

        // Log out of the PAR flow by invalidating the JWT cookie and Tapestry session
        performUnifiedLogout(request, response);

        // Clear authentication in the client manager
        getClientApiHelper().clearAuthentication(username, "WEB_CLIENT", getRemoteIP());

        return resp;
    }

    /**
     * Does nothing when unified auth is off or no HTTP session exists; getSession(false) avoids
     * creating one just to destroy it. The three steps sit in separate try blocks so a failure in
     * one does not stop the others. Invalidation comes last because the engine is read from the
     * session first, and an invalidated session throws on getAttribute.
     */
    private void performUnifiedLogout(HttpServletRequest request, HttpServletResponse response) {
        if (!configManager.getBoolean("auth.unified.enabled")) {
            return;
        }

        final HttpSession session = request.getSession(false);
        if (session == null) {
            logger.debug("No active HTTP session found for logout.");
            return;
        }

        logger.debug("Terminating Unified Authentication session.");

        // 1. Log out the Tapestry Visit object
        try {
            IEngine engine = (IEngine) session.getAttribute(SESSION_ATTR_TAPESTRY_ENGINE);
            if (engine != null && engine.getVisit() != null) {
                Visit visit = (Visit) engine.getVisit();
                visit.logout();
                logger.debug("Tapestry visit object logged out.");
            }
        } catch (Exception e) {
            logger.warn("Error logging out Tapestry visit: {}", e.getMessage());
        }

        // 2. Clear the JWT cookie
        try {
            // Cleared with path "/", unlike checkAuthentication, which uses the request URI.
            Cookie jwtCookie = new Cookie("papercut_jwt", null);
            jwtCookie.setPath("/");
            jwtCookie.setMaxAge(0);
            response.addCookie(jwtCookie);
            logger.debug("JWT cookie cleared.");
        } catch (Exception e) {
            logger.warn("Error clearing JWT cookie: {}", e.getMessage());
        }

        // 3. Invalidate the HTTP session
        try {
            session.invalidate();
            logger.debug("HttpSession invalidated.");
        } catch (Exception e) {
            logger.warn("Error invalidating HTTP session: {}", e.getMessage());
        }
    }

    /**
     * Full list of printers the user may release to, sorted by printer name.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("api/all-printers")
    @CacheControlHeaderFeature.CacheControlHeader("no-cache")
    public Collection<PrinterViewModel> getAllPrinters(@QueryParam("username") final String username) {
        getAndValidateSession(username);

        final PrinterManager printerManager = beanProvider.getPrinterManager();
        final UserManager userManager = beanProvider.getUserManager();

        return beanProvider.getTransactionHelper().runInTransaction(() -> getPrinters(username, printerManager, userManager));
    }

    /**
     * Pipeline: enabled non-template printers are kept if the user's groups can use them and their
     * release mode is STANDARD. Redirect targets of eligible virtual queues are added, virtual
     * queues are dropped, and access is checked again because the added targets skipped the first
     * filter. For example, virtual queue V with targets {7, 9}, where 7 is already listed, adds
     * only 9; V itself is then removed. An unknown user gets an empty list.
     */
    private Collection<PrinterViewModel> getPrinters(final String username, final PrinterManager printerManager, final UserManager userManager) {
        User user = userManager.getUser(username);
        if (user == null) {
            logger.info("User '{}' not found", username);
            return Collections.emptyList();
        }
        List<Group> groups = user.getGroups();

        PrinterFilter f = new PrinterFilter();
        f.setIncludeTemplate(false);
        f.setDisabled(false);

        // Copied into a fresh ArrayList so keepOnlyUserAccessibleQueues can remove from it.
        final Collection<Printer> filteredPrinters = new ArrayList<>(removeVirtualQueues(addVirtualQueueRedirectPrinters(filterNonAccessiblePrinters(printerManager.findPrinters(f, null, false, -1, -1), groups))));

        keepOnlyUserAccessibleQueues(groups, filteredPrinters);

        // Sorting is needed because addVirtualQueueRedirectPrinters returns HashMap values in no
        // defined order.
        final Ordering<Printer> printerNameOrdering = Ordering.natural().onResultOf(printer -> printer.getPrinterName());

        return PrinterViewModel.fromCollection(printerNameOrdering.sortedCopy(filteredPrinters));
    }

    /**
     * Returns a map with "popularPrinters" and "recentPrinters". Groups are loaded in their own
     * transaction so both lists use the same set; a missing user yields an empty group list.
     * Recent printers come straight from the release station manager outside any transaction.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("api/recent-popular-printers")
    @CacheControlHeaderFeature.CacheControlHeader("no-cache")
    public Map<String, Object> getRecentAndPopularPrinters(@QueryParam("username") final String username) {
        getAndValidateSession(username);

        UserManager userManager = beanProvider.getUserManager();
        ReleaseStationManager releaseStationManager = beanProvider.getReleaseStationManager();
        PrinterManager printerManager = beanProvider.getPrinterManager();

        List<Group> groups = beanProvider.getTransactionHelper().runInTransaction(() -> {
            return Optional.ofNullable(userManager.getUser(username)).map(User::getGroups).orElse(Collections.emptyList());
        });

        Collection<PrinterViewModel> filteredPopularPrinters = beanProvider.getTransactionHelper().runInTransaction(() -> {
            PrinterFilter filterCandidates = new PrinterFilter();

            filterCandidates.setIncludeTemplate(false);
            filterCandidates.setDisabled(false);
            // Only printers used within the last 30 days are candidates.
            filterCandidates.setMinLastUsageDate(DateTimeUtils.addDays(new Date(), -30));

            // Over-fetches because the hold/release and access filters below remove candidates;
            // with the default limit of 3, up to 30 are read.
            int candidateLimit = 10 * getPopularPrintersLimit();

            Collection<Printer> candidates = beanProvider.getPrinterManager().findByType(DeviceType.anyPhysicalPrinter(), filterCandidates, "totalPages", true, 0, candidateLimit);

            keepOnlyHoldReleaseQueues(candidates);
            keepOnlyUserAccessibleQueues(groups, candidates);

            // Ranking happens after filtering, and only the first getPopularPrintersLimit()
            // entries are returned.
            Collection<Printer> popularPrinters = printerManager.orderByPopularity(candidates);

            return PrinterViewModel.fromCollection(Lists.newArrayList(Iterables.limit(popularPrinters, getPopularPrintersLimit())));
        });

        final Collection<PrinterViewModel> recentPrinters = releaseStationManager.getRecentlyReleasedFromPrinters(username, getRecentPrintersLimit());

        final Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
        result.put("popularPrinters", filteredPopularPrinters);
        result.put("recentPrinters", recentPrinters);

        return result;
    }

    /**
     * Mutates the given collection in place, so callers pass a modifiable one.
     */
    private void keepOnlyUserAccessibleQueues(final List<Group> usersGroups, final Collection<Printer> candidates) {
        // Only keep printers the user can access
        candidates.removeIf(candidate -> !candidate.isAvailableToGroups(usersGroups));
    }

    /**
     * Keeps a candidate if its own release mode is STANDARD or it is a redirect target of an
     * enabled STANDARD virtual queue. For example, with V1 (STANDARD, targets {5, 6}) and V2
     * (another mode, targets {8}), candidate 8 in a non-STANDARD mode is removed while 5 is kept.
     * It queries all enabled virtual queues on every call.
     */
    private void keepOnlyHoldReleaseQueues(final Collection<Printer> candidates) {
        // Find enabled virtual queues
        PrinterFilter filterVirtualQueues = new PrinterFilter();
        filterVirtualQueues.setDisabled(false);

        Collection<Printer> virtualQueues = beanProvider.getPrinterManager().findVirtualPrinters(filterVirtualQueues, null, false, 0, -1);
        // Find printer IDs which are redirect target queues of any enabled Hold/release virtual queue
        Set<Long> targetQueueIds = new HashSet<>();
        virtualQueues.stream().filter(virtualQueue -> virtualQueue.getReleaseStationMode() == ReleaseMode.STANDARD).forEach(virtualQueue -> targetQueueIds.addAll(new ArrayList<>(virtualQueue.getCompatibleRedirectQueueIds())));
        // Keep printers that are Hold/release queues themselves or redirect targets of one
        candidates.removeIf(candidate -> candidate.getReleaseStationMode() != ReleaseMode.STANDARD && !targetQueueIds.contains(candidate.getId()));
    }

    /**
     * printerName is a display name, such as the one getLookUpPrinter returns. It is split into
     * server and printer names, and a malformed value, an unknown printer, a virtual printer or a
     * disabled printer all give 404. Held events are fetched before the transaction; the view
     * models are built inside it, formatted for the request locale.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("api/held-jobs")
    @CacheControlHeaderFeature.CacheControlHeader("no-cache")
    public Collection<HeldJobViewModel> getHeldJobs(@QueryParam("username") final String username, @QueryParam("printerName") final String printerName) {
        getAndValidateSession(username);

        String[] serverAndPrinterName;
        try {
            serverAndPrinterName = Printer.getServerAndPrinterNameFromDisplayName(printerName);
        } catch (IllegalArgumentException e) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        Printer p = beanProvider.getPrinterManager().findPrinter(serverAndPrinterName[0], serverAndPrinterName[1]);
        if (p != null && !p.isVirtual() && !p.isCurrentlyDisabled()) {
            logger.debug("Getting held jobs that can be released on Printer: {}", p.getDisplayName());
            Collection<HeldPrintEvent> printEvents = beanProvider.getReleaseStationManager().getHeldPrintEventsForPhysicalPrinter(username, p.getId(), true);
            return beanProvider.getTransactionHelper().runInTransaction(() -> {
                Locale userLocale = getUserLocale();
                return printEvents
                        .stream()
                        .map(event -> new HeldJobViewModel(event,
                                event.getChargedTo() == PersonalOrSharedEnum.SHARED && event.getSharedAccountId() != null ? beanProvider.getAccountManager()
                                        .getAccountById(event.getSharedAccountId()) : null,
                                beanProvider.getCreditUtilities().formatBalance(event.getCost(), userLocale),
                                Formatter.formatStandardTime(event.getEventTime(), userLocale),
                                Formatter.formatBooleanYesNo(event.isGrayScale(), userLocale)))
                        .collect(Collectors.toList());
            });
        }
        throw new WebApplicationException(Response.Status.NOT_FOUND);
    }

    /**
     * Always answers 200 with statusMessage and numJobsReleased; errors are reported in the body
     * rather than by HTTP status.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("api/held-jobs/release")
    @CacheControlHeaderFeature.CacheControlHeader("no-cache")
    public Response releaseHeldJobs(@QueryParam("username") final String username, @FormParam("printerName") final String printerName, @FormParam("jobIds[]") final List<String> jobIds) {
        getAndValidateSession(username);

        Map<String, Object> response = Maps.newHashMap();
        final ReleaseStationManager manager = beanProvider.getReleaseStationManager();

        // Every job is released to the one named printer, passed as a single-entry target list.
        List<String> targetQueue = new ArrayList<>();
        targetQueue.add(printerName);

        logger.debug("Releasing jobs on printer: {}", printerName);

        // the user's held jobs: their own and those they release on behalf of others
        Set<String> heldJobIds = manager.getHeldPrintEvents(false, username, null, null, null, false, null, false, false)
                .stream().map(HeldPrintEvent::getEventID).collect(Collectors.toSet());
        // One disallowed job aborts the whole request before anything is released. The check
        // applies only to ids that resolve to an event, and rejects it if the event cannot be
        // released or is not among this user's held jobs.
        for (String jobId : jobIds) {
            HeldPrintEvent event = manager.getHeldPrintEvent(jobId, false);
            if (event != null && (!event.isCanRelease() || !heldJobIds.contains(jobId))) {
                logger.debug("This user does not have permission to release job:{}", event);
                response.put("statusMessage", "DoesNotHavePermission");
                response.put("numJobsReleased", 0);
                return Response.ok(response).build();
            }
        }

        // When set, release is blocked while the printer reports an error, which surfaces as the
        // QueueInError branch below.
        final boolean blockReleaseOnPrinterError = beanProvider.getConfigManager().getBoolean("release-station.block-web-release-on-printer-error");

        ReleaseResponse rResponse = manager.releaseHeldPrintEvents(jobIds, null, targetQueue, true, blockReleaseOnPrinterError);
        if (rResponse.getErrorType() != null) {
            if (rResponse.getErrorType().equals(ReleaseResponse.ErrorType.QueueInError)) {
                // Printer faults become specific message keys; any other error type is put in the
                // reply as the enum value itself.
                response.put("statusMessage", getMessageAccordingToErrorCode(rResponse.getErrorInfo().getPrinterStatus()));
            } else {
                response.put("statusMessage", rResponse.getErrorType());
            }
            response.put("numJobsReleased", rResponse.getJobsReleased());
        } else {
            response.put("statusMessage", "success");
            response.put("numJobsReleased", rResponse.getJobsReleased());
            // The mobile release counter grows only when no error type was returned.
            beanProvider.getReleaseStationStatsCollector().incrementMobileReleaseCounter( rResponse.getJobsReleased() );
        }
        return Response.ok(response).build();
    }

    /**
     * Maps a printer status to a message key, for example NO_TONER to "QueueInError.NO_TONER";
     * every status not listed becomes "QueueInError.OTHER".
     */
    private String getMessageAccordingToErrorCode (JobReleasePrinterStatus errorCode) {
        switch (errorCode) {
            case PAPER_JAM:
                return "QueueInError.PAPER_JAM";
            case PAPER_OUT:
                return "QueueInError.PAPER_OUT";
            case OUTPUT_BIN_FULL:
                return "QueueInError.OUTPUT_BIN_FULL";
            case NO_TONER:
                return "QueueInError.NO_TONER";
            case DOOR_OPEN:
                return "QueueInError.DOOR_OPEN";
            default:
                return "QueueInError.OTHER";
        }
    }

    /**
     * Cancels only ids found among the user's held jobs and silently skips the rest. Being void,
     * it answers 204 with no body and does not report how many were cancelled.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("api/held-jobs/cancel")
    @CacheControlHeaderFeature.CacheControlHeader("no-cache")
    public void cancelHeldJobs(@QueryParam("username") String username, @FormParam("jobIds[]") final List<String> jobIds) {
        final ReleaseStationManager manager = beanProvider.getReleaseStationManager();
        getAndValidateSession(username);

        logger.debug("Cancelling held jobs: {}", jobIds);
        // only the user's held jobs: their own and those they release on behalf of others
        Set<String> heldJobIds = manager.getHeldPrintEvents(false, username, null, null, null, false, null, false, false)
                .stream().map(HeldPrintEvent::getEventID).collect(Collectors.toSet());
        jobIds.stream().filter(heldJobIds::contains).forEach(manager::cancelHeldPrintEvent);
    }

    /**
     * Resolves a lookup term to a printer display name that getHeldJobs accepts; unknown, virtual
     * or disabled printers give 404.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("api/look-up-printer")
    @CacheControlHeaderFeature.CacheControlHeader("no-cache")
    public String getLookUpPrinter(@QueryParam("username") String username, @QueryParam("searchTerm") final String searchTerm) {
        getAndValidateSession(username);

        Printer printer = beanProvider.getPrinterManager().getPrinterByLookupTerm(searchTerm);
        if (printer == null) {
            logger.debug("Cannot find printer with this search term: {}", searchTerm);
        }
        if (printer != null && !printer.isVirtual() && !printer.isCurrentlyDisabled()) {
            return printer.getDisplayName();
        }
        throw new WebApplicationException(Response.Status.NOT_FOUND);
    }

    /**
     * Returns true when any pending action for this web-client identity is PrintJobs,
     * DialogRequest or UserMessages, telling the page to redirect. Other action names are ignored;
     * for example ["PrintJobs", "X"] gives true and ["X"] gives false.
     */
    @GET
    @Path("api/redirect-on-action")
    @Produces(MediaType.APPLICATION_JSON)
    @CacheControlHeaderFeature.CacheControlHeader("no-cache")
    public Response redirectOnPendingAction(@QueryParam("username") String username) {
        getAndValidateSession(username);
        final Vector<String> rpcResult = getClientApiHelper().getPendingActions(username, "WEB_CLIENT", getRemoteIP(),
                90, 0);
        final List<String> actions = new ArrayList<>(rpcResult.size());
        actions.addAll(
                rpcResult.stream().filter(action -> action.equals(ClientAction.PrintJobs.name()) || action.equals(ClientAction.DialogRequest.name()) || action.equals(ClientAction.UserMessages.name())).toList()
        );
        return Response.ok(!actions.isEmpty()).build();
    }


    /**
     * Keeps printers the groups can use and whose release mode is STANDARD; both conditions must
     * hold.
     */
    private Collection<Printer> filterNonAccessiblePrinters(Collection<Printer> printerList, final Collection<Group> groups) {
        return printerList.stream()
                .filter(printer -> printer.isAvailableToGroups(groups) && printer.getReleaseStationMode() == ReleaseMode.STANDARD)
                .collect(Collectors.toList());
    }

    private Collection<Printer> removeVirtualQueues(Collection<Printer> printerList) {
        return printerList.stream()
                .filter(printer -> !printer.isVirtual())
                .collect(Collectors.toList());

    }

    /**
     * Adds the redirect targets of top-level STANDARD virtual queues that are not already present,
     * fetching them by id in one call per queue. Guava's uniqueIndex throws on duplicate ids and
     * returns an immutable map, hence the copy into a HashMap that can be added to. The result is
     * the map's values in unspecified order.
     */
    private Collection<Printer> addVirtualQueueRedirectPrinters(Iterable<Printer> printerList) {
        // Index printers by ID
        Map<Long, Printer> printerMap = Maps.newHashMap(Maps.uniqueIndex(printerList, printer -> printer.getId()));

        for (Printer redirectCandidate : printerList) {
            final boolean eligible = redirectCandidate.isVirtual()
                    && redirectCandidate.getParentPrinter() == null
                    && redirectCandidate.getReleaseStationMode() == ReleaseMode.STANDARD;
            if (eligible) {
                Collection<Long> printerIds = redirectCandidate.getCompatibleRedirectQueueIds();
                // Skip printers already in the map
                printerIds = Collections2.filter(printerIds, (printerId) -> !printerMap.containsKey(printerId));
                List<Printer> printersToAdd = beanProvider.getPrinterManager().getPrintersByIds(Lists.newArrayList(printerIds));
                for (Printer printerToAdd : printersToAdd) {
                    printerMap.put(printerToAdd.getId(), printerToAdd);
                }
            }
        }
        return printerMap.values();
    }

    /**
     * Sets 401 on the given response without writing a body.
     */
    protected static void unauthorized(HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }

    /**
     * The session identity includes the caller's remote IP, so a session opened from one address
     * does not validate from another. The user name is compared ignoring case, and a missing or
     * mismatched session throws 403.
     */
    private ClientSession getAndValidateSession(String username) {
        // Retrieve and validate active session
        ClientIdentity identity = ClientIdentity.create(username, "WEB_CLIENT", getRemoteIP());
        ClientSession session = beanProvider.getClientManager().getClientSession(identity);
        if (session == null || !username.equalsIgnoreCase(session.getAuthenticatedUser())) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        return session;
    }

    private int getRecentPrintersLimit() {
        // Default of 4 when the setting is absent.
        return beanProvider.getConfigManager().getInteger("mobile-release.max-recent-printers", 4);
    }

    private int getPopularPrintersLimit() {
        // Default of 3; also scales the candidate count in getRecentAndPopularPrinters.
        return beanProvider.getConfigManager().getInteger("mobile-release.max-popular-printers", 3);
    }

    protected String getMessage(String key) {
        // The cast passes a null varargs array, meaning no arguments, rather than an array holding
        // one null.
        return format(key, (String[]) null);
    }

    protected String format(String key, @Nullable String... args) {
        // Keys are prefixed with the class name, so "login-failed" is looked up as
        // "MobileReleaseResource.login-failed" in the request locale.
        return Messages.getString(MobileReleaseResource.class, getUserLocale(), "MobileReleaseResource." + key, args);
    }

    protected Locale getUserLocale() {
        // The servlet request locale comes from the Accept-Language header, or the server default
        // when the header is absent.
        return _httpRequest.getLocale();
    }

    protected WebApplicationContext getContext() {
        return WebApplicationContextUtils.getWebApplicationContext(_servletContext);
    }

    private ClientApiHelper getClientApiHelper() {
        // Looked up from the Spring context on each call rather than held in a field.
        return getContext().getBean(ClientApiHelper.class);
    }

    /**
     * Opens or refreshes the web-client session for this username and the current remote IP, which
     * later requests must share to pass getAndValidateSession.
     */
    private void authenticateSession(String username, boolean ssoLogin) {
        ClientIdentity ident = ClientIdentity.create(username, "WEB_CLIENT", getRemoteIP());
        ClientSession session = beanProvider.getClientManager().getClientSession(ident);
        session.setSsoLogin(ssoLogin);
        int ttlMins = beanProvider.getConfigManager().getInteger("web-client.config.auth.ttl-default-mins");

        // The mobile release timeout overrides the web-client default only when it is set.
        ttlMins = beanProvider.getConfigManager().getIntegerWithDefault(
                "mobile-release.session-timeout-mins", ttlMins);
        // Widened to long before multiplying; for example 30 minutes becomes 1,800,000 ms.
        long ttlMillis = (long) ttlMins * 60 * 1000;
        session.setAuthenticatedUser(username, ttlMillis, false);
    }

    private String getRemoteIP() {
        return WebUtils.getRemoteIP(_httpRequest, beanProvider.getConfigManager());
    }
}
