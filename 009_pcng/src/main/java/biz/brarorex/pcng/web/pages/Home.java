/*
 * Runs the web login page. On render it sets no-cache headers, detects a header-based SSO request,
 * may redirect plain HTTP to the HTTPS port, and picks a display language. On submit, login()
 * authenticates by card/ID, password or SSO header and passes the resolved username to
 * performLogin. performLogin reads the user's access rights, creating the user if allowed, chooses
 * a login type and calls loginUser. loginUser records the login on the Visit, sets the session
 * timeout, and then either activates the start page or runs the license check. The license check
 * either stops on a bad license or gathers HTML notices to show on the LogonMessage page before
 * the start page.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationResponse;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.service.impl.UserManagerImpl;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.PlatformInfo;
import biz.brarorex.pcng.web.Global;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.components.FooterInfo;
import biz.brarorex.pcng.web.services.CustomContentAsset;
import biz.brarorex.pcng.web.setup.BaseSetupPage;
import biz.brarorex.pcng.web.util.CustomContent;
import biz.brarorex.pcng.web.util.LocalePropertySelectionModel;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IAsset;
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
import org.apache.tapestry.html.BasePage;
import org.apache.tapestry.request.RequestContext;
import org.apache.tapestry.valid.IValidationDelegate;
import org.apache.tapestry.valid.ValidationConstraint;

/**
 * Login page. Authenticates the user, picks the login type and performs the license check.
 */
public abstract class Home extends BasePage implements IExternalPage, PageValidateListener, PageRenderListener {
    private static final Log logger = LogFactory.getLog(Home.class);

    /**
     * File name of the custom logo. hasCustomLogo checks for it in custom content,
     * getCustomLogoAssit wraps it as an asset, and getLogoURL builds a path under /images/ from
     * it.
     */
    private static final String CUSTOM_LOGO_IMG = "login-logo.png";

    /**
     * Page properties are supplied by the framework because the class is abstract.
     * activateExternalPage sets the login type from the URL suffix. When it stays null,
     * performLogin skips the preferred-type shortcut and searches the fallback order instead.
     */
    public abstract LoginType getLoginType();

    public abstract void setLoginType(LoginType type);

    public abstract String getUserName();

    public abstract void setUserName(String name);

    public abstract String getPassword();

    public abstract void setPassword(String password);

    /**
     * Set again on every render by pageBeginRender from isSsoRequest, so it reflects the current
     * request only.
     */
    public abstract boolean getSsoEnabled();

    public abstract void setSsoEnabled(boolean b);

    /**
     * Null until pageBeginRender chooses a best match. login() copies it onto the engine locale,
     * and the license check uses it to decide on the partial-translation notice.
     */
    public abstract Locale getLanguage();

    public abstract void setLanguage(Locale locale);

    /**
     * Read only during an Admin login in doLicenseCheckLogin. When false, it adds a warning
     * paragraph to the collected notices.
     */
    public abstract boolean isJavaScriptEnabled();

    public abstract void setJavaScriptEnabled(boolean b);

    public abstract void setStatusMessage(String message);

    public abstract void setCallback(ICallback callback);

    public abstract ICallback getCallback();

    /**
     * This limit is applied two ways. The license expiry warning needs days remaining strictly
     * below it, so 1 to 19 days. A module trial warning uses "at or below", so 1 to 20 days.
     */
    private static final int LICENSE_WARN_LIMIT = 20; // days

    // Give some indication on WINDOWS using a 32-bit server with over 3000 users
    private static volatile boolean s_hasDisplayed64BitWarning = false;

    // Controls when we show the support expiry warning
    private static long _supportNextWarningTime = System.currentTimeMillis(); // immediately

    public boolean hasCustomLogo() {
        // True only when the logo file is present among the custom content files.
        return CustomContent.fileExists(CUSTOM_LOGO_IMG);
    }

    // Gets the login instructions text from the config system.
    public String getLoginInstructions() {
        // The setting may be missing. trimToEmpty turns null or whitespace into "", so templates
        // can test for an empty string.
        String instructions = getConfigManager().getString("display.login-instructions");

        return StringUtils.trimToEmpty(instructions);
    }

    public IAsset getCustomLogoAssit() {
        // A new asset object is built on every call; nothing is cached on the page.
        IAsset logo = new CustomContentAsset(CUSTOM_LOGO_IMG);

        return logo;
    }

    @SuppressWarnings("rawtypes")
    public IPropertySelectionModel getLanguageModel() {
        // Uses the same list that pageBeginRender matches against, so the drop-down always
        // contains the chosen default. The current page locale is passed to the model as well.
        List<Locale> langs = getSupportedLanguages();

        return new LocalePropertySelectionModel(langs, getLocale());
    }

    // Pull out parameters from URL to check for login type and username.
    public void activateExternalPage(Object[] params, IRequestCycle cycle) {
        // Without URL parameters the login type and user name keep whatever values they already
        // had.
        if (params == null) {
            return;
        }

        // The first parameter is treated as a login URL suffix and mapped to a LoginType.
        // Non-string values are ignored.
        if ((params.length >= 1) && (params[0] instanceof String)) {
            setLoginType(LoginType.getLoginTypeFromLoginURLSuffix((String) params[0]));
        }

        // The user name is taken only when exactly two parameters are given. With three or more,
        // the name is ignored but the login type from the first parameter is still applied.
        if ((params.length == 2) && (params[1] instanceof String)) {
            setUserName((String) params[1]);
        }
    }

