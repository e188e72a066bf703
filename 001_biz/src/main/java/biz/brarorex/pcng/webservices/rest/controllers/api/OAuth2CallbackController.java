/*
 * Receives an OAuth2 provider's redirect by GET or by POST, checks the returned state, and sends
 * the browser on according to the flow encoded in that state. Both mappings feed handleResponse,
 * and GET passes an empty ID token. An error parameter sends the user to the cancel page.
 * Otherwise, for most flows, the state must equal the one in the HTTP session, or be found in the
 * Azure MFA cache when the session holds none. Each flow then stores the code or ID token in
 * session attributes and redirects. The two username-client flows also check the ID token against
 * a ClientSession's nonce and state before marking the user authenticated.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.service.ClientIdentity;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.impl.ClientSession;
import biz.brarorex.pcng.service.network.NetworkSettings;
import biz.brarorex.pcng.service.oauth2.OAuth2Flow;
import biz.brarorex.pcng.service.oauth2.OAuth2StateToken;
import biz.brarorex.pcng.web.util.AzureMFARecentAuthentications;
import biz.brarorex.pcng.web.util.AzureMFAUtils;

import com.papercut.server.tapestry.TapestryWebUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller capable of handling an OAuth2 callback from a variety of OAuth2 login sources
 */
@RestController
public class OAuth2CallbackController {
	private static final Logger logger = LoggerFactory.getLogger( OAuth2CallbackController.class );

	/**
	 * Shared by the GET and POST mappings, so a provider may return to one URL with either method.
	 */
	public static final String PATH = "/oauth2callback";

	/**
	 * Session attribute keys. The state and nonce keys are both read and written in this class, so
	 * code that prepares the session before the provider redirect must use the same names.
	 */
	public static final String OAUTH2_CODE_SESSION_ATTR_NAME = "oAuth2Code";

	public static final String OAUTH2_ID_TOKEN_ATTR_NAME = "oAuth2IDToken";

    public static final String OAUTH2_STATE_ATTR_NAME = "oAuth2StateToken";

    public static final String OAUTH2_NONCE_ATTR_NAME = "oAuth2Nonce";

	public static final String OAUTH2_REQUEST_ORIGIN = "oAuth2RequestOrigin";

	public static final String OAUTH2_USERNAME_ATTR_NAME = "oAuth2Username";

	/**
	 * Listener name passed to getDirectLinkFor on success; the cancel and MFA-failed names are
	 * written inline as literals.
	 */
	private static final String OAUTH2_LOGIN_SUCCESS = "oAuth2LoginSuccess";

	@Autowired private ClientManager clientManager;
	@Autowired private ConfigManager configManager;
	@Autowired private NetworkSettings networkSettings;

	/**
	 * GET callbacks carry no id_token, so flows that store the ID token receive an empty string
	 * here.
	 */
	@GetMapping(PATH)
	public void handleResponseGet(@RequestParam(name = "code", defaultValue = "") String code,
								  @RequestParam(name = "error", defaultValue = "") String error,
								  @RequestParam(name = "state") String stateCode,
								  HttpServletRequest request,
								  HttpServletResponse response,
								  HttpSession session) {
		handleResponse(code, error, stateCode, "", request, response, session);
	}

