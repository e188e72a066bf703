/*
 * Implements a Tapestry login page. It renders the form, picks a display language and
 * authenticates users by password, card number, Google or Microsoft OAuth2, configured SSO
 * providers or web-server SSO, then logs them into the session-scoped Visit. pageValidate runs
 * first and may redirect to setup or status pages or try header-based SSO. pageBeginRender then
 * prepares display state, handles already logged-in users under unified auth and forces HTTPS
 * where configured. Listener methods such as login and the OAuth2/SSO callbacks funnel into
 * performLogin, which resolves a login type and rights in a transaction and hands over to
 * loginUser for session rotation, license checks and the final redirect. A request URI carried
 * through request parameters, OAuth2 state and service parameters steers that redirect when
 * unified auth is enabled.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.component.web.UIStyle;
import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.EmailVerificationStatus;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserEmailAddress;
import biz.brarorex.pcng.domain.UserEmailFilter;
import biz.brarorex.pcng.domain.UserSourceType;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationResponse;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.EmailVerificationManager;
import biz.brarorex.pcng.service.ExternalUrlManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.LoginUICustomizer;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.auth.AuthPrompt;
import biz.brarorex.pcng.service.auth.AuthProviderConfig;
import biz.brarorex.pcng.service.auth.AuthService;
import biz.brarorex.pcng.service.auth.OAuthResponseType;
import biz.brarorex.pcng.service.auth.SsoAuthException;
import biz.brarorex.pcng.service.auth.UnifiedAuthException;
import biz.brarorex.pcng.service.auth.UnifiedAuthService;
import biz.brarorex.pcng.service.auth.dto.LoginServiceRequest;
import biz.brarorex.pcng.service.auth.dto.LoginServiceResponse;
import biz.brarorex.pcng.service.auth.dto.SsoAuthResult;
import biz.brarorex.pcng.service.impl.AuthenticationManagerImpl;
import biz.brarorex.pcng.service.impl.UserManagerImpl;
import biz.brarorex.pcng.service.oauth2.OAuth2AuthenticationResponse;
import biz.brarorex.pcng.service.oauth2.OAuth2Flow;
import biz.brarorex.pcng.service.oauth2.OAuth2StateToken;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsService;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;
import biz.brarorex.pcng.service.userSync.azureAD.MicrosoftLoginAuth;
import biz.brarorex.pcng.service.userSync.gsuite.GoogleLoginAuth;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.PlatformInfo;
import biz.brarorex.pcng.web.Global;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.WebSsoLoginMode;
import biz.brarorex.pcng.web.WebSsoMethod;
import biz.brarorex.pcng.web.components.FooterInfo;
import biz.brarorex.pcng.web.components.ManualLink;
import biz.brarorex.pcng.web.setup.BaseSetupPage;
import biz.brarorex.pcng.web.setup.site.SetupSiteStart;
import biz.brarorex.pcng.web.util.BorderUtils;
import biz.brarorex.pcng.web.util.CustomContent;
import biz.brarorex.pcng.web.util.LocalePropertySelectionModel;
import biz.brarorex.pcng.web.util.LoginRedirectCookieHelper;
import biz.brarorex.pcng.web.util.ScriptSets;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;
import com.papercut.server.lang.service.UserLocaleManager;

import io.atlassian.util.adapter.jakarta.JakartaAdapters;
import io.atlassian.util.adapter.jakarta.servlet.http.JakartaCookieAdapter;
import io.atlassian.util.adapter.javax.servlet.http.JavaXCookieAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.tapestry.IEngine;
import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRender;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.RedirectException;
import org.apache.tapestry.callback.ICallback;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.event.PageValidateListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.request.RequestContext;
import org.apache.tapestry.valid.IValidationDelegate;
import org.apache.tapestry.valid.ValidationConstraint;
import org.eclipse.jetty.http.HttpScheme;
import org.eclipse.jetty.util.URIUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.togglz.core.util.Strings;

/**
 * As an IExternalPage the page can be entered from an external link through activateExternalPage.
 * As a PageValidateListener, pageValidate can redirect before rendering. As a PageRenderListener,
 * pageBeginRender sets up display state for every render.
 */
public abstract class Home extends BasePaperCutPage implements IExternalPage, PageValidateListener, PageRenderListener {

	private static final Logger logger = LoggerFactory.getLogger(Home.class);
	public static final String PAGE_NAME = "Home";

	/**
	 * Values of the submit tag that login uses to choose a sign-in route. Any tag starting with
	 * the SSO prefix carries a provider id after the prefix, as built by idToTag.
	 */
	private static final String GOOGLE_SUBMIT_TAG = "google";
	private static final String MICROSOFT_SUBMIT_TAG = "microsoft";
	private static final String SSO_SUBMIT_TAG_PREFIX = "sso_";
	/**
	 * Substrings looked for in the error text of a password authentication response. A match sends
	 * login to the Microsoft username OAuth2 flow instead of reporting a denied login.
	 */
	public static final String MFA_AUTH_ERROR1 = "AADSTS50079";
	public static final String MFA_AUTH_ERROR_DEVICE = "AADSTS50076";
	/**
	 * Attribute name and value applied to the unified-auth JWT cookie. The javax Cookie type has
	 * no generic attribute setter, so the value is set through the jakarta adapter.
	 */
	private static final String COOKIE_ATTR_SAME_SITE = "SameSite";
	private static final String COOKIE_SAME_SITE_LAX = "Lax";

	/**
	 * JVM-wide flag shared by all page instances. Once the 64-bit add-on advice has been shown, no
	 * later login shows it again until restart.
	 */
	private static volatile boolean _hasDisplayed64BitWarning;
	/**
	 * Static, so the throttle applies across all users. It starts at class-load time, which makes
	 * the first qualifying login eligible for a support reminder; afterwards each shown reminder
	 * pushes it 5 or 14 days ahead.
	 */
	private static long _supportNextWarningTime = System.currentTimeMillis();
	/**
	 * Same throttle scheme for the gateway connectivity grace-period message, pushed 14 days ahead
	 * each time it is shown.
	 */
	private static long _gatewayConnectivityGracePeriodWarningTime = System.currentTimeMillis();

	private AuthenticationManager authenticationManager;
	private ApplicationLogManager applicationLogManager;
	private EmailVerificationManager emailVerificationManager;
	private UserCoordinator userCoordinator;
	private UserLocaleManager userLocaleManager;
	private UserManager userManager;
	private ExternalUrlManager externalUrlManager;
	private SubscriptionsStateManager subscriptionsStateManager;
	private LicenseManager licenseManager;
	private UIStyle uiStyle;
	private LoginRedirectCookieHelper loginRedirectCookieHelper;
	private TransactionHelper transactionHelper;
	private LoginUICustomizer loginUiCustomizer;
	private GoogleLoginAuth googleLoginAuth;
	private MicrosoftLoginAuth microsoftLoginAuth;
	private ScriptSets scriptSets;
	/**
	 * The unified auth service handles request-URI based prompts, login target headers and
	 * redirect responses. The SSO auth service lists configured identity providers and processes
	 * their callbacks.
	 */
	private UnifiedAuthService authService;
	private AuthService ssoAuthService;

	/**
	 * Cached in attach and read by the subscription helpers, getPageTitle and the login paths.
	 * doLicenseCheckLogin fetches a fresh license instead of using this copy.
	 */
	private LicenseManager.License license;

	/**
	 * These setters are filled in by autowireBean in attach, so the services are only usable after
	 * the page has been attached to an engine.
	 */
	@Autowired
	public void setAuthService(final UnifiedAuthService authService) {
		this.authService = authService;
	}

	@Autowired
	public void setAuthenticationManager(final AuthenticationManager authenticationManager) {
		this.authenticationManager = authenticationManager;
	}

	@Autowired
	public void setApplicationLogManager(final ApplicationLogManager applicationLogManager) {
		this.applicationLogManager = applicationLogManager;
	}

	@Autowired

	public void setEmailVerificationManager(final EmailVerificationManager emailVerificationManager) {
		this.emailVerificationManager = emailVerificationManager;
	}

	@Autowired
	public void setUserCoordinator(final UserCoordinator userCoordinator) {
		this.userCoordinator = userCoordinator;
	}

	@Autowired
	public void setUserManager(final UserManager userManager) {
		this.userManager = userManager;
	}

	@Autowired
	public void setUserLocaleManager(final UserLocaleManager userLocaleManager) {
		this.userLocaleManager = userLocaleManager;
	}

	@Autowired
	public void setExternalUrlManager(final ExternalUrlManager externalUrlManager) {
		this.externalUrlManager = externalUrlManager;
	}

	@Autowired
	public void setSubscriptionsStateManager(final SubscriptionsStateManager subscriptionsStateManager) {
		this.subscriptionsStateManager = subscriptionsStateManager;
	}

	@Autowired
	public void setLicenseManager(final LicenseManager licenseManager) {

		this.licenseManager = licenseManager;
	}

	@Autowired
	public void setUiStyle(final UIStyle uiStyle) {
		this.uiStyle = uiStyle;
	}

	@Autowired
	public void setLoginRedirectCookieHelper(final LoginRedirectCookieHelper loginRedirectCookieHelper) {
		this.loginRedirectCookieHelper = loginRedirectCookieHelper;
	}

	@Autowired
	public void setTransactionHelper(final TransactionHelper transactionHelper) {
		this.transactionHelper = transactionHelper;
	}

	@Autowired
	public void setLoginUiCustomizer(LoginUICustomizer loginUiCustomizer) {
		this.loginUiCustomizer = loginUiCustomizer;
	}

	@Autowired
	public void setGSuiteLoginAuthFlow(GoogleLoginAuth googleLoginAuth) {
		this.googleLoginAuth = googleLoginAuth;
	}

	@Autowired
	public void setSsoAuthService(AuthService ssoAuthService) {
		this.ssoAuthService = ssoAuthService;
	}

	@Autowired
	public void setMicrosoftLoginAuthFlow(MicrosoftLoginAuth microsoftLoginAuth) {
		this.microsoftLoginAuth = microsoftLoginAuth;
	}

	@Override
	@Autowired
	public void setScriptSets(final ScriptSets scriptSets) {
		this.scriptSets = scriptSets;
	}

	/**
	 * Abstract property accessors are implemented by Tapestry's page enhancement, which keeps them
	 * as page properties that the framework resets between requests unless persisted in the page
	 * specification.
	 */
	@Nullable
	public abstract LoginType getLoginType();

	public abstract void setLoginType(@Nullable LoginType loginType);

	@Nullable
	public abstract String getUserName();

	public abstract void setUserName(@Nullable String userName);

	public abstract String getPassword();

	public abstract void setPassword(String password);

	public abstract boolean getShowSsoWelcome();

	public abstract void setShowSsoWelcome(boolean showSsoWelcome);

	@Nullable
	public abstract Locale getLanguage();

	public abstract void setLanguage(Locale language);

	public abstract boolean isJavaScriptEnabled();

	public abstract void setJavaScriptEnabled(boolean javaScriptEnabled);

	public abstract void setInfoMessage(String infoMessage);

	public abstract void setWarnMessage(String warnMessage);

	public abstract void setErrorMessage(String errorMessage);

	public abstract void setCallback(@Nullable ICallback callback);

	public abstract ICallback getCallback();

	/**
	 * After a valid email-verification link this holds the verification code. loginUser checks it
	 * to choose email validation over the license check, and performEmailValidation clears it when
	 * the code is rejected.
	 */
	public abstract String getNonce();

	public abstract void setNonce(@Nullable String nonce);

	/**
	 * Set from the form to say which button submitted it; empty or unmatched values mean a
	 * username/password submit.
	 */
	public abstract String getSubmitTag();

	public abstract void setShowUsernameLogin(boolean showUsernameLogin);

	public abstract boolean isShowUsernameLogin();

	/**
	 * Unified-auth request URI. It comes from the request_uri parameter, the OAuth2 state, an SSO
	 * result or service parameters, and performUnifiedAuth clears it once a redirect has been
	 * built.
	 */
	public abstract String getRequestUri();

	public abstract void setRequestUri(String requestUri);

	public abstract Object getCurrentAuthProvider();

	public abstract void setCurrentAuthProvider(Object currentAuthProvider);

	public abstract ExtDeviceManager getExtDeviceManager();

	@Override
	public void attach(final IEngine value) {
		super.attach(value);
		Global global = (Global) getGlobal();
		global.getApplicationContext().getAutowireCapableBeanFactory().autowireBean(this);
		// Snapshot of the license for this attach; renders served by the same attached instance
		// see the same object.
		license = licenseManager.getLicence();
	}