    // Initialize the browser language settings, if possible.
    public void pageBeginRender(PageEvent pageEvent) {
        // Prevent caching.
        WebUtils.setNoCacheHeaders(pageEvent.getRequestCycle().getRequestContext().getResponse());
        // Response headers are set before any redirect decision, so they apply even when the page
        // goes on to render.
        WebUtils.setIECompatabilityHeaders(pageEvent.getRequestCycle().getRequestContext().getRequest(), pageEvent
                .getRequestCycle().getRequestContext().getResponse());

        RequestContext rc = pageEvent.getRequestCycle().getRequestContext();
        String scheme = rc.getScheme();
        String tapestryService = null;
        // Only the first "service" parameter counts. It limits the HTTPS redirect below to
        // requests for the bare page or the external/Home service, so submits through other
        // services are not redirected.
        if (rc.getParameters("service") != null && rc.getParameters("service").length > 0) {
            tapestryService = rc.getParameters("service")[0];
        }

        // On a valid SSO request the form is pre-filled with the header user name and ssoEnabled
        // is set. Otherwise ssoEnabled is cleared, so a stale value from an earlier request does
        // not linger.
        if (isSsoRequest(rc.getRequest())) {
            setSsoEnabled(true);
            setUserName(getSsoLoginUsername(pageEvent.getRequestCycle().getRequestContext().getRequest()));
            setPassword("password"); // placeholder; the password is not
                                     // used for SSO logins.
        } else {
            setSsoEnabled(false);
        }

        boolean requestIsFromLocalhost = StringUtils.startsWith(rc.getRequest().getRemoteAddr(), "0:0:0:0:0:0:0:1") // IPv6
                || "127.0.0.1".equals(rc.getRequest().getRemoteAddr()); // IPv4

        // The HTTPS redirect is skipped during a form rewind and for an Admin login made from the
        // server itself, so a local administrator can still reach the admin login over plain HTTP.
        if (!pageEvent.getRequestCycle().isRewinding() && (!LoginType.Admin.equals(getLoginType()) || !requestIsFromLocalhost)) {
            // Only plain "http" requests for the page itself are candidates. A request that
            // already arrived over https never loops back here.
            if (!pageEvent.getRequestCycle().isRewinding() 
                    && StringUtils.equals("http", scheme)
                    && (StringUtils.isBlank(tapestryService) || StringUtils.equals(tapestryService, "external/Home"))) {
                // The default of false keeps plain HTTP logins working when client.config.use-ssl
                // is not set at all.
                if (getConfigManager().getBoolean("client.config.use-ssl", false)) {
                    // The scheme is HTTP but we should be using SSL. Redirect.
                    String securePort = String.valueOf(ServerConfig.getInstance().getServerSslPort());
                    String serverName = rc.getRequest().getServerName();
                    String requestURI = rc.getRequest().getRequestURI();
                    String queryString = StringUtils.trimToEmpty(rc.getRequest().getQueryString());

                    StringBuilder sb = new StringBuilder("https://");
                    sb.append(serverName).append(':').append(securePort).append(requestURI);
                    sb.append('?').append(queryString);
                    WebUtils.redirectToURL(getRequestCycle(), sb.toString());
                }
            }
        }

        // The language is chosen only once, while it is still null, so a choice the user made in
        // the drop-down is not overwritten on later renders.
        if (getLanguage() == null) {
            // Prioritize matching user's language choice exactly if possible,
            // otherwise match on language only.
            Locale best = null;
            // For a page locale of fr_CA with supported [en, fr, fr_CA], the exact match fr_CA
            // ends the loop. With supported [en, fr], the language-only entry fr is kept. Entries
            // that carry a different country never count as a language-only match.
            for (Locale l : getSupportedLanguages()) {
                if (l.equals(getLocale())) {
                    best = l;
                    break;
                } else if (StringUtils.isEmpty(l.getCountry()) && l.getLanguage().equals(getLocale().getLanguage())) {
                    best = l;
                }
            }

            if (best != null) {
                setLanguage(best);
            } else {
                // English is the fallback when nothing matches, even on language alone.
                setLanguage(Locale.ENGLISH);
            }
        }
    }

    private ConfigManager getConfigManager() {
        // The bean is looked up by name on every call, so each config read in this page goes
        // through the Global bean lookup.
        return (ConfigManager) ((Global) getGlobal()).getBean("configManager");
    }

    private List<Locale> getSupportedLanguages() {
        // A non-blank language.available replaces the built-in list entirely. It is returned in
        // its configured order, without sorting or the additional languages.
        String langAvail = getConfigManager().getString("language.available");
        if (StringUtils.isNotBlank(langAvail)) {
            logger.debug("Using language list of: " + langAvail);
            return LocaleUtils.getLocaleListFromString(langAvail);
        }
        // Complete translations come before partial ones, then any locales from
        // language.additional. The sort below then reorders the combined list.
        List<Locale> l = new ArrayList<Locale>();
        l.addAll(ApplicationInfo.getInstance().getCompleteTranslations());
        l.addAll(ApplicationInfo.getInstance().getPartialTranslations());
        String additionalLangs = getConfigManager().getString("language.additional");
        if (StringUtils.isNotEmpty(additionalLangs)) {
            l.addAll(LocaleUtils.getLocaleListFromString(additionalLangs));
        }

        // Locale.ENGLISH is matched by reference (==), so it sorts first only when the list holds
        // that constant instance. All other locales sort by display name in the current page
        // locale.
        Collections.sort(l, new Comparator<Locale>() {
            public int compare(Locale o1, Locale o2) {
                if (o1 == o2) {
                    return 0;
                }
                if (o1 == Locale.ENGLISH) {
                    return -1;
                }
                if (o2 == Locale.ENGLISH) {
                    return 1;
                }
                return o1.getDisplayName(getLocale()).compareTo(o2.getDisplayName(getLocale()));
            }
        });

        return l;
    }

