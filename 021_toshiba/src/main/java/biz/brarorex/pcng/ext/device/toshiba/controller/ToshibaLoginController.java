/*
 * Handles the web login flow for a family of devices on top of the shared LoginController, adding
 * device-specific session start, locale choice, cookie lifetime and error mapping. On a successful
 * authentication, deviceLogin extends the first request cookie, starts a device session through
 * the manager, marks the device as in use, settles the user's locale and saves the session to get
 * a token that goes into the redirect. Any failure in that sequence is rolled back by logging the
 * device out and is rethrown as a LoginException with a localized message. The remaining hooks
 * read per-device configuration or the scan job registry to steer what the superclass shows.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaConfig;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaUtils;
import biz.brarorex.pcng.ext.device.toshiba.v3.ToshibaDeviceLocale;
import biz.brarorex.pcng.ext.device.toshiba.v3.ToshibaSecurityProvider;
import biz.brarorex.pcng.ext.device.toshiba.v3.soap.ToshibaScanJobRegistry;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.LoginController;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.AuthResponse;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceCommon;
import com.papercut.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import javax.security.auth.login.LoginException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.WebServiceException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Login controller for Toshiba devices.
 */
@ToshibaController
public class ToshibaLoginController extends LoginController {

    private static final Logger logger = LoggerFactory.getLogger(ToshibaLoginController.class);

    /**
     * Base cookie lifetime of one hour, in seconds.
     */
    private static final int COOKIE_EXPIRY_SECS = 3600;

    /**
     * Two days in seconds (172800); added to the base lifetime, giving cookies a max age of 176400
     * seconds.
     */
    private static final int EBX_TIMEZONE_BUG_WORKAROUND_SECS = 2 * 24 * 60 * 60;

    /**
     * Compared exactly against the message of a failure's cause to pick the invalid user name
     * message instead of the generic internal error.
     */
    private static final String INVALID_USER_EXCEPTION_MESSAGE = "Invalid user name";

    private final ToshibaDeviceManager manager;

    /**
     * Stores the user session and hands back the token passed on as the login-token redirect
     * attribute.
     */
    private final ToshibaSecurityProvider securityProvider;

    private final ToshibaScanJobRegistry jobRegistry;

    /**
     * The request and response are kept here because deviceLogin reads cookies from one and writes
     * the adjusted cookie to the other.
     */
    private final HttpServletRequest request;

    private final HttpServletResponse response;

    private final ToshibaDeviceLocale deviceLocale;

    /**
     * Shared services go to the superclass; the device manager, security provider, job registry,
     * response and device locale are kept for the overrides below.
     */
    @Autowired
    public ToshibaLoginController(
            ToshibaDeviceManager manager,
            ExtDeviceAPI extDeviceAPI,
            ExtDeviceReleaseAPI extDeviceReleaseAPI,
            @Toshiba DeviceResources resources,
            @Toshiba DeviceStyle style,
            MessageSource messageSource,
            UserSession userSession,
            EventBus eventBus,
            ToshibaSecurityProvider securityProvider,
            ResourceConfig resourceConfig,
            ToshibaScanJobRegistry jobRegistry,
            HttpServletRequest request,
            HttpServletResponse response,
            TransactionHelper transactionHelper,
            ToshibaDeviceLocale deviceLocale) {
        super(extDeviceAPI, extDeviceReleaseAPI, resources, style, messageSource, userSession, eventBus, resourceConfig,
                request, transactionHelper);

        this.manager = manager;
        this.securityProvider = securityProvider;
        this.jobRegistry = jobRegistry;
        this.request = request;
        this.response = response;
        this.deviceLocale = deviceLocale;
    }