	public boolean hasCustomLogo() {
		// The check depends only on whether the logo file is present in the web directory, so
		// dropping the file in or removing it changes the page without any configuration.
		return CustomContent.fileExistsInWebDir("login-logo.png");
	}

	public boolean hasCustomBackground() {
		return loginUiCustomizer.hasCustomizedBackground();
	}

	public String getLoginHeader() {
		// A blank key from the unified auth service, for example when no request URI is set, falls
		// back to the generic login message key.
		String loginHeaderKey = authService.getLoginTargetMessageKey(getRequestUri());
		return getMessage(StringUtils.isNotBlank(loginHeaderKey) ? loginHeaderKey : "login");
	}

	public String getLoginInstructions() {
		String instructions = getConfigManager().getString("display.login-instructions");
		// Trimming turns a missing setting into an empty string before sanitising, so the template
		// never receives null.
		return WebUtils.sanitizeHtmlContent(StringUtils.trimToEmpty(instructions));
	}

	public String getLicenseInfo() {
		LicenseManager.License license = getLicense();
		// Trial licenses show days left, for example 12 for "licensed-to-trial"; other licenses
		// show the organisation name.
		if (license.isTrialLicense()) {
			int daysLeft = license.getDaysRemaining();
			return formatHtml("licensed-to-trial", daysLeft);
		} else {
			return formatHtml("licensed-to", license.getOrganizationName());
		}
	}

	public String getAppName() {
		return ApplicationInfo.getInstance().getApplicationName();
	}

	public boolean getShowingForgotLoginDetailsLink() {
		return getConfigManager().getBoolean("display.login-showing-forgot-link-text");
	}

	public boolean isLicenseExpired() {
		LicenseManager.License license = getLicense();
		// Both conditions must hold: an expired license that is still within the free user limit
		// does not count as expired here.
		return license.isExpired() && LicenseUtils.isOverFreeUserLimit(license);
	}

	public boolean isSubscriptionExpiring() {
		// True from 30 days before the next subscription end, for example 30 or 5 days left, but
		// not 31. It also assumes the subscription state manager reports a current state.
		return license.isSubscriptionMode() && subscriptionsStateManager.getState().getNextDaysRemaining() <= 30;
	}

	public boolean isSubscriptionRecentlyExpired() {
		// True for up to 7 days after the last subscription expired, so a subscription that lapsed
		// 8 days ago no longer produces the message.
		return license.isSubscriptionMode() && subscriptionsStateManager.getState().getLastExpiredDaysSince() <= 7;
	}

	public boolean isTrialLicense() {
		LicenseManager.License license = getLicense();
		return license.isTrialLicense();
	}

	public String getLicenseExpiryInfo() {
		LicenseManager.License license = getLicense();
		// Subscription licenses get a fixed message; others show the expiry date formatted in the
		// page locale.
		return license.isSubscriptionMode() ? getMessage("subscription-expired")
				: formatHtml("license-expired", Formatter.formatStandardDate(license.getExpiryDate(), getLocale()));
	}

	public String getSubscriptionExpiringMessage() {
		return Messages.getString(LicenseManager.class, "LicenseManager.SUBSCRIPTION_EXPIRING",
				String.valueOf(subscriptionsStateManager.getState().getNextDaysRemaining()));
	}

	public String getSubscriptionRecentlyExpiredMessage() {
		return Messages.getString(LicenseManager.class, "LicenseManager.SUBSCRIPTION_EXPIRED");
	}

	public IPropertySelectionModel getLanguageModel() {
		List<Locale> langs;
		langs = getSupportedLanguages();
		return new LocalePropertySelectionModel(langs, getLocale());
	}

	public boolean showLanguageSelection() {
		// The selector is only worth showing when there is an actual choice, so a single
		// configured language hides it.
		return getSupportedLanguages().size() > 1;
	}

	public void activateExternalPage(@Nullable Object[] params, IRequestCycle cycle) {
		// Entered through the external service without parameters, so there is nothing to
		// pre-fill.
		if (params == null) {
			return;
		}

		// The first parameter is a login URL suffix mapped to a login type; the boolean argument
		// is passed straight through to LoginType.
		if (params.length >= 1 && params[0] instanceof String) {
			setLoginType(LoginType.getLoginTypeFromLoginURLSuffix((String) params[0], true));
		}

		// A user name is pre-filled only when exactly two parameters arrive; three or more leave
		// it unset.
		if (params.length == 2 && params[1] instanceof String) {
			setUserName((String) params[1]);
		}

		HttpServletRequest request = cycle.getRequestContext().getRequest();
		// An email verification link carries its nonce as a request parameter; a valid one is
		// stored on the page for loginUser to consume after authentication.
		String nonce = request.getParameter("nonce");
		if (StringUtils.isNotBlank(nonce)) {
			validateEmailVerificationNonce(nonce);
		}

	}

	public void pageBeginRender(PageEvent pageEvent) {
		// Username login is forced on when no SSO button would be shown, otherwise the current
		// choice is kept so the SSO-only view stays until the user switches.
		setShowUsernameLogin(!isAnySsoLoginEnabled() || isShowUsernameLogin());

		// Render setup order: post-submit validation, no-cache and compatibility headers, SSO
		// candidate handling, unified-auth handling, HTTPS redirect, then language and error
		// messages.
		WebUtils.validatePostFormSubmit(pageEvent.getPage());

		RequestContext rc = pageEvent.getRequestCycle().getRequestContext();
		WebUtils.setNoCacheHeaders(rc.getResponse());
		WebUtils.setIECompatibilityHeaders(rc.getRequest(), rc.getResponse());

		Visit visit = (Visit) getVisit();
		String ssoUsername = visit.getCandidateSsoUserName();
		LoginType preferredLoginType = getLoginType();
		LoginType loginType = null;

		// The candidate SSO user name was set by processSSOAuthentication during pageValidate.
		// Deriving the type here may create the user, and a null result leaves the page in the
		// normal login view.
		if (StringUtils.isNotBlank(ssoUsername)) {
			loginType = deriveLoginType(ssoUsername, preferredLoginType);
		}

		// Logged-in users under unified auth are redirected from inside this call, so the rest of
		// the render setup is skipped.
		if (handleUnifiedAuthAndSessionSwitch(pageEvent, visit, rc)) {
			return;
		}

		if (loginType != null) {
			setUserName(ssoUsername);
			WebSsoLoginMode mode = WebSsoLoginMode.getLoginModeFromLoginType(getConfigManager(), loginType);
			logger.debug("pageBeginRender - SSO handling: {}, sso-mode: {}, login-type: {}", ssoUsername, mode,
					loginType);

			// The welcome view asks the user to confirm the detected account. A fixed non-blank
			// password is filled in, and the SSO-candidate branch of login never passes it to
			// authentication.
			if (mode == WebSsoLoginMode.WELCOME) {
				setShowSsoWelcome(true);
				setPassword("password");
			} else {
				// Other SSO modes were handled in pageValidate, so the candidate is dropped to
				// stop a later form submit from logging in without a password.
				setShowSsoWelcome(false);
				visit.setCandidateSsoUserName(null);
			}

		} else {
			setShowSsoWelcome(false);
			visit.setCandidateSsoUserName(null);
		}

		// Runs after the SSO state is prepared; a redirect ends render setup so no messages are
		// computed for the plain-HTTP page.
		if (redirectToHttpsIfRequired(pageEvent)) {
			return;
		}

		// A language chosen earlier in the form or session is kept; only an unset one is
		// defaulted.
		if (getLanguage() == null) {
			setLanguage(getBestSupportedLanguage());
		}

		// The error parameter is used directly as a message key, so redirects from other flows
		// choose which localised message appears.
		String errorCode = rc.getParameter("error");
		if (StringUtils.isNotEmpty(errorCode)) {
			setErrorMessage(getMessage(errorCode));
		}

		// A stored authTime of exactly 0 means a re-authentication is being asked for. The
		// attribute is removed first so the message shows once.
		Long authTime = (Long) rc.getSession().getAttribute("authTime");
		if (authTime != null && authTime.longValue() == 0) {
			rc.getSession().removeAttribute("authTime");
			setErrorMessage(getMessage("message-reauthenticate"));
		}
	}

	public boolean isAnySsoLoginEnabled() {
		return (isShowMicrosoftLogin() || isShowGoogleLogin() || isShowSsoLogin());
	}

	protected boolean handleUnifiedAuthAndSessionSwitch(PageEvent pageEvent, Visit visit, RequestContext rc) {
		// With unified auth off, pageBeginRender continues with its normal setup for every
		// visitor.
		if (!getConfigManager().getBoolean("auth.unified.enabled", false)) {
			return false;
		}

		// The parameter is taken only on the initial render, not while a form submit is rewinding.
		// It replaces the stored URI when the stored one is blank or different.
		if (!pageEvent.getRequestCycle().isRewinding()) {
			String param = rc.getParameter("request_uri");
			if (StringUtils.isNotBlank(param)
					&& (StringUtils.isBlank(getRequestUri()) || !StringUtils.equals(param, getRequestUri()))) {
				setRequestUri(param);
			}
		}

		// Users marked as needing re-authentication are not auto-redirected, so they see the login
		// form again.
		if (visit != null && visit.isLoggedIn() && !"true".equals(rc.getSession().getAttribute("reauthenticationRequired"))) {
			String requestUri = getRequestUri();
			if (StringUtils.isNotBlank(requestUri)) {
				// A pending request URI takes priority over login-type switching;
				// performUnifiedAuthWithPrompt ends by redirecting.
				performUnifiedAuthWithPrompt(visit.getUserName(), requestUri);
				return true;
			}

			LoginType requestedLoginType = getLoginType();
			// Same user, different login type requested, for example from the user interface to
			// admin. The existing identity is reused through performLogin without asking for
			// credentials.
			if (requestedLoginType != null && requestedLoginType != visit.getLoginType()) {
				logger.debug("User '{}' is switching login types from {} to {}", visit.getUserName(), visit.getLoginType(),
						requestedLoginType);

				if (performLogin(rc.getSession(), visit.getUserName(), requestedLoginType, visit.isLoggedInUsingSSO())) {
					// When performLogin already activated another page, for example a logon
					// message, that page is bypassed and the start page is forced.
					if (getRequestCycle().getPage() != this) {
						logger.debug("Skipping intermediate logon message and forcing redirect to startPage={}",
								visit.getStartPageName());
						WebUtils.redirectToPage(getRequestCycle(), visit.getStartPageName());
					}
					return true;
				}
			}

			logger.debug("Default redirect flow for logged-in user to startPage={}", visit.getStartPageName());
			// Fallback for logged-in users: a saved redirect cookie wins over the visit's start
			// page.
			loginRedirectCookieHelper.redirectToCookieIfExists(getRequestCycle(), visit.getStartPageName());
			return true;
		}

		return false;
	}

	/**
	 * Used after a fresh login, when prompting is pointless. A failure falls back to the normal
	 * post-login redirect instead of showing an error.
	 */
	private void performUnifiedAuthWithoutPrompt(String username, String requestUri) {
		try {
			performUnifiedAuth(username, requestUri);
		} catch (UnifiedAuthException e) {
			Visit visit = (Visit) getVisit();
			logger.debug("Unified auth failure, error = {}, redirecting to = {}", e.getMessage(),
					visit.getStartPageName(), e);
			loginRedirectCookieHelper.redirectToCookieIfExists(getRequestCycle(), visit.getStartPageName());
		}
	}

	private void performUnifiedAuthWithPrompt(String username, String requestUri) {
		Visit visit = (Visit) getVisit();
		try {
			// A LOGIN prompt forces a fresh login: the visit is logged out and the browser is sent
			// back to the login entry with the same request_uri. That RedirectException is not a
			// UnifiedAuthException, so it passes the catch below.
			AuthPrompt prompt = authService.getAuthPrompt(requestUri);
					if (prompt == AuthPrompt.LOGIN) {
						visit.logout();
						throw new RedirectException("/app?request_uri=" + requestUri);
					}
				performUnifiedAuth(username, requestUri);
			} catch (UnifiedAuthException ue) {
				logger.debug("Unified auth failure, error = {}, redirecting to = {}", ue.getMessage(),
						visit.getStartPageName(), ue);
			loginRedirectCookieHelper.redirectToCookieIfExists(getRequestCycle(), visit.getStartPageName());
		}
	}

