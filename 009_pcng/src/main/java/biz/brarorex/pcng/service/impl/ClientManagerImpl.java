package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.ClientIdentity;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.Checksum;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of ClientManager
 */
public class ClientManagerImpl extends ServiceBase implements ClientManager {

  private static final Log logger = LogFactory.getLog(ClientManagerImpl.class);

  /**
   * Cleanup runs at most once every 20,000 ms, that is 20 seconds.
   */
  private static final long MILLIS_BETWEEN_CLEANUPS = 20000;

  // Source of randomness for authentication cookies
  private static final SecureRandom COOKIE_RANDOM = new SecureRandom();

  // Time at which we should do cleanup: 20 seconds
  private long _nextCleanupTime = System.currentTimeMillis() + MILLIS_BETWEEN_CLEANUPS;

  private ConfigManager _configManager;

  // Maintained in sync with _clientSessions
  private ClientIdentityStore<ClientSession> _clientSessionsFuzzy =
      new ClientIdentityStore<ClientSession>();

  // Client sessions indexed by identity (eg machine-name+ip+username).
  private Map<ClientIdentity, ClientSession> _clientSessions =
      new HashMap<ClientIdentity, ClientSession>();

  /**
   * This lock guards both _clientSessions and _clientSessionsFuzzy.
   */
  private final Object SESSION_MUTEX = new Object();

  /** Cleanup expired sessions */
  private void clearExpiredUserSessions() {

    // Find client sessions that haven't been active for the configured time period and remove them.
    int expiryMins = getConfigManager().getInteger("client.session-expiry-mins");
    // Expiry has a floor of two minutes. A configured value of 0, a negative value or 1 is treated
    // as 2.
    if (expiryMins < 2) {
      expiryMins = 2;
    }

    // The 1000L literal makes the multiplication long. For example, 30 minutes becomes 30 * 60 *
    // 1000 = 1,800,000 ms.
    long expiryDurationMillis = expiryMins * 60 * 1000L; // convert from mins to millis

    // Anything older than the expiry is deleted
    long expiryTime = System.currentTimeMillis() - expiryDurationMillis;

    logger.debug("Checking for expired user client sessions.");

    synchronized (SESSION_MUTEX) {

      // Matches are collected first and removed afterwards. Removing from the map while iterating
      // its values() view would throw ConcurrentModificationException.
      List<ClientSession> sessionsToDelete = new ArrayList<ClientSession>();

      // Iterate over sessions and find those that have expired
      for (ClientSession session : _clientSessions.values()) {
        // A session goes if it is already closed or its last activity is at or before the cutoff.
        // With 30 minutes and a current time of T, anything last active at T - 1,800,000 ms or
        // earlier is removed.
        if (session.isClosed() || session.getLastClientActivityTime() <= expiryTime) {
          sessionsToDelete.add(session);
        }
      }

      if (sessionsToDelete.size() > 0) {
        for (ClientSession session : sessionsToDelete) {
          if (logger.isDebugEnabled()) {
            logger.debug("Expiring: " + session);
          }
          // The session must be closed before the fuzzy index cleanup below, because that cleanup
          // removes entries by isClosed(). A session removed from the map without being closed
          // would stay in the fuzzy index.
          session.closeSession();
          _clientSessions.remove(session.getIdentity());
        }

        // Remove from fuzzy index
        _clientSessionsFuzzy.deleteMatchingMapEntries(new ClientIdentityStore.ValueMatcher<ClientSession>() {
          @Override
          public boolean matches(ClientSession session) {
            return session.isClosed();
          }
        }
        );

      }

    }
  }

  /** Expire user sessions (if required) */
  private void doSessionCleanupIfRequired() {
    // Java monitors are reentrant, so callers that already hold SESSION_MUTEX can call this.
    synchronized (SESSION_MUTEX) {
      if (System.currentTimeMillis() >= _nextCleanupTime) {
        try {
          clearExpiredUserSessions();
        } finally {
          // The next run is rescheduled in finally, so a failing cleanup is retried after 20
          // seconds rather than on every call.
          _nextCleanupTime = System.currentTimeMillis() + MILLIS_BETWEEN_CLEANUPS;
        }
      }
    }
  }

