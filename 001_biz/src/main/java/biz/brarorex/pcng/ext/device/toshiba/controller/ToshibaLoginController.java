/*
 * Runs device login on top of the shared LoginController. deviceLogin lengthens the first request
 * cookie, starts a device session through the manager, records the login in the device status and
 * settles the user's locale. It then saves the session and passes the resulting token on as the
 * login-token redirect attribute. Any failure along the way logs out the device session and is
 * rethrown as a LoginException with a localised message. showLoginScreenInternal picks the locale
 * from the device locale, then the manager's override, then the JVM default, and the remaining
 * hooks answer the parent's questions from per-device configuration, the scan job registry or the
 * kind of web service failure.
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

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.ws.WebServiceException;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * MFP Login controller
 */
@ToshibaController
public class ToshibaLoginController extends LoginController {

    private static final Logger logger = LoggerFactory.getLogger(ToshibaLoginController.class);
    /**
     * Base cookie lifetime in seconds, one hour.
     */
    private static final int COOKIE_EXPIRY_SECS = 3600;
    /**
     * Extra seconds added to the base lifetime: 3600 + 172800 gives a max age of 176400 seconds,
     * 49 hours.
     */
    private static final int EBX_TIMEZONE_BUG_WORKAROUND_SECS = 172800;
    /**
     * Compared exactly with the message of the failure's direct cause to choose the invalid-user
     * text.
     */
    private static final String INVALID_USER_EXCEPTION_MESSAGE = "Invalid user name";

    private final ToshibaDeviceManager manager;
    private final ToshibaSecurityProvider securityProvider;
    private final ToshibaScanJobRegistry jobRegistry;
    /**
     * deviceLogin reads cookies from the request and writes the adjusted cookie back through the
     * response.
     */
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final ToshibaDeviceLocale deviceLocale;

    @SuppressWarnings("JavaDoc")
    @Autowired
    public ToshibaLoginController(
        final ToshibaDeviceManager manager,
        final ExtDeviceAPI extDeviceAPI,
        final ExtDeviceReleaseAPI extDeviceReleaseAPI,
        @Toshiba final DeviceResources resources,
        @Toshiba final DeviceStyle style,
        final MessageSource messageSource,
        final UserSession userSession,
        final EventBus eventBus,
        final ToshibaSecurityProvider securityProvider,
        final ResourceConfig resourceConfig,
        final ToshibaScanJobRegistry jobRegistry,
        final HttpServletRequest request,
        final HttpServletResponse response,
        final TransactionHelper transactionHelper,
        final ToshibaDeviceLocale deviceLocale) {
        super(extDeviceAPI, extDeviceReleaseAPI, resources, style, messageSource, userSession, eventBus,
            resourceConfig, request, transactionHelper);
        this.manager = manager;
        this.securityProvider = securityProvider;
        this.jobRegistry = jobRegistry;
        this.request = request;
        this.response = response;
        this.deviceLocale = deviceLocale;
    }

    protected void deviceLogin(
        final Locale locale, final long deviceId, final String username, final RedirectAttributes redirectAttrs,
        final AuthResponse authResponse) throws LoginException {

        logger.debug("deviceLogin for user {}", username);

        // extend the session cookie expiry to work around an EBX timezone bug
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            // Only the first cookie in the array is changed. Its path becomes "/", and it is sent
            // again so the browser stores it with the longer max age.
            Arrays.stream(cookies)
                .findFirst()
                .ifPresent(cookie -> {
                    cookie.setMaxAge(COOKIE_EXPIRY_SECS + EBX_TIMEZONE_BUG_WORKAROUND_SECS);
                    cookie.setPath("/");
                    response.addCookie(cookie);
                });
        }