    // Handles a login click event
    public void login(IRequestCycle cycle) {
        // The validation delegate is bound to the password field so that errors recorded below
        // appear next to it.
        IValidationDelegate delegate = (IValidationDelegate) getBeans().getBean("delegate");
        delegate.setFormComponent((IFormComponent) getComponent("inputPassword"));
        // Recording a null input value keeps the typed password from being re-rendered into the
        // field when the page redisplays.
        delegate.recordFieldInputValue(null);

        // Stops if the form's own validators have already recorded errors for this submit.
        if (delegate.getHasErrors()) {
            return;
        }

        if (getLanguage() != null) {
            // Applying the chosen language to the engine makes every page after login render in
            // it.
            getEngine().setLocale(getLanguage());
        }

        String networkUsername = getUserName();

        //
        // If this server is running with card/id login enabled, attempt to
        // authenticate the entered credentials as card/password.
        //
        ConfigManager cm = getConfigManager();

        // When card/ID login is enabled, it is tried first. Only a successful card match returns
        // early. A failed match falls through to the SSO or password path below with the same
        // inputs, so a normal username and password still work.
        if (cm.getBoolean("auth.web-login.card-id.enable")) {
            // A PIN is required but none was entered.
            if (StringUtils.isBlank(getPassword()) && cm.getBoolean("auth.web-login.card-id.pin-required")) {
                delegate.setFormComponent((IFormComponent) getComponent("inputPassword"));
                delegate.record(format("must-enter-value", getMessage("password")), ValidationConstraint.REQUIRED);
                return;
            }

            // The PIN-required flag and card pattern come from configuration. The response returns
            // the matched user's name, which may differ from what was typed.
            AuthenticationManager.CardAuthenticationResponse r = getAuthenticationManager().authenticateUserWithCard(networkUsername,
                    getPassword(), cm.getBoolean("auth.web-login.card-id.pin-required"),
                    cm.getString("auth.web-login.card-id.card-regex"));

            if (r.isSuccess()) {
                logger.debug("Successful login with card/id.");
                LoginType loginType = getLoginType();

                // With end-user-only set, a card login is downgraded to User even when the login
                // type requested from the URL was Admin.
                if (cm.getBoolean("auth.web-login.card-id.end-user-login-only")) {
                    // Force end-user login
                    logger.debug("Forcing end-user login.");
                    loginType = LoginType.User;
                }

                performLogin(r.getUsername(), loginType);
                return;
            }
        }

        // Read only for the debug message in the SSO branch.
        String ssoHeader = getConfigManager().getString("auth.web-login.sso-header");

        if (!isSsoRequest(cycle.getRequestContext().getRequest())) {
            // Password logins reject a blank password before calling the authentication manager.
            if (StringUtils.isBlank(getPassword())) {
                delegate.setFormComponent((IFormComponent) getComponent("inputPassword"));
                delegate.record(format("must-enter-value", getMessage("password")), ValidationConstraint.REQUIRED);
                return;
            }

            UserAuthenticationResponse response = getAuthenticationManager().authenticateUser(networkUsername,
                    getPassword());

            // Failed logins are logged with the typed name, the manager's error text and the
            // client IP. The user sees only the generic denial message.
            if (!response.isValid()) {
                String ipAddress = getRequestCycle().getRequestContext().getRequest().getRemoteAddr();

                getApplicationLogManager().logWarn(getClass(), "Home.UserLoginFailure",
                        new String[] { networkUsername, response.getError(), ipAddress });
                
                setStatusMessage(getMessage("LOGIN_DENIED"));                
                return;
            }

            // The authenticated name from the response is used rather than the typed one, so case
            // or domain normalisation from the user source carries through.
            String username = response.getRealUserName();

            performLogin(username, getLoginType());

        } else { // SSO request; check the username
            // The password is not checked here; the username comes from the
            // SSO header.
            String username = getSsoLoginUsername(cycle.getRequestContext().getRequest());

            // A null or empty name from getSsoLoginUsername is denied. No password fallback is
            // attempted for SSO requests.
            if (!Strings.isNullOrEmpty(username)) {
                setUserName(username);

                logger.debug("Performing SSO authentication using header: " + ssoHeader);
                // Passing true marks the Visit as an SSO login.
                performLogin(username, getLoginType(), true);
            } else {
                setStatusMessage(getMessage("LOGIN_DENIED"));                
                return;
            }
        }
    }

    public boolean isSsoRequest(HttpServletRequest request) {
        String ssoHeader = getConfigManager().getString("auth.web-login.sso-header");
        Set<String> ssoIpWhitelist = Sets.newHashSet(getConfigManager()
                .getStringList("auth.web-login.sso-ip-whitelist"));
        // nullToEmpty ensures the whitelist lookup below never receives null.
        String remoteIp = Strings.nullToEmpty(request.getRemoteAddr());
        String headerValue = request.getHeader(ssoHeader);

        if (ssoIpWhitelist.size() == 0) {
            logger.debug("Not using SSO because IP address whitelist isn't configured");
            return false;
        }

        if (Strings.isNullOrEmpty(ssoHeader)) {
            logger.debug("Not using SSO because sso header not configured");
            return false;
        }

        if (Strings.isNullOrEmpty(headerValue)) {
            logger.debug("Not using SSO because sso header value was not supplied");
            return false;
        }

        if (!ssoIpWhitelist.contains(remoteIp)) {
            logger.debug("Not using SSO because remote IP is not on the whitelist");
            return false;
        }

        return true;
    }

    /**
     * Reads the username from the SSO header, but only when the request comes from a whitelisted IP address.
     */
    @CheckForNull
    private String getSsoLoginUsername(final HttpServletRequest request) {
        // The header and whitelist checks are repeated here, so any caller gets null instead of a
        // name when the header value is empty or the IP is not listed.
        final String requestRemoteIp = request.getRemoteAddr();
        final String ssoHeader = getConfigManager().getString("auth.web-login.sso-header");
        final Set<String> ssoIpWhitelist = Sets.newHashSet(getConfigManager().getStringList(
                "auth.web-login.sso-ip-whitelist"));
        final String headerValue = request.getHeader(ssoHeader);

        if (!Strings.isNullOrEmpty(headerValue) && ssoIpWhitelist.contains(requestRemoteIp)) {
            // The header value is normalised first by the user manager as a network name, then by
            // UserUtils, in that order.
            String normalizedUsername = UserUtils.normaliseUsername(getUserManager().normaliseNetworkUsername(
                    headerValue));
            return normalizedUsername;
        } else {
            return null;
        }
    }

