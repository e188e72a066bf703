package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.component.web.PageLogDateFilter;
import biz.brarorex.pcng.component.web.UIStyle;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.reports.DataParams;
import biz.brarorex.pcng.reports.ReportUtils;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.network.NetworkSettings;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.web.Global;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.components.CacheBustedAsset;
import biz.brarorex.pcng.web.components.HtmlComponentMessages;
import biz.brarorex.pcng.web.util.BorderUtils;
import biz.brarorex.pcng.web.util.LoginRedirectCookieHelper;
import biz.brarorex.pcng.web.util.ScriptSets;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Preconditions;

import io.atlassian.util.adapter.jakarta.JakartaAdapters;
import io.atlassian.util.adapter.javax.servlet.http.JavaXCookieAdapter;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IEngine;
import org.apache.tapestry.IMessages;
import org.apache.tapestry.IPage;
import org.apache.tapestry.IRender;
import org.apache.tapestry.bean.EvenOdd;
import org.apache.tapestry.callback.PageCallback;
import org.apache.tapestry.contrib.table.components.Table;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageValidateListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.html.BasePage;
import org.apache.tapestry.request.RequestContext;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;
import org.owasp.encoder.Encode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for admin web pages: after attach it autowires its own fields, and in pageValidate it
 * applies setup, site-server, login, license and access-right checks before a page renders.
 */