    protected void deviceLogin(
            Locale locale,
            long deviceId,
            String username,
            RedirectAttributes redirectAttrs,
            AuthResponse authResponse) throws LoginException {
        logger.debug("deviceLogin for user {}", username);

        //extend the max age of the first cookie, if there is one.
        Cookie[] cookies = request.getCookies();
        // Some requests carry no cookies at all, so the array can be null; an empty array simply
        // leaves the stream empty and nothing is written.
        if (cookies != null) {
            Arrays.stream(cookies).findFirst().ifPresent(cookie -> {

                // The cookie is re-sent with path "/" so the longer max age applies across the
                // whole site rather than the request's own path.
                cookie.setMaxAge(COOKIE_EXPIRY_SECS + EBX_TIMEZONE_BUG_WORKAROUND_SECS);
                cookie.setPath("/");

                response.addCookie(cookie);
            });
        }
        try {
            // Order matters: the session must exist before the status update and locale step, and
            // the token is saved last so it captures the locale and personal account set on
            // userSession.
            manager.startDeviceSession(deviceId, username, null, false);
            extDeviceAPI.updateDeviceStatus(deviceId, true, "User logged in: " + username);
            setUserSessionLocale(username, deviceId);

            String loginToken = securityProvider.saveSession(userSession);
            redirectAttrs.addAttribute("login-token", loginToken);
        } catch (Exception e) {
            logger.error("Unable to start a login session for user: {}, on device id: {}, error: {}",
                    username, deviceId, e.toString(), e);
            // Any exception from the four steps, including a failure to save the session, logs the
            // device out again so no half-started session is left behind.
            rollbackDeviceLogin(deviceId);
            // A null cause or a cause with any other message falls through to the internal-failure
            // key; only the exact text "Invalid user name" selects the invalid-user-name key.
            String messageKey = Optional.ofNullable(e.getCause())
                    .filter(cause -> INVALID_USER_EXCEPTION_MESSAGE.equals(cause.getMessage()))
                    .map(cause -> "device.web.login.fail.invalid-user-name")
                    .orElse("device.web.login.fail.internal");
            String errorMessage = getMessage(messageKey, locale);
            LoginException lex = new LoginException(errorMessage);
            // The original exception is attached as the cause so errorMessageOf can later inspect
            // it.
            lex.initCause(e);
            throw lex;
        }
    }

    /**
     * If language selection is enabled and neither auto login nor guest login is in
     * use: when the device has a locale set, it is stored as the user's default
     * locale; otherwise the user's default locale (or the device override, or the
     * system default) is applied and the personal account is refreshed.
     */
    private void setUserSessionLocale(String username, Long deviceId) {
        // A blank username skips locale handling entirely, leaving whatever locale
        // showLoginScreenInternal stored for the device.
        if (extDeviceAPI.isLanguageSelectionEnabled(deviceId) && !StringUtils.isBlank(username)) {
            AuthenticationOptions authOptions = extDeviceAPI.getAuthenticationOptions(deviceId);
            if (!authOptions.isEnableAutoLogin() && !userSession.isGuestLogin()) {
                // When the device has its own locale, the locale currently stored for the device
                // (set from that device locale by showLoginScreenInternal) is saved as the user's
                // default, and the personal account is not refreshed.
                if (deviceLocale.getDeviceLocale(deviceId) != null) {
                    extDeviceAPI.setUserDefaultLocale(username, extDeviceAPI.getUserLocale(deviceId));
                    return;
                }
                //set it to whatever the user's locale was last time.
                extDeviceAPI.setUserLocale(deviceId,
                        extDeviceAPI.getUserDefaultLocale(username) != null ?
                                extDeviceAPI.getUserDefaultLocale(username) :
                                manager.getLocaleOverride(deviceId) == null ?
                                        Locale.getDefault() : manager.getLocaleOverride(deviceId));

                //refresh the personal account for the selected locale
                extDeviceAPI.getPersonalAccount(userSession.getUsername(), extDeviceAPI.getUserLocale(deviceId),
                        deviceId).ifPresent(userSession::setPersonalAccount);
            }
        }
    }