  // ClientPopup

  /**
   * Queue a message for the user (username) on the calling client (clientMachine / clientIP).
   *
   * @param toUser   the user name for which we are sending the message.
   * @param toClientMachineName fully qualified name of the machine used by the client. Can be null.
   * @param toClientIP IP address of the client session to whom the message will be send. Can be null.
   * @param message  message to deliver
   */
  public void sendClientMessage(String toUser, String toClientMachineName, String toClientIP, String message) {

    List<ClientSession> sessions = null;
    
    // The username is trimmed and lower-cased before matching, and a null username becomes "".
    toUser = StringUtils.trimToEmpty(toUser).toLowerCase();

    // When no machine and no IP are given, every session for the user gets the message. Otherwise
    // only the single best match gets it.
    if (StringUtils.isBlank(toClientMachineName) && StringUtils.isBlank(toClientIP)) {
      // Send to ALL sessions that match the username
      synchronized (SESSION_MUTEX) {
        sessions = _clientSessionsFuzzy.getMatchingUserNameOnly(toUser);
      }

      for (ClientSession session : sessions) {
        if (logger.isDebugEnabled()) {
          logger.debug("Sending message: " + message + " to " + session.getIdentity());
        }
        session.addMessage(message);
      }

    } else {

      // Send to identity that best matches the username, client IP
      ClientIdentity id = new ClientIdentity(toUser, toClientMachineName, toClientIP);

      ClientSession session = getBestMatchingSession(id);

      if (session == null) {
        if (logger.isDebugEnabled()) {
          logger.debug("Cannot find a session to send message to. User: " + toUser + " Client ID: " + id);
        }

      } else {
        if (logger.isDebugEnabled()) {
          logger.debug("Sending message: " + message + " to " + session.getIdentity());
        }
        session.addMessage(message);
      }
    }
  }

  /**
   * Queue a message for the user (username) on the calling client (clientMachine / clientIP).
   *
   * @param clientSession
   *            the client session to whom the message will be delivered
   * @param message
   *            message to deliver
   */
  public void sendClientMessage(ClientSession clientSession, String message) {
    if (logger.isDebugEnabled()) {
      logger.debug("Sending message: " + message + " to " + clientSession.getIdentity());
    }
    clientSession.addMessage(message);
  }

  /**
   * Gets the client session for the specified identity, or creates
   * a new session if the identity is not known.
   *
   * @param id the client identity
   * @return the client session for the identity.
   */
  public ClientSession getClientSession(ClientIdentity id) {

    synchronized (SESSION_MUTEX) {

      // Lookup is by exact identity equality. Any difference in the identity creates a separate
      // session.
      ClientSession session = _clientSessions.get(id);

      if (session == null) {
        if (logger.isDebugEnabled()) {
          logger.debug("Creating new client session for: " + id + ". Total sessions: " + (_clientSessions.size() + 1));
        }
        int balanceRefreshMins = getConfigManager().getInteger("client.config.balance-refresh-mins");
        session = new ClientSession(id, balanceRefreshMins);
        // Every new session is added to both the map and the fuzzy store under the same lock,
        // which keeps the two in sync.
        _clientSessions.put(id, session);
        _clientSessionsFuzzy.add(id, session);
      } else {
        session.updateLastActivityTime();
      }

      // An existing session has its activity time refreshed before cleanup runs, so this call does
      // not age out the session it is returning.
      doSessionCleanupIfRequired();
      return session;
    }
  }

  /** Get the current number of client sessions */
  public int getClientSessionCount() {
    synchronized (SESSION_MUTEX) {
      doSessionCleanupIfRequired();

      return _clientSessions.size();
    }
  }