	/**
	 * Ends either with a RedirectException to the response's redirect URI or with a
	 * UnifiedAuthException. The finally clears the stored request URI in both cases, so a stale
	 * URI cannot trigger a second unified-auth redirect.
	 */
	private void performUnifiedAuth(String username, String requestUri) throws UnifiedAuthException {
		try {
			LoginServiceResponse loginResponse = authService.generateLoginResponse(new LoginServiceRequest(requestUri, username));

			// Only the ID_TOKEN response type hands the token to the browser as a cookie. Other
			// response types carry everything needed in the redirect URI.
			if (loginResponse.responseType() == OAuthResponseType.ID_TOKEN) {
				logger.debug("Unified Auth: Setting JWT cookie for ID_TOKEN flow.");
				Cookie jwtCookie = new Cookie("papercut_jwt", loginResponse.jwtToken());
					jwtCookie.setPath(loginResponse.cookiePath());
					jwtCookie.setHttpOnly(true);
					String scheme  =  getRequestCycle().getRequestContext().getScheme();
					// The Secure flag follows the request scheme, so plain HTTP deployments still
					// receive the cookie.
					jwtCookie.setSecure(HttpScheme.HTTPS.asString().equalsIgnoreCase(scheme));
					// The SameSite attribute is set through the jakarta cookie
					jakarta.servlet.http.Cookie cookie = JakartaCookieAdapter.from(jwtCookie);
					cookie.setAttribute(COOKIE_ATTR_SAME_SITE, COOKIE_SAME_SITE_LAX);
					// The cookie is converted back to javax so the Tapestry request context can
					// add it to the response, keeping the SameSite attribute set on the jakarta
					// copy.
					getRequestCycle().getRequestContext().addCookie(JavaXCookieAdapter.from(cookie));
			}

			logger.debug("Unified Auth: Redirecting user [{}] to: [{}]", username, loginResponse.redirectUri());

			// Some responses ask for the current session to end before redirecting; the logout
			// happens before the redirect is thrown.
			if (loginResponse.logoutSession()) {
				((Visit) getVisit()).logout();
			}

			throw new RedirectException(loginResponse.redirectUri());
		} finally {
			logger.debug("Invalidating the older request_Uri = {}", requestUri);
			setRequestUri(null);
		}
	}

	private Locale getBestSupportedLanguage() {
		// Example: page locale fr_CA with supported [en, fr, fr_FR]. No exact match; fr has no
		// country and the same language, so fr wins, while fr_FR is skipped for having a country.
		// An empty list returns English.
		List<Locale> supportedLanguages = getSupportedLanguages();
		Locale best = Locale.ENGLISH;

		if (supportedLanguages.size() == 1) {
			// No choice to make here
			best = supportedLanguages.getFirst();
			return best;
		}

		// An exact locale match stops the search. Language-only candidates are remembered, but a
		// later exact match still replaces them.
		for (Locale candidate : supportedLanguages) {
			if (candidate.equals(getLocale())) {
				// Exact match found
				best = candidate;
				break;
			} else if (StringUtils.isEmpty(candidate.getCountry()) && candidate.getLanguage().equals(getLocale().getLanguage())) {
				best = candidate;
			}
		}

		return best;
	}

	/**
	 * Redirects to HTTPS only when all of these hold: not a rewind, remote address not loopback,
	 * scheme http, the request targets the home or a page service, and client.config.use-ssl is
	 * true.
	 */
	private boolean redirectToHttpsIfRequired(PageEvent pageEvent) {
		RequestContext rc = pageEvent.getRequestCycle().getRequestContext();
		String scheme = rc.getScheme();

		String tapestryService = null;
		// The Tapestry service name decides which requests redirect; other services such as form
		// submits stay on HTTP.
		if (rc.getParameters("service") != null && rc.getParameters("service").length > 0) {
			tapestryService = rc.getParameters("service")[0];
		}

		if (!pageEvent.getRequestCycle().isRewinding()
				&& !NetworkUtils.isLoopbackAddress(rc.getRequest().getRemoteAddr())
				&& StringUtils.equals("http", scheme)
				&& (StringUtils.isBlank(tapestryService) || StringUtils.equals(tapestryService, "external/Home")
				|| StringUtils.startsWith(tapestryService, "page/"))
				&& getConfigManager().getBoolean("client.config.use-ssl", false)) {
			String redirectUrl = WebUtils.buildSslRedirectUrl(rc.getRequest());
			WebUtils.redirectToURL(getRequestCycle(), redirectUrl);
			return true;
		}
		return false;
	}

	private List<Locale> getSupportedLanguages() {
		// An explicit language.available list replaces the derived list completely, including its
		// order.
		String langAvail = getConfigManager().getString("language.available");

		if (StringUtils.isNotBlank(langAvail)) {
			logger.debug("Using language list of: {}", langAvail);
			return LocaleUtils.getLocaleListFromString(langAvail);
		}

		// no explicit list specified so construct from available translations and any additional that
		// are present
		List<Locale> locales = new ArrayList<>();
		locales.addAll(ApplicationInfo.getInstance().getCompleteTranslations());
		locales.addAll(ApplicationInfo.getInstance().getPartialTranslations());

		String additionalLangs = getConfigManager().getString("language.additional");
		if (StringUtils.isNotEmpty(additionalLangs)) {
			locales.addAll(LocaleUtils.getLocaleListFromString(additionalLangs));
		}

		// sort languages by display name in the current locale, with English first
		locales.sort((o1, o2) -> {
			// English is placed first and the rest are ordered by display name in the page locale,
			// for example German sorts under its localised name.
			if (o1 == o2)
				return 0;
			if (o1 == Locale.ENGLISH)
				return -1;
			else if (o2 == Locale.ENGLISH)
				return 1;
			return o1.getDisplayName(getLocale()).compareTo(o2.getDisplayName(getLocale()));
		});

		return locales;
	}

	/**
	 * The form submit listener. Google, Microsoft and SSO buttons redirect away at once; only a
	 * username submit reaches the credential checks below.
	 */
	public void login(IRequestCycle cycle) {
		if (GOOGLE_SUBMIT_TAG.equals(getSubmitTag())) {
			initiateGoogleLogin(cycle);
			return;
		} else if (MICROSOFT_SUBMIT_TAG.equals(getSubmitTag())) {
			initiateMicrosoftLogin(cycle, OAuth2Flow.MICROSOFT_LOGIN);
			return;
		} else if (StringUtils.isNotEmpty(getSubmitTag()) && getSubmitTag().startsWith(SSO_SUBMIT_TAG_PREFIX)) {
			initiateSsoLogin(cycle, getSubmitTag());
			return;
		}


		// We get here if form data has been provided to be processed
		setShowUsernameLogin(true);

		// Errors recorded by form validation during the rewind abort the login before any
		// authentication call is made.
		IValidationDelegate delegate = (IValidationDelegate) getBeans().getBean("delegate");
		delegate.setFormComponent((IFormComponent) getComponent("inputPassword"));
		delegate.recordFieldInputValue(null);
		if (delegate.getHasErrors()) {
			return;
		}

		// The chosen language is applied to both the engine and the user locale manager before
		// authentication, so later messages come out in that language.
		Locale language = getLanguage();
		if (language == null) {
			language = getBestSupportedLanguage();
		}
		getEngine().setLocale(language);
		userLocaleManager.setUserLocale(language);

		String networkUsername = getUserName();
		ConfigManager cm = getConfigManager();
		// Card/ID login is tried first when enabled. A success logs in directly; most failures
		// fall through to ordinary password authentication with the same input.
		if (cm.getBoolean("auth.web-login.card-id.enable")) {
			// With a PIN required, an empty password field is rejected as a required-field error
			// before the card lookup.
			if (StringUtils.isBlank(getPassword()) && cm.getBoolean("auth.web-login.card-id.pin-required")) {
				delegate.setFormComponent((IFormComponent) getComponent("inputPassword"));
				delegate.record(formatHtml("must-enter-value", getMessage("password")), ValidationConstraint.REQUIRED);
				return;
			}

			AuthenticationManager.CardAuthenticationResponse cardResponse = authenticationManager.authenticateUserWithCard(networkUsername,
					getPassword(), cm.getBoolean("auth.web-login.card-id.pin-required"),
					cm.getString("auth.web-login.card-id.card-regex"));
			if (cardResponse.isSuccess()) {
				logger.debug("Successful login with card/id.");
				LoginType loginType = getLoginType();
				// Card logins can be restricted to the end-user interface, whatever login type the
				// URL asked for.
				if (cm.getBoolean("auth.web-login.card-id.end-user-login-only")) {
					logger.debug("Forcing end-user login.");
					loginType = LoginType.User;
				}
				Preconditions.checkState(cardResponse.getUsername() != null);
				performLogin(cycle.getRequestContext().getSession(), cardResponse.getUsername(), loginType, false);
				// Only an expired-subscription error stops here, and not for the built-in admin.
				// It is recognised by comparing the error text with the default-locale message.
				return;
			} else if (!authenticationManager.isBuiltInAdminUser(networkUsername)
					&& Messages
					.getString(AuthenticationManagerImpl.class, Locale.getDefault(),
							"AuthenticationManagerImpl.subscriptions-expired")
					.equals(cardResponse.getError())) {

				setErrorMessage(cardResponse.getError());
				return;
			}
		}

		// A candidate SSO user set during pageValidate means the welcome view was confirmed, so
		// the password is not checked.
		Visit visit = (Visit) getVisit();
		String ssoCandidate = visit.getCandidateSsoUserName();
		if (StringUtils.isBlank(ssoCandidate)) {
			if (StringUtils.isBlank(getPassword())) {
				delegate.setFormComponent((IFormComponent) getComponent("inputPassword"));
				delegate.record(formatHtml("must-enter-value", getMessage("password")), ValidationConstraint.REQUIRED);
				return;
			}

			UserAuthenticationResponse response = authenticationManager.authenticateUser(networkUsername,
					getPassword());

			// Checked before validity, so a response carrying one of the MFA error codes starts
			// the Microsoft flow rather than showing a denial.
			if (isMultiFactorAuthenticationRequired(response)) {
				logger.debug("MFA is enabled and settings have been changed at the Azure AD ");
				initiateMicrosoftLogin(cycle, OAuth2Flow.MICROSOFT_USERNAME_LOGIN);
				return;
			}

			// Failed attempts are logged with the user name, the error and the client IP. The user
			// sees a generic denial unless the error is the expired-subscription message.
			if (!response.isValid()) {
				String ipAddress = getRequestCycle().getRequestContext().getRequest().getRemoteAddr();
				applicationLogManager.logWarn(getClass(), "Home.UserLoginFailure", networkUsername, response.getError(),
						ipAddress);
				setErrorMessage(Messages
						.getString(AuthenticationManagerImpl.class, Locale.getDefault(),
								"AuthenticationManagerImpl.subscriptions-expired")
						.equals(response.getError()) ? response.getError() : getMessage("LOGIN_DENIED"));
				return;
			}

			// The real user name from the authentication response is used from here on, so case
			// and aliases match the stored user.
			String username = response.getRealUserName();

			// When Google sign-in is enabled, users synced from Google sources are sent through
			// the Google flow even after a valid password check.
			if (getConfigManager().getBoolean("auth.web-login.google-sign-in.enabled")) {
				User user = userManager.getUser(username);
				if (user != null && isUserInGoogleSource(user)) {
					initiateGoogleLogin(cycle);
					return;
				}
			}

			performLogin(cycle.getRequestContext().getSession(), username, getLoginType(), false);
		} else {
			// The form's user name is replaced by the SSO candidate, and the login is marked as
			// SSO.
			setUserName(ssoCandidate);
			performLogin(cycle.getRequestContext().getSession(), ssoCandidate, getLoginType(), true);
		}
	}

	private boolean isUserInGoogleSource(User user) {
		return UserSourceType.G_SUITE_LDAP.equals(user.getPrimaryUserSourceType()) ||
				UserSourceType.G_SUITE_LDAP.equals(user.getSecondaryUserSourceType());
	}

	private boolean isMultiFactorAuthenticationRequired(final UserAuthenticationResponse response) {
		logger.debug("UserAuthentication error response is {}", response);
		// An empty error means no MFA was asked for; otherwise either error code anywhere in the
		// text triggers MFA.
		return !response.getError().isEmpty() && (response.getError().contains(MFA_AUTH_ERROR1) || response.getError().contains(MFA_AUTH_ERROR_DEVICE));
	}

