/*
 * Decides whether a request to a device URL has a login behind it, and fills the shared
 * UserSession from that device's conversational-auth session. handle finds the session from the
 * device id in the request. A Completed login is mapped into UserSession, a deep copy is cached in
 * sessionMap under the session id, and the state is set to Verified. Later Verified requests
 * restore from that cache only when UserSession has no username. Any other state evicts the cached
 * copy, and so does a LogoutCompletedEvent, which reaches this bean only after init has registered
 * it on the event bus.
 */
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

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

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
   * Holds one populated snapshot per conv-auth session id. It is read and written from request
   * handling and from the event bus, hence a concurrent map. Entries are added only in
   * loginCompleted and removed on a non-verified state or on logout.
   */
  private final ConcurrentMap<String, UserSession> sessionMap = new ConcurrentHashMap<>();

  @Autowired
  public XeroxSecurityProvider(ExtDeviceAPI extDeviceAPI, XeroxConvAuthManager authManager, UserSession userSession,
      @Xerox DeviceResources resources, EventBus eventBus) {
    this.extDeviceAPI = extDeviceAPI;
    this.authManager = authManager;
    this.userSession = userSession;
    this.resources = resources;
    this.eventBus = eventBus;
  }

  @PostConstruct
  public void init() {
    // Without registration, invalidateUserSession never receives logout events and stale snapshots
    // stay cached; destroy undoes this so the bus drops the bean.
    eventBus.register(this);
  }

  @PreDestroy
  public void destroy() {
    eventBus.unregister(this);
  }

  /**
   * Returns true whenever authManager holds a session for the device, including states that only
   * clear the cache. It returns false only when no session exists.
   */
  public boolean handle(HttpServletRequest request, HttpServletResponse response) {
    long deviceId = resources.extractDeviceId(request);
    return Optional.ofNullable(authManager.getSession(deviceId)).map(session -> {
      switch (session.getLoginState()) {
        case Verified: {
          // Verified means a snapshot was already built; a blank username shows the current
          // UserSession was not filled, so it is refilled from the cache, or rebuilt if the entry
          // was evicted.
          if (StringUtils.isBlank(userSession.getUsername())) {
            logger.debug("User session already created but HTTP session has changed. Restoring session");
            loginCompleted(session);
          }
          break;
        }

        case Completed: {
          logger.debug("Xerox authentication completed, populating PaperCut user session");
          loginCompleted(session);
          break;
        }

        // Only the cached snapshot is removed; the current UserSession fields are not cleared
        // here.
        default: {
          logger.debug("Current Xerox session not valid, clear PaperCut session");
          loginNotCompleted(session);
          break;
        }
      }
      return true;
    }).orElseGet(() -> {
      logger.warn("Request made for Xerox device URL '{}' when no session established", request.getRequestURI());
      return false;
    });
  }

  @Subscribe
  public void invalidateUserSession(LogoutCompletedEvent event) {
    // The session is resolved by device id when the event arrives; if the manager already holds
    // none, nothing is evicted.
    ConvAuthSession session = authManager.getSession(event.getDeviceId());
    if (session != null) {
      sessionMap.remove(session.getSessionId());
    }
  }

  private void loginNotCompleted(ConvAuthSession session) {
    String sessionId = session.getSessionId();
    sessionMap.remove(sessionId);
  }

  /**
   * On a cache hit the snapshot is copied into UserSession; on a miss UserSession is built and a
   * deep copy is stored, so later edits to the live session do not change the cache. Both paths
   * set Verified, so the next request takes the Verified branch.
   */
  private void loginCompleted(ConvAuthSession session) {
    String sessionId = session.getSessionId();
    if (sessionMap.containsKey(sessionId)) {
      userSession.deepCopyFrom(sessionMap.get(sessionId));
    } else {
      // The device's locale override feeds both the personal account lookup and setUserLocale.
      mapConvAuthSessionToUserSession(session, authManager.getLocaleOverride(session.getDeviceId()));
      sessionMap.put(sessionId, userSession.deepCopy());
    }
    session.setLoginState(ConvAuthSession.LoginState.Verified);
  }

  private void mapConvAuthSessionToUserSession(ConvAuthSession session, Locale locale) {
    long deviceId = session.getDeviceId();
    String username = session.getUserName();

    userSession.setDeviceId(deviceId);
    userSession.setUsername(username);

    // Full name is set only when user details are found; otherwise the existing value stays.
    Optional.ofNullable(extDeviceAPI.getBasicUserDetails(username)).ifPresent(
        userDetails -> userSession.setFullName(userDetails.getFullName()));

    userSession.setReleaseAllEnabled(extDeviceAPI.isReleaseAllEnabled(deviceId));

    // Must follow the two setters above, because it reads device id and username back from
    // userSession.
    calculateHomeButtonValue();

    extDeviceAPI.getPersonalAccount(username, locale, deviceId).ifPresent(userSession::setPersonalAccount);
    Optional.ofNullable(extDeviceAPI.getUserAccountSelectionOptions(username, deviceId)).ifPresent(
        options -> userSession.setDefaultSharedAccount(options.getDefaultSharedAccount()));
    extDeviceAPI.setUserLocale(deviceId, locale);
  }

  private void calculateHomeButtonValue() {
    long deviceId = userSession.getDeviceId();
    String username = userSession.getUsername();
    // Only the exact string "Y" forces the home screen; for example, "y" with no scan actions
    // leaves the button disabled.
    boolean forceHomeScreen = "Y".equals(extDeviceAPI.getDeviceConfig(deviceId, "system.home-screen.mandatory"));
    boolean scanningEnabled = extDeviceAPI.hasIntegratedScanActions(deviceId, username, true);
    userSession.setHomeButtonEnabled(forceHomeScreen || scanningEnabled);
  }
}
