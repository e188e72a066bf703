/*
 * REST endpoints behind a mobile web page where a user signs in and then lists printers, views,
 * releases or cancels held print jobs, and checks for pending client actions. Sign-in comes
 * through log-in and api/verify-jwt. Both end by marking a "WEB_CLIENT" client session, keyed by
 * username and remote IP, as authenticated, and most paths also issue a remember-me cookie whose
 * hash is stored on the user. Every other endpoint except api/client/verify-jwt first calls
 * getAndValidateSession, so those calls only succeed from the same IP after a sign-in. User and
 * printer lookups run inside the transaction helper's runInTransaction blocks.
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
import biz.brarorex.pcng.domain.release.ReleaseResponse.ErrorType;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ClientIdentity;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.ClientSession;
import biz.brarorex.pcng.service.oauth2.OAuth2AuthenticationResponse;
import biz.brarorex.pcng.service.oauth2.OAuth2Flow;
import biz.brarorex.pcng.util.BeanProvider;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.JerseyCacheFilterFactory.CacheControlHeader;
import biz.brarorex.pcng.web.util.AzureMFAUtils;
import biz.brarorex.pcng.web.util.WebUtils;
import biz.brarorex.pcng.webservices.rest.model.HeldJobViewModel;
import biz.brarorex.pcng.webservices.rest.model.PrinterViewModel;
import biz.brarorex.pcng.webservices.xmlrpc.ClientRPCHandler;

import com.google.common.base.Charsets;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.papercut.server.lang.DeviceType;
import com.papercut.server.lang.ext.device.JobReleasePrinterStatus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Path("/internal/mobilerelease")
public class MobileReleaseResource {
	private static final Logger logger = LoggerFactory.getLogger(MobileReleaseResource.class);
	public static final String PATH = "/internal/mobilerelease";

	private final ServletContext _servletContext;
	private final HttpServletRequest _httpRequest;
	/**
	 * Built from the servlet context in the constructor; every manager, the config and the
	 * transaction helper used below come through it.
	 */
	private final BeanProvider beanProvider;

	/**
	 * JAX-RS injects the servlet context and the current request, so an instance serves one
	 * request: the remote IP, locale and HTTP session are all read from _httpRequest.
	 */
	public MobileReleaseResource(@Context ServletContext servletContext, @Context HttpServletRequest request) {
		_servletContext = servletContext;
		_httpRequest = request;
		beanProvider = new BeanProvider(servletContext);

	}

	/**
	 * Tries sign-in methods in a fixed order. A disabled feature fails first. Next comes a pending
	 * OAuth2 code in the HTTP session, then the auth cookie, then the password. Last, with neither
	 * present, it reuses an existing session for the username or tries SSO. Any branch that does
	 * not return ends at the generic login-failed response at the bottom.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("api/{username}/log-in")
	@CacheControlHeader("no-cache")
	public MobileReleaseAuthenticationResponse logIn(
			@PathParam("username") String inputUsername,
			@FormParam("password") String passwordBase64,
			@FormParam("authCookie") String authCookie) {
		// Read once because the IP is part of the client identity and is also logged on failures.
		final String remoteIP = getRemoteIP();
		logger.debug("Performing Mobile Release login for: {} from {}. Has password: {}, Has authCookie: {}",
				inputUsername, remoteIP, StringUtils.isNotBlank(passwordBase64), StringUtils.isNotBlank(authCookie));

		final ConfigManager configManager = beanProvider.getConfigManager();
		// Read before the enable check because every failure response also carries this flag.
		final boolean rememberMeEnabled = configManager.getBoolean("mobile-release.remember-me");
		if (!configManager.getBoolean("mobile-release.enable")) {
			return MobileReleaseAuthenticationResponse.failed(getMessage("login-not-allowed"), rememberMeEnabled);
		}

		// Runs before the cookie and password branches, so a stored OAuth2 code wins over any form
		// data; the call also removes that code from the HTTP session.
		final Optional<OAuth2AuthenticationResponse> oauth2AuthenticationResponse = getOAuth2AuthenticationResponse();
		if (oauth2AuthenticationResponse.isPresent()) {
			return beanProvider.getTransactionHelper().runInTransaction(() -> {
				final OAuth2AuthenticationResponse response = oauth2AuthenticationResponse.get();
				logger.debug("OAuth authentication response: {}", response);
				// Two separate checks: the provider did not authenticate the person, or
				// authenticated someone not allowed in. Both give a failure response but with
				// different message keys.
				if (!response.isAuthenticated()) {
					logger.warn("OAuth login authentication failed for user at {}", getRemoteIP());
					return MobileReleaseAuthenticationResponse.failed(getMessage("google-login-failed"), rememberMeEnabled, true);
				}
				if (!response.isAuthorized()) {
					logger.warn("OAuth login for unauthorized user {} at {}", response.getUsername(), getRemoteIP());
					return MobileReleaseAuthenticationResponse.failed(getMessage("google-login-unknown-user"), rememberMeEnabled, true);
				}
				// Maps the provider's username to the internal username before the user lookup,
				// the same step the password and JWT paths take.
				String username = beanProvider.getAuthenticationManager().resolveUser(response.getUsername());
				final User user = beanProvider.getUserManager().getUser(username);
				if (null != user) {
					logger.debug("OAuth login successful for user {} at {}", response.getUsername(), getRemoteIP());
					// Marks the web session authenticated and replaces the stored cookie hash, so
					// earlier remember-me cookies stop matching.
					return getAuthenticatedSessionResponse(user, username, rememberMeEnabled);
				} else {
					logger.warn("OAuth login failed to load user {} at {}", response.getUsername(), getRemoteIP());
					return MobileReleaseAuthenticationResponse.failed(getMessage("google-login-unknown-user"), rememberMeEnabled, true);
				}
			});
		} else if (StringUtils.isNotBlank(authCookie)) {
			// A cookie is only honoured when remember-me is enabled in the server config;
			// otherwise the request fails without checking the cookie at all.
			if (rememberMeEnabled) {
				return authenticateAuthCookie(authCookie, inputUsername, remoteIP);
			} else {
				/* Yes, just because the user has a valid auth cookie on their device, doesn't mean they should be
				 * able to get to this point and authenticate to the mobile release. */
				return MobileReleaseAuthenticationResponse.failed(false);
			}

		} else if (StringUtils.isNotBlank(passwordBase64)) {
			// Sanity check input
			final String password = decodeBase64(passwordBase64);

			// decodeBase64 may return null; isNotBlank rejects null and whitespace-only results,
			// and those fall through to the generic login-failed response at the end.
			if (StringUtils.isNotBlank(password)) {
				// Check user / password
				return beanProvider.getTransactionHelper().runInTransaction(() -> {
					// An unknown user gets the same login-failed message as a wrong password, and
					// authenticateUser is not called for it.
					final String username = beanProvider.getAuthenticationManager().resolveUser(inputUsername);
					final User user = beanProvider.getUserManager().getUser(username);
					if (user != null) {
						UserAuthenticationResponse authResponse = beanProvider.getAuthenticationManager().authenticateUser(username, password);

						if (authResponse.isValid()) {
							// The session and cookie use the name returned by authentication, not
							// the name typed in the URL path.
							return getAuthenticatedSessionResponse(user, authResponse.getRealUserName(), rememberMeEnabled);
						} else {
							// When authentication reports MFA as required, the response is an MFA
							// failure carrying a Microsoft login URL built from the configured
							// region, tenant and app ids, rather than the directory's error. The
							// request origin is put in the HTTP session before the URL is built.
							if (AzureMFAUtils.isMfaRequired(authResponse)) {
								_httpRequest.getSession().setAttribute("oAuth2RequestOrigin", "/mobile/release");
								String mfaLoginUrl = AzureMFAUtils.generateLoginUrl(_httpRequest, OAuth2Flow.MICROSOFT_USERNAME_LOGIN,
										configManager.getString("auth.microsoft.region"),
										configManager.getString("azure-ad-tenant-id-user-sync"),
										configManager.getString("azure-ad-app-id-user-sync"));
								logger.debug("MFA required - will go through {} for MFA", mfaLoginUrl);
								return MobileReleaseAuthenticationResponse.failedMfa("MFA", rememberMeEnabled, false,true, mfaLoginUrl);
							}
							return MobileReleaseAuthenticationResponse.failed(authResponse.getError(), rememberMeEnabled);
						}
					} else {
						// Reached when resolveUser yields a name with no user record.
						return MobileReleaseAuthenticationResponse.failed(getMessage("login-failed"), rememberMeEnabled);
					}
				});
			}
		} else {
			// No password or auth cookie: reuse an existing web session for this user, otherwise attempt an SSO login.

			final String username = UserUtils.normaliseUsername(beanProvider.getUserManager().normaliseNetworkUsername(inputUsername));
			// Same identity triple that getAndValidateSession uses, so this finds a session
			// authenticated earlier from this IP. Here the username is normalised first;
			// getAndValidateSession does not normalise.
			final ClientIdentity identity = ClientIdentity.create(username, "WEB_CLIENT", remoteIP);
			final ClientSession session = beanProvider.getClientManager().getClientSession(identity);

			if (username.equals(session.getAuthenticatedUser())) {
				// Signs the user in on the strength of the existing session, without a password.
				// The response carries the value of the user's stored client-auth-cookie-hash
				// attribute, or null when the user or the attribute is missing.
				if (rememberMeEnabled) {
					logger.debug("Have username only, existing session for this user, login allowed.");
					final String cookie = beanProvider.getTransactionHelper().runInTransaction(() -> {
						final User user = beanProvider.getUserManager().getUser(username);
						if (user == null) {
							return null;
						}
						return (String) user.getAttributes().getString("client-auth-cookie-hash").orElse(null);
					});
					return MobileReleaseAuthenticationResponse.authenticated(username, cookie, rememberMeEnabled);

				} else {
					logger.debug("Remember me disabled either on a server config level or in the front end UI by end user. " +
									"Username only login for {} not allowed.",
							username);
					// Clears the existing authentication for this user and IP, so a username-only
					// request ends the session instead of reusing it.
					getClientRPCHandler().clearAuthentication(username, "WEB_CLIENT", remoteIP);
					return MobileReleaseAuthenticationResponse.failed(getMessage("login-failed"), rememberMeEnabled);
				}

			} else {
				// SSO is attempted in a transaction; on success the session is marked as an SSO
				// login, which logOut later uses to decide whether to return the SSO logout URL.
				ClientAuthResponse result = beanProvider.getTransactionHelper().runInTransaction(() ->
						beanProvider.getClientManager().attemptSsoLogin(_httpRequest, beanProvider.getUserManager()));

				if (result.isSuccess()) {
					authenticateSession(result.getRealName(), true);
					return MobileReleaseAuthenticationResponse.authenticated(result.getRealName(), result.getAuthCookie(), rememberMeEnabled);
				}
			}
		}
		// Reached when the password decodes to blank, SSO fails, or a branch above does not
		// return.
		return MobileReleaseAuthenticationResponse.failed(getMessage("login-failed"), rememberMeEnabled);
	}

	/**
	 * Verifies an ID token from the Microsoft MFA login, using the nonce, against the configured
	 * region, tenant and app. A token with a username then signs in like a password login: session
	 * plus new cookie. Each failure maps to its own message key. The final catch also covers
	 * exceptions thrown inside the transaction.
	 */
	@POST
	@Path("api/verify-jwt")
	public MobileReleaseAuthenticationResponse authenticateMfaUser(@FormParam("jwt") String jwt, @FormParam("nonce") String nonce) {

		final ConfigManager configManager = beanProvider.getConfigManager();
		final boolean rememberMeEnabled = configManager.getBoolean("mobile-release.remember-me");
		try {
			JwtConsumer jwtConsumer = AzureMFAUtils.getJwtConsumer(
					configManager.getString("auth.microsoft.region"),
					configManager.getString("azure-ad-tenant-id-user-sync"),
					configManager.getString("azure-ad-app-id-user-sync"),
					beanProvider.getNetworkSettings()
			);
			// Yields the username taken from the verified token, or null when there is none; an
			// invalid token throws instead and is handled by the catch blocks below.
			String preferredUsername = AzureMFAUtils.verifyJwt(jwtConsumer, jwt, nonce);
			if (preferredUsername == null) {
				return MobileReleaseAuthenticationResponse.failed(getMessage("error-jwt-has-no-username"), rememberMeEnabled);
			}

			return beanProvider.getTransactionHelper().runInTransaction(() -> {
				final String username = beanProvider.getAuthenticationManager().resolveUser(preferredUsername);
				final User user = beanProvider.getUserManager().getUser(username);
				if (user == null) {
					return MobileReleaseAuthenticationResponse.failed(getMessage("error-user-not-found"), rememberMeEnabled);
				}

				return getAuthenticatedSessionResponse(user, username, rememberMeEnabled);
			});
		} catch (InvalidJwtException e) {
			// Splits the token exceptions: an expired token asks the user to authenticate again;
			// any other validation failure is reported as an invalid token.
			if (e.hasExpired()) {
				logger.debug("ID token has expired user needs to reauthenticate");
				return MobileReleaseAuthenticationResponse.failed(getMessage("error-token-expired"), rememberMeEnabled);
			} else {
				logger.debug("Invalid user ID token received: {}", e);
				return MobileReleaseAuthenticationResponse.failed(getMessage("error-invalid-token"), rememberMeEnabled);
			}
		} catch (MalformedClaimException e) {
			logger.debug("Details from ID token invalid: {}", e);
			return MobileReleaseAuthenticationResponse.failed(getMessage("error-malformed-token"), rememberMeEnabled);
		} catch (Exception e) {
			logger.debug("could not validate token: {}", e);
			return MobileReleaseAuthenticationResponse.failed(getMessage("error-general"), rememberMeEnabled);
		}

	}

	/**
	 * Same token verification as authenticateMfaUser, but for a client: it returns a
	 * ClientAuthResponse as a Hashtable and never marks a web session authenticated. On success it
	 * only issues a new auth cookie and stores its hash. The success response also reports the
	 * mobile-release enable and remember-me settings.
	 */
	@POST
	@Path("api/client/verify-jwt")
	public Hashtable<String, Object> authenticateMfaClient(@FormParam("jwt") String jwt, @FormParam("nonce") String nonce) {

		final ConfigManager configManager = beanProvider.getConfigManager();
		final boolean rememberMeEnabled = configManager.getBoolean("mobile-release.remember-me");
		getRemoteIP();
		try {
			JwtConsumer jwtConsumer = AzureMFAUtils.getJwtConsumer(
					configManager.getString("auth.microsoft.region"),
					configManager.getString("azure-ad-tenant-id-user-sync"),
					configManager.getString("azure-ad-app-id-user-sync"),
					beanProvider.getNetworkSettings()
			);
			String preferredUsername = AzureMFAUtils.verifyJwt(jwtConsumer, jwt, nonce);

			if (preferredUsername == null) {
				return ClientAuthResponse.newFail("User not found").saveToHashtable();
			}

			return beanProvider.getTransactionHelper().runInTransaction(() -> {
				final String username = beanProvider.getAuthenticationManager().resolveUser(preferredUsername);
				final User user = beanProvider.getUserManager().getUser(username);
				if (user == null) {
					return ClientAuthResponse.newFail(getMessage("error-user-not-found"), rememberMeEnabled).saveToHashtable();
				}

				// Only the hash is kept on the user; the plain cookie goes back to the caller.
				// authenticateAuthCookie compares against this single stored hash, so any cookie
				// issued earlier stops working.
				ClientManager.ClientAuthCookie cac = beanProvider.getClientManager().generateAuthCookie(username);
				String authCookie = cac.getCookie();
				user.getAttributes().setString("client-auth-cookie-hash", cac.getHashedCookie());

				logger.debug("User now has hashed cookie {}", cac.getHashedCookie());
				Hashtable<String, Object> response = ClientAuthResponse.newSuccess(username, authCookie
						, configManager.getBoolean("mobile-release.enable"),
						configManager.getBoolean("mobile-release.remember-me")).saveToHashtable();
				return response;
			});
		} catch (InvalidJwtException e) {
			if (e.hasExpired()) {
				logger.debug("ID token has expired user needs to reauthenticate");
				return ClientAuthResponse.newFail(getMessage("error-token-expired"), rememberMeEnabled).saveToHashtable();
			} else {
				logger.debug("Invalid user ID token received: {}", e);
				return ClientAuthResponse.newFail(getMessage("error-invalid-token"), rememberMeEnabled).saveToHashtable();
			}
		} catch (MalformedClaimException e) {
			logger.debug("Details from ID token invalid: {}", e);
			return ClientAuthResponse.newFail(getMessage("error-malformed-token"), rememberMeEnabled).saveToHashtable();
		} catch (Exception e) {
			logger.debug("could not validate token: {}", e);
			return ClientAuthResponse.newFail(getMessage("error-general"), rememberMeEnabled).saveToHashtable();
		}
	}

	/**
	 * The cookie has the form "username:secret" and must split on ':' into exactly two parts. For
	 * example "alice:abc" passes, while "alice", "alice:" (the trailing empty part is dropped by
	 * split) and "a:b:c" are rejected. The user is looked up by the name inside the cookie;
	 * inputUsername is used only for logging.
	 */
	private MobileReleaseAuthenticationResponse authenticateAuthCookie(String authCookie, String inputUsername, String remoteIP) {
		final String[] cookieUsernameAndHash = StringUtils.trimToEmpty(authCookie).split(":");
		if (cookieUsernameAndHash.length != 2) {
			logger.debug("Invalid auth cookie used when authenticating to mobile release");
			return MobileReleaseAuthenticationResponse.failed(null, true);
		}

		return beanProvider.getTransactionHelper().runInTransaction(() -> {
			final String usernameFromCookie = cookieUsernameAndHash[0];
			final User user = beanProvider.getUserManager().getUser(usernameFromCookie);
			if (user != null) {
				// The whole cookie string, not just the secret part, is hashed and must equal the
				// stored hash exactly.
				String storedHash = ((String) (user.getAttributes().getString("client-auth-cookie-hash").orElse("")));
				String calculatedHash = beanProvider.getClientManager().calculateAuthCookieHash(authCookie);

				if (storedHash.equals(calculatedHash)) {
					// No new cookie is generated here, unlike getAuthenticatedSessionResponse: the
					// response hands back the same cookie so the device keeps using it.
					authenticateSession(user.getUserName(), false);
					return MobileReleaseAuthenticationResponse.authenticated(user.getUserName(), authCookie, true);
				}
			}

			logger.info("User client tried authenticating with invalid authentication cookie. User: {}, IP:{}", inputUsername, remoteIP);
			return MobileReleaseAuthenticationResponse.failed(true);
		});
	}

	/**
	 * Encodes the input as UTF-8 bytes, decodes them as Base64 and reads the result as UTF-8; for
	 * example "cGFzcw==" becomes "pass". Every Java platform must support UTF-8, so the null
	 * return exists only to satisfy the checked exception.
	 */
	@Nullable
	private String decodeBase64(String input) {
		try {
			return new String(Base64.decodeBase64(input.getBytes(Charsets.UTF_8.name())), Charsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			logger.error("An error occurred while attempting to decode base64 password.");
			return null;
		}
	}

	/**
	 * Shared by the OAuth, password and JWT paths, each of which calls it inside runInTransaction,
	 * so the attribute change below happens within that transaction. The session is authenticated
	 * first, then a fresh cookie is generated and its hash replaces the stored one.
	 */
	private MobileReleaseAuthenticationResponse getAuthenticatedSessionResponse(final User user, final String name, final boolean rememberMeEnabled) {
		authenticateSession(name, false);
		ClientManager.ClientAuthCookie cac = beanProvider.getClientManager().generateAuthCookie(name);
		user.getAttributes().setString("client-auth-cookie-hash", cac.getHashedCookie());
		return MobileReleaseAuthenticationResponse.authenticated(name, cac.getCookie(), rememberMeEnabled);
	}

	/**
	 * The code is read and removed on every call, so a code is tried once at most. Under the
	 * Servlet API, getSession() creates an HTTP session if none exists. The redirect URI is
	 * rebuilt from this request's URL because OAuth2 requires it to match the one used when the
	 * code was issued.
	 */
	private Optional<OAuth2AuthenticationResponse> getOAuth2AuthenticationResponse() {
		final String authCode = ((String) _httpRequest.getSession().getAttribute("oAuth2Code"));
		_httpRequest.getSession().removeAttribute("oAuth2Code");
		if (null != authCode) {
			final String url = beanProvider.getGoogleLoginConfig().createRedirectUri(_httpRequest.getRequestURL().toString());
			final AuthenticationManager authenticationManager = beanProvider.getAuthenticationManager();
			return Optional.of(authenticationManager.authenticateOAuth2UserAuthCode(url, authCode, OAuth2Flow.GOOGLE_LOGIN_MOBILE_RELEASE));
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Rejects with 403 unless the caller's session is authenticated for this username. It returns
	 * the SSO logout URL only for SSO sessions when one is configured, otherwise a response whose
	 * logoutUrl is null, and clears the authentication either way.
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("api/log-out")
	@CacheControlHeader("no-cache")
	public LogoutResp logOut(@QueryParam("username") String username) {
		final ClientSession session = getAndValidateSession(username);

		String logoutUrl = beanProvider.getConfigManager().getString("auth.web-login.sso-logout-url");
		final LogoutResp resp = new LogoutResp();
		if (session.isSsoLogin() && logoutUrl != null) {
			resp.logoutUrl = logoutUrl;
		}
		getClientRPCHandler().clearAuthentication(username, "WEB_CLIENT", getRemoteIP());
		return resp;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("api/all-printers")
	@CacheControlHeader("no-cache")
	public Collection<PrinterViewModel> getAllPrinters(@QueryParam("username") String username) {
		getAndValidateSession(username);
		final PrinterManager printerManager = beanProvider.getPrinterManager();
		final UserManager userManager = beanProvider.getUserManager();
		return beanProvider.getTransactionHelper().runInTransaction(() ->
				getPrinters(username, printerManager, userManager)
		);
	}

	/**
	 * Builds the printer list in stages. It keeps enabled, non-template printers that the user's
	 * groups may use and that are in STANDARD release mode. It adds the redirect targets of the
	 * virtual queues among them, then drops the virtual queues. For example, a virtual queue V
	 * redirecting to printers 5 and 7, with 5 already listed, adds 7 and removes V. The added
	 * targets were not group-checked, so keepOnlyUserAccessibleQueues runs again below; the list
	 * is copied into an ArrayList because that call removes in place.
	 */
	private Collection<PrinterViewModel> getPrinters(String username, PrinterManager printerManager, UserManager userManager) {
		final User user = userManager.getUser(username);
		if (user == null) {
			logger.info("User '{}' not found", username);
			return Collections.emptyList();
		}
		final List<Group> groups = user.getGroups();
		final PrinterFilter f = new PrinterFilter();
		f.setIncludeTemplate(false);
		f.setDisabled(false);
		Collection<Printer> filteredPrinters = new ArrayList<>(
				removeVirtualQueues(addVirtualQueueRedirectPrinters(
						filterNonAccessiblePrinters(printerManager.findPrinters(f, null, false, -1, -1), groups)
				))
		);

		keepOnlyUserAccessibleQueues(groups, filteredPrinters);

		// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
		Ordering<Printer> printerNameOrdering = Ordering.natural().onResultOf(printer -> printer.getPrinterName());
		return PrinterViewModel.fromCollection(printerNameOrdering.sortedCopy(filteredPrinters));
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("api/recent-popular-printers")
	@CacheControlHeader("no-cache")
	public Map<String, Object> getRecentAndPopularPrinters(@QueryParam("username") String username) {
		getAndValidateSession(username);
		final UserManager userManager = beanProvider.getUserManager();
		final ReleaseStationManager releaseStationManager = beanProvider.getReleaseStationManager();
		final PrinterManager printerManager = beanProvider.getPrinterManager();
		// Groups are loaded once in their own transaction; an unknown user yields an empty group
		// list rather than an error.
		final List<Group> groups = beanProvider.getTransactionHelper().runInTransaction(() ->
				Optional.ofNullable(userManager.getUser(username))
						.map(User::getGroups)
						.orElse(Collections.emptyList())
		);
		final Collection<PrinterViewModel> filteredPopularPrinters =
				beanProvider.getTransactionHelper().runInTransaction(() -> {

					PrinterFilter filterCandidates = new PrinterFilter();
					filterCandidates.setIncludeTemplate(false);
					filterCandidates.setDisabled(false);
					filterCandidates.setMinLastUsageDate(DateTimeUtils.addDays(new Date(), -MAX_AGE_FOR_POPULAR_PRINTERS_DAYS));
					// More candidates are fetched than needed because the two filters below can
					// remove many. With the default limit of 3 that is 10 × 3 = 30 candidates,
					// requested ordered on "totalPages"; the Iterables.limit call later cuts the
					// result back to 3.
					final int candidateLimit = POPULAR_CANDIDATES_FACTOR * getPopularPrintersLimit();
					Collection<Printer> candidates = beanProvider.getPrinterManager().findByType(
							DeviceType.anyPhysicalPrinter(),
							filterCandidates,
							"totalPages",
							true,
							0,
							candidateLimit
					);
					keepOnlyHoldReleaseQueues(candidates);
					keepOnlyUserAccessibleQueues(groups, candidates);
					Collection<Printer> popularPrinters = printerManager.orderByPopularity(candidates);
					return PrinterViewModel.fromCollection(
							Lists.newArrayList(Iterables.limit(popularPrinters,
									getPopularPrintersLimit()))
					);
				});
		// Taken outside any transaction here, with a default limit of 4.
		final Collection<PrinterViewModel> recentPrinters = releaseStationManager.getRecentlyReleasedFromPrinters(
				username, getRecentPrintersLimit()
		);

		final Map<String, Object> result = Maps.newHashMapWithExpectedSize(2); // response cardinality is always 2!
		result.put("popularPrinters", filteredPopularPrinters);
		result.put("recentPrinters", recentPrinters);
		return result;
	}

	/**
	 * Removes in place, so the caller must pass a modifiable collection.
	 */
	private void keepOnlyUserAccessibleQueues(List<Group> usersGroups, Collection<Printer> candidates) {
		candidates.removeIf(candidate -> !candidate.isAvailableToGroups(usersGroups));
	}

	/**
	 * Keeps a candidate when its own release mode is STANDARD, or when it is a compatible redirect
	 * target of an enabled virtual queue in STANDARD mode. For example, printer 12 in another mode
	 * stays if a STANDARD virtual queue lists 12 among its redirect ids. It removes from the
	 * caller's collection in place.
	 */
	private void keepOnlyHoldReleaseQueues(Collection<Printer> candidates) {
		final PrinterFilter filterVirtualQueues = new PrinterFilter();
		filterVirtualQueues.setDisabled(false);
		final Collection<Printer> virtualQueues = beanProvider.getPrinterManager().findVirtualPrinters(filterVirtualQueues, null, false, 0, -1);
		Set<Long> targetQueueIds = new HashSet<>();
		virtualQueues.stream()
				.filter(virtualQueue -> virtualQueue.getReleaseStationMode() == ReleaseMode.STANDARD)
				.forEach(virtualQueue -> targetQueueIds.addAll(new ArrayList<>(virtualQueue.getCompatibleRedirectQueueIds())));

		candidates.removeIf(candidate ->
				candidate.getReleaseStationMode() != ReleaseMode.STANDARD && !targetQueueIds.contains(candidate.getId())
		);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("api/held-jobs")
	@CacheControlHeader("no-cache")
	public Collection<HeldJobViewModel> getHeldJobs(@QueryParam("username") String username,
													@QueryParam("printerName") String printerName) {
		getAndValidateSession(username);
		final String[] serverAndPrinterName;
		try {
			serverAndPrinterName = Printer.getServerAndPrinterNameFromDisplayName(printerName);
		} catch (IllegalArgumentException e) {
			throw new WebApplicationException(Status.NOT_FOUND);
		}
		// Index 0 of the parsed name is used as the server and index 1 as the printer name.
		final Printer p = beanProvider.getPrinterManager().findPrinter(serverAndPrinterName[0], serverAndPrinterName[1]);
		if (p == null || p.isVirtual() || p.isCurrentlyDisabled()) {
			throw new WebApplicationException(Status.NOT_FOUND);
		} else {
			logger.debug("Getting held jobs that can be released on Printer: {}", p.getDisplayName());

			final Collection<HeldPrintEvent> printEvents = beanProvider.getReleaseStationManager().getHeldPrintEventsForPhysicalPrinter(
					username, p.getId(), true);
			return beanProvider.getTransactionHelper().runInTransaction(() -> {
				final Locale userLocale = getUserLocale();
				return printEvents
						.stream()
						.map(event ->
								new HeldJobViewModel(event,
										(event.getChargedTo() == PersonalOrSharedEnum.SHARED && event.getSharedAccountId() != null ?
												beanProvider.getAccountManager().getAccountById(event.getSharedAccountId())
												: null),
										beanProvider.getCreditUtilities().formatBalance(event.getCost(), userLocale),
										Formatter.formatStandardTime(event.getEventTime(), userLocale),
										Formatter.formatBooleanYesNo(event.isGrayScale(), userLocale)))
						.collect(Collectors.toList());
			});
		}
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("api/held-jobs/release")
	@CacheControlHeader("no-cache")
	public Response releaseHeldJobs(@QueryParam("username") String username,
									@FormParam("printerName") String printerName,
									@FormParam("jobIds[]") List<String> jobIds) {

		getAndValidateSession(username);
		Map<String, Object> response = Maps.newHashMap();
		final ReleaseStationManager manager = beanProvider.getReleaseStationManager();
		List<String> targetQueue = new ArrayList<>();
		targetQueue.add(printerName);
		logger.debug("Releasing jobs on printer: {}", printerName);

		/* check if just ONE of these jobs does not have permission to be release*/
		// the user's held jobs: their own and those they release on behalf of others
		final Set<String> heldJobIds = manager.getHeldPrintEvents(false, username, null, null, null, false, null, false, false)
				.stream().map(HeldPrintEvent::getEventID).collect(Collectors.toSet());
		// A single failing job stops the loop and returns, before any job is released.
		for (String jobId : jobIds) {
			final HeldPrintEvent event = manager.getHeldPrintEvent(jobId, false);
			if (event != null) {
				if (event.isCanRelease() == false || !heldJobIds.contains(jobId)) {
					logger.debug("This user does not have permission to release job:{}", event);
					response.put("statusMessage", "DoesNotHavePermission");
					response.put("numJobsReleased", 0);
					return Response.ok(response).build();
				}
			}
		}

		// This config value is passed through to the release call and decides whether a printer in
		// error blocks the release.
		final boolean blockReleaseOnPrinterError = beanProvider.getConfigManager().
				getBoolean("release-station.block-web-release-on-printer-error");

		final ReleaseResponse rResponse = manager.releaseHeldPrintEvents(
				jobIds, null, targetQueue, true, blockReleaseOnPrinterError);

		// When an error type is set, QueueInError is turned into a printer-status key and any
		// other type is returned as the enum itself. The released count is reported in both cases,
		// but the stats counter only grows on success.
		if (rResponse.getErrorType() != null) {
			if (rResponse.getErrorType().equals(ErrorType.QueueInError)) {
				response.put("statusMessage", getMessageAccordingToErrorCode(rResponse.getErrorInfo().getPrinterStatus()));
			} else {
				response.put("statusMessage", rResponse.getErrorType());
			}
			response.put("numJobsReleased", rResponse.getJobsReleased());

		} else {
			response.put("statusMessage", "success");
			response.put("numJobsReleased", rResponse.getJobsReleased());
			beanProvider.getReleaseStationStatsCollector().incrementMobileReleaseCounter(rResponse.getJobsReleased());
		}

		return Response.ok(response).build();
	}

	/**
	 * Maps a printer status to a "QueueInError.<STATUS>" message key for the client. The five
	 * listed statuses have their own key and every other status maps to QueueInError.OTHER.
	 */
	private String getMessageAccordingToErrorCode(JobReleasePrinterStatus errorCode) {
		String errorMessageString;
		switch (errorCode) {
			case PAPER_JAM:
				errorMessageString = "QueueInError.PAPER_JAM";
				break;
			case PAPER_OUT:
				errorMessageString = "QueueInError.PAPER_OUT";
				break;
			case OUTPUT_BIN_FULL:
				errorMessageString = "QueueInError.OUTPUT_BIN_FULL";
				break;
			case NO_TONER:
				errorMessageString = "QueueInError.NO_TONER";
				break;
			case DOOR_OPEN:
				errorMessageString = "QueueInError.DOOR_OPEN";
				break;
			default:
				errorMessageString = "QueueInError.OTHER";
				break;
		}
		return errorMessageString;
	}

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Path("api/held-jobs/cancel")
	@CacheControlHeader("no-cache")
	public void cancelHeldJobs(@QueryParam("username") String username,
			@FormParam("jobIds[]") List<String> jobIds) {
		final ReleaseStationManager manager = beanProvider.getReleaseStationManager();
		getAndValidateSession(username);

		logger.debug("Cancelling held jobs: {}", jobIds);
		// only the user's held jobs: their own and those they release on behalf of others
		final Set<String> heldJobIds = manager.getHeldPrintEvents(false, username, null, null, null, false, null, false, false)
				.stream().map(HeldPrintEvent::getEventID).collect(Collectors.toSet());
		jobIds.stream().filter(heldJobIds::contains).forEach(manager::cancelHeldPrintEvent);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("api/look-up-printer")
	@CacheControlHeader("no-cache")
	public String getLookUpPrinter(@QueryParam("username") String username,
			@QueryParam("searchTerm") String searchTerm) {
		getAndValidateSession(username);
		final Printer printer = beanProvider.getPrinterManager().getPrinterByLookupTerm(searchTerm);

		if (printer == null) {
			logger.debug("Cannot find printer with this search term: {}", searchTerm);
		}
		if (printer != null && !printer.isVirtual() && !printer.isCurrentlyDisabled()) {
			return printer.getDisplayName();
		} else {
			throw new WebApplicationException(Status.NOT_FOUND);
		}
	}

	@GET
	@Path("api/redirect-on-action")
	@Produces(MediaType.APPLICATION_JSON)
	@CacheControlHeader("no-cache")
	public Response redirectOnPendingAction(@QueryParam("username") String username) {
		getAndValidateSession(username);
		final Vector<String> rpcResult = getClientRPCHandler().getPendingActions(
				username, "WEB_CLIENT", getRemoteIP(), 90, 0);
		final List<String> actions = new ArrayList<>(rpcResult.size());

		actions.addAll(rpcResult.stream().filter(action ->
				action.equals(ClientAction.PrintJobs.name()) ||
						action.equals(ClientAction.DialogRequest.name()) || action.equals(ClientAction.UserMessages.name()))
				.collect(Collectors.toList()));

		return Response.ok(!actions.isEmpty()).build();
	}

	/**
	 * Virtual queues pass this filter too, as long as their mode is STANDARD;
	 * addVirtualQueueRedirectPrinters needs them to find the redirect targets.
	 */
	private Collection<Printer> filterNonAccessiblePrinters(Collection<Printer> printerList, Collection<Group> groups) {
		return printerList.stream()
				.filter(printer ->
						printer.isAvailableToGroups(groups) && printer.getReleaseStationMode() == ReleaseMode.STANDARD
				).collect(Collectors.toList());
	}

	private Collection<Printer> removeVirtualQueues(Collection<Printer> printerList) {
		return printerList.stream()
				.filter(printer -> !printer.isVirtual()).collect(Collectors.toList());
	}

	/**
	 * Indexes the printers by id; Maps.uniqueIndex throws IllegalArgumentException on duplicate
	 * ids. The index is copied into a mutable HashMap so targets can be added. Only the original
	 * list is iterated, so added printers are never expanded in turn. A target already present,
	 * including one added by an earlier virtual queue, is skipped. The values view of the map is
	 * returned, and getPrinters copies it.
	 */
	private Collection<Printer> addVirtualQueueRedirectPrinters(Iterable<Printer> printerList) {
		final Map<Long, Printer> printerMap = Maps.newHashMap(Maps.uniqueIndex(printerList,
				printer -> printer.getId()));
		for (Printer redirectCandidate : printerList) {
			boolean eligible =
					redirectCandidate.isVirtual() && redirectCandidate.getParentPrinter() == null
							&& redirectCandidate.getReleaseStationMode() == ReleaseMode.STANDARD;
			if (eligible) {
				Collection<Long> printerIds = redirectCandidate.getCompatibleRedirectQueueIds();
				// Collections2.filter gives a live view; it is copied by Lists.newArrayList before
				// any put, so targets added in this round do not change it.
				printerIds = Collections2.filter(printerIds, printerId -> !printerMap.containsKey(printerId));

				final List<Printer> printersToAdd = beanProvider.getPrinterManager()
						.getPrintersByIds(Lists.newArrayList(printerIds));
				for (Printer printerToAdd : printersToAdd) {
					printerMap.put(printerToAdd.getId(), printerToAdd);
				}
			}
		}
		return printerMap.values();
	}

	protected static void unauthorized(HttpServletResponse response) {
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	}

	/**
	 * The session must have been authenticated for exactly this username string (no normalisation)
	 * from the same remote IP; anything else gives 403.
	 */
	private ClientSession getAndValidateSession(String username) {
		final ClientIdentity identity = ClientIdentity.create(username, "WEB_CLIENT", getRemoteIP());
		final ClientSession session = beanProvider.getClientManager().getClientSession(identity);
		if (session != null && username.equals(session.getAuthenticatedUser())) {
			return session;
		}
		throw new WebApplicationException(Response.Status.FORBIDDEN);
	}

	/**
	 * Multiplier on the popular-printer limit that sets how many candidates
	 * getRecentAndPopularPrinters fetches.
	 */
	private static final int POPULAR_CANDIDATES_FACTOR = 10;
	/**
	 * Only printers last used within this many days count as popular candidates.
	 */
	private static final int MAX_AGE_FOR_POPULAR_PRINTERS_DAYS = 30;

	/**
	 * Defaults to 4 when the setting is absent.
	 */
	private int getRecentPrintersLimit(){
		return beanProvider.getConfigManager().getInteger("mobile-release.max-recent-printers", 4);
	}

	/**
	 * Defaults to 3 when the setting is absent; it is used both for the candidate count and for
	 * the final cut.
	 */
	private int getPopularPrintersLimit() {
		return beanProvider.getConfigManager().getInteger("mobile-release.max-popular-printers", 3);
	}

	/**
	 * Prefixes the key with the class's simple name, so "login-failed" is looked up as
	 * "MobileReleaseResource.login-failed" in the request locale.
	 */
	protected String getMessage(String key) {
		return format(key, (String[]) null);
	}

	protected String format(String key, @Nullable String... args) {
		return Messages.getString(MobileReleaseResource.class, getUserLocale(), MobileReleaseResource.class.getSimpleName() + "." + key, args);
	}

	/**
	 * Under the Servlet API this comes from the Accept-Language header, or the server's default
	 * locale when the header is absent.
	 */
	protected Locale getUserLocale() {
		return _httpRequest.getLocale();
	}

	protected WebApplicationContext getContext() {
		return WebApplicationContextUtils.getWebApplicationContext(_servletContext);
	}

	/**
	 * Looks up the handler bean from the Spring context on each call instead of holding it in a
	 * field.
	 */
	private ClientRPCHandler getClientRPCHandler() {
		return getContext().getBean(ClientRPCHandler.class);
	}

	/**
	 * The session lifetime is the general web-client TTL unless
	 * mobile-release.session-timeout-mins is set, which overrides it. Minutes become milliseconds
	 * with a long multiply, so 30 gives 1,800,000 ms; in int arithmetic, anything above 35,791
	 * minutes would overflow.
	 */
	private void authenticateSession(final String username, boolean ssoLogin) {
		final ClientIdentity ident = ClientIdentity.create(username, "WEB_CLIENT", getRemoteIP());

		ClientSession session = beanProvider.getClientManager().getClientSession(ident);
		session.setSsoLogin(ssoLogin);

		int ttlMins = beanProvider.getConfigManager().getInteger("web-client.config.auth.ttl-default-mins");
		ttlMins = beanProvider.getConfigManager().getIntegerWithDefault("mobile-release.session-timeout-mins", ttlMins);

		long ttlMillis = ((long) ttlMins) * 60000L;
		session.setAuthenticatedUser(username, ttlMillis, false);
	}

	private String getRemoteIP() {
		return WebUtils.getRemoteIP(_httpRequest, beanProvider.getConfigManager());
	}


	/**
	 * Serialised to JSON; logoutUrl stays null unless the session was an SSO login and a logout
	 * URL is configured.
	 */
	private static class LogoutResp {
		@SuppressWarnings("unused") // Accessed by JSON
		public String logoutUrl;
	}
}