	public void initiateGoogleLogin(IRequestCycle cycle) {
		// The engine locale is set before redirecting so the OAuth2 return lands in the chosen
		// language. A failure to start the flow stays on this page with an error.
		try {
			getEngine().setLocale(getLanguage());
			cycle.getRequestContext().redirect(
					googleLoginAuth.initializeFlow(
							JakartaAdapters.asJakarta(cycle.getRequestContext().getRequest()),
							getRequestUri(),
							OAuth2Flow.GOOGLE_LOGIN));
		} catch (ServiceException | IOException e) {
			logger.error("Initiating Google login failed", e);
			setErrorMessage(getMessage("GOOGLE_OAUTH_INIT_ERROR"));
		}
	}

	public void initiateMicrosoftLogin(IRequestCycle cycle, OAuth2Flow flow) {
		try {
			getEngine().setLocale(getLanguage());
			cycle.getRequestContext().redirect(
					microsoftLoginAuth.initializeFlow(
							JakartaAdapters.asJakarta(cycle.getRequestContext().getRequest()),
							getRequestUri(),
							flow));
		} catch (ServiceException | IOException e) {
			logger.error("Initiating Microsoft login failed", e);
			setErrorMessage(getMessage("MICROSOFT_OAUTH_INIT_ERROR"));
		}
	}

	public void initiateSsoLogin(IRequestCycle cycle, String submitTag) {
		// Example: tag "sso_42" splits into "" and "42", giving provider id 42. The SsoGateway
		// page then takes over with the current request URI.
		String providerId = submitTag.split(SSO_SUBMIT_TAG_PREFIX)[1];
		SsoGateway ssoGateway = (SsoGateway) cycle.getPage("SsoGateway");
		ssoGateway.setProviderId(Long.parseLong(providerId));
		ssoGateway.setRequestUri(getRequestUri());
		cycle.activate(ssoGateway);
	}

	public List<AuthProviderConfig> getEnabledAuthProviders() {
		return getEnabledProviders();
	}

	public boolean isShowSsoLogin() {
		return !getEnabledProviders().isEmpty();
	}

	private List<AuthProviderConfig> getEnabledProviders() {
		try {
			// A provider lookup failure is logged at debug and treated as no providers, which
			// hides the SSO buttons instead of breaking the page.
			return ssoAuthService.getEnabledProvidersInDisplayOrder();
		} catch (SsoAuthException e) {
			logger.debug("Error getting enabled configurations, error: {}", e.getMessage(), e);
			return List.of();
		}
	}

	/**
	 * Builds the submit tag for a provider button; login and initiateSsoLogin reverse it.
	 */
	public String idToTag(String id) {
		return SSO_SUBMIT_TAG_PREFIX + id;
	}

	public String getSsoButtonClass(AuthProviderConfig config) {
		// e.g. .sso-azure, .sso-okta
		var s = switch (config.getIdentity()) {
            case AZURE -> "azure";
            case OKTA -> "okta";
            case GOOGLE -> "google";
            default -> config.getSsoType().toString().toLowerCase();
        };
		String providerSuffix = s;
		return "btn sso sso-" + providerSuffix;
	}

	public String getSsoProviderLabel(AuthProviderConfig config) {
		// The provider's display name is preferred; otherwise a localised "sso.login" text built
		// from the provider name is used.
		String label = Strings.isNotBlank(config.displayName()) ? config.displayName() : formatHtml("sso.login", config.name());

		// max 30 characters
		if (label != null && label.length() > 30) {
			return label.substring(0, 27) + "...";
		} else {
			return label;
		}
	}

	public void ssoLoginSuccess(IRequestCycle cycle) {
		// Called on the SSO provider callback. Any SsoAuthException, from processing or from the
		// checks below, ends with a generic failure message.
		var session = cycle.getRequestContext().getSession();
		var remoteIp = getRequestCycle().getRequestContext().getRequest().getRemoteAddr();

		try {
			var authResult = ssoAuthService.processCallback(JakartaAdapters.asJakarta(cycle.getRequestContext().getRequest()));
			// The external user name is resolved in order: an external user match, then a
			// non-blank alias or email match, then a user directory lookup. Null means none
			// matched.
			final String username =
					authenticationManager.resolveExternalUser(authResult.username())
							.map(BasicUserDetails::getUserName)
							.or(() ->
									// Resolving external user did not return any username,
									// trying to resolve using alias/email and then to verify against MF user provider if required
									authenticationManager.resolveUserWithAliasOrEmail(authResult.username())
										.filter(StringUtils::isNotBlank))
							.or(() -> authenticationManager.resolveUserUsingUserDirectory(authResult.username()))
							// return null if both alias or primary user name does not map to MF
							// will check at the null check below
							.orElse(null);

			if (StringUtils.isBlank(username)) {
				throw new SsoAuthException("Error cannot find user in MF");
			}
			// A user name containing "@" is rejected unless UPN user names are enabled in config.
			if (username.contains("@") && !getConfigManager().getBoolean("user-source.ad.upn-as-username")) {
				// usernames in username@domain format can only log in via SSO when upn-as-username is enabled
				throw new SsoAuthException("Username is in username@domain format, cannot authenticate user as 'user-source.ad.upn-as-username' property is not set, you may need to enable the property in config editor for this to work");
			}
			setJavaScriptEnabled(true);
			// The SSO result carries the unified-auth request URI through the provider round trip,
			// so it is restored before logging in.
			setRequestUri(authResult.requestUri());
			performLogin(session, username, getLoginType(), true);
		} catch ( SsoAuthException e) {
			logger.debug("SSO login failed: {}", e.getMessage(), e);
			setErrorMessage(getMessage("sso.login.failed"));
		}

	}

	public void ssoLoginFailed(IRequestCycle cycle) {
		setErrorMessage(getMessage("sso.login.failed"));
	}

	public void oAuth2LoginSuccess(IRequestCycle cycle) {
		HttpSession session = cycle.getRequestContext().getSession();
		String requestUrl = cycle.getRequestContext().getRequest().getRequestURL().toString();
		String ipAddress = getRequestCycle().getRequestContext().getRequest().getRemoteAddr();
		// The OAuth2 callback stores its results in the session. Without a state token there is
		// nothing to trust, so the callback returns silently after logging.
		String stateCode = (String) session.getAttribute("oAuth2StateToken");

		if (stateCode == null) {
			logger.warn("No state code present in session: from {}", ipAddress);
			return;
		}

		// The state token packs a flow code and raw state; an unknown flow code stops the login.
		String flowCode = OAuth2StateToken.getFlow(stateCode);

		OAuth2Flow flow = OAuth2Flow.fromCode(flowCode);
		if (flow == null) {
			logger.warn("Unrecognized flow : {} from {}", flowCode, ipAddress);
			return;
		}
		String rawState = OAuth2StateToken.getState(stateCode);
		//Check if state param contains the request URI for auth prompt and session mgmt
		if (StringUtils.isNotBlank(rawState) && rawState.startsWith("urn:papercut:params:oauth:request_uri:")) {
			setRequestUri(rawState);
		}

		OAuth2AuthenticationResponse response;
		// Microsoft browser flows check an ID token against the session nonce. The native-client
		// flow trusts a stored username, the "other username" flow only reports a message, and
		// other flows exchange an auth code.
		if (flow == OAuth2Flow.MICROSOFT_LOGIN || flow == OAuth2Flow.MICROSOFT_USERNAME_LOGIN) {
			String idToken = (String) session.getAttribute("oAuth2IDToken");
			if (idToken == null) {
				logger.warn("OAuth login success callback without ID token from {}", ipAddress);
				return;
			}

			String nonce = (String) session.getAttribute("oAuth2Nonce");
			if (nonce == null) {
				logger.warn("OAuth login success callback without nonce from {}", ipAddress);
				return;
			}

			// The ID token is removed before verification, so a repeated callback finds none and
			// returns at the null check.
			session.removeAttribute("oAuth2IDToken");
			response = authenticationManager.authenticateOAuth2UserIDToken(idToken, nonce, flow);
		} else if (flow == OAuth2Flow.MICROSOFT_USERNAME_NATIVE_CLIENT_LOGIN) {
			String username = (String) session.getAttribute("oAuth2Username");
			if (username == null) {
				logger.debug("OAuth login success callback without username set from user client login flow");
				return;
			}
			// The native client flow has already confirmed the user, so a success response is
			// built directly from the stored name.
			response = OAuth2AuthenticationResponse.success(username);
		} else if (flow == OAuth2Flow.MICROSOFT_USERNAME_CLIENT_OTHER_USERNAME_LOGIN) {
			String username = (String) session.getAttribute("oAuth2Username");
			if (StringUtils.isBlank(username)) {
				logger.debug("OAuth login success callback without providing the other user name");
				setErrorMessage(getMessage("AUTHENTICATE_AS_ANOTHER_USER_EMPTY_USERNAME"));
			} else {
				logger.debug("Print as another user: {}. Authentication success", username);
				setInfoMessage(formatHtml("AUTHENTICATE_AS_ANOTHER_USER_SUCCESS", username));
			}
			return;
		} else {
			// The remaining flows exchange an authorisation code. The code is removed before use,
			// so it cannot be presented twice from this session.
			String authCode = (String) session.getAttribute("oAuth2Code");
			if (authCode == null) {
				logger.warn("OAuth login success callback without auth code from {}", ipAddress);
				return;
			}

			session.removeAttribute("oAuth2Code");
			response = authenticationManager.authenticateOAuth2UserAuthCode(requestUrl, authCode, flow);
		}

		logger.debug("Authentication response: {}", response);

		// Authenticated but unauthorised users are told apart: under a subscription license
		// without active subscriptions they get the expired message, otherwise they get an
		// unknown-user message with the request URL.
		if (!response.isAuthenticated()) {
			logger.warn("OAuth login authentication failed for user at {}", ipAddress);
			setErrorMessage(getMessage("LOGIN_DENIED_FAIL_OAUTH2"));
			return;
		} else if (!response.isAuthorized()) {

			if (getLicense().isSubscriptionMode() && !subscriptionsStateManager.hasActiveSubscriptions()) {
				logger.warn("No Active Subscriptions for the user {}, hence you cannot login! ",
						response.getUsername());
				setErrorMessage(Messages.getString(AuthenticationManagerImpl.class, Locale.getDefault(),
						"AuthenticationManagerImpl.subscriptions-expired"));
				applicationLogManager.logWarn(getClass(), "Home.UserLoginFailureUnknownUser", response.getUsername());
			} else {
				logger.warn("OAuth login for unauthorized user {} at {}", response.getUsername(), ipAddress);
				setErrorMessage(formatHtml("LOGIN_DENIED_UNKNOWN_OAUTH2_USER", response.getUsername(), requestUrl));
			}
			return;
		}

		// The OAuth2 response name is used as-is; performLogin then derives the login type and may
		// create the user.
		String user = response.getUsername();

		setJavaScriptEnabled(true);
		performLogin(session, user, getLoginType(), false);
	}

	public void oAuth2LoginCancel(IRequestCycle cycle) {
		setErrorMessage(getMessage("LOGIN_CANCELLED_OAUTH2"));
	}

	/**
	 * Mainly used when initial login via microsoft login, MFA challenge appears and
	 * user selects the "cancel" in the page then the tapestry event handler will redirect to this method instead of
	 * showing an error 500 page.
	 */
	public void oAuth2AzureMfaFailed(IRequestCycle cycle) {
		setErrorMessage(getMessage("LOGIN_CLIENT_AZURE_MFA_FAILED"));
	}

	/**
	 * Configured login instructions replace the welcome text; in that case an empty string is
	 * returned.
	 */
	public String getSsoWelcomeMessage() {
		String welcomeMessage = WebUtils
				.sanitizeHtmlContent(getConfigManager().getString("display.login-instructions"));
		if (com.google.common.base.Strings.isNullOrEmpty(welcomeMessage)) {
			return WebUtils.sanitizeHtmlContent(formatHtml("sso-welcome", getUserName()));
		}
		return "";
	}

	/**
	 * Runs inside a transaction so entities loaded during the login stay attached while attributes
	 * are set and flushed. Returns false when no login type can be derived for the user.
	 */
	public Boolean performLogin(final HttpSession session, final String username, @Nullable LoginType preferredLoginType,
			final boolean sso) {
		// We need to run everything inside a transaction so that entities are attached to a
		// Session on which we can set and flush attributes.
		return transactionHelper.runInTransaction(() -> {
			LoginType loginType = deriveLoginType(username, preferredLoginType);
			if (loginType != null) {
				// Reset the admin auth token to the current session ID because Session Fixation.
				if (loginType == LoginType.Admin) {
					// Admin logins get a fresh admin auth token bound to the current session.
					AdminRightsList.updateAuthToken(session);
				}

				AccessRightList accessRights = authenticationManager.getUserRights(username);
				// For non-admin types the full rights are reduced to what that login type needs.
				accessRights = deriveAccessRights(loginType, accessRights);
				return loginUser(username, accessRights, loginType, sso);
			} else {
				// A null login type means the user could not be created or has no rights that fit
				// any login type.
				applicationLogManager.logWarn(getClass(), "Home.UserLoginFailureUnknownUser", username);
				setErrorMessage(getMessage("LOGIN_DENIED_UNKNOWN_USER"));
				return false;
			}
		});
	}