    // Return the SSO welcome message if there are no other instructions in the
    // settings.
    public String getSsoWelcomeMessage() {
        // The welcome message appears only when no login instructions are configured, so the two
        // texts never show together.
        String welcomeMessage = getConfigManager().getString("display.login-instructions");

        if (Strings.isNullOrEmpty(welcomeMessage)) {
            return format("sso-welcome", getUserName());
        } else {
            return "";
        }
    }

    // Forwards to performLogin( String username, LoginType preferredLoginType,
    // false)
    public void performLogin(String username, LoginType preferredLoginType) {
        // Non-SSO logins from the card and password paths pass false.
        performLogin(username, preferredLoginType, false);
    }

    /**
     * Performs the login for a specified user, where username has already been qualified with the domain if
     * required
     */
    public void performLogin(String username, LoginType preferredLoginType, boolean sso) {
        // Rights are looked up by the already-qualified username. Authentication has happened in
        // the caller.
        AccessRightList accessRights = getAuthenticationManager().getUserRights(username);

        // A user who is neither a RegisteredUser nor an Administrator is treated as not yet known.
        // Creation is attempted before choosing a login type.
        if (!accessRights.hasAccessRight(AccessRight.RegisteredUser)
                && !accessRights.hasAccessRight(AccessRight.Administrator)) {
            // The user is authenticated but not yet known; create them if allowed.
            try {
                UserManagerImpl.UserCreationEnum userCreation = ServiceUtils.createUserIfRequired(getUserManager(),
                        username);

                // When the user does not exist after the attempt, creation is disabled for them.
                // The denial is logged and shown, and no login type is tried.
                if (!userCreation.isUserExists()) {
                    getApplicationLogManager().logWarn(getClass(), "Home.UserLoginFailureCreationDisabled",
                            new String[] { username });
                    setStatusMessage(getMessage("LOGIN_DENIED_CREATION_DISABLED"));
                    return;
                }
            } catch (Exception e) {
                // An exception is only logged. The rights are re-read below, and if they still
                // match no login type, the fallback loop finds nothing and the unknown-user
                // message is shown.
                logger.error("Could not create user at login time.", e);
            }

            // Rights are re-read so that a user created just now is judged by their new rights.
            accessRights = getAuthenticationManager().getUserRights(username);
        }

        // The requested login type is honoured only when the user holds at least one of its
        // required rights. An Admin request from a plain user therefore falls back to the ordered
        // search.
        if (preferredLoginType != null && accessRights.hasAnyAccessRight(preferredLoginType.getRequiredRights())) {
            // User has the explicitly preferred login type
            loginUser(username, accessRights, preferredLoginType, sso);
            return;
        }

        // Otherwise, get the preferred login type using a proper fallback
        // ordering
        LoginType[] loginTypesInPreferredOrder = LoginType.getLoginTypesInPreferredOrder();
        // The first type in the preferred order for which the user holds any required right wins.
        for (int i = 0; i < loginTypesInPreferredOrder.length; i++) {
            LoginType loginType = loginTypesInPreferredOrder[i];

            if (accessRights.hasAnyAccessRight(loginType.getRequiredRights())) {
                loginUser(username, accessRights, loginType, sso);
                return;
            }
        }

        // Reached only when no login type matches the user's rights.
        getApplicationLogManager().logWarn(getClass(), "Home.UserLoginFailureUnknownUser", new String[] { username });
        setStatusMessage(getMessage("LOGIN_DENIED_UNKNOWN_USER"));
    }

    private void loginUser(String normalisedUserName, AccessRightList userAccessRights, LoginType loginType, boolean sso) {
        // ensure the user name has the same case for case-insensitive user sources
        if (!StringUtils.equals(normalisedUserName, getUserName())) {
            // The session keeps the normalised name, so later pages see the same case as the user
            // source.
            setUserName(normalisedUserName);
        }

        String ipAddress = getRequestCycle().getRequestContext().getRequest().getRemoteAddr();
        Visit visit = (Visit) getVisit();

        if (logger.isDebugEnabled()) {
            HttpSession session = getRequestCycle().getRequestContext().getSession();
            // getSession on the request context may yield null here, so the log shows a marker
            // instead.
            String sessionId = (session != null) ? session.getId() : "<no session>";
            logger.debug("Performing login for user: " + normalisedUserName + ", IP: " + ipAddress + ", SessionID: "
                    + sessionId);
        }

        if (loginType == LoginType.Admin) {
            // Admin logins are also checked against the allowed admin IP addresses. A rejected
            // address stops before the Visit is touched, so the user stays logged out.
            AuthenticationResponse ipCheckResponse = getAuthenticationManager().authenticateAdminAddress(ipAddress);
            if (!ipCheckResponse.isValid()) {
                getApplicationLogManager().logWarn(getClass(), "Home.UserLoginFailureAdminAddress",
                        new String[] { normalisedUserName, ipAddress });
                setStatusMessage(getMessage("LOGIN_DENIED_ADMIN_ADDRESS"));                
                return;
            }

            WebUtils.ensureCompatibleBrowserForAdmin(getRequestCycle().getRequestContext().getRequest());

            // When no User record exists, no access limits are set on the Visit and the job list
            // view comes from the built-in-admin default setting.
            User user = getUserManager().getUser(normalisedUserName);
            if (user != null) {
                visit.setAdminLimitUserAccessToGroup(getAuthenticationManager().getLimitAccessToGroup(user));
                visit.setAdminLimitAccessToPrinters(getAuthenticationManager().getLimitAccessToPrintersOrDevices(user, "admin-limit-access-to-printers", "admin-limit-access-to-printers"));
                visit.setAdminLimitAccessToDevices(getAuthenticationManager().getLimitAccessToPrintersOrDevices(user, "admin-limit-access-to-devices", "admin-limit-access-to-devices"));
            }

            String jobListViewPreference;
            if (user == null) {
                jobListViewPreference = getConfigManager().getString("archiving.built-in-admin-default-print-logs-view");
            } else {
                jobListViewPreference = user.getAttributes().getString("job-list.view-preference", "");
            }
            // A blank preference is stored as null rather than an empty string.
            visit.setJobListViewPreference(StringUtils.trimToNull(jobListViewPreference));

        } else if (loginType == LoginType.CentralReports) {
            // Central Reports logins are refused when the server config disables them, again
            // before the Visit records a login.
            if (!getServerConfig().isCentralReportsEnabled()) {
                logger.debug("Denying Central Reports login as it has been disabled in server.properties");
                setStatusMessage(getMessage("central-reports-disabled"));
                return;
            }
        }

        String userAgent = getRequestCycle().getRequestContext().getRequest().getHeader("User-Agent");
        // The Visit is updated only after all type-specific checks have passed.
        visit.login(normalisedUserName, userAccessRights, loginType, userAgent, getConfigManager(), (Global) getGlobal(), sso);

        // Update the session inactivity timeout
        int timeOutSecs = 0;

        // "DEFAULT" is matched case-insensitively and uses the login type's built-in minutes. For
        // example, "30" gives 1800 seconds, and a non-numeric value such as "abc" falls back to
        // the type default.
        if (getConfigManager().getString(loginType.getTimeOutConfigKey()).equalsIgnoreCase("DEFAULT")) {
            // use the default setting for the login type
            timeOutSecs = loginType.getDefaultInactivityTimeOutMins() * 60;
        } else {
            try {
                timeOutSecs = Integer.parseInt(getConfigManager().getString(loginType.getTimeOutConfigKey())) * 60;
            } catch (Exception e) {
                // fall back to the login type defaults on a bad setting.
                timeOutSecs = loginType.getDefaultInactivityTimeOutMins() * 60;
            }
        }

        // Under the servlet API, a value of zero or less means the session never times out, so a
        // configured "0" disables the inactivity timeout.
        getRequestCycle().getRequestContext().getRequest().getSession().setMaxInactiveInterval(timeOutSecs);

        // Types that need a valid license go through the license check, which also decides whether
        // notices are shown before the start page.
        if (loginType.requiresValidLicense()) {
            doLicenseCheckLogin(normalisedUserName, visit.getStartPageName(), loginType);
        } else {
            getRequestCycle().activate(visit.getStartPageName());
        }
    }