  /**
   * Get other client session for the specified print popup user name and client machine name/IP
   *
   * @param printPopupIdentity
   *            the specified client ID
   * @param associatedUser
   *           Associated user name
   * @return client session for the client IP and machine name or null if not found
   */
  public ClientSession getClientSessionForPrintPopup(ClientIdentity printPopupIdentity, String associatedUser) {

    if (logger.isDebugEnabled()) {
      logger.debug("Attempting to locate session for print popup matching, ID: " + printPopupIdentity + " Assoc User: " + associatedUser);
    }

    doSessionCleanupIfRequired();

    // Matching flags are read from configuration on each call, so configuration changes apply to
    // the next lookup.
    boolean allowMatchOnTruncMachine = isMatchNetbiosMachine();
    boolean allowMatchOnMachine = isMatchMachine();

    // Look for an exact match for print popup client identity
    List<ClientSession> sessions = _clientSessionsFuzzy.get(printPopupIdentity, false, false, allowMatchOnMachine, allowMatchOnTruncMachine);

    // Only a unique match counts as exact. Zero or several matches fall through to the broader
    // searches.
    if (sessions != null && sessions.size() == 1) {
      if (logger.isDebugEnabled()) {
        logger.debug("Found perfect session for print popup: " + printPopupIdentity + ", found: " + sessions.get(0));
      }
      return sessions.get(0);
    }

    // Find ALL sessions matching IP address or truncated machine name
    sessions = _clientSessionsFuzzy.get(printPopupIdentity, true, false, allowMatchOnMachine, allowMatchOnTruncMachine);
    // Candidates are ordered by closeness, and the first authenticated as the associated user
    // wins. The user name comparison ignores case.
    if (sessions != null) {
       // Sort sessions
      sortSessionsByClosest(sessions, printPopupIdentity);

      for (ClientSession clientSession : sessions) {
        if (clientSession.isAuthenticated() && StringUtils.equalsIgnoreCase(clientSession.getAuthenticatedUser(), associatedUser)) {
          if (logger.isDebugEnabled()) {
            logger.debug("Found session matching IP and authenticated name: " + printPopupIdentity + ", found: " + clientSession);
          }
          return clientSession;
        }
      }
    }

    // We were unable to match the print popup session to the session making the request.
    // Use the best matching session based on the configured matching rules
    ClientSession bestSession = getBestMatchingSession(printPopupIdentity);

    // This may be null when the configured matching rules find nothing.
    return bestSession;
  }

  /**
   * Clear authentication from the specified client session - and all other sessions related to this client.
   */
  public void clearAuthenticationFromClient(ClientSession source) {

    // The sessions stay in the store; only their authentication is cleared.
    List<ClientSession> sessions = _clientSessionsFuzzy.get(source.getIdentity(), true, false,
        isMatchMachine(), isMatchNetbiosMachine());

    if (sessions == null || sessions.size() == 0) {
      return;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Clearing authentication all sessions (" + sessions.size() + ") associated with client: " + source.getIdentity());
    }

    for (ClientSession s : sessions) {
      // Clear authentication. The session will remain
      s.clearAuthentication(false);
    }
  }

  /**
   * Get a session that we can best use for authentication.
   * <p>
   * Closest matches will be on clientIP, clientMachine, then on username.
   *
   * @param authIdentity
   *          the client identity asking for authentication.
   * @return a client session to handle authentication.
   */
  public ClientSession getClientSessionForAuthentication(ClientIdentity authIdentity) {
    if (logger.isDebugEnabled()) {
      logger.debug("Find session for authentication for: " + authIdentity + ", sessions: " + _clientSessions.size()
          + ". MatchOnMachine: " + isMatchMachine() + ", MatchOnNetbiosMachine: " + isMatchNetbiosMachine());
    }

    List<ClientSession> sessions = _clientSessionsFuzzy.get(authIdentity, true, false,
        isMatchMachine(), isMatchNetbiosMachine());

    if (sessions == null || sessions.size() == 0) {
      return null;
    }

    // A single match is returned without checking its username.
    if (sessions.size() == 1) {
      if (logger.isDebugEnabled()) {
        logger.debug("Found single matching session for authentication. Client: " + authIdentity);
      }
      return sessions.get(0);
    }

    sortSessionsByClosest(sessions, authIdentity);

    if (logger.isDebugEnabled()) {
      logger.debug("More than one session matched for auth: " + authIdentity + ".  Find best match from: " + sessions);
    }

    for (ClientSession session : sessions) {
      // The username is compared exactly, with case, against the requesting identity.
      if (StringUtils.equals(session.getIdentity().getUserName(), authIdentity.getUserName())) {
        if (logger.isDebugEnabled()) {
          logger.debug("Found a session for authentication with username match.");
        }
        return session;
      }
    }

    // With no username match, the closest session by IP, then machine, then most recent activity
    // is used.
    return sessions.get(0);
  }