	/**
	 * Example: a WebCashier login for a user with admin and deposit rights yields only the
	 * WebCashier required rights plus the deposit-section right. An Admin login keeps the user's
	 * full list.
	 */
	private AccessRightList deriveAccessRights(LoginType loginType, AccessRightList preferredAccessRights) {
		if (!loginType.equals(LoginType.Admin)) {
			logger.info("Logging in as {}, access right permissions are restricted accordingly.", loginType);
			AccessRightList accessRightList = new AccessRightList();
			accessRightList.add(loginType.getRequiredRights());

			// Only these two types may carry extra section rights over from the user's rights;
			// other non-admin types get just their required rights.
			switch (loginType) {
				case EnvironmentalDashboard -> {
					if (preferredAccessRights.hasAccessRight(AccessRight.CanAccessUsersSection)) {
						logger.debug("Updating access rights to have {} for login {}", AccessRight.CanAccessUsersSection,
								loginType);
						accessRightList.add(AccessRight.CanAccessUsersSection);
					}
				}
				case WebCashier -> {
					if (preferredAccessRights.hasAccessRight(AccessRight.CanAccessWebCashierPurchaseSection)) {
						logger.debug("Updating access rights to have {} for login {}",
								AccessRight.CanAccessWebCashierPurchaseSection, loginType);
						accessRightList.add(AccessRight.CanAccessWebCashierPurchaseSection);
					}

					if (preferredAccessRights.hasAccessRight(AccessRight.CanAccessWebCashierDepositSection)) {
						logger.debug("Updating access rights to have {} for login {}",
								AccessRight.CanAccessWebCashierDepositSection, loginType);
						accessRightList.add(AccessRight.CanAccessWebCashierDepositSection);
					}
				}
			}

			logger.debug("Restricted access rights from \"{}\" to \"{}\"", preferredAccessRights.toSerializedString(),
					accessRightList.toSerializedString());
			return accessRightList;
		}
		return preferredAccessRights;
	}

	private LicenseManager.License getLicense() {
		return license;
	}

	@Nullable
	private LoginType deriveLoginType(final String userName, @Nullable final LoginType preferredLoginType) {
		AccessRightList accessRights = authenticationManager.getUserRights(userName);
		// If the user has no access rights ensure they are created as a user if necessary.
		if (!accessRights.hasAccessRight(AccessRight.RegisteredUser) && !accessRights.hasAccessRight(AccessRight.Administrator)) {
			// An exception during creation is logged and treated as a failed login type; disabled
			// creation also sets a user-facing error.
			try {
				UserManagerImpl.UserCreationEnum userCreation = userCoordinator.createUserIfRequired(userName);
				// The user creation is disabled...
				if (!userCreation.isUserExists()) {
					applicationLogManager.logWarn(getClass(), "Home.UserLoginFailureCreationDisabled", userName);
					setErrorMessage(getMessage("LOGIN_DENIED_CREATION_DISABLED"));
					return null;
				}
			} catch (Exception e) {
				logger.error("Could not create user at login time.", e);
				return null;
			}
			// Re-fetch user rights added via group membership.
			accessRights = authenticationManager.getUserRights(userName);
		}
		// The requested type wins if the user holds any of its required rights; otherwise the
		// first type in preferred order that matches is used.
		if (preferredLoginType != null && accessRights.hasAnyAccessRight(preferredLoginType.getRequiredRights())) {
			return preferredLoginType;
		}
		for (LoginType loginType : LoginType.getLoginTypesInPreferredOrder()) {
			if (accessRights.hasAnyAccessRight(loginType.getRequiredRights())) {
				return loginType;
			}
		}

		return null;
	}

	/**
	 * Completes a login whose type and rights are already decided, then performs the routing:
	 * email verification, license-checked start, dashboard cookie redirect, or the start page.
	 */
	private boolean loginUser(final String normalisedUserName, final AccessRightList userAccessRights,
			final LoginType loginType, final boolean sso) {
		// Log the user in, storing IP address and user details in the session as required.
		if (!StringUtils.equals(normalisedUserName, getUserName())) {
			// ensure the user name has the same case for case-insensitive user sources
			setUserName(normalisedUserName);
		}

		HttpServletRequest request = getRequestCycle().getRequestContext().getRequest();
		// The session id is changed before the visit records the login, so an id issued before
		// authentication does not carry over.
		request.changeSessionId();
		String ipAddress = request.getRemoteAddr();

		if (logger.isDebugEnabled()) {
			HttpSession session = getRequestCycle().getRequestContext().getSession();
			String sessionId = (session != null) ? session.getId() : "<no session>";
			logger.debug("Performing login for user: {}, IP: {}, SessionID: {}, loginType={}", normalisedUserName,
					ipAddress, sessionId, loginType);
		}

		// Non-admin logins keep these defaults: an empty group set, null printer, device and
		// shared-account limits, and an empty log view preference.
		Set<String> limitedAccessToGroups = Sets.newHashSet();
		Set<String> limitedAccessToPrinters = null;
		Set<String> limitedAccessToDevices = null;
		Optional<Set<Long>> limitedAccessToSharedAccountIds = Optional.empty();
		String jobListViewPreference = "";

		// Check the IP address of the user is allowed to login as Admin.
		if (loginType == LoginType.Admin) {
			// Admin logins are refused from IP addresses the authentication manager rejects,
			// before the visit is updated.
			AuthenticationResponse ipCheckResponse = authenticationManager.authenticateAdminAddress(ipAddress);
			// Display an error if the IP address was denied, or some other error occurred
			if (!ipCheckResponse.isValid()) {
				applicationLogManager.logWarn(getClass(), "Home.UserLoginFailureAdminAddress", normalisedUserName,
						ipAddress);
				setErrorMessage(getMessage("LOGIN_DENIED_ADMIN_ADDRESS"));
				return false;
			}

			// Check whether the browser is capable of efficiently supporting the admin
			// webapp. When login user/admin, warn user browser is not compatible.
			WebUtils.ensureCompatibleBrowserForAdmin(request);

			// No matching user record means the built-in admin, which keeps the unrestricted
			// defaults and takes its log view preference from config.
			User user = userManager.getUser(normalisedUserName);
			if (user != null) {
				limitedAccessToGroups = authenticationManager.getLimitAccessToGroups(user);
				limitedAccessToPrinters = authenticationManager.getLimitAccessToPrintersOrDevices(user,
						"admin-limit-access-to-printers", "admin-limit-access-to-printers");
				limitedAccessToDevices = authenticationManager.getLimitAccessToPrintersOrDevices(user,
						"admin-limit-access-to-devices", "admin-limit-access-to-devices");
				limitedAccessToSharedAccountIds = authenticationManager.getLimitAccessToSharedAccounts(user);
			}

			// The print logs view preference comes from the user's attributes (or from config for the built-in admin)
			// and is stored in the admin's visit to control the log view.
			if (user == null) {
				// Builtin admin
				jobListViewPreference = getConfigManager()
						.getString("archiving.built-in-admin-default-print-logs-view");
			} else {
				jobListViewPreference = user.getAttributes().getString("job-list.view-preference").orElse("");
			}
		} else if (loginType == LoginType.CentralReports) {
			// Central Reports logins are refused when the server configuration disables that
			// feature.
			if (!this.getServerConfig().isCentralReportsEnabled()) {
				logger.debug("Denying Central Reports login as it has been disabled in server.properties");
				setErrorMessage(getMessage("central-reports-disabled"));
				return false;
			}
		}

		String userAgent = request.getHeader("User-Agent");

		// Update the user's visit into the web
		Visit visit = (Visit) getVisit();

		// The visit becomes logged in here; the later steps only choose where the browser goes
		// next.
		visit.login(normalisedUserName, userAccessRights, loginType, userAgent, getConfigManager(),
				(Global) getGlobal(), sso, limitedAccessToGroups, limitedAccessToPrinters, limitedAccessToDevices,
				limitedAccessToSharedAccountIds, jobListViewPreference);

		String requestUri = getRequestUri();
		// Once the user has logged in, any pending unified-auth prompt for this request URI is
		// cleared.
		if (StringUtils.isNotBlank(requestUri) && getConfigManager().getBoolean("auth.unified.enabled", false)) {
			authService.clearAuthPrompt(requestUri);
		}
		// The session timeout depends on the login type, so admin and user sessions can expire at
		// different rates.
		int timeOutSecs = getInactivityTimeOutSecs(loginType);
		request.getSession().setMaxInactiveInterval(timeOutSecs);

		// Handle email verification link
		String nonce = getNonce();
		// A verification nonce takes priority over the license check; successful verification also
		// queues a status message on the visit.
		if (StringUtils.isNotBlank(nonce)) {
			logger.debug("login {}: performing email validation. loginType={}", normalisedUserName, loginType);
			UserEmailAddress uea = performEmailValidation(normalisedUserName, nonce, loginType);
			if (uea != null) {
				String message = emailVerificationManager.getVerifyEmailSuccessMessageTemplate().replace("%email%",
						uea.getEmailAddress());
				visit.addStatusMessage(message);
			}
		} else if (loginType.requiresValidLicense()) {
			logger.debug("login {}: license check login. startPage={}, loginType={}", normalisedUserName,
					visit.getStartPageName(), loginType);
			// Login types that need a valid license are routed through the license checks, which
			// choose the next page.
			doLicenseCheckLogin(normalisedUserName, visit.getStartPageName(), loginType);
		} else {
			// Dashboard logins consume the redirect cookie: an invalidated copy is sent to clear
			// it, then the browser goes to the value it carried.
			if (loginType == LoginType.EnvironmentalDashboard) {
				// Check for a cookie, and then redirect to it if necessary.
				RequestContext rc = getRequestCycle().getRequestContext();
				Cookie redirectCookie = rc.getCookie("papercut_redirect");
				if (redirectCookie != null) {
					Cookie deadCookie = JavaXCookieAdapter.from(
									loginRedirectCookieHelper.createInvalidatedRedirectCookie(JakartaCookieAdapter.from(redirectCookie)));
					rc.addCookie(deadCookie);

					WebUtils.redirectToURL(getRequestCycle(), deadCookie.getValue());
				}

				return true;
			}
			logger.debug("login {}: activating startPage={}, loginType={}", normalisedUserName, visit.getStartPageName(),
					loginType);
			// Order of redirects: a path cookie under /ui when user web access is on, then unified
			// auth when a request URI is pending, then the saved redirect cookie or the start
			// page.
			if (getConfigManager().getBoolean("user.web.accessible", false)) {
				//Check for a cookie, and then redirect to it if necessary.
				loginRedirectCookieHelper.pathRedirectToCookieIfExists(getRequestCycle(), "/ui");
			} else if (StringUtils.isNotBlank(requestUri) && getConfigManager().getBoolean("auth.unified.enabled", false)) {
				performUnifiedAuthWithoutPrompt(normalisedUserName, requestUri);
			} else {
				loginRedirectCookieHelper.redirectToCookieIfExists(getRequestCycle(), visit.getStartPageName());
			}
		}
		return true;
	}

	/**
	 * Example: config "15" gives 900 seconds; "DEFAULT" in any case, or a non-numeric value, uses
	 * the login type's default minutes times 60.
	 */
	private int getInactivityTimeOutSecs(final LoginType loginType) {
		// Set the timeout period.
		// The configuration option can override the default values set in the LoginType(s).
		int timeOutSecs;
		if (getConfigManager().getString(loginType.getTimeOutConfigKey()).equalsIgnoreCase("DEFAULT")){
			timeOutSecs = loginType.getDefaultInactivityTimeOutMins() * 60;
		} else {
			try {
				timeOutSecs = Integer.parseInt(getConfigManager().getString(loginType.getTimeOutConfigKey())) * 60;
			} catch (Exception e) {
				// The configured value is not numeric, fall back to the default
				timeOutSecs = loginType.getDefaultInactivityTimeOutMins() * 60;
			}
		}
		return timeOutSecs;
	}