    /**
     * Logs the login, then checks the license status. Wrong version, wrong edition, expired, users
     * exceeded and invalid each mark the application unlicensed and stop at LogonMessage, which
     * links on to About. Otherwise the application is marked licensed, the statistics and
     * organisation type are updated, and warnings are collected into htmlMessage.
     */
    private void doLicenseCheckLogin(String userName, String startPage, LoginType loginType)
    {
        String ipAddress = getRequestCycle().getRequestContext().getRequest().getRemoteAddr();

        // The log message key is built from the login type name, for example "Home.UserLoggedIn"
        // followed by "Admin".
        getApplicationLogManager().logInfo(getClass(), "Home.UserLoggedIn" + loginType.name(),
                new String[] { userName, ipAddress });

        LicenseManager.License license = getLicenseManager().getLicence();
        LicenseManager.LicenseStatusEnum status = license.getStatus();
        ApplicationInfo info = ApplicationInfo.getInstance();

        // Version and edition mismatches are shown as plain text. The later failures pass HTML
        // built with paragraph and link helpers.
        if (status == LicenseManager.LicenseStatusEnum.WRONG_VERSION) {
            handleInvalidLicense(format("LICENSE_WRONG_VERSION", info.getApplicationName(), info.getFullVersion()),
                    false);
            return;
        }

        if (status == LicenseManager.LicenseStatusEnum.WRONG_EDITION) {
            handleInvalidLicense(format("LICENSE_WRONG_EDITION", info.getApplicationName()), false);
            return;
        }

        if (status == LicenseManager.LicenseStatusEnum.EXPIRED) {
            StringBuilder htmlMessage = new StringBuilder();
            appendPara(htmlMessage, format("LICENSE_EXPIRE", info.getSupportVendor()));
            appendLinkIfExists(htmlMessage, ExternalLicenseURL.URLType.ObtainNewLicense, getMessage("order-information"));
            
            handleInvalidLicense(htmlMessage.toString(), true);
            return;
        }

        if (status == LicenseManager.LicenseStatusEnum.USERS_EXCEEDED) {
            logger.info("User license limit exceeded. Users: " + license.getNumberOfUsersInDatabase()
                    + " Licensed users: " + license.getNumberOfLicensedUsers());

            StringBuilder htmlMessage = new StringBuilder();
            appendPara(htmlMessage, Messages.getString(LicenseManager.class, "LicenseManager.exceeded-license",
                    new String[0]));
            appendLinkIfExists(htmlMessage, ExternalLicenseURL.URLType.UsersExceeded, Messages.getString(LicenseManager.class, 
                    "LicenseManager.exceeded-license-instructions", new String[0]));

            handleInvalidLicense(htmlMessage.toString(), true);
            return;
        }

        if (status == LicenseManager.LicenseStatusEnum.INVALID) {
            // This status uses a fixed English message rather than a localised key.
            handleInvalidLicense("The installed license is invalid! Please check your license status.", true);
            return;
        }

        ((Global) getGlobal()).setLicensed(true);

        // The user count is stored only when positive, so an unknown count of zero does not
        // overwrite a previous value.
        if (license.getNumberOfUsersInDatabase() > 0) // do only if we know user count
        {
            getConfigManager().setInteger("stats.user-count", license.getNumberOfUsersInDatabase());
        }

        // The ChargeBack edition always sets Professional. Other editions copy the license's
        // organisation type only for non-trial licenses that define one.
        if (info.getApplicationEdition() == ApplicationEdition.ChargeBack) {
            // ChargeBack defaults to the Professional organization type
            getConfigManager().setOrgType(LicenseManager.License.OrganizationType.Professional);
        } else if (!license.isTrialLicense() && (license.getOrganizationType() != null)) {
            getConfigManager().setOrgType(license.getOrganizationType());
        }

        // Every later check appends paragraphs here. An empty builder decides whether the update
        // reminder and the 64-bit check run, and whether the start page opens directly.
        StringBuilder htmlMessage = new StringBuilder();

        if (loginType == LoginType.Admin) {
            if (!isJavaScriptEnabled()) {

                appendPara(htmlMessage, getMessage("javascript-not-enabled"));
            }
        }

        // Grace-period statuses do not block login. They only add a warning with the remaining
        // days and, when configured, an instructions link.
        if (status == LicenseManager.LicenseStatusEnum.USERS_EXCEEDED_GRACE_PERIOD) {
            logger.info("User license limit exceeded. Users: " + license.getNumberOfUsersInDatabase()
                    + " Licensed users: " + license.getNumberOfLicensedUsers() + " Grace period days remaining: "
                    + license.getGracePeriodDaysRemaining());

            String msg = format("LICENSE_EXCEEDED_USER_LIMIT_GRACE_PERIOD",
                    Integer.toString(license.getNumberOfLicensedUsers()), license.getGracePeriodDaysRemaining());

            appendPara(htmlMessage, msg);
            appendLinkIfExists(htmlMessage, ExternalLicenseURL.URLType.UsersExceeded, Messages.getString(LicenseManager.class, 
                    "LicenseManager.exceeded-license-instructions", new String[0]));
        }

        if (status == LicenseManager.LicenseStatusEnum.WRONG_VERSION_GRACE_PERIOD) {
            String msg = format("LICENSE_WRONG_VERSION_GRACE_PERIOD", new Object[] { info.getApplicationName(),
                    info.getFullVersion(), license.getGracePeriodDaysRemaining() });
            
            appendPara(htmlMessage, msg);
            appendLinkIfExists(htmlMessage, ExternalLicenseURL.URLType.ObtainUpgradedLicense, getMessage("upgrade-info-page"));
        }

        // For example, 19 days remaining warns and 20 does not. Zero or negative days are not
        // reported here.
        if ((license.getDaysRemaining() > 0) && (license.getDaysRemaining() < LICENSE_WARN_LIMIT)) {
            String msg = format("LICENSE_WILL_EXPIRE", Integer.toString(license.getDaysRemaining()));
            appendPara(htmlMessage, msg);
            appendLinkIfExists(htmlMessage, ExternalLicenseURL.URLType.ObtainNewLicense, getMessage("order-information"));
        }

        // Support warnings appear only when a premium-support URL is configured and the license
        // has a support expiry date.
        if (ExternalLicenseURL.hasURL(ExternalLicenseURL.URLType.ObtainPremiumSupport)) {
            if (license.getSupportExpiryDate() != null) {

                // A positive value is treated as days left before support ends. supportDaysExpired
                // turns a non-positive value into days since expiry, for example -30 becomes 30.
                int supportDaysRemaining = DateTimeUtils.daysBetween(license.getSupportExpiryDate(), new Date());
                int supportDaysExpired = supportDaysRemaining > 0 ? 0 : -supportDaysRemaining;

                // Warn up to 40 days before expiry, at most every 5 days
                if ((supportDaysRemaining > 0) && (supportDaysRemaining <= 40)
                        && (_supportNextWarningTime <= System.currentTimeMillis())) {
                    // Shown from 40 days before expiry down to 1 day, subject to the shared
                    // next-warning time.
                    String msg = format("SUPPORT_EXPIRING", new Object[] { supportDaysRemaining });
                    appendPara(htmlMessage, msg);
                    appendLinkIfExists(htmlMessage, ExternalLicenseURL.URLType.ObtainPremiumSupport, getMessage("renew-support"));
                    
                    // 432000000 ms is 5 days. The field is static, so once one login shows the
                    // warning, every login on this server skips it for the next 5 days.
                    _supportNextWarningTime = System.currentTimeMillis() + 432000000L;
                }

                // Warn every 2 weeks for 180 days after expiry
                if ((supportDaysRemaining <= 0) && (supportDaysExpired < 180)
                        && (_supportNextWarningTime <= System.currentTimeMillis())) {
                    String msg = format("SUPPORT_EXPIRED", new Object[] { supportDaysRemaining });
                    appendPara(htmlMessage, msg);
                    appendLinkIfExists(htmlMessage, ExternalLicenseURL.URLType.ObtainPremiumSupport, getMessage("renew-support"));

                    // 1209600000 ms is 14 days. Combined with the 180-day limit, an expired
                    // support contract is reminded about at most every two weeks for about six
                    // months.
                    _supportNextWarningTime = System.currentTimeMillis() + 1209600000L;
                }
            }
        }

        // Module trials with an expiry date are checked on every licensed login.
        for (ApplicationModuleEnum module : ApplicationModuleEnum.getEnumList()) {
            LicenseManager.ModuleLicenseStatus s = license.getModuleStatus(module);

            if (s.getExpiryDate() != null) {
                int daysRemaining = s.getDaysRemaining();
                if (daysRemaining <= 0) {
                    appendPara(htmlMessage, format("module-trial-expired", module.getLocalizedName(getLocale())));
                    // Logging in disables an expired trial module as a side effect, in addition to
                    // showing the notice.
                    getLicenseManager().setModuleEnabled(module, false); // Disable the module as the license is out of
                                                                         // days
                } else if (daysRemaining <= LICENSE_WARN_LIMIT) {
                    // This uses the at-or-below comparison, so exactly 20 days remaining still
                    // warns.
                    appendPara(
                            htmlMessage,
                            format("module-trial-expiring", module.getLocalizedName(getLocale()),
                                    s.getDaysRemaining()));
                }
            }
        }

        // Do the partial translation message last so that expiry dates etc are
        // shown first,
        // then the partial translation message.
        if (ApplicationInfo.getInstance().getPartialTranslations().contains(getLanguage())) {
            // The partial-translation notice is added only for a language in the partial list
            // whose message Global reports as not yet shown.
            Global global = (Global) getGlobal();

            if (!global.hasShownPartialTranslationMsg(getLanguage())) {
                String lang = getLanguage().getDisplayLanguage(getLanguage());
                appendPara(htmlMessage, format("PARTIAL_TRANSLATION", lang));
            }
        }

        // Older browsers get a notice paragraph, which also suppresses the update reminder below.
        if (!WebUtils.isModernBrowser(getRequestCycle().getRequestContext().getRequest())) {
            appendPara(htmlMessage, getMessage("not-modern-browser"));
        }

        // Do update check last so that it doesn't override a license message or
        // other status
        // message being shown
        if (htmlMessage.length() == 0) // Ignore update if other messages to
                                       // show
        {
            // A negative stored time or zero check days disables the reminder. A stored value of 0
            // means no reminder has happened yet.
            long lastUpdateTime = getConfigManager().getLong("system.update-check.last-reminder");
            int updateCheckDays = ApplicationInfo.getInstance().getUpdateCheckDays();
            logger.debug("Update check days: " + updateCheckDays);

            if ((lastUpdateTime >= 0) && (updateCheckDays > 0)) // Only worry
                                                                // about it if
                                                                // enabled
            {
                // The first login only stamps the current time, so the first reminder comes
                // updateCheckDays later. For example, 30 days is 30 × 86400000 ms.
                if (lastUpdateTime == 0) {
                    // First time - allow for update check days before the
                    // initial reminder
                    getConfigManager().setLong("system.update-check.last-reminder", System.currentTimeMillis());
                } else {
                    // Show update check message only if the last reminder is
                    // older than updateCheckDays
                    // Only check if the relevant property is set
                    if (ExternalLicenseURL.hasURL(ExternalLicenseURL.URLType.UpdateCheck)
                            && ((lastUpdateTime + (updateCheckDays * 86400000L)) <= System
                                    .currentTimeMillis())) {
                        // The update page is shown and the method returns, skipping the 64-bit
                        // check, the footer cache clear and the start-page activation below.
                        LogonMessage page = (LogonMessage) getRequestCycle().getPage("LogonMessage");
                        page.showUpdateCheckLogonMessage(startPage);

                        return;
                    }
                }
            }
        }

        // Check for a 32-bit JVM on 64-bit WINDOWS
        if ((htmlMessage.length() == 0) && info.isPaperCutBrand() && SystemUtils.IS_OS_WINDOWS
                && !s_hasDisplayed64BitWarning) {
            // This applies only when there are more than 3000 users, a 64-bit OS, a 32-bit JVM and
            // no other notices.
            if (license.getNumberOfUsersInDatabase() > 3000) {
                PlatformInfo pi = PlatformInfo.getPlatformInfo();

                if (pi.isOS64Bit() && !pi.isJVM64Bit()) {
                    logger.info("Using 64-bit windows with " + license.getNumberOfUsersInDatabase() + " users. "
                            + "Consider installing the 64-bit add-on pack.");

                    appendPara(htmlMessage, getMessage("RECOMMEND_64BIT_ADDON"));
                    // The static flag means the recommendation appears at most once while the
                    // server process runs, across all logins.
                    s_hasDisplayed64BitWarning = true;
                }
            }
        }

        // The footer's cached license details are cleared so that it reflects the status just
        // checked.
        FooterInfo.clearLicenseCache(); // ensure that the footer refreshes

        if (htmlMessage.length() > 0) {
            // Show the collected messages before continuing to the start page
            LogonMessage page = (LogonMessage) getRequestCycle().getPage("LogonMessage");
            // LogonMessage shows the collected notices and then continues to the start page.
            page.showHtmlFormattedLoginMessage(htmlMessage.toString(), startPage);
        } else {
            getRequestCycle().activate(startPage);
        }
    }

