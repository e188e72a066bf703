/*
 * Runs the web login page and takes a user from the login form to a logged-in visit. Page events
 * run first: pageValidate sends unfinished or site servers to setup or status pages and may try
 * single sign-on, then pageBeginRender sets headers, resolves any SSO candidate kept on the Visit,
 * may redirect to HTTPS, and fills in the language and error messages. A form submit enters login,
 * which starts a Google or Microsoft OAuth2 redirect or runs card/PIN, password or SSO checks; its
 * successful paths and the OAuth2 callback meet in performLogin, whose transaction derives the
 * login type and rights before loginUser records them on the Visit. For login types that need a
 * valid license, doLicenseCheckLogin then gathers warning paragraphs and either shows them on the
 * LogonMessage page or redirects to the start page. Bean fields are filled by autowiring in
 * attach, and three static fields throttle warnings across all logins on the server.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.component.web.UIStyle;
import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.EmailVerificationStatus;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserEmailAddress;
import biz.brarorex.pcng.domain.UserEmailFilter;
import biz.brarorex.pcng.domain.UserSourceType;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.util.UserUtils;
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
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.papercut.server.lang.service.ServiceException;
import com.papercut.server.lang.service.TransactionHelper;
import com.papercut.server.lang.service.UserLocaleManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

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
import org.apache.tapestry.callback.ICallback;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.event.PageValidateListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.request.RequestContext;
import org.apache.tapestry.valid.IValidationDelegate;
import org.apache.tapestry.valid.ValidationConstraint;
import org.eclipse.jetty.util.URIUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Home page (login page)
 *
 */