        try {
            // All steps in this block share one catch, so a failure at any of them, including
            // after the device session has started, triggers the rollback.
            manager.startDeviceSession(deviceId, username, null, false);

            extDeviceAPI.updateDeviceStatus(deviceId, true, "User logged in: " + username);

            // Runs before saveSession, so any personal account it puts on userSession is already
            // present when userSession is handed over.
            setUserSessionLocale(username, deviceId);

            String loginToken = securityProvider.saveSession(userSession);

            // Added through RedirectAttributes.addAttribute, so the token travels as a query
            // parameter of the redirect URL.
            redirectAttrs.addAttribute("login-token", loginToken);

        } catch (Exception e) {

            logger.error("Unable to start a login session for user: {}, on device id: {}, error: {}",
                username, deviceId, e, e);

            rollbackDeviceLogin(deviceId);

            // The invalid-user key is chosen only when the direct cause's message is exactly
            // "Invalid user name"; a null cause or any other message selects the internal-failure
            // key.
            String messageKey = Optional.ofNullable(e.getCause())
                .filter(cause -> INVALID_USER_EXCEPTION_MESSAGE.equals(cause.getMessage()))
                .map(cause -> "device.web.login.fail.invalid-user-name")
                .orElse("device.web.login.fail.internal");

            String errorMessage = getMessage(messageKey, locale);
            LoginException lex = new LoginException(errorMessage);
            // The original exception becomes the cause, which errorMessageOf examines when it
            // receives this LoginException.
            lex.initCause(e);
            throw lex;
        }
    }


    /**
     * Acts only for devices with language selection, a non-blank username, auto login off and a
     * non-guest session. If a locale was already picked on the device, that choice is saved as the
     * user's default. Otherwise the device's user locale is set from the user's saved default,
     * then the manager's override, then the JVM default, and the personal account is looked up in
     * that locale.
     */
    private void setUserSessionLocale(final String username, final Long deviceId) {
        if (extDeviceAPI.isLanguageSelectionEnabled(deviceId) && !StringUtils.isBlank(username)) {
            AuthenticationOptions authOptions = extDeviceAPI.getAuthenticationOptions(deviceId);

            if (!authOptions.isEnableAutoLogin() && !userSession.isGuestLogin()) {
                if (deviceLocale.getDeviceLocale(deviceId) != null) {
                    extDeviceAPI.setUserDefaultLocale(username, extDeviceAPI.getUserLocale(deviceId));
                } else {
                    extDeviceAPI.setUserLocale(deviceId, extDeviceAPI.getUserDefaultLocale(username) != null ?
                        extDeviceAPI.getUserDefaultLocale(username) : manager.getLocaleOverride(deviceId) == null ?
                        Locale.getDefault() : manager.getLocaleOverride(deviceId));
                    // The account is stored on the session only when the lookup returns one; the
                    // username comes from userSession rather than from the argument.
                    extDeviceAPI.getPersonalAccount(userSession.getUsername(),
                        extDeviceAPI.getUserLocale(deviceId), deviceId)
                        .ifPresent(userSession::setPersonalAccount);
                }
            }
        }
    }

    @Override
    protected String showLoginScreenInternal(final Model model, final long deviceId, final Locale locale) {
        // set the device's locale
        extDeviceAPI.setUserLocale(deviceId, deviceLocale.getDeviceLocale(deviceId) == null ? manager
            .getLocaleOverride(deviceId) == null ? Locale.getDefault() : manager
            .getLocaleOverride(deviceId) : deviceLocale.getDeviceLocale(deviceId));
        // The same three-step fallback is evaluated for both setUserLocale and the parent call.
        // For example, with no device locale and no override, both receive Locale.getDefault().
        return super.showLoginScreenInternal(model, deviceId, deviceLocale.getDeviceLocale(deviceId) == null ? manager
            .getLocaleOverride(deviceId) == null ? Locale.getDefault() : manager
            .getLocaleOverride(deviceId) : deviceLocale.getDeviceLocale(deviceId));
    }


    /**
     * A failure during rollback is logged at warn level and swallowed, so the LoginException built
     * by deviceLogin is what reaches the caller.
     */
    private void rollbackDeviceLogin(final long deviceId) {
        logger.info("Rolling back login");
        try {
            manager.logoutMds(deviceId);
        } catch (Exception e) {

            logger.warn("Unable to rollback a login session on device: {}, error: {}", deviceId,
                e.toString());
        }
    }

    public Optional<String> getGuestAccessButtonLabelOverride(final Locale locale, final long deviceId) {
        // The result is empty when the configured label is blank or equals the default value, as
        // judged by ExtDeviceCommon.isNotBlankOrDefault.
        return Optional.of(manager.getDeviceConfig(deviceId, ToshibaConfig.GUEST_ACCESS_LABEL))
            .filter(ExtDeviceCommon::isNotBlankOrDefault);
    }

    protected boolean isShowDeviceFunctionsAtLogin(final long deviceId) {
        return manager.getDeviceConfigBoolean(deviceId, ToshibaConfig.DEVICE_FUNCTIONS_ON_LOGIN);
    }

    public void setHomeButtonEnabled(
        final boolean forceHomeScreen,
        final boolean scanningEnabled,
        final boolean printReleaseEnabled,
        final long deviceId) {

        // A forced home screen or enabled scanning always turns the home button on. Otherwise it
        // follows the app-buttons setting, the same flag that decides whether the home controller
        // adds the app buttons.
        if (forceHomeScreen || scanningEnabled) {
            userSession.setHomeButtonEnabled(true);
        } else {
            boolean appButtonsEnabled = manager
                .getDeviceConfigBoolean(deviceId, ToshibaConfig.APP_BUTTONS_ENABLED);

            userSession.setHomeButtonEnabled(appButtonsEnabled);
        }
    }

    protected boolean isDirectToPrintRelease(final long deviceId) {
        return manager.getDeviceConfigBoolean(deviceId, ToshibaConfig.DIRECT_TO_RELEASE_PAGE);
    }

    protected boolean isSkipPrintReleaseWhenNoPrintJobs(final long deviceId) {
        return manager.skipPrintReleaseWhenNoPrintJobs(deviceId);
    }

    protected boolean isDeviceBusy(final long deviceId) {
        // The device counts as busy while the scan job registry holds an active job for it.
        return jobRegistry.isActiveJobOnDevice(deviceId);
    }

    @Override
    protected String errorMessageOf(final LoginException ex, final Locale locale) {
        // Only a WebServiceException cause that ToshibaUtils classes as a connection error is
        // reported as a nonexistent device id; every other failure gets the parent's message.
        if (ex.getCause() instanceof WebServiceException
            && ToshibaUtils.isConnectionError((WebServiceException) ex.getCause())) {
            return getMessage("device.web.validation.device-id.does-not-exist", locale);
        }
        return super.errorMessageOf(ex, locale);
    }
}