	/**
	 * Unlike code and error, the state parameter has no default, so Spring rejects a callback
	 * without it before handleResponse runs.
	 */
	@PostMapping(PATH)
	public void handleResponsePost(@RequestParam(name = "code", defaultValue = "") String code,
								   @RequestParam(name = "error", defaultValue = "") String error,
								   @RequestParam(name = "state") String stateCode,
								   @RequestParam(name = "id_token", defaultValue = "") String id_token,
								   HttpServletRequest request,
								   HttpServletResponse response,
								   HttpSession session) {

		handleResponse(code, error, stateCode, id_token, request, response, session);

	}
	/**
	 * Not mapped itself. The order is fixed: provider error, then state-to-flow decoding, then
	 * state validation, then cache cleanup, then the null-flow check, then per-flow handling.
	 */
	public void handleResponse(String code,
							   final String error,
							   String stateCode,
							   String id_token,
							   final HttpServletRequest request,
							   HttpServletResponse response,
							   HttpSession session) {

		try {
			// Set only when the session-state check falls back to the cache;
			// MICROSOFT_USERNAME_LOGIN later uses it to recover the origin and nonce.
			AzureMFARecentAuthentications recentAuthEntry = null;

			// Any error parameter ends handling before the state is checked.
			if (StringUtils.isNotEmpty(error)) {
				// Both branches redirect to the same cancel page and differ only in log level.
				if (error.equals("consent_required")) {
					//This isn't an error trying to login to the server.. the user has simply opted to cancel the consent login flow.
					logger.debug("User canceled the login consent: {}", error);
					response.sendRedirect(TapestryWebUtils.getDirectLinkFor("Home", "oAuth2LoginCancel"));
				} else {
					// Any other provider error ends the login attempt; log it and return the user to the login page.
					logger.error("Error on OAuth2 flow for login state: {}", error);
					response.sendRedirect(TapestryWebUtils.getDirectLinkFor("Home", "oAuth2LoginCancel"));
				}
				return;
			}

			OAuth2Flow flow;

			// If getFlow returns the state unchanged, the state carries no separate flow code, and
			// the request is refused with 403.
			String flowCode = OAuth2StateToken.getFlow(stateCode);
			if (flowCode.equals(stateCode)) {
				// a non flow-specific state code; most likely tampering of some sort...
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			// fromCode may yield null; that case is handled only after state validation and cache
			// cleanup.
			flow = OAuth2Flow.fromCode(flowCode);

			// Username-based client flows don't need a state token in the session; for other flows the
			// state token must match the session's or be found in the cache
			if (flow != OAuth2Flow.MICROSOFT_USERNAME_NATIVE_CLIENT_LOGIN &&
				flow != OAuth2Flow.MICROSOFT_USERNAME_CLIENT_OTHER_USERNAME_LOGIN &&
				!Objects.equals(stateCode, session.getAttribute(OAUTH2_STATE_ATTR_NAME))) {

				logger.debug("Unknown state received: {} from {}, will look up cache", stateCode, request.getRemoteAddr());
                // The session held a state that differs from the received one, so the request gets
                // 403 without consulting the cache.
                if (session.getAttribute(OAUTH2_STATE_ATTR_NAME) != null) {
                    // if we found a state token for this session but it didn't match the one we received, it indicates that the state token was tampered with
                    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }

				//Check the azure mfa cache for the state code associated with the request origin
				recentAuthEntry = AzureMFAUtils.getRecentMFAEntryByStateToken(stateCode);
				// Reached only when the session has no state; the cache is the last source, and a
				// miss also gives 403.
				if (recentAuthEntry == null) { // if neither the session nor the cache was able to provide a state token, reject the request
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					return;
				} else {
					// remove entry if found so that nonce is only used once
					AzureMFAUtils.removeEntryFromCacheByStateToken(stateCode);
				}

				logger.debug("State token unknown to session but found in cache, allowed to proceed");
			}

			// remove the cached entry for this state token
			AzureMFAUtils.removeEntryFromCacheByStateToken(stateCode);

			// Unknown flow codes get 400, but only after passing the state checks above, since a
			// null flow is never one of the exempt username flows.
			if (flow == null) {
				logger.error("Unrecognised flow : {} from {}", flowCode, request.getRemoteAddr());
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			switch(flow) {
			case GOOGLE_LOGIN:
				logger.trace("Successful Google OAuth2 flow for login state");
				// The authorization code is stored in the session before redirecting to the Home
				// success listener.
				session.setAttribute(OAUTH2_CODE_SESSION_ATTR_NAME, code);
				response.sendRedirect(TapestryWebUtils.getDirectLinkFor("Home", OAUTH2_LOGIN_SUCCESS));
				break;
			case GOOGLE_LOGIN_MOBILE_RELEASE:
				logger.trace("Successful Google mobile release OAuth2 flow for login state");
				session.setAttribute(OAUTH2_CODE_SESSION_ATTR_NAME, code);
				response.sendRedirect("/mobile/release");
				break;
			case MICROSOFT_LOGIN:
				// Stores the ID token, which is empty when the callback came by GET.
				session.setAttribute(OAUTH2_ID_TOKEN_ATTR_NAME, id_token);
				response.sendRedirect(TapestryWebUtils.getDirectLinkFor("Home", OAUTH2_LOGIN_SUCCESS));
				break;
			case MICROSOFT_USERNAME_LOGIN:
				logger.trace("Successful Microsoft OAuth2 flow for login state");

				// Origin comes from the session first, then from the cache entry. If neither is
				// present, the user is redirected to the callback URL itself, and getRequestURL
				// omits the query string, so that redirect drops code and state.
				String origin = (String) session.getAttribute(OAUTH2_REQUEST_ORIGIN);
				logger.debug("Session attribute - origin: {}", origin);

				if (origin == null && recentAuthEntry == null) {
					logger.debug("Cannot determine the origin of the request from session information, request from: {}",
							request.getRemoteAddr());
					response.sendRedirect(request.getRequestURL().toString());
					break;
				}

				if (origin == null) {
					logger.debug("reading request origin from recent auth entry: {}", recentAuthEntry.getRequestOrigin());
					origin = recentAuthEntry.getRequestOrigin();
				}

				String nonce = (String) session.getAttribute(OAUTH2_NONCE_ATTR_NAME);

				// For the /client and /mobile/release origins, the ID token and nonce go back to
				// the origin as query parameters. Any other origin stores the token and goes to
				// the Home success listener.
				if (origin.equals("/client") || origin.equals("/mobile/release")) {

					if (nonce == null && recentAuthEntry == null) {
						logger.debug("no nonce request from {}", request.getRemoteAddr());
						response.sendRedirect(origin);
						break;
					}

					// A nonce recovered from the cache is written into the session because
					// constructOAuthQuery reads it from there.
					if (nonce == null) {
						session.setAttribute(OAUTH2_NONCE_ATTR_NAME, recentAuthEntry.getNonce());
					}

					response.sendRedirect(origin + constructOAuthQuery(session, id_token));
					break;
				}

				session.setAttribute(OAUTH2_ID_TOKEN_ATTR_NAME, id_token);
				response.sendRedirect(TapestryWebUtils.getDirectLinkFor("Home", OAUTH2_LOGIN_SUCCESS));
				break;
			case MICROSOFT_USERNAME_NATIVE_CLIENT_LOGIN:
			case MICROSOFT_USERNAME_CLIENT_OTHER_USERNAME_LOGIN:

				// Builds the token validator from the configured Microsoft region and the
				// user-sync tenant and app ids.
				final JwtConsumer jwtConsumer = AzureMFAUtils.getJwtConsumer(
						configManager.getString("auth.microsoft.region"),
						configManager.getString("azure-ad-tenant-id-user-sync"),
						configManager.getString("azure-ad-app-id-user-sync"),
						networkSettings);

				// Lowercased so it matches the key under which the client identity was cached. The
				// identity is removed once found, so a second callback for the same username lands
				// on the MFA-failed page.
				String preferredUserName = AzureMFAUtils.getMfaUsernameFromJwt(jwtConsumer, id_token).toLowerCase();

				final ClientIdentity clientIdentity = AzureMFAUtils.getClientIdentity(preferredUserName);

				if (clientIdentity == null) {
					logger.debug("Could not find client identity from cache with username: {}", preferredUserName);
					response.sendRedirect(TapestryWebUtils.getDirectLinkFor("Home", "oAuth2AzureMfaFailed"));
					break;
				} else {
					AzureMFAUtils.removeClientIdentity(preferredUserName);
				}

				final ClientSession clientSession = clientManager.getClientSession(clientIdentity);

				// The nonce comes from the client session, not the HTTP session. verifyJwt returns
				// null when the token does not carry this nonce.
				nonce = clientSession.getNonce();

				preferredUserName = AzureMFAUtils.verifyJwt(jwtConsumer, id_token, nonce);
				if (preferredUserName == null) {
					logger.debug("Nonce in client session not matching the one derived from ID token");
					clientSession.clearAuthentication(true);
					response.sendRedirect(TapestryWebUtils.getDirectLinkFor("Home", "oAuth2AzureMfaFailed"));
					break;
				}

				// These flows skipped the session state check earlier, so the state is compared
				// here against the client session's token instead; a mismatch clears its
				// authentication.
				if (!stateCode.equals(clientSession.getStateToken())) {
					logger.debug(
							"Found a client session by the username of \"{}\", however the state codes don't match: " +
								"passed back: {}, in session {}",
							preferredUserName,
							stateCode,
							clientSession.getStateToken());
					clientSession.clearAuthentication(true);
					response.sendRedirect(TapestryWebUtils.getDirectLinkFor("Home", "oAuth2AzureMfaFailed"));
					break;
				}

				logger.debug("Setting ID token to client session with identity {}", clientSession.getIdentity());
				clientSession.setIdToken(id_token);
				clientSession.setAuthenticatedUser(preferredUserName, -1L, false);

				// Mirrors the verified values into the HTTP session under the same keys the other
				// flows use.
				session.setAttribute(OAUTH2_STATE_ATTR_NAME, stateCode);
				session.setAttribute(OAUTH2_ID_TOKEN_ATTR_NAME, id_token);
				session.setAttribute(OAUTH2_NONCE_ATTR_NAME, nonce);
				session.setAttribute(OAUTH2_USERNAME_ATTR_NAME, preferredUserName);

				response.sendRedirect(TapestryWebUtils.getDirectLinkFor("Home", OAUTH2_LOGIN_SUCCESS));
                break;
			default:
				logger.debug("Unrecognised flow : {} from {}", flowCode, request.getRemoteAddr());
				response.sendRedirect(TapestryWebUtils.getDirectLinkFor("Home", "oAuth2LoginCancel"));
				break;
			}
		} catch (MalformedClaimException e) {
			logger.debug("Error retrieving preferred username from ID token: {}", e.getMessage());
			redirectToMfaFailed(response);
		} catch (InvalidJwtException e) {
			logger.debug("Error parsing ID token: {}", e.getMessage());
			redirectToMfaFailed(response);
		} catch (IOException e) {
			// IOException from sendRedirect is rethrown unchecked because the mapped methods
			// declare no exceptions.
			throw new RuntimeException(e);
		}
	}

	private void redirectToMfaFailed(HttpServletResponse response) {
		try {
			response.sendRedirect(TapestryWebUtils.getDirectLinkFor("Home", "oAuth2AzureMfaFailed"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The second argument is placed under the ID token key. A missing session nonce is
	 * concatenated as the text "null". Example: origin "/client" gives
	 * "/client?oAuth2IDToken=T&oAuth2Nonce=N".
	 */
	private String constructOAuthQuery(HttpSession session, String code) {
		return "?" + OAUTH2_ID_TOKEN_ATTR_NAME + '=' + code + '&' + OAUTH2_NONCE_ATTR_NAME + '='
				+ session.getAttribute(OAUTH2_NONCE_ATTR_NAME);
	}
}
