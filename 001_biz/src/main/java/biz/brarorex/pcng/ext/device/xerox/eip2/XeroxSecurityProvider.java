package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.ext.device.xerox.Xerox;
import biz.brarorex.pcng.ext.device.xerox.convauth.ConvAuthSession;
import biz.brarorex.pcng.ext.device.xerox.convauth.XeroxConvAuthManager;

import com.google.common.eventbus.Subscribe;
import com.papercut.device.web.event.LogoutCompletedEvent;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.security.SecurityProvider;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class serves two purposes
 * <ol>
 *     <li>Determine whether an incoming http request is that of an authenticated session</li>
 *     <li>Populate the user session</li>
 * </ol>
 */
@Xerox
@Component
public class XeroxSecurityProvider implements SecurityProvider {

    private static final Logger logger = LoggerFactory.getLogger(XeroxSecurityProvider.class);

    private final ExtDeviceAPI extDeviceAPI;
    private final XeroxConvAuthManager authManager;
    private final UserSession userSession;
    private final DeviceResources resources;
    private final EventBus eventBus;
    /**
     * Cache of user sessions keyed on the Xerox auth session id. Entries are stored with deepCopy,
     * so a request arriving on a new HTTP session can be restored without rebuilding from the
     * server.
     */
    private final ConcurrentMap<String, UserSession> sessionMap = new ConcurrentHashMap<>();

    @Autowired
    public XeroxSecurityProvider(final ExtDeviceAPI extDeviceAPI,
                                 final XeroxConvAuthManager authManager,
                                 final UserSession userSession,
                                 final @Xerox DeviceResources resources,
                                 final EventBus eventBus) {
        this.extDeviceAPI = extDeviceAPI;
        this.authManager = authManager;
        this.userSession = userSession;
        this.resources = resources;
        this.eventBus = eventBus;
    }

    /**
     * Registers with the event bus so that invalidateUserSession receives LogoutCompletedEvent.
     */
    @PostConstruct
    public void init() {
        eventBus.register(this);
    }

    /**
     * Unregisters so the bus stops delivering logout events to this bean once it is destroyed.
     */
    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    /**
     * Returns false only when the device has no Xerox auth session. Any existing session returns
     * true, even one that is not yet verified, after its cached user session has been cleared.
     */
    public boolean handle(HttpServletRequest request, HttpServletResponse response) {

        long deviceId = resources.extractDeviceId(request);

        return Optional.ofNullable(authManager.getSession(deviceId)).map(session -> {

            switch (session.getLoginState()) {
                case Verified:
                    // In the Verified state a blank username means this HTTP session's user
                    // session has not been populated yet.
                    if (StringUtils.isBlank(userSession.getUsername())) {
                        // The user authenticated before but the HTTP session has changed so create a http
                        // session from the cache
                        logger.debug("User session already created but HTTP session has changed. Restoring session");
                        loginCompleted(session);
                    }
                    break;

                case Completed:
                    logger.debug("Xerox authentication completed, populating PaperCut user session");
                    loginCompleted(session);
                    break;

                // Any state other than Verified or Completed drops the cached copy, so the next
                // Completed login rebuilds it from scratch.
                default:
                    logger.debug("Current Xerox session not valid, clear PaperCut session");
                    loginNotCompleted(session);
                    break;
            }

            return true;
        }).orElseGet(() -> {
            logger.warn("Request made for Xerox device URL '{}' when no session established", request.getRequestURI());
            return false;
        });

    }

    /**
     * Drops the cached user session of the device's current Xerox auth session once logout has completed.
     *
     * Each user session is keyed on the underlying Xerox auth session id, so as soon as authentication has been
     * established then it will use the existing user session if available (implying an earlier authentication) or it
     * will create a new user session (and cache it) if not
     *
     * @param event The logout event carrying the Xerox device id.
     */
    @Subscribe
    public void invalidateUserSession(final LogoutCompletedEvent event) {
        // Only the device's current auth session is looked up. If there is none, the cache is left
        // unchanged.
        ConvAuthSession session = authManager.getSession(event.getDeviceId());
        if (session != null) {
            sessionMap.remove(session.getSessionId());
        }
    }

    /**
     * Remove the cached user session of the given Xerox session
     */
    private void loginNotCompleted(final ConvAuthSession session) {
        String sessionId = session.getSessionId();
        sessionMap.remove(sessionId);
    }

    /**
     * Login complete. The user session is either retrieved if the login for the current session has already occurred
     * or a new user session is created with the appropriate values set
     */
    private void loginCompleted(final ConvAuthSession session) {

        String sessionId = session.getSessionId();

        // A cached copy takes precedence over rebuilding, so server lookups run only once per
        // Xerox session id.
        if (sessionMap.containsKey(sessionId)) {
            userSession.deepCopyFrom(sessionMap.get(sessionId));
        }
        else {
            mapConvAuthSessionToUserSession(session, authManager.getLocaleOverride(session.getDeviceId()));
            sessionMap.put(sessionId, userSession.deepCopy());
        }

        // Marking the session Verified sends later requests down the Verified branch, which only
        // restores state when the HTTP session has changed.
        session.setLoginState(ConvAuthSession.LoginState.Verified);
    }

    /**
     * Copy the details from the {@link ConvAuthSession} into the {@link UserSession}. The details include the device id,
     * username, full name, release-all and home button flags, and the personal and default shared accounts.
     */
    private void mapConvAuthSessionToUserSession(final ConvAuthSession session, final Locale locale) {
        final long deviceId = session.getDeviceId();
        final String username = session.getUserName();

        userSession.setDeviceId(deviceId);
        userSession.setUsername(username);
        Optional.ofNullable(extDeviceAPI.getBasicUserDetails(username)).ifPresent(userDetails -> userSession.setFullName(userDetails.getFullName()));
        userSession.setReleaseAllEnabled(extDeviceAPI.isReleaseAllEnabled(deviceId));
        // Must come after setDeviceId and setUsername, because it reads both values back from
        // userSession.
        calculateHomeButtonValue();
        extDeviceAPI.getPersonalAccount(username, locale, deviceId).ifPresent(userSession::setPersonalAccount);
        Optional.ofNullable(extDeviceAPI.getUserAccountSelectionOptions(username, deviceId)).ifPresent(options -> userSession.setDefaultSharedAccount(options.getDefaultSharedAccount()));
        extDeviceAPI.setUserLocale(deviceId, locale);
    }

    private void calculateHomeButtonValue() {
        final long deviceId = userSession.getDeviceId();
        final String username = userSession.getUsername();
        // Only the exact value "Y" forces the home button on. Otherwise the button is enabled only
        // when integrated scan actions exist for this user.
        boolean forceHomeScreen = "Y".equals(extDeviceAPI.getDeviceConfig(deviceId, "system.home-screen.mandatory"));
        boolean scanningEnabled = extDeviceAPI.hasIntegratedScanActions(deviceId, username, true);
        userSession.setHomeButtonEnabled(forceHomeScreen || scanningEnabled);
    }
}