	/**
	 * Logs the login, then checks the license: blocking problems go to the Registration page,
	 * otherwise warnings are collected as HTML and the user goes to a message page, unified auth
	 * or the start page.
	 */
	private void doLicenseCheckLogin(String userName, String startPage, LoginType loginType) {
		String ipAddress = getRequestCycle().getRequestContext().getRequest().getRemoteAddr();

		applicationLogManager.logInfo(getClass(), "Home.UserLoggedIn" + loginType.name(), userName,
				ipAddress);

		// A fresh license is fetched here instead of the cached field, so status changes since
		// attach are seen.
		LicenseManager.License license = licenseManager.getLicence();
		LicenseManager.LicenseStatusEnum status = license.getStatus();
		// An expired offline packet marks the license as expired.
		if (subscriptionsStateManager.isOfflinePacketExpired()) {
			license.setStatus(LicenseManager.LicenseStatusEnum.EXPIRED);
		}

		String message;
		ApplicationInfo info = ApplicationInfo.getInstance();
		// Wrong version or edition gives a plain-text message; expired, users-exceeded and invalid
		// give HTML messages with links where configured.
		if (status == LicenseManager.LicenseStatusEnum.WRONG_VERSION) {
			message = Messages.getString(LicenseManager.class, "LicenseManager.LICENSE_WRONG_VERSION",
					info.getApplicationName(), info.getDisplayVersion());
			handleInvalidLicense(message, false);
		} else if (status == LicenseManager.LicenseStatusEnum.WRONG_EDITION) {
			message = Messages.getString(LicenseManager.class, "LicenseManager.LICENSE_WRONG_EDITION",
					info.getApplicationName());
			handleInvalidLicense(message, false);
		} else if (status == LicenseManager.LicenseStatusEnum.EXPIRED
				|| (license.isExpired() && LicenseUtils.isOverFreeUserLimit(license))) {
			// Expiry blocks login when the status says so, or when the license has expired and the
			// user count is over the free limit.
			StringBuilder htmlMessage = new StringBuilder();
			message = Messages.getString(LicenseManager.class, "LicenseManager.LICENSE_EXPIRE");
			appendPara(htmlMessage, message);
			appendLinkIfExists(htmlMessage, ExternalUrlManager.URLType.ObtainNewLicense,
					Messages.getString(LicenseManager.class, "LicenseManager.order-information"));
			handleInvalidLicense(htmlMessage.toString(), true);
		} else if (status == LicenseManager.LicenseStatusEnum.USERS_EXCEEDED) {
			logger.info("User license limit exceeded. Users: {} Available users: {} Licensed users: {}",
					LicenseUtils.getNumberOfUsers(license), license.getAvailableUsers(),
					license.getNumberOfLicensedUsers());

			StringBuilder htmlMessage = new StringBuilder();
			message = Messages.getString(LicenseManager.class, "LicenseManager.exceeded-license");
			appendPara(htmlMessage, message);
			appendLinkIfExists(htmlMessage, ExternalUrlManager.URLType.UsersExceeded,
					Messages.getString(LicenseManager.class, "LicenseManager.exceeded-license-instructions"));
			handleInvalidLicense(htmlMessage.toString(), true);
		} else if (status == LicenseManager.LicenseStatusEnum.INVALID) {
			// Any other status is treated as licensed and continues to the non-blocking checks
			// below.
			handleInvalidLicense(getMessage("invalid-license"), true);
		} else {
			((Global) getGlobal()).setLicensed(true);

			// If we're logging in to the admin site, queue any admin logon messages
			// (security properties migration, DB driver update, end of life devices).
			if (loginType == LoginType.Admin) {
				// Admin logins may queue one-off messages for this session id; the first queued
				// task is run and takes over the response.
				LogonMessage page = (LogonMessage) getRequestCycle().getPage("LogonMessage");
				String sessionID = getRequestCycle().getRequestContext().getRequest().getSession().getId();
				page.setNextPage(startPage);

				if (page.shouldShowSecurityPropertiesMigrationMessage()) {
					page.enqueueDisplayMessageTask(sessionID, "showSecurityPropertiesMigrationMessage");
				}

				if (page.shouldShowDBDriverUpdateMessage()) {
					page.enqueueDisplayMessageTask(sessionID, "showDBDriverUpdateMessage");
				}

				if (shouldShowEndOfLifeDeviceLogonMessage()) {
					logger.debug("End of life devices detected, should warn admin");
					page.enqueueDisplayMessageTask(sessionID, "showEolDeviceMessage");
				}

				// The unified-auth URI goes with the message page, so the flow can continue after
				// the message is dismissed.
				propagateUnifiedAuthUri(getRequestCycle(), page, getRequestUri());

				// Execute one of the above tasks if necessary.
				if (page.executeFirstDisplayMessageTask(sessionID)) {
					// A logon message task has taken over the response, so the user-count stats
					// and warnings below are skipped for this login.
					return;
				}
			}

			// Save the number of users currently in the database and the current org type.
			if (LicenseUtils.getNumberOfUsers(license) > 0) {
				// Only a positive user count is stored, so an empty database does not overwrite
				// the last saved count.
				getConfigManager().setInteger("stats.user-count", LicenseUtils.getNumberOfUsers(license));
			}

			LicenseManager.License.OrganizationType licenseOrgType = license.getOrganizationType();
			// The ChargeBack edition always records the Professional org type; other editions
			// record the license org type unless it is a trial or has none.
			if (info.getApplicationEdition() == ApplicationEdition.ChargeBack) {
				getConfigManager().setOrgType(LicenseManager.License.OrganizationType.Professional);
			} else if (!license.isTrialLicense() && licenseOrgType != null) {
				getConfigManager().setOrgType(licenseOrgType);
			}

			// Display messages that don't disable the application:
			StringBuilder htmlMessage = new StringBuilder();
			// Admin logins without JavaScript get a warning paragraph ahead of any license
			// messages.
			if (loginType == LoginType.Admin) {
				if (!isJavaScriptEnabled()) {
					appendPara(htmlMessage, getMessage("javascript-not-enabled"));
				}
			}

			// Each matching status appends a paragraph and, where a URL is configured, a link.
			// Several messages can pile up into one page.
			if (status == LicenseManager.LicenseStatusEnum.DEVICES_EXCEEDED_GRACE_PERIOD) {
				logger.info("Device license limit exceeded. Grace period days remaining: {}",
						license.getGracePeriodDevicesDaysRemaining());
				message = Messages.getString(LicenseManager.class, "LicenseManager.exceeded-license-devices-grace1",
						String.valueOf(license.getGracePeriodDevicesDaysRemaining()));
				appendPara(htmlMessage, message);
				appendLinkIfExists(htmlMessage, ExternalUrlManager.URLType.DevicesExceeded,
						Messages.getString(LicenseManager.class, "LicenseManager.exceeded-license-devices-instructions"));
			}

			if (status == LicenseManager.LicenseStatusEnum.DEVICES_EXCEEDED) {
				logger.info("Device license limit exceeded. Grace period has ended.");
				// After the device grace period the text depends on the license mode; the
				// perpetual-license message is given the literal 7.
				message = license.isSubscriptionMode()
						? Messages.getString(LicenseManager.class, "LicenseManager.exceeded-entitled-devices1")
						: Messages.getString(LicenseManager.class, "LicenseManager.exceeded-license-devices1",
						String.valueOf(7));
				appendPara(htmlMessage, message);
				appendLinkIfExists(htmlMessage, ExternalUrlManager.URLType.DevicesExceeded,
						Messages.getString(LicenseManager.class, "LicenseManager.exceeded-license-devices-instructions"));
			}

			if (status == LicenseManager.LicenseStatusEnum.USERS_EXCEEDED_GRACE_PERIOD) {
				logger.info(
						"User license limit exceeded. Users: {} Available users: {} Licensed users: {} Grace period days remaining: {}",
						LicenseUtils.getNumberOfUsers(license), license.getAvailableUsers(),
						license.getNumberOfLicensedUsers(), license.getGracePeriodDaysRemaining());
				String msg = Messages.getString(LicenseManager.class, "LicenseManager.exceeded-license-grace",
						String.valueOf(license.getGracePeriodDaysRemaining()));
				appendPara(htmlMessage, msg);
				appendLinkIfExists(htmlMessage, ExternalUrlManager.URLType.UsersExceeded,
						Messages.getString(LicenseManager.class, "LicenseManager.exceeded-license-instructions"));
			}
			if (status == LicenseManager.LicenseStatusEnum.WRONG_VERSION_GRACE_PERIOD) {
				message = Messages.getString(LicenseManager.class,
						"LicenseManager.LICENSE_WRONG_VERSION_GRACE_PERIOD", info.getApplicationName(),
						info.getDisplayVersion(), String.valueOf(license.getGracePeriodDaysRemaining()));
				appendPara(htmlMessage, message);
				appendLinkIfExists(htmlMessage, ExternalUrlManager.URLType.ObtainUpgradedLicense,
						Messages.getString(LicenseManager.class, "LicenseManager.upgrade-info-page"));
			}

			// Only display the unlicensed to free user message if the license will expire
			// less than 20 days in the future.
			if (!license.isSubscriptionMode() && license.getDaysRemaining() > 0 && license.getDaysRemaining() < 20) {
				// Only shown for a perpetual license with 1 to 19 days left that is over the free
				// user limit; for example 5 days left adds the will-expire message.
				if (LicenseUtils.isOverFreeUserLimit(license)) {
					message = Messages.getString(LicenseManager.class, "LicenseManager.LICENSE_WILL_EXPIRE",
							String.valueOf(license.getDaysRemaining()));
					appendPara(htmlMessage, message);
					appendLinkIfExists(htmlMessage, ExternalUrlManager.URLType.ObtainNewLicense,
							Messages.getString(LicenseManager.class, "LicenseManager.order-information"));
				}
			}

			// The subscription helpers read the cached license, while the checks above read the
			// fresh license.
			if (isSubscriptionExpiring()) {
				appendPara(htmlMessage, getSubscriptionExpiringMessage());
			}

			if (isSubscriptionRecentlyExpired()) {
				appendPara(htmlMessage, getSubscriptionRecentlyExpiredMessage());
			}

			// Support reminders need a configured support URL, an expiry date and
			// license.support-reminders (default true), and they are throttled across all logins.
			Date supportExpiryDate = license.getSupportExpiryDate();
			if (externalUrlManager.hasUrl(ExternalUrlManager.URLType.ObtainPremiumSupport) && supportExpiryDate != null
					&& getConfigManager().getBoolean("license.support-reminders", true)) {
				// The code treats a positive value as days until support expiry. Zero or negative
				// gives the days since expiry, for example -30 becomes 30.
				int supportDaysRemaining = DateTimeUtils.daysBetween(supportExpiryDate, new Date());
				// The expired message is only shown for up to 180 days (6 months) after expiry
				int supportDaysExpired = supportDaysRemaining > 0 ? 0 : -supportDaysRemaining;
				// 1 to 40 days left shows the expiring reminder; expired for under 180 days shows
				// the expired reminder. Each is limited by the shared next-warning time.
				if (supportDaysRemaining > 0 && supportDaysRemaining <= 40
						&& _supportNextWarningTime <= System.currentTimeMillis()) {
					message = Messages.getString(LicenseManager.class, "LicenseManager.SUPPORT_EXPIRING_V2_1",
							String.valueOf(supportDaysRemaining));
					appendPara(htmlMessage, message);

					appendLinkIfExists(htmlMessage, ExternalUrlManager.URLType.ObtainPremiumSupport,
							Messages.getString(LicenseManager.class, "LicenseManager.contact-your-reseller"));

					// 5 days is 432,000,000 ms and 14 days is 1,209,600,000 ms; both fit in an
					// int, so the int arithmetic gives the right value.
					_supportNextWarningTime = System.currentTimeMillis() + 5 * 24 * 60 * 60 * 1000; // 5 days
				} else if (supportDaysRemaining <= 0 && supportDaysExpired < 180
						&& _supportNextWarningTime <= System.currentTimeMillis()) {
					message = Messages.getString(LicenseManager.class, "LicenseManager.SUPPORT_EXPIRED_V2_1",
							String.valueOf(supportDaysRemaining));
					appendPara(htmlMessage, message);

					appendLinkIfExists(htmlMessage, ExternalUrlManager.URLType.ObtainPremiumSupport,
							Messages.getString(LicenseManager.class, "LicenseManager.contact-your-reseller"));

					_supportNextWarningTime = System.currentTimeMillis() + 14 * 24 * 60 * 60 * 1000; // 14 days
				}
			}

			// The gateway grace-period message uses the days between the license expiry date and
			// now, and is throttled for 14 days across all logins.
			if (needToDisplayGatewayConnectivityGracePeriodExpiryDate(license)
					&& _gatewayConnectivityGracePeriodWarningTime <= System.currentTimeMillis()) {
				int gracePeriodDaysRemaining = DateTimeUtils.daysBetween(license.getExpiryDate(), new Date());
				message = Messages.getString(SubscriptionsService.class,
						"SubscriptionsService.gatewayServiceConnectionRequired", String.valueOf(gracePeriodDaysRemaining),
						ManualLink.buildKnowledgeBaseLink("Main/important-points-to-know-about-papercut-mf-version-24"));
				appendPara(htmlMessage, message);
				_gatewayConnectivityGracePeriodWarningTime = System.currentTimeMillis() + 14 * 24 * 60 * 60 * 1000; // 14 days
			}

			// Check for expiring module trials
			for (ApplicationModuleEnum module : ApplicationModuleEnum.getEnumList()) {
				// Only modules with an expiry date are checked. Expired ones are disabled in the
				// license manager as a side effect of this login, and ones with 1 to 20 days left
				// get a warning.
				LicenseManager.ModuleLicenseStatus moduleStatus = license.getModuleStatus(module);
				if (moduleStatus.getExpiryDate() != null) {
					int daysRemaining = moduleStatus.getDaysRemaining();
					if (daysRemaining <= 0) {
						message = Messages.getString(LicenseManager.class, "LicenseManager.module-trial-expired",
								module.getLocalizedName(getLocale()));
						appendPara(htmlMessage, message);
						licenseManager.setModuleEnabled(module, false);
					} else if (daysRemaining <= 20) {
						message = Messages.getString(LicenseManager.class, "LicenseManager.module-trial-expiring",
								module.getLocalizedName(getLocale()), String.valueOf(daysRemaining));
						appendPara(htmlMessage, message);
					}
				}
			}

			// The partial-translation notice is shown while Global has not recorded it for that
			// language; the text is in the language's own name, for example "français".
			if (getConfigManager().getBooleanWithDefault("notify.partial-translations", true)) {
				Locale language = getLanguage();
				if (language != null && ApplicationInfo.getInstance().getPartialTranslations().contains(language)) {
					Global global = (Global) getGlobal();

					if (!global.hasShownPartialTranslationMsg(language)) {
						// Only show the partial translation warning once.
						String lang = language.getDisplayLanguage(language);
						appendPara(htmlMessage, formatHtml("PARTIAL_TRANSLATION", lang));
					}
				}
			}

			// Browsers not seen as modern get a warning paragraph alongside any other messages.
			String userAgent = WebUtils.getUserAgent(getRequestCycle().getRequestContext().getRequest());

			if (!WebUtils.isModernBrowser(userAgent)) {
				appendPara(htmlMessage, getMessage("not-modern-browser"));
			}

			// If no other messages have been produced then show an update message
			// if an update has not been displayed in the last updatecheck days and we have
			// a valid
			// update URL
			if (htmlMessage.isEmpty()) {
				// The update reminder only runs when nothing else was shown. A negative timestamp
				// turns it off and 0 starts the timer.
				long lastUpdateTime = getConfigManager().getLong("system.update-check.last-reminder");
				int updateCheckDays = ApplicationInfo.getInstance().getUpdateCheckDays();
				logger.debug("Update check days: {}", updateCheckDays);
				// Example: 30 update-check days is 2,592,000,000 ms, worked out in long arithmetic
				// through the 24L factor, so it cannot overflow.
				if (lastUpdateTime >= 0 && updateCheckDays > 0) {
					if (lastUpdateTime == 0) {
						getConfigManager().setLong("system.update-check.last-reminder",
								System.currentTimeMillis());
					} else if (externalUrlManager.hasUrl(ExternalUrlManager.URLType.UpdateCheck)
							&& lastUpdateTime + updateCheckDays * 24L * 60 * 60 * 1000 <= System.currentTimeMillis()) {
						// The update-check logon message replaces the normal redirect and stops
						// processing here.
						LogonMessage page = (LogonMessage) getRequestCycle().getPage("LogonMessage");
						propagateUnifiedAuthUri(getRequestCycle(), page, getRequestUri());
						page.showUpdateCheckLogonMessage(startPage);
						return;
					}
				}
			}

			// Don't show 64 bit message if other messages have been shown
			if (htmlMessage.isEmpty() && info.isPaperCutBrand() && SystemUtils.IS_OS_WINDOWS && !_hasDisplayed64BitWarning
					&& LicenseUtils.getNumberOfUsers(license) > 3000) {
				// Advice for large Windows installs, over 3000 users, running a 32-bit JVM on a
				// 64-bit OS; it is shown once per JVM.
				PlatformInfo platformInfo = PlatformInfo.getPlatformInfo();
				if (platformInfo.isOS64Bit() && !platformInfo.isJVM64Bit()) {
					logger.info("Using 64-bit windows with {} users. Consider installing the 64-bit add-on pack.",
							LicenseUtils.getNumberOfUsers(license));
					appendPara(htmlMessage, getMessage("RECOMMEND_64BIT_ADDON"));
					_hasDisplayed64BitWarning = true;
				}
			}

			// The footer's cached license text is cleared after the checks so it shows the current
			// license state.
			FooterInfo.clearLicenseCache();
			String requestUri = getRequestUri();
			// Display any messages if required, otherwise go to main start page
			if (!htmlMessage.isEmpty()) {
				// With messages collected, the user sees them first and goes on to the start page
				// afterwards. Without messages, a pending unified-auth URI or the saved redirect
				// cookie decides where to go.
				LogonMessage page = (LogonMessage) getRequestCycle().getPage("LogonMessage");
				propagateUnifiedAuthUri(getRequestCycle(), page, getRequestUri());
				page.showHtmlFormattedLoginMessage(htmlMessage.toString(), startPage);
			} else if (StringUtils.isNotBlank(requestUri) && getConfigManager().getBoolean("auth.unified.enabled", false)) {
				performUnifiedAuthWithoutPrompt(userName, requestUri);
			} else {
				loginRedirectCookieHelper.redirectToCookieIfExists(getRequestCycle(), startPage);
			}
		}
	}