    /**
     * Picks the locale in the order device locale, then the manager's override, then the JVM
     * default; for example, no device locale but an override of French yields French. The same
     * choice is stored for the device and used to render the screen.
     */
    @Override
    protected String showLoginScreenInternal(Model model, long deviceId, Locale locale) {
        //use the device locale, falling back to the locale override, then the system default
        extDeviceAPI.setUserLocale(deviceId,
                deviceLocale.getDeviceLocale(deviceId) == null ?
                        manager.getLocaleOverride(deviceId) == null ?
                                Locale.getDefault() : manager.getLocaleOverride(deviceId) :
                        deviceLocale.getDeviceLocale(deviceId));
        // The chain is evaluated again here, so the locale passed to the superclass matches the
        // one just stored unless the device locale or override changes between calls.
        return super.showLoginScreenInternal(model, deviceId, deviceLocale.getDeviceLocale(deviceId) == null ?
                manager.getLocaleOverride(deviceId) == null ?
                        Locale.getDefault() : manager.getLocaleOverride(deviceId) :
                deviceLocale.getDeviceLocale(deviceId));
    }

    /**
     * Failures are logged and swallowed so the caller can still throw its own LoginException with
     * the original error.
     */
    private void rollbackDeviceLogin(long deviceId) {
        logger.info("Rolling back login");
        try {
            manager.logoutMds(deviceId);
        } catch (Exception e) {
            logger.warn("Unable to rollback a login session on device: {}, error: {}", deviceId, e.toString());
        }
    }

    /**
     * A blank value or one marked as default filters to an empty Optional, meaning no custom guest
     * button label.
     */
    public Optional<String> getGuestAccessButtonLabelOverride(Locale locale, long deviceId) {
        return Optional.of(manager.getDeviceConfig(deviceId, ToshibaConfig.GUEST_ACCESS_LABEL))
                .filter(ExtDeviceCommon::isNotBlankOrDefault);
    }

    protected boolean isShowDeviceFunctionsAtLogin(long deviceId) {
        return manager.getDeviceConfigBoolean(deviceId, ToshibaConfig.DEVICE_FUNCTIONS_ON_LOGIN);
    }

    /**
     * The home button is always enabled when the home screen is forced or scanning is on;
     * otherwise it follows the app-buttons setting, so false, false with that setting off disables
     * it.
     */
    public void setHomeButtonEnabled(
            boolean forceHomeScreen,
            boolean scanningEnabled,
            boolean printReleaseEnabled,
            long deviceId) {

        if (!forceHomeScreen && !scanningEnabled) {
            boolean appButtonsEnabled =
                    manager.getDeviceConfigBoolean(deviceId, ToshibaConfig.APP_BUTTONS_ENABLED);
            userSession.setHomeButtonEnabled(appButtonsEnabled);
        } else {
            userSession.setHomeButtonEnabled(true);
        }

    }

    protected boolean isDirectToPrintRelease(long deviceId) {
        return manager.getDeviceConfigBoolean(deviceId, ToshibaConfig.DIRECT_TO_RELEASE_PAGE);
    }

    /**
     * Delegates to the manager's per-device rule.
     */
    protected boolean isSkipPrintReleaseWhenNoPrintJobs(long deviceId) {
        return manager.skipPrintReleaseWhenNoPrintJobs(deviceId);
    }

    /**
     * A device counts as busy while the scan job registry holds an active job for it.
     */
    protected boolean isDeviceBusy(long deviceId) {
        return jobRegistry.isActiveJobOnDevice(deviceId);
    }

    @Override
    protected String errorMessageOf(LoginException ex, Locale locale) {
        // Only a web service failure that is a connection error is reported as an unknown device
        // id; every other cause uses the superclass message.
        if (ex.getCause() instanceof WebServiceException &&
                ToshibaUtils.isConnectionError((WebServiceException) ex.getCause())) {
            return getMessage("device.web.validation.device-id.does-not-exist", locale);
        }

        return super.errorMessageOf(ex, locale);
    }

}