  private boolean isMatchNetbiosMachine() {
    return getConfigManager().getBoolean("client.allow-match-on-truncated-netbios-machine");
  }

  private boolean isMatchMachine() {
    return getConfigManager().getBoolean("client.allow-match-on-machine");
  }

  /**
   * Sort client sessions for those most closely related to the specified client ID.
   * <p>
   * The sort order will be:
   * <ol>
   * <li>Clients with same IP address as the target client.</li>
   * <li>Clients with the same machine name as the target client</li>
   * <li>Clients with the same user name as the target client</li>
   * <li>Clients with the most recent activity time</li>
   * </ol>
   *
   * @param sessions the sessions to sort (sorted in place)
   * @param target the client identity to compare against
   */
  void sortSessionsByClosest(List<ClientSession> sessions, final ClientIdentity target) {

    // Lists with fewer than two elements are already in order.
    if (sessions.size() < 2) {
      return;
    }

    Collections.sort(sessions, new Comparator<ClientSession>() {
      public int compare(ClientSession s1, ClientSession s2) {
        if (s1 == s2) {
          return 0;
        }
        // Null entries sort after all non-null sessions.
        if (s1 == null) {
          return 1;
        }
        if (s2 == null) {
          return -1;
        }

        // Only the first IP returned by the target's collection is compared, so a target with
        // several IPs ranks candidates by that one alone.
        if (target.getIpAddresses().size() > 0) {
          // IP Address is especially useful to match client popup session to client
          String ipTarget = target.getIpAddresses().iterator().next();
          if (s1.getIdentity().getIpAddresses().contains(ipTarget) && !s2.getIdentity().getIpAddresses().contains(ipTarget)) {
            return -1;
          }
          if (s2.getIdentity().getIpAddresses().contains(ipTarget) && !s1.getIdentity().getIpAddresses().contains(ipTarget)) {
            return 1;
          }
        }

        if (StringUtils.isNotBlank(target.getMachineName())) {
          String machineTarget = target.getMachineName();

          // Sort by whether s1 or s2 is also matching on the machine name
          if (machineTarget.equals(s1.getIdentity().getMachineName()) && !machineTarget.equals(s2.getIdentity().getMachineName())) {
            return -1;
          }
          if (machineTarget.equals(s2.getIdentity().getMachineName()) && !machineTarget.equals(s1.getIdentity().getMachineName())) {
            return 1;
          }
        }

        if (StringUtils.isNotBlank(target.getUserName())) {
          String usernameTarget = target.getUserName();

          // Sort by whether s1 or s2 is also matching on username
          if (usernameTarget.equals(s1.getIdentity().getUserName()) && !usernameTarget.equals(s2.getIdentity().getUserName())) {
            return -1;
          }
          if (usernameTarget.equals(s2.getIdentity().getUserName()) && !usernameTarget.equals(s1.getIdentity().getUserName())) {
            return 1;
          }
        }

        // Sort by time
        long time1 = s1.getLastClientActivityTime();
        long time2 = s2.getLastClientActivityTime();
        // More recent activity sorts first.
        if (time1 > time2) {
          return -1;
        }
        if (time1 < time2) {
          return 1;
        }

        // Sessions equal on IP, machine, username and activity time keep their relative order,
        // because Collections.sort is stable.
        return 0;
      }
    });
  }