	/**
	 * The end-of-life device message is shown unless the admin dismissed it in config; asking the
	 * device manager is skipped once dismissed.
	 */
	private boolean shouldShowEndOfLifeDeviceLogonMessage() {
		return !getConfigManager().getBoolean(
				"ext-device.unsupported-legacy.logon-message-dismissed", false) &&
				getExtDeviceManager().hasEndOfLifeDevices();
	}

	/**
	 * The link text is inserted into the HTML without escaping, so callers pass localised message
	 * strings, not user input.
	 */
	private void appendLinkIfExists(StringBuilder htmlMessage, ExternalUrlManager.URLType urlType, String linkText) {
		if (externalUrlManager.hasUrl(urlType)) {
			htmlMessage.append("<p>").append("<a target=\"_blank\" href=\"").append(ExternalLicenseURL.getURL(urlType))
					.append("\">").append(linkText).append("</a></p>");
		}
	}

	/**
	 * Returns the same builder so calls can be chained; the text goes in as raw HTML.
	 */
	private StringBuilder appendPara(StringBuilder htmlMessage, String text) {
		htmlMessage.append("<p>");
		htmlMessage.append(text);
		htmlMessage.append("</p>");
		return htmlMessage;
	}

	/**
	 * Marks the application unlicensed and sends the user to a message page that leads on to
	 * Registration, keeping any unified-auth URI.
	 */
	private void handleInvalidLicense(String logonMsg, boolean isHtmlMessage) {
		((Global) getGlobal()).setLicensed(false);
		LogonMessage page = (LogonMessage) getRequestCycle().getPage("LogonMessage");
		propagateUnifiedAuthUri(getRequestCycle(), page, getRequestUri());
		if (isHtmlMessage) {
			page.showHtmlFormattedLoginMessage(logonMsg, "Registration");
		} else {
			page.showLogonMessage(logonMsg, "Registration");
		}
	}

	/**
	 * Copies the request URI to the logon message page and the cycle's service parameters.
	 * Example: existing params ["x"] without a request URI become ["x", uri]; params that already
	 * hold one are left unchanged.
	 */
	protected void propagateUnifiedAuthUri(IRequestCycle cycle, LogonMessage logonMessage, String requestUri) {
		if (StringUtils.isBlank(requestUri) || !getConfigManager().getBoolean("auth.unified.enabled", false)) {
			return;
		}

		logonMessage.setRequestUri(requestUri);

		Object[] existing = cycle.getServiceParameters();
		if (existing == null) {
			// No params at all, set just the requestUri
			cycle.setServiceParameters(new Object[] {requestUri});
		} else if (Arrays.stream(existing).noneMatch(
				p -> p instanceof String s && s.startsWith("urn:papercut:params:oauth:request_uri:"))) {
			// Params exist but requestUri is missing, so append it
			Object[] newParams = Stream.concat(Arrays.stream(existing), Stream.of(requestUri)).toArray();
			cycle.setServiceParameters(newParams);
		}
	}

	/**
	 * Example: "/app?x=1" becomes "/app?x=1&clicked=login"; "/app" becomes "/app?clicked=login". A
	 * '?' at index 0 counts as no query.
	 */
	public String getAppURL() {
		String url = ApplicationInfo.getInstance().getApplicationURL();

		if (url.indexOf('?') > 0) {
			return url + "&clicked=login";
		} else {
			return url + "?clicked=login";
		}
	}

	@Override
	public String getPageTitle() {
		// Uses the cached license, so the organisation name in the title is the one read at
		// attach.
		String organizationName = license.getOrganizationName();
		return formatHtml("title", organizationName);
	}

	public IRender getHeaderDelegate() {
		// The header renderer is created on each call and reads the current style, script sets and
		// application name when it renders.
		return (writer, cycle) -> SetHomePageHeaderAndStyle(writer, uiStyle, cycle, scriptSets, getAppName());
	}

	/**
	 * Writes the favicon, meta tags and stylesheets, including the conditional IE stylesheets,
	 * then the cache-parameter script, the home scripts and any extra style scripts, in that
	 * order.
	 */
	public static void SetHomePageHeaderAndStyle(IMarkupWriter writer, UIStyle style,
			IRequestCycle cycle, ScriptSets scriptSets, String appName) {
		String ls = System.lineSeparator();
		writer.beginEmpty("link");
		writer.attribute("rel", "shortcut icon");
		writer.attribute("href", "/images/icons3/favicon.ico");
		writer.attribute("type", "image/vnd.microsoft.icon");
		writer.print(ls);

		writer.beginEmpty("meta");
		writer.attribute("http-equiv", "X-UA-Compatible");
		writer.attribute("content", "IE=Edge");
		writer.print(ls);

		writer.beginEmpty("meta");
		writer.attribute("name", "description");
		writer.attribute("content", appName
				+ "is a print management system. Log in to manage your print quotas, see your print history and configure your system.");
		writer.print(ls);

		writer.beginEmpty("meta");
		writer.attribute("name", "keywords");
		writer.attribute("content", "print quota, print control, print management, print accounting, software");
		writer.print(ls);

		writer.beginEmpty("meta");
		writer.attribute("name", "viewport");
		writer.attribute("content", "width=device-width, initial-scale=0.8");
		writer.print(ls);

		writer.printRaw(BorderUtils.getStyleTag("/css/style.css"));
		writer.printRaw(BorderUtils.getStyleTag("/css/style-override.css"));

		style.additionalStyleSheetPaths().forEach(stylePath -> {
			writer.printRaw(BorderUtils.getStyleTag(stylePath));
		});

		writer.printRaw("<!--[if IE 9]>"
				+ BorderUtils.getStyleTag("/css/style-ie9.css")
				+ "<![endif]-->\n");

		writer.printRaw("<!--[if IE 8]>"
				+ BorderUtils.getStyleTag("/css/style-ie8.css")
				+ "<![endif]-->\n");

		writer.printRaw("<!--[if IE 7]>"
				+ BorderUtils.getStyleTag("/css/style-ie7.css")
				+ "<![endif]-->\n");

		writer.printRaw("<!--[if IE 6]>"
				+ BorderUtils.getStyleTag("/css/style-ie6.css")
				+ "<![endif]-->\n");

		// The Firefox 2 stylesheet is added based on the request's user agent.
		if (WebUtils.isFirefox2(WebUtils.getUserAgent(cycle.getRequestContext().getRequest()))) {
			writer.printRaw(BorderUtils.getStyleTag("/css/style-ff2.css"));
		}
		writer.printRaw(BorderUtils.generateCacheParamJS());

		scriptSets.home().forEach(scriptPath -> writer.printRaw(BorderUtils.getScriptTag(scriptPath)));
		style.additionalScriptPaths().forEach(scriptPath -> {
			writer.printRaw(BorderUtils.getScriptTag(scriptPath));
		});
	}