    private void appendLinkIfExists(StringBuilder htmlMessage, ExternalLicenseURL.URLType urlType, String linkText) {
        // The link is added only when a URL is configured for the type. The URL and text are
        // inserted into the HTML as given.
        if (ExternalLicenseURL.hasURL(urlType)) {
            htmlMessage.append("<p>").append("<a target=\"_blank\" href=\"").append(ExternalLicenseURL.getURL(urlType)).append("\">").append(linkText).append("</a></p>");
        }
    }

    /**
     * Wraps the text in a paragraph. The builder is returned, but callers ignore it.
     */
    private StringBuilder appendPara(StringBuilder htmlMessage, String text) {
        htmlMessage.append("<p>");
        htmlMessage.append(text);
        htmlMessage.append("</p>");
        
        return htmlMessage;
    }

    // Show an error message
    private void handleInvalidLicense(String logonMsg, boolean isHtmlMessage) {
        ((Global) getGlobal()).setLicensed(false);
        // An invalid license clears the licensed flag, and the message page's next step is About
        // instead of the start page.
        LogonMessage page = (LogonMessage) getRequestCycle().getPage("LogonMessage");

        if (isHtmlMessage) {
            page.showHtmlFormattedLoginMessage(logonMsg, "About");
        } else {
            page.showLogonMessage(logonMsg, "About");
        }
    }

