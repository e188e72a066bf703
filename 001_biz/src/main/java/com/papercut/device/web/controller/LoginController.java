/*
 * Serves a device's login page and turns a successful login into a user session. A GET shows the
 * page, and a POST carries either a username and password or an ID number and optional PIN. Both
 * POST forms go through login(), which checks whether the device is busy, authenticates, fills the
 * shared UserSession, calls the deviceLogin hook and redirects to the page chosen by nextPage. A
 * LoginException from any of these steps clears the session, flashes an error and sends the user
 * back to the login page. Subclasses change the flow through the protected hooks, whose defaults
 * here are all off or empty.
 */
package com.papercut.device.web.controller;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.model.DeviceId;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.resource.DeviceTemplatePage;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.AuthResponse;
import com.papercut.server.lang.ext.device.BasicUserDetails;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.Optional;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The login page of a device and the start of the user's session.
 */
public abstract class LoginController extends DeviceController {

    private static final Logger logger = LoggerFactory.getLogger(LoginController.class);

    /**
     * In this class only nextPage uses it, to see whether the user has held print jobs; it is
     * protected so subclasses can use it too.
     */
    protected final ExtDeviceReleaseAPI extDeviceReleaseAPI;
    protected final HttpServletRequest request;
    protected final TransactionHelper transactionHelper;