  /**
   * Get the client session that we can use to communicate to
   * the client with the specified identity.
   *
   * @param identity the client identity to match
   * @return client session, or null if none matches
   */
  private ClientSession getBestMatchingSession(ClientIdentity identity) {

    ConfigManager cm = getConfigManager();
    boolean allowMatchOnUserOnly = cm.getBoolean("client.allow-match-on-user-only");
    boolean allowMatchOnMachineOrIpOnly = cm.getBoolean("client.allow-match-on-machine-or-ip-only");
    boolean allowMatchOnMachine = isMatchMachine();
    boolean allowMatchOnTruncMachine = isMatchNetbiosMachine();

    if (logger.isDebugEnabled()) {
      logger.debug("Find best session for: " + identity + ", total sessions: " + _clientSessions.size());
      logger.debug("Matching rules: MatchOnUserOnly: " + allowMatchOnUserOnly
          + " MatchOnIPMachineOnly: " + allowMatchOnMachineOrIpOnly
          + " MatchOnMachine: " + allowMatchOnMachine
          + " MatchOnNetbiosMachine: " + allowMatchOnTruncMachine);
    }

    // This first pass enables neither IP/machine-only nor user-only matching. Each later pass
    // turns on one of them, and the last pass turns on whatever the configuration allows.
    List<ClientSession> sessions = _clientSessionsFuzzy.get(identity, false, false, allowMatchOnMachine, allowMatchOnTruncMachine);

    // Perfect (exact) match
    if (sessions != null && sessions.size() == 1) {
      if (logger.isDebugEnabled()) {
        logger.debug("Found perfect session: " + identity + ", found: " + sessions.get(0));
      }
      return sessions.get(0);
    }

    // Find ONE session matching IP address
    if (allowMatchOnMachineOrIpOnly) {
      // Only a unique match is accepted here. Several matches fall through to the sorted search
      // below.
      sessions = _clientSessionsFuzzy.get(identity, true, false, allowMatchOnMachine, allowMatchOnTruncMachine);
      if (sessions != null && sessions.size() == 1) {
        if (logger.isDebugEnabled()) {
          logger.debug("Found single session matching our IP: " + identity + ", found: " + sessions.get(0));
        }
        return sessions.get(0);
      }
    }

    // Find ONE session matching username
    if (allowMatchOnUserOnly) {
      sessions = _clientSessionsFuzzy.get(identity, false, true, allowMatchOnMachine, allowMatchOnTruncMachine);
      if (sessions != null && sessions.size() == 1) {
        if (logger.isDebugEnabled()) {
          logger.debug("Found single session matching our username: " + identity + ", found: " + sessions.get(0));
        }
        return sessions.get(0);
      }
    }

    // Find ALL sessions matching whatever criteria is possible. The closest, then most recently active, is preferred.
    sessions = _clientSessionsFuzzy.get(identity, allowMatchOnMachineOrIpOnly, allowMatchOnUserOnly, allowMatchOnMachine, allowMatchOnTruncMachine);

    // No session satisfies any enabled rule.
    if (sessions == null || sessions.size() == 0) {
      return null;
    }

    sortSessionsByClosest(sessions, identity);

    if (logger.isDebugEnabled()) {
      logger.debug("Found " + sessions.size() + " sessions. Using most recent/closest session : "
          + sessions.get(0).getIdentity() + " - Matching sessions: " + sessions);
    }

    // After sorting, element 0 is the closest match, ties broken by most recent activity.
    return sessions.get(0); // closest / most recently accessed
  }

  /**
   * Signal balance change to all user client sessions.
   */
  public void signalBalanceChange(String asUserName, String clientMachineOrIP) {
    int totalClients;

    synchronized (SESSION_MUTEX) {
      // The lock is held only to read the count. The lookups that follow run outside it.
      totalClients = _clientSessions.size();
      if (totalClients == 0) {
        return;
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Signalling balance change to: " + asUserName + " client: " + clientMachineOrIP
          + ", Total sessions: " + totalClients);
    }

    ClientSession printPopupSession = null;

    // Optionally, directly signal a balance change to a print popup session
    if (StringUtils.isNotBlank(clientMachineOrIP)) {
      // The machine name or IP is passed as a single value to this constructor.
      ClientIdentity identity = new ClientIdentity(asUserName, clientMachineOrIP);
      printPopupSession = getClientSessionForPrintPopup(identity, asUserName);

      if (printPopupSession != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("Signalling balance change to client print session: " + printPopupSession.toString());
        }
        printPopupSession.signalBalanceChange();
      }
    }