    public String getAppURL() {
        String url = ApplicationInfo.getInstance().getApplicationURL();

        if (url.indexOf('?') > 0) {
            return url + "&clicked=login";
        } else {
            return url + "?clicked=login";
        }
    }

    // Places the favicon, viewport, CSS and script links in the HTML header

    @SuppressWarnings("static-access")
    public IRender getHeaderDelegate() {
        // A new renderer is returned on each call. It writes the head elements in order: favicon,
        // viewport, CSS, then scripts, so the override CSS loads after the base CSS.
        return new IRender() {
            public void render(IMarkupWriter writer, IRequestCycle cycle) {
                // The platform line separator is used between the elements written with the markup
                // writer. The raw elements end with "\n".
                final String ls = System.getProperty("line.separator");

                writer.beginEmpty("link");
                writer.attribute("rel", "shortcut icon");
                writer.attribute("href", "images/icons/favicon.ico");
                writer.attribute("type", "image/vnd.microsoft.icon");
                writer.print(ls);

                writer.beginEmpty("meta");
                writer.attribute("name", "viewport");
                writer.attribute("content", "width=device-width, initial-scale=0.8");
                writer.print(ls);

                // load the common CSS with serial for cache busting.
                writer.printRaw("<link rel=\"stylesheet\" type=\"text/css\" href=\"/css/style.css?" + getCacheParam()
                        + "\" />\n");

                // load the base override CSS with serial for cache busting.
                writer.printRaw("<link rel=\"stylesheet\" type=\"text/css\" href=\"/css/style-override.css?"
                        + getCacheParam() + "\" />\n");

                // CSS fixes for Internet Explorer
                writer.printRaw("<!--[if IE 8]><link rel=\"stylesheet\" type=\"text/css\" href=\"/css/style-ie8.css?"
                        + getCacheParam() + "\" /><![endif]-->\n");
                // Conditional comments limit each stylesheet to the matching Internet Explorer
                // version. Other browsers treat them as comments.
                writer.printRaw("<!--[if IE 7]><link rel=\"stylesheet\" type=\"text/css\" href=\"/css/style-ie7.css?"
                        + getCacheParam() + "\" /><![endif]-->\n");
                writer.printRaw("<!--[if IE 6]><link rel=\"stylesheet\" type=\"text/css\" href=\"/css/style-ie6.css?"
                        + getCacheParam() + "\" /><![endif]-->\n");

                // The extra stylesheet is added only when the request's user agent is recognised
                // as Firefox 2.
                if (WebUtils.isFirefox2(WebUtils.getUserAgent(cycle.getRequestContext().getRequest()))) {
                    writer.printRaw("<link rel=\"stylesheet\" type=\"text/css\" href=\"/css/style-ff2.css?"
                            + getCacheParam() + "\" />\n");
                }

                // load the common JS with serial for cache busting.
                // jquery
                writer.printRaw("<script type=\"text/javascript\" src=\"/js/jquery/jquery-1.8.3.min.js?"
                        + getCacheParam() + "\"></script>\n");

                // our common script.
                writer.printRaw("<script type=\"text/javascript\" src=\"/js/common.js?" + getCacheParam()
                        + "\"></script>\n");
            }
        };
    }