    protected LoginController(final ExtDeviceAPI extDeviceAPI, final ExtDeviceReleaseAPI extDeviceReleaseAPI,
            final DeviceResources resources, final DeviceStyle style, final MessageSource messageSource,
            final UserSession userSession, final EventBus eventBus, final ResourceConfig resourceConfig,
            final HttpServletRequest request, final TransactionHelper transactionHelper) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.extDeviceReleaseAPI = extDeviceReleaseAPI;
        this.request = request;
        this.transactionHelper = transactionHelper;
    }

    @GetMapping("/{deviceId}/login")
    public String showLoginScreen(@PathVariable("deviceId") @DeviceId final long deviceId, final Locale locale,
            final Model model) {
        // Hands off to the overridable showLoginScreenInternal, so subclasses can change the model
        // without remapping the route.
        return showLoginScreenInternal(model, deviceId, locale);
    }

    /**
     * Spring picks this handler only when the POST has a username parameter. A missing password
     * reaches the server as an empty string.
     */
    @PostMapping(path = "/{deviceId}/login", params = "username")
    public String loginWithPassword(@PathVariable("deviceId") @DeviceId final long deviceId, final Locale locale,
            @RequestParam("username") final String username,
            @RequestParam(value = "password", defaultValue = "") final String password,
            final RedirectAttributes redirectAttrs) {
        return login(locale, deviceId, redirectAttrs,
                () -> extDeviceAPI.authenticateUserWithPassword(deviceId, username, password));
    }

    /**
     * Spring picks this handler only when the POST has an id-number parameter. trimToNull turns a
     * blank PIN such as "  " into null, and an absent PIN is null already, so both reach the
     * server as no PIN.
     */
    @PostMapping(path = "/{deviceId}/login", params = "id-number")
    public String loginWithId(@PathVariable("deviceId") @DeviceId final long deviceId, final Locale locale,
            @RequestParam("id-number") final String idNumber,
            @RequestParam(value = "pin", required = false) final String pin,
            final RedirectAttributes redirectAttrs) {
        return login(locale, deviceId, redirectAttrs,
                () -> extDeviceAPI.authenticateUserWithID(deviceId, idNumber, StringUtils.trimToNull(pin)));
    }

    /**
     * The authentication comes in as a Supplier, so it runs only after the busy check; a busy
     * device never calls the server to authenticate. Only LoginException is caught here, and any
     * other exception leaves the method. A LoginException can come from the busy check, a failed
     * authentication or a subclass's deviceLogin.
     */
    private String login(final Locale locale, final long deviceId, final RedirectAttributes redirectAttrs,
            final java.util.function.Supplier<? extends AuthResponse> authentication) {
        try {
            if (isDeviceBusy(deviceId)) {
                throw new LoginException(getMessage("device.web.login.fail.device-busy", locale));
            }
            AuthResponse authResponse = authentication.get();
            // A null response is treated the same as a rejected one, and both give the generic
            // failure message.
            if (authResponse == null || !authResponse.isSuccess()) {
                throw new LoginException(getMessage("device.web.login.fail", locale));
            }
            String username = authResponse.getUserName();
            // The session is filled before deviceLogin, so the hook can read it. If the hook
            // throws LoginException, the catch block clears the session again.
            startUserSession(deviceId, username, locale);
            deviceLogin(locale, deviceId, username, redirectAttrs, authResponse);
            // The view name is relative. A POST to /5/login that returns "redirect:home" lands on
            // /5/home.
            return "redirect:" + nextPage(deviceId, username);
        } catch (LoginException ex) {
            logger.debug("Login on device {} failed: {}", deviceId, ex.getMessage());
            // Clearing the session here means a half-built session from startUserSession or
            // deviceLogin does not outlive a failed login.
            userSession.clear();
            // The flash attribute lasts through exactly one redirect, so the login page shows the
            // error once.
            redirectAttrs.addFlashAttribute("errorMessage", errorMessageOf(ex, locale));
            return "redirect:login";
        }
    }

    private void startUserSession(final long deviceId, final String username, final Locale locale) {
        // Clearing first means no value from the previous user stays behind. The full name,
        // personal account and default shared account are set only when their lookups return
        // something.
        userSession.clear();
        userSession.setDeviceId(deviceId);
        userSession.setUsername(username);
        BasicUserDetails details = extDeviceAPI.getBasicUserDetails(username);
        if (details != null) {
            userSession.setFullName(details.getFullName());
        }
        userSession.setReleaseAllEnabled(extDeviceAPI.isReleaseAllEnabled(deviceId));
        extDeviceAPI.getPersonalAccount(username, locale, deviceId).ifPresent(userSession::setPersonalAccount);
        var options = extDeviceAPI.getUserAccountSelectionOptions(username, deviceId);
        if (options != null) {
            userSession.setDefaultSharedAccount(options.getDefaultSharedAccount());
        }
        // The home button depends on this mandatory-home-screen flag, on whether the user has
        // integrated scan actions on the device, and on whether print release is enabled.
        boolean forceHomeScreen = getDeviceConfigBoolean(deviceId, "system.home-screen.mandatory");
        boolean scanningEnabled = extDeviceAPI.hasIntegratedScanActions(deviceId, username, true);
        setHomeButtonEnabled(forceHomeScreen, scanningEnabled, extDeviceAPI.isPrintReleaseEnabled(deviceId), deviceId);
    }

    private String nextPage(final long deviceId, final String username) {
        // Example: release is enabled and isDirectToPrintRelease is true, but the user has no held
        // jobs and the skip flag is set. The first branch is skipped, and the result is "home" if
        // the home button is on or the device shows its functions at login, otherwise "unlock".
        if (extDeviceAPI.isPrintReleaseEnabled(deviceId) && isDirectToPrintRelease(deviceId)) {
            boolean hasJobs = extDeviceReleaseAPI.getHeldPrintJobsSummary(deviceId, username).hasJobs();
            // Held jobs, or a device that does not skip empty release lists, send the user to the
            // release page.
            if (hasJobs || !isSkipPrintReleaseWhenNoPrintJobs(deviceId)) {
                return "print-release";
            }
        }
        return userSession.isHomeButtonEnabled() || isShowDeviceFunctionsAtLogin(deviceId) ? "home" : "unlock";
    }

    /**
     * Fills the login page model and returns its template.
     */
    protected String showLoginScreenInternal(final Model model, final long deviceId, final Locale locale) {
        model.addAttribute("locale", locale);
        // When no override exists, the model gets null here rather than an Optional.
        model.addAttribute("guestAccessButtonLabel", getGuestAccessButtonLabelOverride(locale, deviceId).orElse(null));
        model.addAttribute("autoFocusLoginId", style.isAutoFocusLoginIdField(deviceId, false));
        return DeviceTemplatePage.LOGIN.page;
    }

    /**
     * Starts the user's session on the device itself; the default does nothing.
     */
    protected void deviceLogin(final Locale locale, final long deviceId, final String username,
            final RedirectAttributes redirectAttrs, final AuthResponse authResponse) throws LoginException {
    }

    /**
     * The text shown for a failed login.
     */
    protected String errorMessageOf(final LoginException ex, final Locale locale) {
        // A blank message such as "" or " " falls back to the generic failure text.
        return StringUtils.isNotBlank(ex.getMessage()) ? ex.getMessage() : getMessage("device.web.login.fail", locale);
    }

    /**
     * The administrator's label of the guest access button, if set.
     */
    public Optional<String> getGuestAccessButtonLabelOverride(final Locale locale, final long deviceId) {
        return Optional.empty();
    }

    protected boolean isShowDeviceFunctionsAtLogin(final long deviceId) {
        // With the default false, nextPage offers "home" only when the home button is enabled.
        return false;
    }

    /**
     * Whether the pages offer the home button: when the home page is forced or scanning is enabled.
     */
    public void setHomeButtonEnabled(final boolean forceHomeScreen, final boolean scanningEnabled,
            final boolean printReleaseEnabled, final long deviceId) {
        // This base decision uses only the first two flags. The print-release flag and deviceId go
        // to overriding subclasses.
        userSession.setHomeButtonEnabled(forceHomeScreen || scanningEnabled);
    }

    protected boolean isDirectToPrintRelease(final long deviceId) {
        // With this default false, nextPage never returns "print-release".
        return false;
    }

    protected boolean isSkipPrintReleaseWhenNoPrintJobs(final long deviceId) {
        // With the default false, a direct-to-release device shows the release page even when the
        // user has no held jobs.
        return false;
    }

    /**
     * Whether the device is in use (e.g. still scanning) so that nobody may log in.
     */
    protected boolean isDeviceBusy(final long deviceId) {
        // With the default false, the busy check never blocks a login.
        return false;
    }
}