    // Always find all sessions matching the username and attempt to inform the balance change
    List<ClientSession> sessions = _clientSessionsFuzzy.getMatchingUserNameOnly(asUserName);
    if (sessions != null && sessions.size() > 0) {
      for (ClientSession session : sessions) {
        // The print popup session was already signalled above, so it is skipped to avoid
        // signalling it twice.
        if (session != printPopupSession) {
          session.signalBalanceChange();
        }
      }
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("Searching all sessions for user: " + asUserName);
      }

      // Fall back to checking the authenticated user of every session
      synchronized (SESSION_MUTEX) {
        // This fallback matches on the authenticated user, ignoring case. Sessions with no
        // authenticated user are skipped.
        for (ClientSession session : _clientSessions.values()) {
          if (session.getAuthenticatedUser() != null
              && session.getAuthenticatedUser().equalsIgnoreCase(asUserName)
              && session != printPopupSession) {
            session.signalBalanceChange();
          }
        }
      }
    }
  }

  /**
   * Requests authentication from the client with the specified user name.  If
   * a client session exists (from the application server) authentication is requested
   * with the client. If the client authentication cannot be requested, false is returned
   * indicating that we cannot match the authentication with the print release client
   *
   * @param clientIdentity the client session from which we received authentication
   * @return true if the client authentication request was made, false otherwise
   */
  public boolean requestClientAuthentication(ClientIdentity clientIdentity) {

    ClientSession session = getClientSessionForAuthentication(clientIdentity);

    if (session == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Unable to locate session to signal for client for authentication: " + clientIdentity);
      }
      return false;
    } else {
      // Authentication is requested only from a session that is not yet authenticated. An already
      // authenticated match still returns true.
      if (!session.isAuthenticated()) {
        if (logger.isDebugEnabled()) {
          logger.debug("Requesting authentication for client: " + clientIdentity);
        }
        session.signalAuthenticationRequested();
      }

      // A matching session was found, so report success even if it was already authenticated
      return true;
    }
  }

  /**
   * Generates an authentication token for the specified user and protected with a MD5 checksum.
   * @param normalizedUsername the user name for which we are creating the token for.
   */
  public ClientAuthCookie generateAuthCookie(String normalizedUsername) {

    if (logger.isDebugEnabled()) {
      logger.debug("Generating authentication cookie for user: " + normalizedUsername);
    }

    // The cookie format is the username, a colon, then 50 ASCII letters and digits drawn from
    // SecureRandom.
    String cookie = normalizedUsername + ":" + RandomStringUtils.random(50, 0, 0, true, true, null, COOKIE_RANDOM);
    String hashedCookie = calculateAuthCookieHash(cookie);

    return new ClientAuthCookie(cookie, hashedCookie);

  }

  /**
   * Calculate the hashed value for the given cookie, salting it first.
   */
  public String calculateAuthCookieHash(String cookie) {

    // The hash is the fixed prefix "HASH:" plus the MD5 of a constant salt followed by the cookie.
    // The same cookie always yields the same value, so a presented cookie can be checked by
    // recomputing its hash.
    String hashedCookie = "HASH:" + Checksum.getMD5Sum("AUTH_COOKIE_SALT_PLACEHOLDER" + cookie);
    return hashedCookie;
  }

  /**
   * @return the configManager
   */
  public ConfigManager getConfigManager() {
    return _configManager;
  }

  /**
   * @param configManager
   *          the configManager to set
   */
  public void setConfigManager(ConfigManager configManager) {
    this._configManager = configManager;
  }

}