    /**
     * Runs before the page renders. Until system.setup-completed is true, every request for this
     * page is redirected into setup.
     */
    public void pageValidate(PageEvent event) {
        // Redirect if setup is not completed
        ConfigManager cm = (ConfigManager) ((Global) getGlobal()).getBean("configManager");
        boolean completed = cm.getBoolean("system.setup-completed");

        if (!completed) {

            // Step 1 - see if there are setup defaults to be read
            String confDir = ServerConfig.getInstance().getConfPath();
            // An optional properties file in the server conf directory can pre-fill the setup
            // wizard.
            File setupDefaults = new File(confDir, "setup-defaults.properties");

            if (setupDefaults.exists()) {
                logger.info("Using setup defaults: " + setupDefaults.getAbsolutePath());
                Properties props = new Properties();

                boolean jumpToLastPage = false;
                // The defaults are loaded into the SetupVerify page's setup data, so the wizard
                // pages read them from there.
                BaseSetupPage lastPage = (BaseSetupPage) event.getRequestCycle().getPage("SetupVerify");

                try {
                    FileInputStream fin = new FileInputStream(setupDefaults);
                    try {
                        props.load(fin);
                        logger.info("Loaded setup defaults");

                        lastPage.getSetupData().loadFromProperties(props);
                    } finally {
                        // The stream is closed even when loading or applying the properties fails.
                        fin.close();
                    }

                    if (lastPage.getSetupData().isJumpToVerifyPage()) {
                        logger.info("Sending user to setup verify page.");
                        jumpToLastPage = true;
                    }

                } catch (Exception e) {
                    // Any failure is only logged, and the user is still sent to the setup start
                    // page.
                    logger.error("Unable to load setup defaults. " + e.getMessage(), e);
                }

                // The verify page is chosen only when the loaded data asks for it. Otherwise the
                // setup start page is the target.
                if (jumpToLastPage) {
                    WebUtils.redirectToPage(lastPage);
                }
            }

            WebUtils.redirectToPage(event.getRequestCycle().getPage(BaseSetupPage.START_PAGE));
        }
    }

    /**
     * The register link needs all three settings: internal users, self-registration and advertised
     * links.
     */
    public boolean isShowRegisterLink() {
        // shown only when internal users, self-registration and advertised
        // links are all enabled
        return getConfigManager().getBoolean("internal-users.enable")
                && getConfigManager().getBoolean("internal-users.self-registration.enable")
                && getConfigManager().getBoolean("internal-users.self-registration.advertise-links");
    }

    public String getRegisterLinkText() {
        return getConfigManager().getString("internal-users.self-registration.link-text");
    }

    public void goToRegisterInternalUser(IRequestCycle cycle) {
        // Take the chosen language from the request parameter.
        String languageCode = cycle.getRequestContext().getParameter("lang");

        // The language code from the request is turned back into a Locale through the language
        // model. An unknown code yields null and leaves the engine locale unchanged.
        if (StringUtils.isNotBlank(languageCode)) {
            @SuppressWarnings("rawtypes")
            Locale locale = (Locale) getLanguageModel().translateValue(languageCode);

            if (locale != null) {
                getEngine().setLocale(locale);
            }
        }

        // The registration page is opened after the engine locale is set, so it renders in the
        // chosen language.
        RegisterInternalUser.activate(cycle);
    }

    // returns the URL for the logo including cache param
    public String getLogoURL() {
        // The cache serial in the query makes browsers fetch the logo again when the serial
        // changes.
        return "/images/" + CUSTOM_LOGO_IMG + "?" + getCacheParam();
    }

    // Cache-busting serial for static resources.
    private String getCacheParam() {
        // Every static link in the header delegate uses the same serial.
        return ApplicationInfo.getInstance().getCacheSerial();
    }

    protected ServerConfig getServerConfig() {
        return ServerConfig.getInstance();
    }

    /**
     * Service getters are abstract and supplied by the framework. The config manager is the only
     * service fetched from Global by bean name.
     */
    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract AuthenticationManager getAuthenticationManager();

    public abstract UserManager getUserManager();

    public abstract LicenseManager getLicenseManager();
}