	/**
	 * Runs before rendering. Incomplete setup goes to a setup start page, a configured site server
	 * goes to its status page, and otherwise server-side SSO is tried when enabled.
	 */
	@Override
	public void pageValidate(PageEvent event) {
		// Redirect if necessary...
		ConfigManager cm = (ConfigManager) ((Global) getGlobal()).getBean("configManager");
		// For a site server, setup also counts as incomplete until the primary server connection
		// details are configured.
		boolean completed = cm.getBoolean("system.setup-completed");

		final ServerConfig serverConfig = ServerConfig.getInstance();
		if (serverConfig.getServerType().isSite()) {
			completed = completed && serverConfig.isPrimaryServerConfigured();
			logger.debug("Primary server connection details configured: {}", completed);
		}

		// The setup start page depends on the server type, site or primary.
		if (!completed) {
			logger.info("Setup has not yet been completed for server type: {}", serverConfig.getServerType());
			if (serverConfig.getServerType().isSite()) {
				WebUtils.redirectToPage(event.getRequestCycle().getPage(SetupSiteStart.NAME));
			} else {
				WebUtils.redirectToPage(event.getRequestCycle().getPage(BaseSetupPage.START_PAGE));
			}
		} else if (serverConfig.getServerType().isSite()) {
			// A fully set up site server never shows the login form and goes straight to its
			// status page.
			WebUtils.redirectToPage(event.getRequestCycle().getPage("SiteServerStatus"));
		} else if (getConfigManager().getBoolean("auth.web-login.sso-enable")) {
			processSSOAuthentication(event);
		}
	}

	/**
	 * Reads the SSO user name from the web server, stores it as the visit's candidate, and in
	 * DIRECT mode logs the user in at once.
	 */
	private void processSSOAuthentication(final PageEvent event) {
		logger.debug("Subscription mode {}", getLicense().isSubscriptionMode());
		Visit visit = (Visit) getVisit();
		HttpServletRequest req = event.getRequestCycle().getRequestContext().getRequest();

		// sso=N lets a user escape automatic SSO and see the normal login form.
		if ("N".equals(req.getParameter("sso"))) {
			// Switch user - show login page
			visit.setCandidateSsoUserName(null);
		} else if (getLicense().isSubscriptionMode() && !subscriptionsStateManager.hasActiveSubscriptions()) {
			// Don't enter the sso route without checking if active subscriptions are present.
			visit.setCandidateSsoUserName(null);
		} else {
			// If web authentication has been set to windows mode then use the header field
			// 'REMOTE_USER'
			// which should be inserted at the webserver level.
			String ssoUser = null;
			// Windows auth reads the container's remote user; web auth reads a request attribute
			// set during web authentication. Other methods leave the user null, so nothing
			// happens.
			String method = getConfigManager().getString("auth.web-login.sso-method");
			WebSsoMethod ssoMethod = WebSsoMethod.getEnum(method);
			if (ssoMethod == WebSsoMethod.WINDOWSAUTH) {
				ssoUser = req.getRemoteUser();
			} else if (ssoMethod == WebSsoMethod.WEBAUTH) {
				// This request attribute is set during web authentication.
				ssoUser = (String) req.getAttribute("ssoRawUsername");
			}

			if (StringUtils.isNotBlank(ssoUser)) {
				logger.debug("Setting up SSO. User: {}, method: {}, visit: {}", ssoUser, method, visit);
				// The raw name is normalised by the user manager and then by UserUtils, so the
				// candidate matches stored user names.
				ssoUser = UserUtils.normaliseUsername(userManager.normaliseNetworkUsername(ssoUser));
				visit.setCandidateSsoUserName(ssoUser);

				String nonce = req.getParameter("nonce");
				if (StringUtils.isNotBlank(nonce)) {
					validateEmailVerificationNonce(nonce);
				}

				// A preferred login type may be supplied as a request attribute; deriveLoginType
				// falls back to the preferred order when the user lacks its rights.
				LoginType preferredLoginType = (LoginType) req.getAttribute("ssoPreferredLoginType");
				LoginType loginType = deriveLoginType(ssoUser, preferredLoginType);
				if (loginType != null) {
					WebSsoLoginMode mode = WebSsoLoginMode.getLoginModeFromLoginType(getConfigManager(), loginType);

					// Only DIRECT mode logs in here; WELCOME mode leaves the candidate for
					// pageBeginRender to show the welcome view.
					if (mode == WebSsoLoginMode.DIRECT) {
						logger.debug("Attempting SSO direct login, user={}, loginType={}, preferredLoginType={}",
								ssoUser, loginType, preferredLoginType);

						AccessRightList accessRights = authenticationManager.getUserRights(ssoUser);
						accessRights = deriveAccessRights(loginType, accessRights);
						setJavaScriptEnabled(true);

						// After a successful login the browser goes to the visit's start page,
						// unless loginUser already redirected elsewhere.
						if (loginUser(ssoUser, accessRights, loginType, true)) {
							logger.debug("SSO direct login: redirecting to page: {}, visit: {}", visit.getStartPageName(),
									visit);
							WebUtils.redirectToPage(event.getRequestCycle().getPage(visit.getStartPageName()));
						}
					}
				}
			}
		}
	}

	/**
	 * The register link needs internal users, self-registration and link advertising all enabled.
	 */
	public boolean isShowRegisterLink() {
		return getConfigManager().getBoolean("internal-users.enable")
				&& getConfigManager().getBoolean("internal-users.self-registration.enable")
				&& getConfigManager().getBoolean("internal-users.self-registration.advertise-links");
	}

	public String getRegisterLinkText() {
		return getConfigManager().getString("internal-users.self-registration.link-text");
	}

	public void goToRegisterInternalUser(IRequestCycle cycle) {
		// A lang parameter that the language model cannot translate is ignored, and the current
		// engine locale is kept.
		String languageCode = cycle.getRequestContext().getParameter("lang");
		if (StringUtils.isNotBlank(languageCode)) {
			Locale locale = (Locale) getLanguageModel().translateValue(languageCode);
			if (locale != null) {
				getEngine().setLocale(locale);
			}
		}
		RegisterInternalUser.activate(cycle);
	}

	public boolean isShowSwitchUser() {
		return getConfigManager().getBoolean("auth.web-login.sso-welcome-show-switch-user");
	}

	/**
	 * Clears the SSO candidate and user name so the next render shows the plain login form.
	 */
	public void showLoginPage(IRequestCycle cycle) {
		logger.debug("Switch user - show login page");
		((Visit) getVisit()).setCandidateSsoUserName(null);
		setUserName(null);
		setShowSsoWelcome(false);
	}

	public String getLogoURL() {
		// The cache parameter is appended so browsers fetch the logo again when it changes.
		return "/images/login-logo2.png?" + getCacheParam();
	}

	private void validateEmailVerificationNonce(String nonce) {
		// Hyphens are stripped before the lookup, for example "ab-cd" looks up "abcd". An invalid
		// or expired nonce shows an error, and a valid one stores the verification code for
		// loginUser.
		String nonceNormalized = CharMatcher.is('-').removeFrom(nonce);
		List<UserEmailAddress> emails = userManager
				.getEmails(UserEmailFilter.nonce(nonceNormalized).build());
		UserEmailAddress uea = isEmailVerificationValid(emails);
		if (uea == null) {
			logger.warn("Email verification attempt using an invalid or expired nonce from {}",
					getRequestCycle().getRequestContext().getRequest().getRemoteAddr());
			setErrorMessage(getMessage("email-verification-link-expired"));
		} else {
			setNonce(uea.getVerificationCode());
			setInfoMessage(formatHtml("email-verification-login", uea.getEmailAddress()));
		}
	}

	/**
	 * Only the first matching address is checked; null means no match or an expired verification.
	 */
	@Nullable
	UserEmailAddress isEmailVerificationValid(List<UserEmailAddress> emails) {
		if (emails.isEmpty()) {
			return null;
		}
		UserEmailAddress uea = emails.getFirst();
		if (emailVerificationManager.isExpired(uea)) {
			return null;
		}
		return uea;
	}

	/**
	 * Runs after login. A missing user or a rejected nonce sets an error and returns null; success
	 * shows a logon message that leads to UserSummary or the default page.
	 */
	@Nullable
	private UserEmailAddress performEmailValidation(String username, String nonce, LoginType loginType) {
		String usernameNormalized = UserUtils.normaliseUsername(username);
		User user = userManager.getUser(usernameNormalized);
		if (user == null) {
			setErrorMessage(getMessage("LOGIN_DENIED"));
			return null;
		}
		UserEmailAddress uea = emailVerificationManager.verifyUsingNonce(usernameNormalized, nonce);
		if (uea == null) {
			// Already verified for this user or expired nonce
			setErrorMessage(getMessage("email-verification-link-expired"));
			setNonce(null);
		} else {
			// An internal user without a primary email takes the verified address as primary, and
			// verified secondary entries with that address are deleted.
			if (uea.getUser().isInternal() && StringUtils.isBlank(uea.getUser().getEmail())) {
				uea.getUser().setEmail(uea.getEmailAddress());
				userManager.deleteSecondaryEmails(UserEmailFilter.email(uea.getEmailAddress())
						.verificationStatus(EmailVerificationStatus.VERIFIED).build());
			}

			ConfigManager cm = getConfigManager();
			LogonMessage page = (LogonMessage) getRequestCycle().getPage("LogonMessage");
			propagateUnifiedAuthUri(getRequestCycle(), page, getRequestUri());

			String message = emailVerificationManager.getVerifyEmailSuccessMessageTemplate().replace("%email%",
					uea.getEmailAddress());
			// User logins go to UserSummary after the message only when configured; otherwise the
			// message page picks the next page.
			if (loginType == LoginType.User
					&& cm.getBoolean("email-verification.continue-to-user-web-interface")) {
				page.showLogonMessage(message, "UserSummary");
			} else {
				page.showLogonMessage(message, null);
			}
		}

		return uea;
	}

	protected ServerConfig getServerConfig() {
		return ServerConfig.getInstance();
	}

	public boolean getLoginAutocomplete() {
		return getConfigManager().getBoolean("auth.web-login.autocomplete");
	}

	public LoginUICustomizer.CustomLoginFields getLoginCustomization() {
		return loginUiCustomizer.getLoginCustomization();
	}

	public boolean isShowGoogleLogin() {
		HttpServletRequest req = getRequestCycle().getRequestContext().getRequest();
		StringBuilder url = new StringBuilder(128);
		URIUtil.appendSchemeHostPort(url, req.getScheme(), req.getServerName(), req.getServerPort());
		return googleLoginAuth.isEnabled() && googleLoginAuth.isAuthorizedUrl(url.toString());
	}

	public boolean isShowMicrosoftLogin() {
		return microsoftLoginAuth.isEnabled();
	}

	/**
	 * Restores the request URI from the first service parameter before changing views, keeping a
	 * pending unified-auth target.
	 */
	public void switchToUsernameLogin(IRequestCycle cycle) {
		restoreRequestUriFromServiceParams(cycle);
		setShowUsernameLogin(true);
	}

	public void showSSOLoginPage(IRequestCycle cycle) {
		restoreRequestUriFromServiceParams(cycle);
		setShowUsernameLogin(false);
	}

	public boolean isShowSwitchToUsernameLoginLink() {

		// The link shows in the SSO-only view for admin logins, or for any login when SSO is not
		// enforced for users.
		return !isShowUsernameLogin() &&
				(LoginType.Admin.equals(this.getLoginType())
						|| !getConfigManager().getBoolean("auth.web-login.sso-enforced-for-users", false));
	}

	/**
	 * Only a String in the first position is taken as the request URI; other parameter shapes
	 * leave the stored value unchanged.
	 */
	private void restoreRequestUriFromServiceParams(IRequestCycle cycle) {
		Object[] params = cycle.getServiceParameters();
		if (params != null && params.length > 0 && params[0] instanceof String) {
			setRequestUri((String) params[0]);
		}
	}

	/**
	 * Delegates to LicenseUtils through an overridable method used by the gateway grace-period
	 * check in doLicenseCheckLogin.
	 */
	boolean needToDisplayGatewayConnectivityGracePeriodExpiryDate(LicenseManager.License license) {
		return LicenseUtils.needToDisplayGatewayConnectivityGracePeriodExpiryDate(license);
	}

}