public abstract class BasePaperCutPage extends BasePage
        implements
        PageValidateListener {

    private static final Logger logger = LoggerFactory.getLogger(BasePaperCutPage.class);

    protected static final String SETUP_USERNAME = "[setup wizard]";
    @Nullable
    private CreditUtilities _creditUtilities;

    @Autowired
    private PageLogDateFilter pageLogDateFilter;
    @Autowired
    private UIStyle uiStyle;

    @Autowired
    private LoginRedirectCookieHelper loginRedirectCookieHelper;

    @Autowired
    private SubscriptionsStateManager subscriptionsStateManager;

    @Autowired
    private NetworkSettings networkSettings;

    protected static final String SESSION_REAUTHENTICATION_REQUIRED = "reauthenticationRequired";

    private static final String defaultAccessDeniedPageName = "ErrorAccessDenied";
    private ScriptSets scriptSets;
    private HtmlComponentMessages messages;

    @Override
    public void attach(final IEngine engine) {
        // The global application context is only reachable once attached, so autowiring has to
        // follow super.attach.
        super.attach(engine);

        final Global global = ((Global)getGlobal());
        // autowire the memento instance specified, now its attached
        global.getApplicationContext().getAutowireCapableBeanFactory().autowireBean(this);

        // Rebuilt on every attach so that subclass overrides of htmlEscapeAllFormatArguments take
        // effect. getMessages returns this wrapper, so it is null before the first attach.
        messages = new HtmlComponentMessages(super.getMessages(), getPage(),
                                             htmlEscapeAllFormatArguments(), ApplicationInfo.getInstance().isDevelopmentMode());
    }

    @Autowired
    public void setScriptSets(final ScriptSets scriptSets) {
        this.scriptSets = scriptSets;
    }

    public ConfigManager getConfigManager() {
        return (ConfigManager)((Global)getGlobal()).getBean("configManager");
    }

    public NetworkSettings getNetworkSettings() {
        return networkSettings;
    }

    private UserManager getUserManager() {
        return (UserManager)((Global)getGlobal()).getBean("userManager");
    }

    public ApplicationInfo getApplicationInfo() {
        return ApplicationInfo.getInstance();
    }

    public CreditUtilities getCreditUtilities() {
        // Looked up lazily and cached for the lifetime of the page instance; the field stays null
        // until first use.
        if (_creditUtilities == null) {
            _creditUtilities = (CreditUtilities)((Global)getGlobal()).getBean("creditUtilities");
        }
        return _creditUtilities;
    }

    public boolean isNew() {
        // NOTE: derived classes can override this
        return false;
    }

    public String formatAccountName(String parentName, String subName) {
        return Account.makeDisplayName(parentName, subName, getLocale());
    }

    public String formatCost(double value) {
        return getCreditUtilities().formatCost(value, getLocale());
    }

    public String formatCostSetting(double value) {
        return getCreditUtilities().formatCostSetting(value, getLocale());
    }

    public String formatBalance(double value) {
        return getCreditUtilities().formatBalance(value, getLocale());
    }

    public String getPageTitle() {
        String pageTitle = getMessage("title");
        // A message key with no entry comes back in brackets, so a missing title shows the page
        // name instead. For example, page "UserList" gives "[USERLIST TITLE]".
        if ("[title]".equalsIgnoreCase(pageTitle)) {
            pageTitle = "[" + getPageName().toUpperCase() + " TITLE]";
        }
        return pageTitle;
    }

    public SubscriptionsStateManager getSubscriptionsStateManager() {
        return subscriptionsStateManager;
    }

    public int getRecordsPerPage() {
        // records to display per table, protect against illegal values
        return Math.max(10, getConfigManager().getInteger("display.records-per-page"));
    }

    public String formatDateTime(Instant date, String pattern) {
        DateTimeFormatter format = DateTimeFormatter.ofPattern(pattern).withLocale(getLocale());
        // Converted in the server's default time zone, not the viewer's.
        return format.format(LocalDateTime.ofInstant(date, ZoneId.systemDefault()));
    }

    public String formatDateTime(@Nullable Date date) {
        return Formatter.formatStandardDateTime(date, getLocale());
    }

    public String formatDate(@Nullable Date date) {
        return Formatter.formatStandardDate(date, getLocale());
    }

    public String formatTime(@Nullable Date date) {
        return Formatter.formatTime(date, getLocale());
    }

    public String formatInteger(int value) {
        return Formatter.formatInteger(value, getLocale());
    }

    public String formatHours(double hours) {
        return Formatter.formatHours(hours, getLocale());
    }

    public String formatMegabytes(double value) {
        return Formatter.formatMegabytes(value, getPage().getLocale());
    }

    public String formatNumber(double value, int decimalPlaces) {
        return Formatter.formatNumber(value, decimalPlaces, getPage().getLocale());
    }

    public String formatBooleanYesNo(boolean value) {
        return Formatter.formatBooleanYesNo(value, getPage().getLocale());
    }

    public String formatPercentage(double value) {
        return Formatter.formatPercentage(value, 0, getPage().getLocale());
    }

    public String formatAsPercentage(double value) {
        // Takes a value already in percent units, e.g. 25 becomes 0.25 before formatting with zero
        // decimal places.
        if (value != 0) {
            value /= 100;
        }
        return Formatter.formatPercentage(value, 0, getPage().getLocale());
    }

    public boolean isDemoMode() {
        return getConfigManager().getBoolean("demo.enabled", false);
    }

    /**
     * Used during {@link #pageValidate(PageEvent)} to determine access rights to the page.
     * Return {@code null} to skip the access rights check.
     */
    @Nullable
    public AccessRightList getPageAccessRights() {
        // Default is administrators only; subclasses widen or narrow this, and returning null or
        // an empty list opens the page.
        return new AccessRightList(AccessRight.Administrator);
    }

    /**
     * By default the requested page is redirected to the generic access denied page.<br>
     * Override this behaviour by having the requested page return the name of the next page to try.
     * It is up to individual pages to define the redirect strategy.
     */
    public String getAccessDeniedPage() {
        return defaultAccessDeniedPageName;
    }

    @Override
    public void beginPageRender() {
        // The POST check runs before any rendering starts.
        WebUtils.validatePostFormSubmit(this.getPage());
        super.beginPageRender();
    }

    /**
     * Order matters. Error pages exit first, then setup and site-server redirects run, then
     * empty-rights pages exit before any login check. Only after that do the login, license and
     * access-right checks run.
     */
    public void pageValidate(PageEvent event) {
        if (event.getPage() instanceof Error) {
            // Various Tapestry error conditions (ERROR/LISTENER_MISSING, etc.) will cause the rendered page to be replaced with this Error
            // page. Our redirection checks below do not apply in this scenario so exit.
            return;
        }

        // Check if setup is in progress and if the setup wizard is the only page you can navigate to.
        if (isSetupInProgress() && !isLongRunningTask(event)) {
            redirectToLoginPage();
        }

        // Check if this is a site and send them to another page.
        if (ServerConfig.getInstance().getServerType().isSite()) {
            Home homePage = (Home)this.getRequestCycle().getPage("Home");
            WebUtils.redirectToPage(homePage);
            return;
        }

        AccessRightList pageRights = getPageAccessRights();
        // A null or empty rights list makes the page public here, even for a visit that is not
        // logged in.
        if (null == pageRights || pageRights.size() == 0) {
            return;
        }
        redirectOnNotLoggedIn();

        Visit visit = (Visit)getVisit();
        // This check runs after redirectOnNotLoggedIn, so reaching it needs a visit without a
        // login type.
        if (visit == null || visit.getLoginType() == null) {
            // this could be the system's error page, which is unprivileged
            return;
        }
        Global global = (Global)getGlobal();
        // License state is recomputed on every validated request, so Global.isLicensed reflects
        // the current config.
        refreshGlobalLicenseState(global);
        if (visit.getLoginType().requiresValidLicense() && !global.isLicensed()) {
            // An unlicensed Registration page is only shown to visits holding
            // CanAccessRegistrationPage; others get About.
            if (this instanceof Registration && !visit.getAccessRights().hasAccessRight(AccessRight.CanAccessRegistrationPage)) {
                // no right to view the registration page, so go to the about page instead
                About aboutPage = (About)this.getRequestCycle().getPage("About");
                WebUtils.redirectToPage(aboutPage);
                return;
            }
            if (!isPageAllowedUnlicensed()) {
                // if the request is not for an unlicensed page, then go to registration
                Registration registrationPage = (Registration)this.getRequestCycle().getPage("Registration");
                WebUtils.redirectToPage(registrationPage);
                return;
            }
        }

        logger.debug("Checking {} has access rights for page '{}': {}", visit, getPageName(), pageRights);
        if (!visit.getAccessRights().hasAnyAccessRight(pageRights)) {
            // Print users hold no page rights, so they are sent to the admin login rather than
            // only the access-denied page.
            if (visit.getLoginType() == LoginType.User) {
                // print-users dont have any page rights but we need to forward the user to an appropriate page
                redirectToLoginPage(LoginType.Admin);
            }
            logger.debug("Session {} does not have access rights for page '{}': {}", visit, getPageName(), pageRights);
            // redirect to an appropriate access denied page
            redirectOnAccessDenied();
            return;
        }
    }

    /**
     * Examines the current state of the application configuration for the license status and caches the state on the
     * global application context.
     * @param global application context global
     */
    private void refreshGlobalLicenseState(Global global) {
        LicenseManager.License license = LicenseUtils.getLicenceWithoutChecks(getConfigManager());
        // An expired license only counts as expired when it is also over the free user limit.
        // Under that limit, access depends on status alone.
        boolean isExpired = license.isExpired() && LicenseUtils.isOverFreeUserLimit(license);
        global.setLicensed(!isExpired && allowsUnrestrictedPageAccess(license.getStatus()));
    }

    /**
     * @return true if the current status represents a state in which unrestricted access is allowed.
     */
    private boolean allowsUnrestrictedPageAccess(LicenseManager.LicenseStatusEnum status){
        // Exceeding entitlements still counts as licensed for page access.
        return status.isLicensed() || status.hasExceededEntitlements();
    }

    protected void redirectOnNotLoggedIn() {
        // user may not be logged in yet
        Visit visit = (Visit)getVisit();
        if (visit == null || !visit.isLoggedIn()) {
            redirectToLoginPage();
        }
    }

    protected void redirectOnAccessDenied() {
        BasePaperCutPage accessDeniedPage = this;
        List<BasePaperCutPage> redirectPageHistory = new ArrayList<>();
        redirectPageHistory.add(this); // avoid possible infinite loop when defining redirect pages
        do {
            // Follows each page's getAccessDeniedPage chain until it reaches a page the user has a
            // right to see. A page whose rights list is null counts as no access, so the chain
            // moves past it.
            accessDeniedPage = getPage(accessDeniedPage.getAccessDeniedPage());
            // Redirect targets such as A -> B -> A would loop forever; the history list stops at
            // the first repeat and falls back to the generic page. That page also ends the chain
            // when its own target is itself.
            if (accessDeniedPage == null || redirectPageHistory.contains(accessDeniedPage)) {
                // the redirected page either does not exist or has already been tried
                // finally fallback to using the generic page
                accessDeniedPage = getPage(defaultAccessDeniedPageName);
                break;

            }
            redirectPageHistory.add(accessDeniedPage);
        } while (!doesUserHaveAnyAccessRight(accessDeniedPage.getPageAccessRights()));

        // Throws IllegalStateException if even the generic access-denied page cannot be found.
        Preconditions.checkState(accessDeniedPage != null, "Access denied page must be set");
        logger.debug("Redirecting on access denied to '{}'...", accessDeniedPage.getPageName());
        WebUtils.redirectToPage(accessDeniedPage);
    }

    @Nullable
    public BasePaperCutPage getPage(String pageName) {
        return (BasePaperCutPage)getRequestCycle().getPage(pageName);
    }

    /**
     * Redirects to the given page if the user has access rights for it, otherwise to the access denied page.
     *
     * @param redirectPageName the page name to try to redirect to
     */
    public void redirectToPage(String redirectPageName) {
        BasePaperCutPage redirectPage = getPage(redirectPageName);
        // A missing page, or one whose rights list is null, goes to the generic access-denied page
        // rather than following getAccessDeniedPage.
        if (redirectPage == null || !doesUserHaveAnyAccessRight(redirectPage.getPageAccessRights())) {
            redirectToDefaultAccessDeniedPage();
        } else {
            WebUtils.redirectToPage(getRequestCycle(), redirectPageName);
        }
    }

    public boolean doesUserHaveAccessRightsForPage(String redirectPageName) {
        // check access rights on redirect page
        BasePaperCutPage redirectPage = (BasePaperCutPage)getRequestCycle().getPage(redirectPageName);
        return redirectPage != null && doesUserHaveAnyAccessRight(redirectPage.getPageAccessRights());
    }

    /**
     * Unlike pageValidate, where a null list skips the check, a null list here means no access. A
     * visit that is null or not logged in also gets false.
     */
    public boolean doesUserHaveAnyAccessRight(@Nullable AccessRightList accessRights) {
        if (accessRights == null ) return false;
        Visit visit = (Visit)getVisit();
        return visit != null && visit.isLoggedIn() && accessRights.hasAnyAccessRight(visit.getAccessRights());
    }

    public boolean doesUserHaveAccessRight(AccessRight accessRight) {
        Visit visit = (Visit)getVisit();
        return visit != null && visit.isLoggedIn() && visit.getAccessRights().hasAccessRight(accessRight);
    }

    /**
     * Redirects away from the page if the group limit is enabled and the logged in user is not a member of the group.
     * @param isRestricted - whether the group limit is enabled
     * @param groupname - group the user must be a member of
     * @param redirectPage which page to redirect to if not a member
     */
    public void pageValidateLimitGroup(PageEvent event, boolean isRestricted, String groupname, String redirectPage) {
        if (isRestricted) {
            UserManager um = getUserManager();

            // get the user id from the visit
            String userName = getPaperCutVisit().getUserName();
            // Throws IllegalStateException when no user is logged in or the named user no longer
            // exists, rather than redirecting.
            Preconditions.checkState(userName != null, "User login required");
            User user = um.getUser(userName);
            Preconditions.checkState(user != null, "User does not exist '%s'", userName);

            // if the user is not in the specified group, then redirect away from the page
            if (!um.isUserMemberOfGroup(user, groupname)) {
                WebUtils.redirectToPage(event.getRequestCycle(), redirectPage);
            }
        }
    }

    /**
     * Pages that may be used while the installation is not licensed.
     */
    private boolean isPageAllowedUnlicensed() {
        // instanceof checks, so subclasses of these pages are allowed unlicensed as well.
        if (this instanceof About ||
            this instanceof Registration ||
            this instanceof SubscriptionActivation ||
            this instanceof SubscriptionDetails ||
            this instanceof OptionsGeneral ||
            this instanceof OptionsUserSync ||
            this instanceof OptionsAdvanced ||
            this instanceof OptionsBackup ||
            this instanceof OptionsNotify ||
            this instanceof AdminRightsList ||
            this instanceof UserList ||
            this instanceof UserDetails ||
            this instanceof GroupMemberOperations ||
            this instanceof DeviceList ||
            this instanceof InstallationDeactivation) {
            return true;
        }

        return false;
    }

    protected void redirectToLoginPage() {
        redirectToLoginPage(null);
    }

    protected void redirectToLoginPage(@Nullable LoginType loginType) {
        ConfigManager cm = getConfigManager();
        HttpSession session = getRequestCycle().getRequestContext().getSession();

        // With web SSO on and no reauthentication flag, the user goes to the SSO logout URL
        // instead of the login page. A blank URL is treated as unset and falls through to the
        // standard login.
        if (shouldRedirectToSsoLogoutPage(session, cm.getBoolean("auth.web-login.sso-enable"))) {
            String ssoLogoutUrl = StringUtils.trimToNull(cm.getString("auth.web-login.sso-logout-url"));
            if (ssoLogoutUrl != null) {
                WebUtils.redirectToURL(getRequestCycle(), ssoLogoutUrl);
                return;
            }
        }

        // reset this flag if sso is not configured and user should always go to the standard login page
        session.removeAttribute(SESSION_REAUTHENTICATION_REQUIRED);

        Home homePage = (Home)getRequestCycle().getPage("Home");
        homePage.setLoginType(loginType);

        // Redirect to the login page with the current page as a callback.

        homePage.setCallback(new PageCallback(this));
        final RequestContext rc = getRequestCycle().getRequestContext();
        // The cookie records the current query string so the same request can be resumed after
        // login; no cookie is added when the helper returns empty.
        final Optional<Cookie> cookie = loginRedirectCookieHelper.createRedirectCookie(rc.getScheme(), rc.getRequest().getQueryString(), true);
        cookie.ifPresent(c -> rc.addCookie(JavaXCookieAdapter.from(c)));

        WebUtils.redirectToPage(homePage);
    }

    protected boolean shouldRedirectToSsoLogoutPage(HttpSession session, boolean webSsoEnabled) {
        final String trueStr = "true";
        // enabled WEB sso and NOT previously logged in
       boolean requiresReauth = "true".equals(session.getAttribute(SESSION_REAUTHENTICATION_REQUIRED));
        return webSsoEnabled && !requiresReauth;
    }

    protected void redirectToDefaultAccessDeniedPage() {
        IPage accessDeniedPage = getRequestCycle().getPage(defaultAccessDeniedPageName);
        WebUtils.redirectToPage(accessDeniedPage);
    }

    // casts for easier java writing
    public Visit getPaperCutVisit() {
        return (Visit)getVisit();
    }

    public Global getPaperCutGlobal() {
        return (Global)getGlobal();
    }

    /**
     * Used to obtain sort criteria from a report table.
     */
    public DataParams getReportSortDataParamsFromTable() {
        Table table = (Table)getComponent("table");
        return new DataParams(ReportUtils.getSortCol(table), ReportUtils.getSortDescending(table));
    }

    public List<String> getErrorMessages() {
        return getPaperCutVisit().getErrorMessages();
    }

    public void addErrorMessage(@Nullable String errorMessage) {
        getPaperCutVisit().addErrorMessage(errorMessage);
    }

    protected void addError(String message, ValidationDelegate delegate, String componentName) {
        delegate.setFormComponent((IFormComponent)getComponent(componentName));
        delegate.record(message, ValidationConstraint.CONSISTENCY);
        addErrorMessage(message);
    }

    public boolean canAccessPrinter(@Nullable Printer printer) {
        // A null printer always grants access.
        if (printer == null) {
            // special case for "invalid" printer for SSO etc.
            return true;
        }
        // External devices are checked against device rights; all others against printer rights,
        // both by printer id.
        if (printer.isExternalDevice()) {
            return getPaperCutVisit().canAccessDevice(printer.getId());
        } else {
            return getPaperCutVisit().canAccessPrinter(printer.getId());
        }
    }

    public void clearErrorMessages() {
        getPaperCutVisit().clearErrorMessages();
    }

    public List<String> getWarningMessages() { return getPaperCutVisit().getWarningMessages(); }

    public void addWarningMessage(String warningMessage) {
        getPaperCutVisit().addWarningMessage(warningMessage);
    }

    public void clearWarningMessages() {
        getPaperCutVisit().clearWarningMessages();
    }

    public List<String> getStatusMessages() {
        return getPaperCutVisit().getStatusMessages();
    }

    public void addStatusMessage(String successMessage) {
       getPaperCutVisit().addStatusMessage(successMessage);
    }

    public void clearStatusMessages() {
        getPaperCutVisit().clearStatusMessages();
    }

    /**
     * The default min date for a filter field.
     */
    @Nullable
    public Date getDefaultFilterMinDate() {
        return pageLogDateFilter.getDefaultFilterMinDate();
    }

    /**
     * The default min time for a filter field.
     */
    public Date getDefaultFilterMinTime() {
        // by default, set the start time to the start of the day (set time to 00:00 for current locale)
        return DateTimeUtils.truncateTime(new Date());
    }

    /**
     * The default max date for a filter field; none by default.
     */
    @Nullable
    public Date getDefaultFilterMaxDate() {
        return null;
    }

    /**
     * The default max time for a filter field; none by default.
     */
    @Nullable
    public Date getDefaultFilterMaxTime() {
        return null;
    }

    public boolean isInternalUsersEnabled() {
        return getConfigManager().getBoolean("internal-users.enable");
    }

    /**
     * Resets the even odd bean so the group starts with an even element.
     * @param evenOddBean
     * @return the string to use as class for first element in group
     */
    public String resetEvenOddBean(final EvenOdd evenOddBean) {
        evenOddBean.setEven(true);
        // Returns the class for the first element after the reset, so a group always starts from
        // the even style.
        return evenOddBean.getNext();
    }

    /**
     * Auto refresh only enforced for release stations user interfaces.
     * @return the number of seconds the page will refresh itself
     */
    public int getAutoRefreshSeconds() {
        // default is to refresh every minute after any actions have been taken
        int defaultSeconds = 60;
        // minimum refresh time is 15 seconds
        int minimumSeconds = 15;

        final int refreshLimit = getConfigManager().getInteger("release-station.auto-refresh-secs", defaultSeconds);
        // Values below 15 are raised to 15; for example, a setting of 5 gives 15, and no setting
        // gives 60.
        return Math.max(refreshLimit, minimumSeconds);
    }

    /**
     * Warning when someone else has touched the object.
     * @param entityType The type of object being edited.
     * @return The localised and formatted warning.
     */
    public String getConcurrentEditWarning(final String entityType) {
        return Messages.getString(this.getClass(), getLocale(), "concurrent-edit-warning", new String[] {entityType});
    }

    public String getInvalidCsrfToken() {
        return Messages.getString(this.getClass(), getLocale(), "csrf.invalid-session", new String[0]);
    }

    /**
     * Same as {@link #getMessage(String)}, but replaces any single quotes with escaped quotes for
     * use inside JavaScript.
     * @param key
     * @return
     */
    public String getMessageJSSafe(String key) {
        // Single quotes become \' and CR/LF are removed. For example, "Don't" becomes "Don\'t",
        // which can sit inside a single-quoted JavaScript string on one line.
        return getMessage(key).replace("'", "\\'").replace("\r", "").replace("\n", "");
    }

    /**
     * Same as {@link #format(String, Object[])}, but replaces any single quotes with escaped quotes for
     * use inside JavaScript.  Note that "'" will be escaped to "\\'" - the double backslash is required to
     * escape a single quote in JavaScript.
     * @param key
     * @param param
     * @return
     */
    public String formatJSSafe(String key, String... param) {
        // Same escaping as getMessageJSSafe, applied after the arguments are formatted in.
        return format(key, param).replace("'", "\\'").replace("\r", "").replace("\n", "");
    }

    /**
     * Returns a cache busting token for <b>all</b> included js/css files.<br/>
     * This can be appended to the url to ensure that the file is not cached
     * by the browser if <b>any</b> of the files have been changed.
     * <p/>
     * Token is local to the files, not a specific installation
     * <p/>
     *
     * @return - cacheBustToken for the file
     */
    public String getCacheParam() {
        return getApplicationInfo().getCacheSerial();
    }

    /**
     * Returns the CSRF token for the current user's session, taken from their session identity.
     */
    public String getCsrfToken() {
        // The token is the session's unique ID, so it stays the same for the whole session.
        return getPaperCutVisit().getSessionUniqueID();
    }

    /**
     * Validates the provided CSRF token matches the user's session and adds an error message if they do not match.
     * @param csrfToken The CSRF token to validate.
     * @return {@code true} if the provided token matches the user's session.
     */
    public boolean validateCsrfToken(final String csrfToken) {
        // A null or differing token fails the check and queues an error message on the visit.
        if (!StringUtils.equals(csrfToken, getCsrfToken())) {
            addErrorMessage(getInvalidCsrfToken());
            return false;
        }
        return true;
    }

    public IRender getBasicHeaderDelegate() {
        return (writer, cycle) -> {
            String ls = System.lineSeparator();
            writer.beginEmpty("link");
            writer.attribute("rel", "shortcut icon");
            writer.attribute("href", "images/icons3/favicon.ico");
            writer.attribute("type", "image/vnd.microsoft.icon");
            writer.print(ls);

            writer.beginEmpty("meta");
            writer.attribute("http-equiv", "X-UA-Compatible");
            writer.attribute("content", "IE=Edge");
            writer.print(ls);

            // get cache tag for style sheet to render
            writer.printRaw(BorderUtils.getStyleTag("/css/style.css"));
            writer.printRaw(BorderUtils.getStyleTag("/css/style-override.css"));
            getAdditionalStyleSheets().forEach(style -> writer.printRaw(BorderUtils.getStyleTag(style)));

            // common JS scripts needed for all pages.
            scriptSets.error().forEach(scriptPath -> writer.printRaw(BorderUtils.getScriptTag(scriptPath)));
        };
    }

    /**
     * A list of additional on-disk stylesheet paths to include in basic header. URLs should be absolute from the web
     * root, but have no .page extension, e.g:
     * <ul>
     * <li>{@code "/myProduct/css/myproduct.css"}</li>
     * </ul>
     * @return list of additional, on-disk, stylesheet paths
     */
    protected List<String> getAdditionalStyleSheets() {
        return uiStyle.additionalStyleSheetPaths();
    }


    /**
     * Provides a cache-busting {@link IAsset} reference for the provided {@code asset}.
     */
    public CacheBustedAsset getCacheBustedAsset(IAsset asset) {
        return new CacheBustedAsset(asset);
    }

    protected boolean canAccessReports() {
        return getPaperCutVisit().getAccessRights().hasAccessRight(AccessRight.CanAccessReportsSection);
    }

    private boolean isSetupInProgress() {
        // Setup is detected by the visit's user name matching the setup wizard name, ignoring
        // case.
        return SETUP_USERNAME.equalsIgnoreCase(((Visit)getVisit()).getUserName());
    }

    private boolean isLongRunningTask(final PageEvent pageEvent) {
        return pageEvent.getPage() instanceof LongRunningTaskStatus;
    }

    public boolean htmlEscapeAllFormatArguments(){
        return false;
    }

    /**
     * Returns the messages source written to escape all arguments used with the .format() call.
     * Use the format methods with escaping in pages to precisely control HTML escaping of messages and arguments.
     * Use {@link #format(String, Object[])} in templates that contain significant fragments for display that are not represented
     * by any messages so that the lang tool detects its usage and does not report it as unused.
     *
     * NOTE: It is possible to escape invalid Html using this message source, so avoid using this call unless there is a feature which requires complex messages
     * and calling format directly is not applicable. In general a static component/fragment is more quickly achieved and more maintainable over the lifetime of the product codebase
     * compared to dynamic insertion of Html content into a page.
     */
    @Override
    public IMessages getMessages(){
        // Returns the wrapper built in attach, not Tapestry's own messages; its escaping follows
        // htmlEscapeAllFormatArguments.
        return messages;
    }

    /**
     * Don't use these anymore! Use the format() methods that take a message key and arguments.
     */

    /**
     * Formats an array of arguments into the supplied text.
     *
     * @param text the text and placeholders to be formatted.
     * @param arguments the arguments to be formatted into the text.
     */
    @Override
    @Deprecated(since = "24.1.0")
    public String format(String text, Object[] arguments) {
        return super.format(text, arguments);
    }

    /**
     * Formats a single argument into the supplied text.
     *
     * @param text the text and placeholder to be formatted
     * @param argument the argument to be formatted into the text
     */
    @Override
    @Deprecated(since = "24.1.0")
    public String format(String text, Object argument) {
        return super.format(text, argument);
    }

    /**
     * Formats two arguments into the supplied text.
     *
     * @param text the text and placeholders to be formatted.
     * @param argument1 the first argument to be formatted into the text.
     * @param argument2 the second argument to be formatted into the text.
     */
    @Override
    @Deprecated(since = "24.1.0")
    public String format(String text, Object argument1, Object argument2) {
        return super.format(text, argument1, argument2);
    }

    /**
     * Formats three arguments into the supplied text.
     *
     * @param text the text and placeholders to be formatted.
     * @param argument1 the first argument to be formatted into the text.
     * @param argument2 the second argument to be formatted into the text.
     * @param argument3 the third argument to be formatted into the text.
     */
    @Override
    @Deprecated(since = "24.1.0")
    public String format(String text, Object argument1, Object argument2, Object argument3) {
        return super.format(text, argument1, argument2, argument3);
    }

    /**
     * Used for messages that embed html fragments.
     * The given argument is trusted and passed to the format string without escaping.
     *
     * @param key The key of the message to fetch.
     * @param arg The trusted argument to embed.
     * @return The message formatted with the given argument.
     */
    protected String formatTrustedText(final String key, final String arg) {
        // The argument goes into the message unescaped, so callers must pass only text fit to
        // appear as HTML.
        return super.format(key, arg);
    }

    public String formatHtml(String key, Object... arguments) {
        return messages.formatHtml(key, arguments);
    }

    public String formatHtml(String key, @Nullable Object argument) {
        return messages.formatHtml(key, argument);
    }

    public String formatHtml(String key, @Nullable Object argument1, @Nullable Object argument2) {
        return messages.formatHtml(key, argument1, argument2);
    }

    public String formatHtml(String key, @Nullable Object argument1, @Nullable Object argument2, @Nullable Object argument3) {
        return messages.formatHtml(key, argument1, argument2, argument3);
    }

    public String htmlEncode(@Nullable final String text) {
        // Escapes text for HTML element content.
        return Encode.forHtml(text);
    }

    /**
     * Returns the servlet request for this request cycle.
     *
     * <p>
     *     NOTE: This object is <b>single-use only</b>, just as with the request itself. Its use scope should
     *     <b>never</b> exceed the scope of the request cycle, and it should <b>never</b> be retained outside an active
     *     request.
     * </p>
     */
    protected HttpServletRequest getRequest() {
        return JakartaAdapters.asJakarta(getRequestCycle().getRequestContext().getRequest());
    }

}