public abstract class Home extends BasePaperCutPage implements IExternalPage, PageValidateListener, PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(Home.class);

    public static final String PAGE_NAME = "Home";
    /**
     * Submit tag values that login compares with getSubmitTag to start the Google or Microsoft
     * OAuth2 redirect instead of checking a username and password.
     */
    private static final String GOOGLE_SUBMIT_TAG = "google";
    private static final String MICROSOFT_SUBMIT_TAG = "microsoft";
    /**
     * Codes searched for as substrings of a password authentication error by
     * isMultiFactorAuthenticationRequired; finding either one moves the login to the Microsoft
     * OAuth2 username flow.
     */
    public static final String MFA_AUTH_ERROR1 = "AADSTS50079";
    public static final String MFA_AUTH_ERROR_DEVICE = "AADSTS50076";

    /**
     * Static, so all page instances share it. The shown code only ever sets it to true, so the
     * 64-bit add-on suggestion appears at most once per server run.
     */
    private static volatile boolean _hasDisplayed64BitWarning;
    /**
     * Earliest time, in epoch milliseconds, at which the next premium support reminder may be
     * added. It starts at class load, so the first eligible login shows a reminder, and each
     * reminder then pushes it 5 or 14 days ahead.
     */
    private static long _supportNextWarningTime = System.currentTimeMillis();
    /**
     * Same kind of throttle for the gateway connectivity grace period warning. Each time the
     * warning is shown it moves 14 days ahead.
     */
    private static long _gatewayConnectivityGracePeriodWarningTime = System.currentTimeMillis();

    /**
     * Collaborators set by the autowired setters below when attach runs autowireBean; until attach
     * has run they keep their default null.
     */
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
     * License read once in attach. The subscription checks, getLicenseInfo and the page title read
     * this copy, while doLicenseCheckLogin asks licenseManager for a fresh one at each login.
     */
    private LicenseManager.License license;

    /**
     * Spring calls this setter and the other annotated setters during the autowireBean call in
     * attach, not when the page object is built.
     */
    @Autowired
    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    @Autowired
    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        this.applicationLogManager = applicationLogManager;
    }

    @Autowired
    public void setEmailVerificationManager(EmailVerificationManager emailVerificationManager) {
        this.emailVerificationManager = emailVerificationManager;
    }

    @Autowired
    public void setUserCoordinator(UserCoordinator userCoordinator) {
        this.userCoordinator = userCoordinator;
    }

    @Autowired
    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    @Autowired
    public void setUserLocaleManager(UserLocaleManager userLocaleManager) {
        this.userLocaleManager = userLocaleManager;
    }

    @Autowired
    public void setExternalUrlManager(ExternalUrlManager externalUrlManager) {
        this.externalUrlManager = externalUrlManager;
    }

    @Autowired
    public void setSubscriptionsStateManager(SubscriptionsStateManager subscriptionsStateManager) {
        this.subscriptionsStateManager = subscriptionsStateManager;
    }

    @Autowired
    public void setLicenseManager(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Autowired
    public void setUiStyle(UIStyle uiStyle) {
        this.uiStyle = uiStyle;
    }

    @Autowired
    public void setLoginRedirectCookieHelper(LoginRedirectCookieHelper loginRedirectCookieHelper) {
        this.loginRedirectCookieHelper = loginRedirectCookieHelper;
    }

    @Autowired
    public void setTransactionHelper(TransactionHelper transactionHelper) {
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
    public void setMicrosoftLoginAuthFlow(MicrosoftLoginAuth microsoftLoginAuth) {
        this.microsoftLoginAuth = microsoftLoginAuth;
    }

    /**
     * Overrides the parent's setter, so the injected ScriptSets is also kept in this class's own
     * field, which getHeaderDelegate passes on to the header writer.
     */
    @Override
    @Autowired
    public void setScriptSets(ScriptSets scriptSets) { this.scriptSets = scriptSets; }

    /**
     * Abstract page properties that the framework implements. A null login type is allowed;
     * deriveLoginType then picks the first type that the user's rights allow.
     */
    public abstract @Nullable LoginType getLoginType();

    public abstract void setLoginType(@Nullable LoginType loginType);

    public abstract @Nullable String getUserName();

    public abstract void setUserName(@Nullable String userName);

    public abstract String getPassword();

    public abstract void setPassword(String password);

    /**
     * When true, the page shows the SSO welcome view instead of the credential form.
     * pageBeginRender sets it only when the configured SSO mode for the login type is WELCOME.
     */
    public abstract boolean getShowSsoWelcome();

    public abstract void setShowSsoWelcome(boolean showSsoWelcome);

    public abstract @Nullable Locale getLanguage();

    public abstract void setLanguage(Locale language);

    /**
     * Read by doLicenseCheckLogin to warn admins that JavaScript is off. OAuth2 and direct SSO
     * logins set it to true before logging in.
     */
    public abstract boolean isJavaScriptEnabled();

    public abstract void setJavaScriptEnabled(boolean javascriptEnabled);

    public abstract void setInfoMessage(String message);

    public abstract void setWarnMessage(String message);

    public abstract void setErrorMessage(String message);

    public abstract void setCallback(@Nullable ICallback callback);

    public abstract ICallback getCallback();

    /**
     * Email verification code kept on the page. validateEmailVerificationNonce sets it, and when
     * loginUser finds it non-blank it verifies the address instead of running the license check.
     */
    public abstract String getNonce();

    public abstract void setNonce(@Nullable String nonce);

    /**
     * Name of the button that submitted the form, compared in login with GOOGLE_SUBMIT_TAG and
     * MICROSOFT_SUBMIT_TAG.
     */
    public abstract String getSubmitTag();

    /**
     * Chooses between the username/password form and the SSO buttons. switchToUsernameLogin and
     * showSSOLogin toggle it, and login sets it to true for any credential submit.
     */
    public abstract void setShowUsernameLogin(boolean showUsernameLogin);

    public abstract boolean isShowUsernameLogin();

    /**
     * Injects beans if activated through a requestCycle.
     */
    @Override
    public void attach(IEngine engine) {
        // The parent's attach runs first so that getGlobal can return the Global holding the
        // Spring application context.
        super.attach(engine);
        Global global = (Global) getGlobal();
        ApplicationContext context = global.getApplicationContext();
        // Autowiring the page itself runs the @Autowired setters; this must happen before the next
        // line, because licenseManager is null until then.
        context.getAutowireCapableBeanFactory().autowireBean(this);
        // Caches the license for the life of this attachment; the property getters below use this
        // copy.
        this.license = licenseManager.getLicence();
    }

    public boolean hasCustomLogo() {
        // Checks the web directory on each call, so an uploaded login-logo.png shows without a
        // restart.
        return CustomContent.fileExistsInWebDir("login-logo.png");
    }

    public boolean hasCustomBackground() {
        return loginUiCustomizer.hasCustomizedBackground();
    }

    public String getLoginInstructions() {
        // trimToEmpty turns a missing setting into an empty string and strips surrounding
        // whitespace, so the template gets a non-null value.
        String instructions = getConfigManager().getString("display.login-instructions");
        return StringUtils.trimToEmpty(instructions);
    }

    public String getLicenseInfo() {
        LicenseManager.License license = getLicense();
        // Trial licenses show the days remaining and other licenses the organization name, both
        // through localized HTML formats.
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
        // Being expired is not enough on its own: the expiry banner needs the license to also be
        // over the free user limit.
        return (license.isExpired() && LicenseUtils.isOverFreeUserLimit(license));
    }

    public boolean isSubscriptionExpiring() {
        // True from 30 days before the next subscription end, e.g. 30 days remaining gives true
        // and 31 gives false. Outside subscription mode the && stops before the state manager is
        // asked.
        return license.isSubscriptionMode() && subscriptionsStateManager.getState()
                                                                        .getNextDaysRemaining() <= 30;
    }

    public boolean isSubscriptionRecentlyExpired() {
        // True for up to 7 days after the last subscription expiry, e.g. 7 days since gives true
        // and 8 gives false; again only in subscription mode.
        return license.isSubscriptionMode() && subscriptionsStateManager.getState()
                                                                        .getLastExpiredDaysSince() <= 7;
    }

    public boolean isTrialLicense() {
        LicenseManager.License license = getLicense();
        return license.isTrialLicense();
    }

    public String getLicenseExpiryInfo() {
        LicenseManager.License license = getLicense();
        // Subscription licenses show a fixed message, while others show their expiry date
        // formatted for the page locale.
        return license.isSubscriptionMode() ? getMessage("subscription-expired") :
                formatHtml("license-expired", Formatter.formatStandardDate(license.getExpiryDate(), getLocale()));
    }

    public String getSubscriptionExpiringMessage() {
        // Fills the subscription-expiring template with the days remaining taken from the current
        // subscriptions state.
        return Messages.getString(LicenseManager.class, "LicenseManager.SUBSCRIPTION_EXPIRING",
                new String[]{String.valueOf(subscriptionsStateManager.getState().getNextDaysRemaining())});
    }

    public String getSubscriptionRecentlyExpiredMessage() {
        return Messages.getString(LicenseManager.class, "LicenseManager.SUBSCRIPTION_EXPIRED", new String[]{});
    }

    public IPropertySelectionModel getLanguageModel() {
        // Builds the language drop-down from the supported list, with labels shown in the current
        // page locale.
        List<Locale> langs = getSupportedLanguages();
        return new LocalePropertySelectionModel(langs, getLocale());
    }

    public boolean showLanguageSelection() {
        // The selector is shown only when there are at least two languages to choose from.
        return getSupportedLanguages().size() > 1;
    }

    // prefill parameter with a username if it is supplied
    @Override
    public void activateExternalPage(@Nullable Object[] params, IRequestCycle cycle) {
        // With no path parameters nothing is prefilled, and the nonce query parameter below is not
        // read either.
        if (params == null) {
            return;
        }
        // The first parameter is a login URL suffix that is mapped to a LoginType; the result
        // becomes the preferred type that deriveLoginType tries first.
        if (params.length >= 1 && params[0] instanceof String) {
            String loginTypeSuffix = (String) params[0];
            LoginType loginType = LoginType.getLoginTypeFromLoginURLSuffix(loginTypeSuffix, true);
            setLoginType(loginType);
        }
        // A username is taken only when exactly two parameters are given, the second being the
        // name; three or more parameters set only the login type.
        if (params.length == 2 && params[1] instanceof String) {
            setUserName((String) params[1]);
        }

        // Nonce validation clicked from email
        HttpServletRequest request = cycle.getRequestContext()
                .getRequest();
        // A nonce query parameter comes from an email verification link. Checking it here lets the
        // page show a message and carry the verification code into the next login.
        String nonce = request.getParameter("nonce");
        if (StringUtils.isNotBlank(nonce)) {
            validateEmailVerificationNonce(nonce);
        }
    }

    @Override
    public void pageBeginRender(PageEvent pageEvent) {
        WebUtils.validatePostFormSubmit(pageEvent.getPage());

        RequestContext rc = pageEvent.getRequestCycle()
                .getRequestContext();
        // Every render of the login page is sent with no-cache and browser compatibility headers.
        WebUtils.setNoCacheHeaders(rc.getResponse());
        WebUtils.setIECompatibilityHeaders(rc.getRequest(), rc.getResponse());

        // SSO handling for a candidate SSO user stored on the visit
        Visit visit = (Visit) getVisit();
        // processSSOAuthentication leaves this candidate on the Visit during pageValidate; it
        // stays there across requests until it is cleared below or by showLoginPage.
        String ssoUsername = visit.getCandidateSsoUserName();

        LoginType preferredLoginType = this.getLoginType();
        LoginType loginType = null;
        // Only a non-blank candidate is resolved. deriveLoginType may create the user and returns
        // null when no type fits, which drops the candidate in the else branch below.
        if (StringUtils.isNotBlank(ssoUsername)) {
            loginType = deriveLoginType(ssoUsername, preferredLoginType);
        }

        if (loginType != null) {
            setUserName(ssoUsername);
            WebSsoLoginMode mode = WebSsoLoginMode.getLoginModeFromLoginType(getConfigManager(), loginType);
            logger.debug("pageBeginRender - SSO handling: {}, sso-mode: {}, login-type: {}", ssoUsername, mode,
                    loginType);

            // WELCOME mode keeps the candidate and shows a confirm-style welcome; the later login
            // submit then takes the SSO branch and ignores the placeholder password.
            if (mode == WebSsoLoginMode.WELCOME) {
                setShowSsoWelcome(true);

                // Default password to something arbitrary that won't be authenticated against
                // to get around tapestry validation of password input field.
                setPassword("password");
            } else {
                // Any other mode clears the candidate, so a later submit goes through the password
                // path instead of the SSO path.
                setShowSsoWelcome(false);

                // SSO only handled if SSO welcome page in config
                visit.setCandidateSsoUserName(null);
            }
        } else {
            setShowSsoWelcome(false);
            // Login type cannot be determined, so do not process as SSO
            visit.setCandidateSsoUserName(null);
        }

        // After an HTTPS redirect has been issued, the rest of the render, including language and
        // message setup, is skipped.
        if (redirectToHttpsIfRequired(pageEvent)) {
            return;
        }

        // set default language at appropriate times
        if (this.getLanguage() == null) {
            // Sets the language only when none is chosen yet, so a choice already made on the form
            // survives re-renders.
            this.setLanguage(getBestSupportedLanguage());
        }

        // An error query parameter is used as a message key, e.g. ?error=LOGIN_DENIED shows that
        // localized message in the error area.
        String errorCode = rc.getParameter("error");
        if (StringUtils.isNotEmpty(errorCode)) {
            setErrorMessage(getMessage(errorCode));
        }

        // A session authTime of exactly 0 asks for a reauthentication message. Removing the
        // attribute means the message appears only once.
        Long authTime = (Long) rc.getSession()
                .getAttribute("authTime");
        if (authTime != null && authTime == 0) {
            // Reauthentication detected
            rc.getSession()
                    .removeAttribute("authTime");
            setErrorMessage(getMessage("message-reauthenticate"));
        }
    }

    /**
     * Returns a Locale we support that we think is their "best match" language. Matches the
     * current page locale.
     *
     * @return best supported matching language for the logged in user
     */
    private Locale getBestSupportedLanguage() {
        List<Locale> supportedLanguages = getSupportedLanguages();
        // English is the fallback when no supported language matches the page locale.
        Locale best = Locale.ENGLISH;

        // With only one supported language it is returned whatever the page locale is.
        if (supportedLanguages.size() == 1) {
            best = supportedLanguages.get(0);
        } else {
            // find match that meets language and country
            for (Locale l : supportedLanguages) {
                // An exact match ends the search at once. A language-only entry with the page's
                // language is remembered, but the loop goes on looking for an exact match. E.g.
                // page locale fr_CA with [en, fr, fr_CA] gives fr_CA, and with [en, fr] gives fr.
                if (l.equals(getLocale())) {
                    best = l;
                    break;
                }
                // Only entries without a country count as language matches, so fr_FR does not
                // match a page locale of fr_CA.
                if (StringUtils.isEmpty(l.getCountry()) && l.getLanguage()
                        .equals(getLocale()
                                .getLanguage())) {
                    best = l;
                }
            }
        }

        return best;
    }

    private boolean redirectToHttpsIfRequired(PageEvent pageEvent) {
        RequestContext rc = pageEvent.getRequestCycle()
                .getRequestContext();
        String scheme = rc.getScheme();
        String tapestryService = null;

        // The Tapestry service parameter names the kind of request; only its first value is used.
        if (rc.getParameters("service") != null && rc.getParameters("service").length > 0) {
            tapestryService = rc.getParameters("service")[0];
        }

        // Redirects only for a non-rewind plain-http request from a non-loopback address whose
        // service is absent, external/Home or a page/ service. Form submissions (rewinds),
        // listener calls and local requests stay on http.
        if (!pageEvent.getRequestCycle()
                .isRewinding() && !NetworkUtils.isLoopbackAddress(rc.getRequest()
                .getRemoteAddr()) && StringUtils.equals("http", scheme) && (StringUtils.isBlank(
                tapestryService) || StringUtils.equals(tapestryService, "external/Home") || StringUtils.startsWith(
                tapestryService, "page/"))) {
            // The redirect also requires the use-ssl setting, which counts as false when it is not
            // set.
            if (getConfigManager().getBoolean("client.config.use-ssl", false)) {

                String redirectUrl = WebUtils.buildSslRedirectUrl(rc.getRequest());
                WebUtils.redirectToURL(getRequestCycle(), redirectUrl);
                // True tells pageBeginRender to stop, because the response is already a redirect.
                return true;
            }
        }
        return false;
    }

    private List<Locale> getSupportedLanguages() {
        // An explicit language.available list replaces the computed list completely, including its
        // English-first ordering and the additional languages.
        String langAvail = getConfigManager().getString("language.available");
        if (StringUtils.isNotBlank(langAvail)) {
            logger.debug("Using language list of: {}", langAvail);
            return LocaleUtils.getLocaleListFromString(langAvail);
        }

        // Otherwise the list is complete translations, then partial translations, then any
        // languages named in language.additional, before sorting.
        List<Locale> l = new ArrayList<>();
        l.addAll(ApplicationInfo.getInstance()
                .getCompleteTranslations());
        l.addAll(ApplicationInfo.getInstance()
                .getPartialTranslations());

        String additionalLangs = getConfigManager().getString("language.additional");
        if (StringUtils.isNotEmpty(additionalLangs)) {
            l.addAll(LocaleUtils.getLocaleListFromString(additionalLangs));
        }

        // Sort the list by display language, English first
        l.sort((o1, o2) -> {
            // English sorts first; all other languages sort by display name shown in the current
            // page locale, so the order follows the viewer's language.
            if (o1 == o2) {
                return 0;
            } else if (o1 == Locale.ENGLISH) {
                return -1;
            } else if (o2 == Locale.ENGLISH) {
                return 1;
            } else {
                return o1.getDisplayName(getLocale())
                        .compareTo(o2.getDisplayName(getLocale()));
            }
        });

        return l;
    }

    // called on login form
    public void login(IRequestCycle cycle) {
        // Entry point for the login form. A Google or Microsoft button returns before validation,
        // locale setup and credential checks, because those flows redirect to the provider.
        if (GOOGLE_SUBMIT_TAG.equals(this.getSubmitTag())) {
            initiateGoogleLogin(cycle);
            return;
        }

        if (MICROSOFT_SUBMIT_TAG.equals(this.getSubmitTag())) {
            initiateMicrosoftLogin(cycle, OAuth2Flow.MICROSOFT_LOGIN);
            return;
        }
        // the below would be valid on show logon for username/password
        this.setShowUsernameLogin(true);

        // The form's validation delegate. Pointing it at the password field first means any error
        // recorded below is attached to that field.
        IValidationDelegate delegate = (IValidationDelegate) getBeans().getBean("delegate");

        // reset field focus
        delegate.setFormComponent((IFormComponent) getComponent("inputPassword"));
        delegate.recordFieldInputValue(null);

        // Stops when field validation has already recorded errors for this submit, before any
        // authentication is attempted.
        if (delegate.getHasErrors()) {
            return;
        }

        // Set user Locale
        Locale language = getLanguage();
        // The chosen language, or the best supported one, becomes both the engine locale and the
        // user's locale before any authentication step runs.
        if (language == null) {
            language = getBestSupportedLanguage();
        }
        getEngine().setLocale(language);
        userLocaleManager.setUserLocale(language);

        String networkUsername = this.getUserName();

        ConfigManager cm = this.getConfigManager();
        // With card/ID login enabled, the entered name and password are first tried as a card or
        // ID and PIN. A blank PIN is rejected only when PINs are required. A failed card check
        // falls through to the ordinary password login unless it reports expired subscriptions.
        if (cm.getBoolean("auth.web-login.card-id.enable")) {

            // pin (password) is not allowed to be empty
            if (StringUtils.isBlank(this.getPassword()) && cm.getBoolean(
                    "auth.web-login.card-id.pin-required")) {
                delegate.setFormComponent((IFormComponent) getComponent("inputPassword"));
                delegate.record(formatHtml("must-enter-value", getMessage("password")), ValidationConstraint.REQUIRED);
                return;
            }

            // allow card authentication
            AuthenticationManager.CardAuthenticationResponse r = authenticationManager.authenticateUserWithCard(
                    networkUsername, this.getPassword(),
                    cm.getBoolean("auth.web-login.card-id.pin-required"),
                    cm.getString("auth.web-login.card-id.card-regex"));

            // A successful card login goes straight to performLogin and never reaches the password
            // check.
            if (r.isSuccess()) {
                // successful authentication
                logger.debug("Successful login with card/id.");
                LoginType loginType = this.getLoginType();
                // When card logins are limited to end users the preferred type becomes User.
                // deriveLoginType still falls back to another type if the user holds none of
                // User's required rights.
                if (cm.getBoolean("auth.web-login.card-id.end-user-login-only")) {
                    logger.debug("Forcing end-user login.");

                    loginType = LoginType.User;
                }
                // performLogin needs a name; this throws IllegalStateException if a successful
                // card response carries none.
                Preconditions.checkState(r.getUsername() != null);
                performLogin(cycle.getRequestContext()
                        .getSession(), r.getUsername(), loginType, false);
                return;
            }

            // card authentication failed
            if (!authenticationManager.isBuiltInAdminUser(networkUsername) && Messages.getString(AuthenticationManagerImpl.class,
                    Locale.getDefault(), "AuthenticationManagerImpl.subscriptions-expired",
                    new String[]{})
                    .equals(r.getError())) {
                // Reached only when the card check failed for a user who is not the built-in admin
                // and the error text equals the localized subscriptions-expired message in the
                // default locale; every other failure continues to the normal logon.
                setErrorMessage(r.getError()); // display error: feedback for failed card login.
                return;
            } // if the authentication failed not due to subscription expired error, continue to normal logon
        }

        //
        // normal logon
        //
        Visit visit = (Visit) this.getVisit();
        String ssoCandidate = visit.getCandidateSsoUserName();
        // A blank SSO candidate means an ordinary credential login. Otherwise the name already
        // confirmed by SSO in WELCOME mode is logged in without checking any password.
        if (StringUtils.isBlank(ssoCandidate)) {
            // Normal login
            if (StringUtils.isBlank(this.getPassword())) {
                // password is not allowed to be empty
                delegate.setFormComponent((IFormComponent) getComponent("inputPassword"));
                delegate.record(formatHtml("must-enter-value", getMessage("password")), ValidationConstraint.REQUIRED);
                return;
            }

            // Password authentication returns a response whose error text is checked for the
            // multi-factor codes before its validity is examined.
            UserAuthenticationResponse response = authenticationManager.authenticateUser(networkUsername, this.getPassword());
            // The error text is scanned for the two codes. A match starts the Microsoft flow and
            // returns, so the validity check below is skipped for this response.
            if (isMultiFactorAuthenticationRequired(response)) {
                //MFA is enabled at the Azure AD end
                //Initiate oAuth2 code flow. So that the user can see a proper message regarding MFA
                logger.debug("MFA is enabled and settings have been changed at the Azure AD ");
                initiateMicrosoftLogin(cycle, OAuth2Flow.MICROSOFT_USERNAME_LOGIN);
                return;
            }
            // A valid response supplies the user's real user name, which may differ from what was
            // typed; that name, not the typed one, is used from here on.
            if (response.isValid()) {
                String username = response.getRealUserName();
                // With Google sign-in enabled, a user whose primary or secondary source is the
                // Google directory is sent through the Google OAuth2 flow even after a correct
                // password.
                if (getConfigManager().getBoolean("auth.web-login.google-sign-in.enabled")) {
                    User user = userManager.getUser(username);
                    if (user != null && isUserInGoogleSource(user)) {
                        initiateGoogleLogin(cycle);
                        return;
                    }
                }
                // successful authentication
                performLogin(cycle.getRequestContext()
                                .getSession(),
                        username, this.getLoginType(), false);
                return;
            } else {
                // failed authentication: display relevant error
                String ipAddress = getRequestCycle().getRequestContext()
                        .getRequest()
                        .getRemoteAddr();
                // Failed logins are written to the application log with the typed name, the error
                // and the client address.
                applicationLogManager.logWarn(this.getClass(), "Home.UserLoginFailure", networkUsername,
                        response.getError(), ipAddress);

                // The page shows the real error only when it is the subscriptions-expired message;
                // every other failure shows the generic LOGIN_DENIED text.
                setErrorMessage(Messages.getString(AuthenticationManagerImpl.class, Locale.getDefault(),
                        "AuthenticationManagerImpl.subscriptions-expired",
                        new String[]{})
                        .equals(response.getError()) ? response.getError() : getMessage("LOGIN_DENIED"));
                return;
            }
        } else {
            // SSO login
            setUserName(ssoCandidate);
            // successful authentication
            performLogin(cycle.getRequestContext()
                    .getSession(), ssoCandidate, this.getLoginType(), true);
        }
    }

    private boolean isUserInGoogleSource(User user) {
        // True when either the primary or the secondary user source is the Google directory type.
        return UserSourceType.G_SUITE_LDAP.equals(user.getPrimaryUserSourceType()) || UserSourceType.G_SUITE_LDAP.equals(
                user.getSecondaryUserSourceType());
    }

    private boolean isMultiFactorAuthenticationRequired(UserAuthenticationResponse response) {
        logger.debug("UserAuthentication error response is {}", response);
        // False for an empty error; otherwise true when the text contains either code anywhere,
        // e.g. an error that embeds the MFA_AUTH_ERROR_DEVICE value within a longer message
        // matches.
        return !response.getError().isEmpty() && (response.getError()
                .contains(MFA_AUTH_ERROR1) || response.getError().contains(MFA_AUTH_ERROR_DEVICE));
    }

    public void initiateGoogleLogin(IRequestCycle cycle) {
        try {
            // Applies the selected language to the engine before the browser leaves for the
            // provider.
            getEngine().setLocale(this.getLanguage());
            // initializeFlow builds the provider URL for this flow and the browser is redirected
            // there. If it fails, the page stays put with an error message instead of redirecting.
            cycle.getRequestContext()
                    .redirect(googleLoginAuth.initializeFlow(cycle.getRequestContext()
                            .getRequest(), OAuth2Flow.GOOGLE_LOGIN));
        } catch (ServiceException | IOException e) {
            logger.error("Initiating Google login failed", e);
            setErrorMessage(getMessage("GOOGLE_OAUTH_INIT_ERROR"));
        }
    }

    public void initiateMicrosoftLogin(IRequestCycle cycle, OAuth2Flow flow) {
        try {
            // Same as the Google flow, but the caller picks which Microsoft flow to start: the
            // login button uses MICROSOFT_LOGIN and the multi-factor fallback uses
            // MICROSOFT_USERNAME_LOGIN.
            getEngine().setLocale(this.getLanguage());
            cycle.getRequestContext().redirect(
                    microsoftLoginAuth.initializeFlow(cycle.getRequestContext().getRequest(), flow));
        } catch (ServiceException | IOException e) {
            logger.error("Initiating Microsoft login failed", e);
            setErrorMessage(getMessage("MICROSOFT_OAUTH_INIT_ERROR"));
        }
    }

    public void oAuth2LoginSuccess(IRequestCycle cycle) {
        // Handles the provider's return. It reads the state token and then, per flow, the ID token
        // and nonce, a username or an auth code left in the session, authenticates, and logs the
        // user in.
        HttpSession session = cycle.getRequestContext()
                .getSession();
        String requestUrl = cycle.getRequestContext()
                .getRequest()
                .getRequestURL()
                .toString();
        String ipAddress = getRequestCycle().getRequestContext()
                .getRequest()
                .getRemoteAddr();
        // Without a state token the flow cannot be identified, so the callback only logs a warning
        // and leaves the page unchanged, with no error message.
        String stateCode = (String) session.getAttribute("oAuth2StateToken");
        if (stateCode == null) {
            logger.warn("No state code present in session: from {}", ipAddress);
            return;
        }
        // The state token carries a flow code; a code that maps to no known flow ends the
        // callback.
        String flowCode = OAuth2StateToken.getFlow(stateCode);
        OAuth2Flow flow = OAuth2Flow.fromCode(flowCode);
        if (flow == null) {
            logger.warn("Unrecognized flow : {} from {}", flowCode, ipAddress);
            return;
        }
        OAuth2AuthenticationResponse response;
        // Both Microsoft browser flows check the ID token against the session nonce. The token is
        // removed from the session before the check, so a repeated callback in this session finds
        // none.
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
            session.removeAttribute("oAuth2IDToken");
            response = authenticationManager.authenticateOAuth2UserIDToken(idToken, nonce, flow);
        } else if (flow == OAuth2Flow.MICROSOFT_USERNAME_NATIVE_CLIENT_LOGIN) {
            // The native client flow builds a success response from a username already stored in
            // the session; no token is checked in this method.
            String username = (String) session.getAttribute("oAuth2Username");
            if (username == null) {
                logger.debug("OAuth login success callback without username set from user client login flow");
                return;
            }
            response = OAuth2AuthenticationResponse.success(username);
        } else if (flow == OAuth2Flow.MICROSOFT_USERNAME_CLIENT_OTHER_USERNAME_LOGIN) {

            // Authenticating as another user only shows a success or empty-name message and
            // returns; it does not log anyone in.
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
            // All remaining flows exchange the authorization code together with the request URL.
            // The code is removed from the session first, so it is used at most once.
            String authCode = (String) session.getAttribute("oAuth2Code");
            if (authCode == null) {
                logger.warn("OAuth login success callback without auth code from {}", ipAddress);
                return;
            }
            session.removeAttribute("oAuth2Code");
            response = authenticationManager.authenticateOAuth2UserAuthCode(requestUrl, authCode, flow);
        }
        logger.debug("Authentication response: {}", response);
        // There are three outcomes: not authenticated, authenticated but not authorized, or logged
        // in. Unauthorized users in subscription mode with no active subscriptions get the
        // subscriptions-expired message; the rest get a message naming the user and the URL.
        if (!response.isAuthenticated()) {
            logger.warn("OAuth login authentication failed for user at {}", ipAddress);
            setErrorMessage(getMessage("LOGIN_DENIED_FAIL_OAUTH2"));
        } else if (!response.isAuthorized()) {
            if (getLicense().isSubscriptionMode() && !subscriptionsStateManager.hasActiveSubscriptions()) {
                logger.warn("No Active Subscriptions for the user {}, hence you cannot login! ",
                        response.getUsername());
                setErrorMessage(Messages.getString(AuthenticationManagerImpl.class, Locale.getDefault(),
                        "AuthenticationManagerImpl.subscriptions-expired",
                        new String[]{}));
                applicationLogManager.logWarn(this.getClass(), "Home.UserLoginFailureUnknownUser",
                        response.getUsername());
            } else {
                logger.warn("OAuth login for unauthorized user {} at {}", response.getUsername(), ipAddress);
                setErrorMessage(formatHtml("LOGIN_DENIED_UNKNOWN_OAUTH2_USER", response.getUsername(), requestUrl));
            }
        } else {
            String user = response.getUsername();
            this.setJavaScriptEnabled(true);
            // The page's login type, if set, is passed as the preferred type for deriveLoginType.
            performLogin(session, user, getLoginType(), false);
        }
    }

    public void oAuth2LoginCancel(IRequestCycle cycle) {
        // Shows a cancellation message; no session state is touched.
        setErrorMessage(getMessage("LOGIN_CANCELLED_OAUTH2"));
    }

    public void oAuth2AzureMfaFailed(IRequestCycle cycle) { setErrorMessage(getMessage("LOGIN_CLIENT_AZURE_MFA_FAILED")); }

    public String getSsoWelcomeMessage() {
        String welcomeMessage = getConfigManager().getString("display.login-instructions");
        // Returns an empty string whenever login instructions are configured, so the instructions
        // take the welcome's place; otherwise the welcome greets the SSO user by name.
        if (Strings.isNullOrEmpty(welcomeMessage)) {
            return formatHtml("sso-welcome", this.getUserName());
        }
        return "";
    }

    /**
     * Logs the user in within a transaction.
     *
     * @param session            the session, used to update the admin auth token
     * @param username           the user name
     * @param preferredLoginType the preferred login type
     * @param performingSso      whether this is an SSO login
     * @return whether the login succeeded
     */
    public Boolean performLogin(final HttpSession session, final String username,
                                @Nullable final LoginType preferredLoginType, final boolean performingSso) {
        // deriveLoginType may create the user, so that creation, the rights lookup and the Visit
        // update run in one transaction. The result is loginUser's Boolean, or false when no login
        // type fits.
        return (Boolean) transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable) () -> {

            LoginType loginType = deriveLoginType(username, preferredLoginType);
            if (loginType != null) {
                // Admin logins refresh the admin auth token on the session before rights are read
                // and the Visit is updated.
                if (loginType == LoginType.Admin) {
                    AdminRightsList.updateAuthToken(session);
                }
                // The user's full rights are read and then narrowed to what the chosen login type
                // allows.
                AccessRightList accessRights = authenticationManager.getUserRights(username);
                accessRights = deriveAccessRights(loginType, accessRights);
                return loginUser(username, accessRights, loginType, performingSso);
            } else {
                // No login type fits, which includes failed or disabled user creation; an
                // unknown-user warning is logged and a denial shown.
                applicationLogManager.logWarn(this.getClass(), "Home.UserLoginFailureUnknownUser", username);
                setErrorMessage(getMessage("LOGIN_DENIED_UNKNOWN_USER"));
                return false;
            }
        });
    }

    private AccessRightList deriveAccessRights(LoginType loginType, AccessRightList preferredAccessRights) {

        // Non-admin logins are cut down to the type's required rights plus a few extra rights the
        // user already holds. Admin logins keep the user's full list unchanged.
        if (!loginType.equals(LoginType.Admin)) {
            //Don't let the access rights exceed those given by the login type
            logger.info("Logging in as {}, access right permissions are restricted accordingly.", loginType);

            // Starts from the login type's required rights, so even a user without some of them
            // receives them for this session.
            AccessRightList accessRightList = new AccessRightList();
            accessRightList.add(loginType.getRequiredRights());
            switch (loginType) {

                // Environmental dashboard logins keep users-section access only if the user
                // already had it.
                case EnvironmentalDashboard:
                    if (preferredAccessRights.hasAccessRight(AccessRight.CanAccessUsersSection)) {
                        logger.debug("Updating access rights to have {} for login {}",
                                AccessRight.CanAccessUsersSection,
                                loginType);

                        accessRightList.add(AccessRight.CanAccessUsersSection);
                    }
                    break;
                case WebCashier:
                    // E.g. a WebCashier login by a user who holds the deposit right but not the
                    // purchase right gets WebCashier's required rights plus
                    // CanAccessWebCashierDepositSection only.
                    if (preferredAccessRights.hasAccessRight(AccessRight.CanAccessWebCashierPurchaseSection)) {
                        logger.debug("Updating access rights to have {} for login {}",
                                AccessRight.CanAccessWebCashierPurchaseSection,
                                loginType);

                        accessRightList.add(AccessRight.CanAccessWebCashierPurchaseSection);
                    }
                    if (preferredAccessRights.hasAccessRight(AccessRight.CanAccessWebCashierDepositSection)) {
                        logger.debug("Updating access rights to have {} for login {}",
                                AccessRight.CanAccessWebCashierDepositSection,
                                loginType);

                        accessRightList.add(AccessRight.CanAccessWebCashierDepositSection);
                    }
                    break;
                default:
                    break; //no additional rights
            }

            logger.debug("Restricted access rights from \"{}\" to \"{}\"", preferredAccessRights
                    .toSerializedString(), accessRightList
                    .toSerializedString());
            return accessRightList;

        } else {
            return preferredAccessRights;
        }
    }

    private LicenseManager.License getLicense() {
        // Returns the copy cached in attach, not a fresh license.
        return this.license;
    }

    /**
     * Chooses the login type for a user, creating the user first if needed; returns null when
     * creation is disabled or fails, or when no type matches the user's rights.
     */
    @Nullable
    private LoginType deriveLoginType(String userName, @Nullable LoginType preferredLoginType) {
        // if no access rights and we are allowed to create new users due to sync or quick add, attempt to create
        // new user
        AccessRightList accessRights = authenticationManager.getUserRights(userName);
        // A user with neither the RegisteredUser nor the Administrator right counts as unknown;
        // the coordinator creates the user now if sync or quick add allow it.
        if (!accessRights.hasAccessRight(AccessRight.RegisteredUser) && !accessRights.hasAccessRight(
                AccessRight.Administrator)) {
            try {
                UserManagerImpl.UserCreationEnum userCreation = userCoordinator.createUserIfRequired(userName);
                // isUserExists false means creation is disabled: a warning is logged, an error
                // shown, and null returned.
                if (!userCreation.isUserExists()) {
                    // User creation disabled
                    applicationLogManager.logWarn(this.getClass(), "Home.UserLoginFailureCreationDisabled", userName);
                    setErrorMessage(getMessage("LOGIN_DENIED_CREATION_DISABLED"));
                    return null;
                }
            } catch (Exception e) {
                // Any creation failure is logged and gives null, which callers treat the same as
                // having no login type.
                logger.error("Could not create user at login time.", e);
                return null;
            }

            // Rights are read again, because a newly created user now has them.
            accessRights = authenticationManager.getUserRights(userName);
        }

        // The preferred type wins when the user holds any of its required rights. Otherwise the
        // first type in the fixed preferred order that the user qualifies for is returned, or null
        // if none qualifies.
        if (preferredLoginType != null && accessRights.hasAnyAccessRight(preferredLoginType.getRequiredRights())) {
            return preferredLoginType;
        } else {
            // E.g. preferred type Admin without any of Admin's required rights falls through to
            // the first type in this order whose rights the user does hold.
            LoginType[] loginTypesInPreferredOrder = LoginType.getLoginTypesInPreferredOrder();
            for (LoginType loginType : loginTypesInPreferredOrder) {
                if (accessRights.hasAnyAccessRight(loginType.getRequiredRights())) {
                    return loginType;
                }
            }
        }
        return null;
    }

    /**
     * Last step of every login. It checks the admin address and Central Reports, records the login
     * on the Visit, sets the session timeout, then verifies an email nonce, runs the license check
     * or redirects. It returns false only when one of those checks refuses the login.
     */
    private boolean loginUser(String normalisedUserName, AccessRightList userAccessRights, LoginType loginType,
                              boolean sso) {
        // Keep the tracked user name in sync with the normalised user name
        if (!StringUtils.equals(normalisedUserName, this.getUserName())) {
            // Update the tracked var
            this.setUserName(normalisedUserName);
        }

        // The request is needed before the Visit is updated, both for the session id change and
        // for the client address.
        HttpServletRequest request = getRequestCycle().getRequestContext()
                .getRequest();

        // Change the session id after authentication to protect against session
        // fixation vulnerability.
        request.changeSessionId();
        // The client address is read after the session id change; the admin address check and the
        // log entries use it.
        String ipAddress = request.getRemoteAddr();

        // Session details are gathered only at debug level, and a missing session is logged as a
        // placeholder.
        if (logger.isDebugEnabled()) {
            HttpSession session = getRequestCycle().getRequestContext()
                    .getSession();
            String sessionId = session != null ? session.getId() : "<no session>";
            logger.debug("Performing login for user: {}, IP: {}, SessionID: {}, loginType={}", normalisedUserName,
                    ipAddress, sessionId, loginType);
        }

        // get limited access groups for the user if logging in as Admin
        Set<String> limitedAccessToGroups = Sets.newHashSet();
        // Non-admin logins keep these defaults: an empty group set, null printer and device
        // limits, no shared-account limit and an empty view preference.
        Set<String> limitedAccessToPrinters = null;
        Set<String> limitedAccessToDevices = null;
        Optional<Set<Long>> limitedAccessToSharedAccountIds = Optional.empty();
        String jobListViewPreference = "";
        if (loginType == LoginType.Admin) {
            // Admin logins must come from an allowed address. A refused address logs a warning and
            // returns false before the Visit is changed.
            AuthenticationResponse ipCheckResponse = authenticationManager.authenticateAdminAddress(ipAddress);
            if (!ipCheckResponse.isValid()) {
                applicationLogManager.logWarn(this.getClass(), "Home.UserLoginFailureAdminAddress", normalisedUserName,
                        ipAddress);
                setErrorMessage(getMessage("LOGIN_DENIED_ADMIN_ADDRESS"));
                return false;
            }

            WebUtils.ensureCompatibleBrowserForAdmin(request);

            // Get user object; null means the built-in admin user
            User user = userManager.getUser(normalisedUserName);
            // Group, printer, device and shared-account limits apply only to named users; the
            // built-in admin keeps the unrestricted defaults above.
            if (user != null) {
                limitedAccessToGroups = authenticationManager.getLimitAccessToGroups(user);
                limitedAccessToPrinters = authenticationManager.getLimitAccessToPrintersOrDevices(user,
                        "admin-limit-access-to-printers", "admin-limit-access-to-printers");
                limitedAccessToDevices = authenticationManager.getLimitAccessToPrintersOrDevices(user,
                        "admin-limit-access-to-devices", "admin-limit-access-to-devices");
                limitedAccessToSharedAccountIds = authenticationManager.getLimitAccessToSharedAccounts(user);
            }

            // get specific user preference view
            if (user == null) {
                // this applies to the default for built-in admin user
                jobListViewPreference = getConfigManager().getString("archiving.built-in-admin-default-print-logs-view");
            } else {
                // A user without the view-preference attribute gets an empty string.
                jobListViewPreference = user.getAttributes().getString(
                        "job-list.view-preference").orElse("");
            }

        } else if (loginType == LoginType.CentralReports) {
            // Central Reports logins are refused when that feature is disabled in the server
            // configuration.
            if (!getServerConfig().isCentralReportsEnabled()) {
                logger.debug("Denying Central Reports login as it has been disabled in server.properties");
                setErrorMessage(getMessage("central-reports-disabled"));
                return false;
            }
        }

        // The User-Agent header is stored on the Visit along with the login details.
        String userAgent = request.getHeader("User-Agent");

        // Update visit object
        Visit visit = (Visit) getVisit();
        // From this call on, the Visit holds the logged-in state; the steps below only add
        // messages, change the timeout or redirect.
        visit.login(normalisedUserName, userAccessRights, loginType, userAgent, getConfigManager(),
                (Global) getGlobal(), sso, limitedAccessToGroups, limitedAccessToPrinters, limitedAccessToDevices,
                limitedAccessToSharedAccountIds, jobListViewPreference);

        // Set the session inactivity timeout after login
        int timeOutSecs = getInactivityTimeOutSecs(loginType);
        // The timeout depends on the login type and is applied to the session after the id change
        // above.
        request.getSession()
                .setMaxInactiveInterval(timeOutSecs);

        // A pending email verification nonce takes the place of both the license check and the
        // start-page redirect; performEmailValidation itself sends the user to the LogonMessage
        // page.
        String nonce = this.getNonce();
        if (StringUtils.isNotBlank(nonce)) {
            logger.debug("login {}: performing email validation. loginType={}", normalisedUserName, loginType);

            UserEmailAddress uea = performEmailValidation(normalisedUserName, nonce, loginType);
            // On success the verified address also goes onto the Visit as a status message, with
            // %email% in the template replaced.
            if (uea != null) {
                String message = emailVerificationManager.getVerifyEmailSuccessMessageTemplate()
                        .replace("%email%", uea.getEmailAddress());
                visit.addStatusMessage(message);
            }
        } else if (loginType.requiresValidLicense()) {
            // Do a full license check, which also sets up the flags about various user types
            logger.debug("login {}: license check login. startPage={}, loginType={}", normalisedUserName, visit
                    .getStartPageName(), loginType);
            doLicenseCheckLogin(normalisedUserName, visit.getStartPageName(), loginType);
        } else {
            // For the environmental dashboard, a saved redirect cookie is replaced by an
            // invalidated copy and the browser is sent to that copy's value. The method returns
            // true whether or not such a cookie existed.
            if (loginType == LoginType.EnvironmentalDashboard) {
                // invalidate any page redirect cookie for the environmental dashboard
                RequestContext rc = getRequestCycle().getRequestContext();
                Cookie redirectCookie = rc.getCookie("papercut_redirect");
                if (redirectCookie != null) {
                    Cookie deadCookie = loginRedirectCookieHelper.createInvalidatedRedirectCookie(redirectCookie);
                    rc.addCookie(deadCookie);
                    WebUtils.redirectToURL(getRequestCycle(), deadCookie.getValue());
                }
                return true;
            }
            logger.debug("login {}: activating startPage={}, loginType={}", normalisedUserName, visit
                    .getStartPageName(), loginType);
            // When the user web interface setting is on, a saved redirect cookie is handled
            // against the /ui path; otherwise against the Visit's start page name.
            if (getConfigManager().getBoolean("user.web.accessible", false)) {
                loginRedirectCookieHelper.pathRedirectToCookieIfExists(getRequestCycle(), "/ui");
            } else {
                loginRedirectCookieHelper.redirectToCookieIfExists(getRequestCycle(), visit.getStartPageName());
            }
        }
        return true;
    }

    private int getInactivityTimeOutSecs(LoginType loginType) {
        int timeOutSecs;

        // The login type's setting holds minutes or DEFAULT in any letter case. E.g. "15" gives
        // 900 seconds, while DEFAULT, or a value that fails to parse such as "15m", gives the
        // type's default minutes times 60.
        if (getConfigManager().getString(loginType.getTimeOutConfigKey())
                .equalsIgnoreCase("DEFAULT")) {
            // Use default
            timeOutSecs = loginType.getDefaultInactivityTimeOutMins() * 60;
        } else {
            try {
                // try to parse the value configured by admin
                timeOutSecs = Integer.parseInt(getConfigManager().getString(loginType.getTimeOutConfigKey())) * 60;
            } catch (Exception e) {
                // for some reason failed to parse the configured value, so use the default
                timeOutSecs = loginType.getDefaultInactivityTimeOutMins() * 60;
            }
        }
        return timeOutSecs;
    }

    private void doLicenseCheckLogin(String userName, String startPage, LoginType loginType) {
        // Log
        String ipAddress = getRequestCycle().getRequestContext()
                .getRequest()
                .getRemoteAddr();
        // The log message key includes the login type name, e.g. Home.UserLoggedInAdmin for an
        // admin login.
        applicationLogManager.logInfo(this.getClass(), "Home.UserLoggedIn" + loginType.name(), userName, ipAddress);

        // Check license status
        LicenseManager.License license = licenseManager.getLicence();
        // A fresh license is fetched here, not the copy cached in attach.
        LicenseManager.LicenseStatusEnum status = license.getStatus();

        // An expired offline packet marks this license object as expired.
        if (subscriptionsStateManager.isOfflinePacketExpired()) {
            // Mark the license as expired when the offline packet has expired
            license.setStatus(LicenseManager.LicenseStatusEnum.EXPIRED);
        }
        ApplicationInfo info = ApplicationInfo.getInstance();

        // WRONG_VERSION, WRONG_EDITION, EXPIRED, USERS_EXCEEDED and INVALID each clear the
        // licensed flag and send the user to Registration. Any other status counts as licensed and
        // continues to the warnings.
        if (status == LicenseManager.LicenseStatusEnum.WRONG_VERSION) {
            String message = Messages.getString(LicenseManager.class, "LicenseManager.LICENSE_WRONG_VERSION",
                    new String[]{info.getApplicationName(), info.getDisplayVersion()});
            handleInvalidLicense(message, false);
            return;
        } else if (status == LicenseManager.LicenseStatusEnum.WRONG_EDITION) {
            String message = Messages.getString(LicenseManager.class, "LicenseManager.LICENSE_WRONG_EDITION",
                    new String[]{info.getApplicationName()});

            handleInvalidLicense(message, false);
            return;
        } else if (status == LicenseManager.LicenseStatusEnum.EXPIRED || license.isExpired() && LicenseUtils.isOverFreeUserLimit(
                license)) {
            // Besides the EXPIRED status, a license that reports itself expired blocks login here
            // only when it is also over the free user limit.
            StringBuilder htmlMessage = new StringBuilder();
            String message = Messages.getString(LicenseManager.class, "LicenseManager.LICENSE_EXPIRE", new String[]{});
            appendPara(htmlMessage, message);
            appendLinkIfExists(htmlMessage, ExternalUrlManager.URLType.ObtainNewLicense,
                    Messages.getString(LicenseManager.class, "LicenseManager.order-information", new String[]{}));
            handleInvalidLicense(htmlMessage.toString(), true);
            return;
        } else if (status == LicenseManager.LicenseStatusEnum.USERS_EXCEEDED) {
            logger.info("User license limit exceeded. Users: {} Available users: {} Licensed users: {}",
                    LicenseUtils.getNumberOfUsers(license), license.getAvailableUsers(),
                    license.getNumberOfLicensedUsers());
            StringBuilder htmlMessage = new StringBuilder();
            String message = Messages.getString(LicenseManager.class, "LicenseManager.exceeded-license", new String[]{});
            appendPara(htmlMessage, message);
            appendLinkIfExists(htmlMessage, ExternalUrlManager.URLType.UsersExceeded,
                    Messages.getString(LicenseManager.class, "LicenseManager.exceeded-license-instructions",
                            new String[]{}));
            handleInvalidLicense(htmlMessage.toString(), true);
            return;
        } else if (status == LicenseManager.LicenseStatusEnum.INVALID) {
            handleInvalidLicense(getMessage("invalid-license"), true);
            return;
        } else {
            // must assume licensed the rest of the time
            Global global = (Global) getGlobal();
            // Every status that reaches this branch marks the server as licensed before any
            // warnings are gathered.
            global.setLicensed(true);

            // Admins may first be shown the security properties migration message, which ends this
            // method before the remaining checks and warnings.
            if (loginType == LoginType.Admin) {
                LogonMessage page = (LogonMessage) getRequestCycle().getPage("LogonMessage");

                if (page.shouldShowSecurityPropertiesMigrationMessage()) {
                    page.showSecurityPropertiesMigrationMessage(startPage);
                    return;
                }
            }

            // The user count is stored only when it is positive, so a count of zero leaves the
            // last stored value in place.
            if (LicenseUtils.getNumberOfUsers(license) > 0) {
                getConfigManager().setInteger("stats.user-count",
                        LicenseUtils.getNumberOfUsers(license));
            }

            // set the org-type dynamically
            LicenseManager.License.OrganizationType licenseOrgType = license.getOrganizationType();
            if (info.getApplicationEdition() == ApplicationEdition.ChargeBack) {
                // ChargeBack edition always uses the Professional org type
                getConfigManager().setOrgType(LicenseManager.License.OrganizationType.Professional);
            } else if (!license.isTrialLicense() && licenseOrgType != null) {
                // Trial licenses and licenses with no organization type leave the stored org type
                // unchanged.
                getConfigManager().setOrgType(licenseOrgType);
            }

            // Collects warnings as HTML paragraphs. If anything is collected, the user sees the
            // LogonMessage page before the start page; otherwise they go straight to the start
            // page.
            StringBuilder htmlMessage = new StringBuilder();

            // Check for javascript enabled (admin only)
            if (loginType == LoginType.Admin && !isJavaScriptEnabled()) {
                appendPara(htmlMessage, getMessage("javascript-not-enabled"));
            }

            // Check if we have exceeded devices
            if (status == LicenseManager.LicenseStatusEnum.DEVICES_EXCEEDED_GRACE_PERIOD) {
                // During the device grace period the warning gives the days left and, when a URL
                // is configured, a link with instructions.
                logger.info("Device license limit exceeded. Grace period days remaining: {}",
                        license.getGracePeriodDevicesDaysRemaining());
                String message = Messages.getString(LicenseManager.class, "LicenseManager.exceeded-license-devices-grace",
                        new String[]{String.valueOf(license.getGracePeriodDevicesDaysRemaining())});
                appendPara(htmlMessage, message);
                appendLinkIfExists(htmlMessage, ExternalUrlManager.URLType.DevicesExceeded,
                        Messages.getString(LicenseManager.class,
                                "LicenseManager.exceeded-license-devices-instructions",
                                new String[]{}));
            }

            if (status == LicenseManager.LicenseStatusEnum.DEVICES_EXCEEDED) {
                logger.info("Device license limit exceeded. Grace period has ended.");
                // After the grace period, subscription licenses get the entitled-devices message
                // and other licenses the devices message with 7 filled in.
                String message = license.isSubscriptionMode() ?
                        Messages.getString(LicenseManager.class, "LicenseManager.exceeded-entitled-devices",
                                new String[]{}) :
                        Messages
                                .getString(LicenseManager.class, "LicenseManager.exceeded-license-devices", new String[]{
                                        String.valueOf(7)});

                appendPara(htmlMessage, message);
                appendLinkIfExists(htmlMessage, ExternalUrlManager.URLType.DevicesExceeded,
                        Messages.getString(LicenseManager.class,
                                "LicenseManager.exceeded-license-devices-instructions",
                                new String[]{}));
            }

            // Check if we have exceeded users
            if (status == LicenseManager.LicenseStatusEnum.USERS_EXCEEDED_GRACE_PERIOD) {
                // During the user-count grace period the warning gives the days left and, when a
                // URL is configured, a link.
                logger.info(
                        "User license limit exceeded. Users: {} Available users: {} Licensed users: {} Grace period days remaining: {}",
                        LicenseUtils.getNumberOfUsers(license), license.getAvailableUsers(),
                        license.getNumberOfLicensedUsers(), license.getGracePeriodDaysRemaining());
                String msg = Messages.getString(LicenseManager.class, "LicenseManager.exceeded-license-grace",
                        new String[]{String.valueOf(license.getGracePeriodDaysRemaining())});
                appendPara(htmlMessage, msg);
                appendLinkIfExists(htmlMessage, ExternalUrlManager.URLType.UsersExceeded,
                        Messages.getString(LicenseManager.class, "LicenseManager.exceeded-license-instructions",
                                new String[]{}));
            }

            // Check if we have a wrong version override
            if (status == LicenseManager.LicenseStatusEnum.WRONG_VERSION_GRACE_PERIOD) {
                // The wrong-version grace message gives the application name, its version and the
                // days left, followed by an upgrade link.
                String message = Messages.getString(LicenseManager.class,
                        "LicenseManager.LICENSE_WRONG_VERSION_GRACE_PERIOD",
                        new String[]{
                                info.getApplicationName(),
                                info.getDisplayVersion(),
                                String.valueOf(license.getGracePeriodDaysRemaining())
                        });
                appendPara(htmlMessage, message);
                appendLinkIfExists(htmlMessage, ExternalUrlManager.URLType.ObtainUpgradedLicense,
                        Messages.getString(LicenseManager.class, "LicenseManager.upgrade-info-page", new String[]{}));
            }

            // Warn if license is about to expire
            if (!license.isSubscriptionMode() && license.getDaysRemaining() > 0 && license.getDaysRemaining() < 20 && LicenseUtils
                    .isOverFreeUserLimit(license)) {
                // Reached only for non-subscription licenses with 1 to 19 days left that are over
                // the free user limit; e.g. 20 days left adds nothing.
                String message = Messages.getString(LicenseManager.class, "LicenseManager.LICENSE_WILL_EXPIRE",
                        new String[]{String.valueOf(license.getDaysRemaining())});
                appendPara(htmlMessage, message);
                appendLinkIfExists(htmlMessage, ExternalUrlManager.URLType.ObtainNewLicense,
                        Messages.getString(LicenseManager.class, "LicenseManager.order-information", new String[]{}));
            }

            // Subscription warnings reuse the same 30-day and 7-day checks as the page properties,
            // based on the license cached in attach.
            if (isSubscriptionExpiring()) {
                String message = getSubscriptionExpiringMessage();
                appendPara(htmlMessage, message);
            }

            if (isSubscriptionRecentlyExpired()) {
                String message = getSubscriptionRecentlyExpiredMessage();
                appendPara(htmlMessage, message);
            }

            // Warn if Premium Support is about to expire
            Date supportExpiryDate = license.getSupportExpiryDate();
            // Support reminders need a renewal URL, a support expiry date and the reminder
            // setting, which counts as true when it is not set.
            if (externalUrlManager.hasUrl(ExternalUrlManager.URLType.ObtainPremiumSupport) && supportExpiryDate != null && getConfigManager()
                    .getBoolean("license.support-reminders", true)) {
                // The branches below treat a positive result as days until support expires; zero
                // or less means expiry has passed.
                int supportDaysRemaining = DateTimeUtils.daysBetween(supportExpiryDate, new Date());
                // Turns a non-positive remainder into days since expiry, e.g. -12 gives 12, and
                // any positive remainder gives 0.
                int supportDaysExpired = (supportDaysRemaining > 0) ? 0 : -supportDaysRemaining;

                // Adds the expiring reminder for 1 to 40 days left, but only once the throttle
                // time has passed; 86400000L is one day in milliseconds.
                if (supportDaysRemaining > 0 && supportDaysRemaining <= 40 && _supportNextWarningTime <= System
                        .currentTimeMillis()) {
                    String message = Messages.getString(LicenseManager.class, "LicenseManager.SUPPORT_EXPIRING",
                            new String[]{String.valueOf(supportDaysRemaining)});
                    appendPara(htmlMessage, message);
                    appendLinkIfExists(htmlMessage, ExternalUrlManager.URLType.ObtainPremiumSupport,
                            Messages.getString(LicenseManager.class, "LicenseManager.renew-support", new String[]{}));

                    // The next expiring reminder anywhere on the server waits at least 5 days,
                    // whoever logs in.
                    _supportNextWarningTime = System.currentTimeMillis() + 5 * 86400000L;
                } else if (supportDaysRemaining <= 0 && supportDaysExpired < 180 && _supportNextWarningTime <= System
                        .currentTimeMillis()) {
                    String message = Messages.getString(LicenseManager.class, "LicenseManager.SUPPORT_EXPIRED",
                            new String[]{String.valueOf(supportDaysRemaining)});
                    appendPara(htmlMessage, message);
                    appendLinkIfExists(htmlMessage, ExternalUrlManager.URLType.ObtainPremiumSupport,
                            Messages.getString(LicenseManager.class, "LicenseManager.renew-support", new String[]{}));

                    // Reminders after expiry last until 179 days past it, at most once every 14
                    // days server-wide; e.g. 12 days past expiry shows one and then moves the
                    // throttle 14 days ahead.
                    _supportNextWarningTime = System.currentTimeMillis() + 14 * 86400000L;
                }
            }

            // Warn if the gateway connectivity grace period is running out
            if (needToDisplayGatewayConnectivityGracePeriodExpiryDate(license)) {
                // The days remaining in the gateway connectivity grace period are counted against
                // the license expiry date, and the warning is shown at most once every 14 days
                // server-wide.
                int gracePeriodDaysRemaining = DateTimeUtils.daysBetween(license.getExpiryDate(), new Date());
                if (_gatewayConnectivityGracePeriodWarningTime <= System.currentTimeMillis()) {
                    String message = Messages.getString(SubscriptionsService.class,
                            "SubscriptionsService.gatewayServiceConnectionRequired",
                            new String[]{
                                    String.valueOf(gracePeriodDaysRemaining),
                                    ManualLink.buildKnowledgeBaseLink("Main/important-points-to-know-about-papercut-mf-version-24")
                            });
                    appendPara(htmlMessage, message);
                    // next warning after 14 days
                    _gatewayConnectivityGracePeriodWarningTime = System.currentTimeMillis()
                            + 14 * 86400000L;
                }
            }

            // Warn if there are any trial modules expiring
            for (ApplicationModuleEnum module : ApplicationModuleEnum.getEnumList()) {
                // Only modules with a trial expiry date are considered. An expired trial is
                // reported and the module disabled during this login; one with 1 to 20 days left
                // is only warned about.
                LicenseManager.ModuleLicenseStatus s = license.getModuleStatus(module);
                if (s.getExpiryDate() != null) {
                    int daysRemaining = s.getDaysRemaining();
                    if (daysRemaining <= 0) {
                        String message = Messages.getString(LicenseManager.class, "LicenseManager.module-trial-expired",
                                new String[]{module.getLocalizedName(getLocale())});
                        appendPara(htmlMessage, message);
                        licenseManager.setModuleEnabled(module, false);
                    } else if (daysRemaining <= 20) {
                        String message = Messages.getString(LicenseManager.class,
                                "LicenseManager.module-trial-expiring",
                                new String[]{module.getLocalizedName(getLocale()), String.valueOf(daysRemaining)});
                        appendPara(htmlMessage, message);
                    }
                }
            }

            // Notify if partial translations in effect
            if (getConfigManager().getBooleanWithDefault("notify.partial-translations", true)) {
                // Shown for a selected language that is only partly translated, unless Global
                // reports the message already shown for that language; the setting counts as true
                // when it is not set.
                Locale language = getLanguage();
                if (language != null && ApplicationInfo.getInstance()
                        .getPartialTranslations()
                        .contains(language)) {
                    Global global = (Global) getGlobal();
                    if (!global.hasShownPartialTranslationMsg(language)) {
                        String lang = language.getDisplayLanguage(language);
                        appendPara(htmlMessage, formatHtml("PARTIAL_TRANSLATION", lang));
                    }
                }
            }

            // Notify if user has non-modern browser
            if (!WebUtils.isModernBrowser(getRequestCycle().getRequestContext()
                    .getRequest())) {
                // A non-modern browser adds a note to the collected messages.
                appendPara(htmlMessage, getMessage("not-modern-browser"));
            }

            // Check if update check is needed
            if (htmlMessage.length() == 0) {
                // The update reminder is considered only when no other message was collected, so
                // it never competes with a warning.
                long lastUpdateTime = getConfigManager().getLong("system.update-check.last-reminder");
                int updateCheckDays = ApplicationInfo.getInstance()
                        .getUpdateCheckDays();

                logger.debug("Update check days: {}", updateCheckDays);

                // Update check is disabled when either value is not positive
                if (!(lastUpdateTime < 0 || updateCheckDays <= 0)) {
                    // A negative reminder time or non-positive check days turns this off. A time
                    // of 0 only stores now as the starting point, with no reminder. E.g. with a
                    // stored time T and 30 check days, the reminder appears from T plus 30 days
                    // onward.
                    if (lastUpdateTime == 0) {
                        getConfigManager().setLong("system.update-check.last-reminder", System
                                .currentTimeMillis());
                    } else if (externalUrlManager.hasUrl(ExternalUrlManager.URLType.UpdateCheck) && lastUpdateTime + updateCheckDays * 86400000L <= System
                            .currentTimeMillis()) {
                        // The update-check page takes over and later sends the user on to the
                        // start page, so this method returns straight away.
                        LogonMessage page = (LogonMessage) getRequestCycle().getPage("LogonMessage");
                        // displays the Logon message page for update check, then redirect the user to the specified page.
                        page.showUpdateCheckLogonMessage(startPage);
                        return;
                    }
                }
            }

            // Suggest using the 64 bit platform for > 3000 users
            if (htmlMessage.length() == 0 && info.isPaperCutBrand() && SystemUtils.IS_OS_WINDOWS && !_hasDisplayed64BitWarning && LicenseUtils
                    .getNumberOfUsers(license) > 3000) {
                // Considered only with no other message, on Windows, with the brand check passing,
                // more than 3000 users and the suggestion not yet shown; it appears only on a
                // 64-bit OS running a non-64-bit JVM.
                PlatformInfo pi = PlatformInfo.getPlatformInfo();
                if (pi.isOS64Bit() && !pi.isJVM64Bit()) {
                    logger.info("Using 64-bit windows with {} users. Consider installing the 64-bit add-on pack.",
                            LicenseUtils.getNumberOfUsers(license));
                    appendPara(htmlMessage, getMessage("RECOMMEND_64BIT_ADDON"));
                    _hasDisplayed64BitWarning = true;
                }
            }

            // Cached info may now be out of date as a result of this new login
            FooterInfo.clearLicenseCache();

            // Forward to the startup page
            if (htmlMessage.length() > 0) {
                // Collected messages are shown together in one page that then forwards to the
                // start page.
                LogonMessage page = (LogonMessage) getRequestCycle().getPage("LogonMessage");
                page.showHtmlFormattedLoginMessage(htmlMessage.toString(), startPage);
            } else {
                // No message was shown, so forward directly to page
                loginRedirectCookieHelper.redirectToCookieIfExists(getRequestCycle(), startPage);
            }
            return;
        }
    }

    private void appendLinkIfExists(StringBuilder htmlMessage, ExternalUrlManager.URLType urlType, String linkText) {
        // Adds nothing when no URL of this type is configured, so the message keeps its text
        // without an empty link; the link opens in a new window.
        if (externalUrlManager.hasUrl(urlType)) {
            htmlMessage.append("<p>")
                    .append("<a target=\"_blank\" href=\"")
                    .append(ExternalLicenseURL.getURL(urlType))
                    .append("\">")
                    .append(linkText)
                    .append("</a></p>");
        }
    }

    private StringBuilder appendPara(StringBuilder htmlMessage, String text) {
        // Wraps the text in a paragraph exactly as given; callers pass localized or formatted
        // text.
        htmlMessage.append("<p>");
        htmlMessage.append(text);
        htmlMessage.append("</p>");
        return htmlMessage;
    }

    private void handleInvalidLicense(String logonMsg, boolean isHtmlMessage) {
        // Clear out any current license
        Global global = (Global) this.getGlobal();
        // Clears the licensed flag before the message page is chosen, so the server reads as
        // unlicensed from here on.
        global.setLicensed(false);

        // Show message, force the user to the Registration page
        LogonMessage page = (LogonMessage) this.getRequestCycle().getPage("LogonMessage");

        // HTML messages, such as those with order or instruction links, use the formatted variant;
        // plain ones are shown as text. Both go on to the Registration page.
        if (isHtmlMessage) {
            page.showHtmlFormattedLoginMessage(logonMsg, "Registration");
        } else {
            page.showLogonMessage(logonMsg, "Registration");
        }
    }

    /**
     * Gets the web site URL.
     *
     * @return the app URL
     */
    public String getAppURL() {
        String url = ApplicationInfo.getInstance()
                .getApplicationURL();

        // Appends clicked=login with & when the URL already has a query and with ? otherwise, e.g.
        // a URL ending in "?x=1" gets "&clicked=login".
        if (url.indexOf('?') > 0) {
            return url + "&clicked=login";
        }

        return url + "?clicked=login";
    }

    @Override
    public String getPageTitle() {
        // The title uses the organization name from the license cached in attach.
        String organizationName = license.getOrganizationName();
        return formatHtml("title", organizationName);
    }

    public IRender getHeaderDelegate() {
        // The lambda runs at render time, so it uses the injected style, scripts and application
        // name current at that moment.
        return (writer, cycle) -> SetHomePageHeaderAndStyle(writer, uiStyle, cycle, scriptSets, getAppName());
    }

    /**
     * Static and public, and takes everything it needs as arguments, so it does not depend on this
     * page's state.
     */
    public static void SetHomePageHeaderAndStyle(IMarkupWriter writer, UIStyle style, IRequestCycle cycle,
                                                 ScriptSets scriptSets,
                                                 String appName) {
        // The platform line separator only puts the head elements on separate lines in the output.
        String ls = System.getProperty("line.separator");

        // Output page beginning
        writer.beginEmpty("link");
        writer.attribute("rel", "shortcut icon");
        writer.attribute("href", "/images/icons3/favicon.ico");
        writer.attribute("type", "image/vnd.microsoft.icon");
        writer.print(ls);

        // IE compatibility mode
        writer.beginEmpty("meta");
        writer.attribute("http-equiv", "X-UA-Compatible");
        writer.attribute("content", "IE=Edge");
        writer.print(ls);

        String desc = appName + " is a print management system. Log in to manage your print quotas, see your print history and configure your system.";
        writer.beginEmpty("meta");
        writer.attribute("name", "description");
        writer.attribute("content", desc);
        writer.print(ls);

        writer.beginEmpty("meta");
        writer.attribute("name", "keywords");
        writer.attribute("content", "print quota, print control, print management, print accounting, software");
        writer.print(ls);

        writer.beginEmpty("meta");
        writer.attribute("name", "viewport");
        writer.attribute("content", "width=device-width, initial-scale=0.8");
        writer.print(ls);

        // The base stylesheet comes first and the override sheet after it, so rules in the
        // override win on equal specificity.
        writer.printRaw(BorderUtils.getStyleTag("/css/style.css"));
        writer.printRaw(BorderUtils.getStyleTag("/css/style-override.css"));
        // Extra stylesheets from the UI style come after both, so they can override them too.
        style.additionalStyleSheetPaths().forEach(stylePath -> writer.printRaw(BorderUtils.getStyleTag(stylePath)));

        // These sheets sit inside conditional comments, so only the matching old Internet Explorer
        // version loads them.
        writer.printRaw("<!--[if IE 9]>" + BorderUtils.getStyleTag("/css/style-ie9.css") + "<![endif]-->" + "\n");
        writer.printRaw("<!--[if IE 8]>" + BorderUtils.getStyleTag("/css/style-ie8.css") + "<![endif]-->" + "\n");
        writer.printRaw("<!--[if IE 7]>" + BorderUtils.getStyleTag("/css/style-ie7.css") + "<![endif]-->" + "\n");
        writer.printRaw("<!--[if IE 6]>" + BorderUtils.getStyleTag("/css/style-ie6.css") + "<![endif]-->" + "\n");

        // The Firefox 2 sheet is added only when the User-Agent matches that browser.
        if (WebUtils.isFirefox2(WebUtils.getUserAgent(cycle.getRequestContext()
                .getRequest()))) {
            writer.printRaw(BorderUtils.getStyleTag("/css/style-ff2.css"));
        }

        // The cache-parameter script comes before all script tags below.
        writer.printRaw(BorderUtils.generateCacheParamJS());

        // Home page scripts load before the style's additional scripts, in the order their lists
        // give.
        scriptSets.home().forEach(scriptPath -> writer.printRaw(BorderUtils.getScriptTag(scriptPath)));
        style.additionalScriptPaths().forEach(scriptPath -> writer.printRaw(BorderUtils.getScriptTag(scriptPath)));
    }

    @Override
    public void pageValidate(PageEvent event) {
        // Runs before rendering. It decides whether the login form may show at all and, on primary
        // servers, may log the user in through SSO before render.
        ConfigManager cm = (ConfigManager) ((Global) getGlobal()).getBean("configManager");

        // Setup counts as complete only when this flag is true; site servers also need their
        // primary server connection configured.
        boolean completed = cm.getBoolean("system.setup-completed");

        // secondary servers' setup isn't complete if setup isn't complete
        // OR if the primary server config isn't set
        ServerConfig serverConfig = ServerConfig.getInstance();
        if (serverConfig.getServerType().isSite()) {
            completed = completed && serverConfig.isPrimaryServerConfigured();
            logger.debug("Primary server connection details configured: {}", completed);
        }

        // Unfinished setup sends site servers to the site setup start page and other servers to
        // the general setup start page.
        if (!completed) {
            logger.info("Setup has not yet been completed for server type: {}", serverConfig.getServerType());
            if (serverConfig.getServerType().isSite()) {
                WebUtils.redirectToPage(event.getRequestCycle()
                                .getPage(SetupSiteStart.NAME));
            } else {
                WebUtils.redirectToPage(event.getRequestCycle()
                        .getPage(BaseSetupPage.START_PAGE));
            }
        } else {
            // Finished site servers never show the login form and go to SiteServerStatus instead.
            // Primary servers try SSO only when it is enabled.
            if (serverConfig.getServerType().isSite()) {
                WebUtils.redirectToPage(event.getRequestCycle().getPage("SiteServerStatus"));
            } else if (this.getConfigManager().getBoolean("auth.web-login.sso-enable")) {
                processSSOAuthentication(event);
            }
        }
    }

    private void processSSOAuthentication(PageEvent event) {
        logger.debug("Subscription mode {}", getLicense().isSubscriptionMode());
        Visit visit = (Visit) getVisit();

        HttpServletRequest req = event.getRequestCycle().getRequestContext().getRequest();
        // An sso=N request parameter clears any candidate, so the plain login form is shown for
        // this request.
        if ("N".equals(req.getParameter("sso"))) {
            visit.setCandidateSsoUserName(null);
        } else if (getLicense().isSubscriptionMode() && !subscriptionsStateManager.hasActiveSubscriptions()) {
            // In subscription mode with no active subscriptions, SSO is skipped and any candidate
            // cleared.
            visit.setCandidateSsoUserName(null);
        } else {
            // The SSO user stays null unless the configured method supplies one.
            String ssoUser = null;
            String method = getConfigManager()
                    .getString("auth.web-login.sso-method");
            WebSsoMethod ssoMethod = WebSsoMethod.getEnum(method);
            // Windows authentication takes the container's remote user; web auth takes the
            // ssoRawUsername request attribute. Any other method leaves the name null and nothing
            // further happens.
            if (ssoMethod == WebSsoMethod.WINDOWSAUTH) {
                ssoUser = req.getRemoteUser();
            } else if (ssoMethod == WebSsoMethod.WEBAUTH) {
                ssoUser = (String) req.getAttribute("ssoRawUsername");
            }

            if (StringUtils.isNotBlank(ssoUser)) {
                logger.debug("Setting up SSO. User: {}, method: {}, visit: {}", ssoUser, method, visit);
                // Normalised the same way as other usernames before it is stored as the candidate
                // and used to look up rights.
                ssoUser = UserUtils.normaliseUsername(userManager.normaliseNetworkUsername(ssoUser));
                visit.setCandidateSsoUserName(ssoUser);

                // Nonce validation for an email verification link
                String nonce = req.getParameter("nonce");
                if (StringUtils.isNotBlank(nonce)) {
                    validateEmailVerificationNonce(nonce);
                }

                // A preferred login type may come with the request as an attribute; null lets
                // deriveLoginType choose.
                LoginType preferredLoginType = (LoginType) req.getAttribute("ssoPreferredLoginType");
                LoginType loginType = deriveLoginType(ssoUser, preferredLoginType);

                if (loginType != null) {
                    WebSsoLoginMode mode = WebSsoLoginMode.getLoginModeFromLoginType(getConfigManager(), loginType);

                    // DIRECT mode logs in during validation and redirects to the start page. In
                    // other modes the candidate is left for pageBeginRender, which shows the
                    // welcome view or clears it.
                    if (mode == WebSsoLoginMode.DIRECT) {
                        logger.debug("Attempting SSO direct login, user={}, loginType={}, preferredLoginType={}",
                                ssoUser, loginType, preferredLoginType);

                        AccessRightList accessRights = authenticationManager.getUserRights(ssoUser);
                        accessRights = deriveAccessRights(loginType, accessRights);
                        setJavaScriptEnabled(true);
                        // When loginUser returns false, no redirect is made and the page renders
                        // with the error loginUser set.
                        if (loginUser(ssoUser, accessRights, loginType, true)) {
                            logger.debug("SSO direct login: redirecting to page: {}, visit: {}",
                                    visit.getStartPageName(), visit);
                            WebUtils.redirectToPage(event.getRequestCycle().getPage(visit.getStartPageName()));
                        }
                    }
                }
            }
        }
    }

    public boolean isShowRegisterLink() {
        // The register link needs internal users, self-registration and link advertising all
        // enabled.
        return getConfigManager().getBoolean("internal-users.enable") && getConfigManager().getBoolean(
                "internal-users.self-registration.enable") && getConfigManager().getBoolean(
                "internal-users.self-registration.advertise-links");
    }

    public String getRegisterLinkText() {
        return getConfigManager().getString("internal-users.self-registration.link-text");
    }

    public void goToRegisterInternalUser(IRequestCycle cycle) {
        // apply any user selected locale first
        String languageCode = cycle.getRequestContext().getParameter("lang");
        if (StringUtils.isNotBlank(languageCode)) {
            // The submitted option value is mapped back to a Locale through the language model;
            // when it maps to null, the engine locale stays as it is.
            Locale locale = (Locale) getLanguageModel().translateValue(languageCode);
            if (locale != null) {
                getEngine().setLocale(locale);
            }
        }
        // Moves to the internal user registration page after any language change.
        RegisterInternalUser.activate(cycle);
    }

    public boolean isShowSwitchUser() {
        return getConfigManager().getBoolean("auth.web-login.sso-welcome-show-switch-user");
    }

    public void showLoginPage(IRequestCycle cycle) {
        // Switching user drops the SSO candidate and the prefilled name, so the credential form
        // shows for someone else.
        logger.debug("Switch user - show login page");
        ((Visit) getVisit()).setCandidateSsoUserName(null);

        setUserName(null);
        setShowSsoWelcome(false);
    }

    public String getLogoURL() {
        // The cache parameter changes the logo URL, so browsers fetch a new copy when it changes.
        return "/images/login-logo2.png?" + this.getCacheParam();
    }

    private void validateEmailVerificationNonce(String nonce) {
        // Dashes are removed before the lookup, so "ab-cd" and "abcd" find the same record.
        String nonceNormalized = CharMatcher.is('-')
                .removeFrom(nonce);
        List<UserEmailAddress> emails = userManager.getEmails(UserEmailFilter.nonce(nonceNormalized)
                .build());
        // A null result means no matching email record or an expired verification.
        UserEmailAddress uea = isEmailVerificationValid(emails);
        if (uea == null) {
            logger.warn("Email verification attempt using an invalid or expired nonce from {}", getRequestCycle()
                    .getRequestContext()
                    .getRequest()
                    .getRemoteAddr());
            setErrorMessage(getMessage("email-verification-link-expired"));
        } else {
            // Stores the record's own verification code, not the raw parameter, as the page nonce;
            // loginUser verifies it after a successful login.
            setNonce(uea.getVerificationCode());
            setInfoMessage(formatHtml("email-verification-login", uea.getEmailAddress()));
        }
    }

    /**
     * Checks only the first matching record; returns null for an empty list or when that address's
     * verification has expired.
     */
    @Nullable
    UserEmailAddress isEmailVerificationValid(List<UserEmailAddress> emails) {
        // Returns UserEmailAddress if the verification is still valid
        if (emails.isEmpty()) {
            return null;
        }

        UserEmailAddress uea = emails.get(0);
        if (emailVerificationManager.isExpired(uea)) {
            return null;
        }

        return uea;
    }

    /**
     * @param username    network username used to login
     * @param nonce       generated code sent by email as a GET parameter
     * @param loginType   loginType user is logging in with
     * @return the user email address that was verified or null
     */
    @Nullable
    private UserEmailAddress performEmailValidation(String username, String nonce, LoginType loginType) {
        // The name is normalised before both the user lookup and the nonce check.
        String usernameNormalized = UserUtils.normaliseUsername(username);

        User user = userManager.getUser(usernameNormalized);

        // An unknown user stops email verification with the generic login denial; loginUser still
        // returns true because the Visit is already updated.
        if (user == null) {
            setErrorMessage(getMessage("LOGIN_DENIED"));
            return null;
        }

        // A null result means the nonce failed for this user. The code is cleared so the page no
        // longer carries it.
        UserEmailAddress uea = emailVerificationManager.verifyUsingNonce(usernameNormalized, nonce);
        if (uea == null) {
            setErrorMessage(getMessage("email-verification-link-expired"));
            setNonce(null);
        } else {
            // An internal user with no primary email takes the verified address, and other users'
            // verified secondary emails with the same address are then deleted.
            if (uea.getUser()
                    .isInternal() && StringUtils.isBlank(uea.getUser()
                    .getEmail())) {
                // Set email address if empty on internal users
                uea.getUser()
                        .setEmail(uea.getEmailAddress());

                // Need to delete all other secondary emails that match
                userManager.deleteSecondaryEmails(UserEmailFilter.email(uea.getEmailAddress())
                        .verificationStatus(EmailVerificationStatus.VERIFIED)
                        .build());
            }
            ConfigManager cm = getConfigManager();
            LogonMessage page = (LogonMessage) getRequestCycle().getPage("LogonMessage");
            String message = emailVerificationManager.getVerifyEmailSuccessMessageTemplate()
                    .replace("%email%", uea.getEmailAddress());
            // User logins continue to the user summary page when that setting is on; otherwise the
            // message page gets a null next page.
            if (loginType == LoginType.User && cm.getBoolean(
                    "email-verification.continue-to-user-web-interface")) {
                page.showLogonMessage(message, "UserSummary");
            } else {
                page.showLogonMessage(message, null);
            }
        }
        return uea;
    }

    /**
     * Returns the shared singleton; being protected, subclasses can override it.
     */
    protected ServerConfig getServerConfig() {
        return ServerConfig.getInstance();
    }

    public boolean getLoginAutocomplete() {
        // Tells the login form whether browser autocomplete is allowed.
        return getConfigManager().getBoolean("auth.web-login.autocomplete");
    }

    public LoginUICustomizer.CustomLoginFields getLoginCustomization() {
        // Returns the configured custom login fields for the template.
        return loginUiCustomizer.getLoginCustomization();
    }
    public boolean isShowGoogleLogin() {
        HttpServletRequest req = getRequestCycle().getRequestContext().getRequest();
        StringBuilder url = new StringBuilder(128);
        // Rebuilds the base address the request came in on from its scheme, host and port.
        URIUtil.appendSchemeHostPort(url, req.getScheme(), req.getServerName(), req.getServerPort());
        // The Google button shows only when Google login is enabled and that base address is
        // authorized for it.
        return googleLoginAuth.isEnabled() && googleLoginAuth.isAuthorizedUrl(url.toString());
    }

    public boolean isShowMicrosoftLogin() {
        // Unlike Google, the Microsoft button depends only on being enabled.
        return microsoftLoginAuth.isEnabled();
    }

    public void switchToUsernameLogin(IRequestCycle cycle) {
        // Switches the form to the username/password view; login also sets this for every
        // credential submit.
        this.setShowUsernameLogin(true);
    }
    public void showSSOLogin(IRequestCycle cycle) {
        // Returns to the SSO button view; no session state changes.
        this.setShowUsernameLogin(false);
    }

    /**
     * Package-visible wrapper that delegates straight to LicenseUtils; doLicenseCheckLogin calls
     * it to decide on the gateway warning.
     */
    boolean needToDisplayGatewayConnectivityGracePeriodExpiryDate(LicenseManager.License license) {
        return LicenseUtils.needToDisplayGatewayConnectivityGracePeriodExpiryDate(license);
    }
}
