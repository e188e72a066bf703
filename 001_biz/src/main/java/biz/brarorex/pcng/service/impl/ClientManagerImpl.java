/*
 * Tracks client sessions keyed by client identity and routes messages, balance-change signals and
 * authentication requests to the session that best matches a user, machine and IP. Each session
 * lives in two structures: a Caffeine cache for exact identity lookups, and a ClientIdentityStore
 * for fuzzy lookups by partial identity. getClientSession creates a session on first lookup and
 * registers it in both structures. A single daemon thread, started on first lookup, calls the
 * expiry pass every 20 seconds, and some public methods also run it inline. A StampedLock makes
 * the expiry pass's write-locked rescan exclusive with the exact lookups, which share its read
 * side.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.common.ClientAuthResponse;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ClientIdentity;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Checksum;
import biz.brarorex.pcng.util.PCRandomStringUtil;
import biz.brarorex.pcng.util.RandomTime;
import biz.brarorex.pcng.util.concurrent.Runnables;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.WebSsoLoginMode;
import biz.brarorex.pcng.web.WebSsoMethod;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.Uninterruptibles;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.StampedLock;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientManagerImpl implements ClientManager {

    private static final Logger logger = LoggerFactory.getLogger(ClientManagerImpl.class);

    /**
     * Used both as the fixed delay of the scheduled cleanup task and as the minimum gap between
     * real expiry scans.
     */
    private static final long MILLIS_BETWEEN_CLEANUPS = 20 * 1000L;

    /**
     * Starts 20 seconds after construction, so the scheduled task's first run, which has zero
     * initial delay, returns without scanning.
     */
    private final AtomicLong nextCleanupTime = new AtomicLong(System.currentTimeMillis() + MILLIS_BETWEEN_CLEANUPS);

    // TODO: can we make all this atomic and remove the single lock. We would want to minimise the scope of the lock as
    // well.
    private final StampedLock lock = new StampedLock(); // Guards access to the client session maps.

    /**
     * Fuzzy index over the same sessions as the cache: entries are added in createClientSession
     * and dropped only by deleteMatchingMapEntries once a session is closed.
     */
    private final ClientIdentityStore<ClientSession> clientSessionsFuzzy = new ClientIdentityStore<>();
    /**
     * Built with only an initial capacity and no size or time eviction, so entries leave only
     * through the invalidate calls in this class.
     */
    private final Cache<ClientIdentity, ClientSession> clientSessions = Caffeine.newBuilder().initialCapacity(100)
            .build();

    /**
     * Daemon thread, so the pending cleanup task does not keep the JVM alive at shutdown.
     */
    private final ScheduledExecutorService sessionCleanupExecutor = Executors
            .newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true)
                    .setNameFormat("client-session-cleanup-%d").build());
    /**
     * Flips once to true so the periodic task is scheduled a single time however many threads call
     * in.
     */
    private final AtomicBoolean sessionCleanupActivated = new AtomicBoolean();

    /**
     * Injected through setConfigManager and needed by almost every method; every threshold is read
     * on each call, so configuration changes apply to the next lookup.
     */
    private ConfigManager configManager;

    private ApplicationLogManager applicationLogManager;

    /*
     * Removes expired or closed user sessions. The check is skipped until the next cleanup time has been reached, so
     * calling this often is cheap. It runs periodically on the cleanup executor and can also be triggered directly.
     */
    private void clearExpiredUserSessions() {
        List<ClientSession> sessionsToDelete;
        // The first scan only takes the read lock, so lookups are not blocked when nothing is due
        // to expire.
        Lock lock = this.lock.asReadLock();
        lock.lock();
        try {
            if (System.currentTimeMillis() >= this.nextCleanupTime.get()) {
                sessionsToDelete = findExpiredUserSessions();
            } else {
                // Don't cleanup if not required
                return;
            }
        } finally {
            lock.unlock();
        }
        // nextCleanupTime is advanced only inside the write-locked pass, so while the first scan
        // finds nothing, each later call scans again rather than waiting another 20 seconds.
        if (!sessionsToDelete.isEmpty()) {
            logger.debug("Found {} expired sessions", sessionsToDelete.size());
            lock = this.lock.asWriteLock();
            lock.lock();
            try {
                // Scan again under the write lock, so a session looked up since the first scan is kept.
                sessionsToDelete = findExpiredUserSessions();
                sessionsToDelete.forEach(session -> {
                    logger.debug("Expiring: {}", session);
                    // Closing before invalidating matters: the fuzzy store is purged by the
                    // isClosed predicate below, so an unclosed session would stay in that index
                    // after leaving the cache.
                    session.closeSession();
                    this.clientSessions.invalidate(session.getIdentity());
                });
                // Runs Caffeine's pending maintenance now so the map size seen by
                // getClientSessionCount reflects the removals at once.
                this.clientSessions.cleanUp();
                // Also removes any session closed elsewhere, not only the ones expired in this
                // pass.
                this.clientSessionsFuzzy.deleteMatchingMapEntries(ClientSession::isClosed);
                this.nextCleanupTime.set(System.currentTimeMillis() + MILLIS_BETWEEN_CLEANUPS);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Sessions count as expired when closed or idle for at least the configured minutes, floored
     * at 2. For example, a setting of 30 gives 1,800,000 ms, so a session last active exactly
     * 1,800,000 ms ago is included because the test is <=; a setting of 0 or 1 becomes 120,000 ms.
     */
    private List<ClientSession> findExpiredUserSessions() {
        int expiryMins = this.configManager.getInteger("client.session-expiry-mins");
        if (expiryMins < 2) {
            expiryMins = 2;
        }
        logger.debug("Checking for expired ({}mins) user client sessions...", expiryMins);
        long expiryDurationMillis = expiryMins * 60 * 1000L;
        long expiryTime = System.currentTimeMillis() - expiryDurationMillis;
        return this.clientSessions.asMap().values().stream()
                .filter(s -> s.isClosed() || s.getLastClientActivityTime() <= expiryTime).collect(Collectors.toList());
    }

    private void scheduleSessionCleanupIfRequired() {
        // compareAndSet lets exactly one caller schedule the task; all later callers see true and
        // skip.
        if (this.sessionCleanupActivated.compareAndSet(false, true)) {
            logger.debug("Scheduling periodic client session cleanup every {}ms...", MILLIS_BETWEEN_CLEANUPS);
            // The zero initial delay is harmless because clearExpiredUserSessions itself waits
            // until nextCleanupTime is reached.
            this.sessionCleanupExecutor.scheduleWithFixedDelay(this::clearExpiredUserSessions, 0L,
                    MILLIS_BETWEEN_CLEANUPS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Ensures the periodic task exists and also runs the gated expiry pass on the calling thread,
     * so callers see expired sessions removed when a scan is due.
     */
    private void doSessionCleanupIfRequired() {
        scheduleSessionCleanupIfRequired();
        clearExpiredUserSessions();
    }

    @Override
    public synchronized void cleanUpClientSessionByIdentity(ClientIdentity toRemove) {
        try {
            ClientSession sessionToRemove = getClientSession(toRemove);
            logger.debug("Cleaning up session by request for user: {}", toRemove.getUserName());
            sessionToRemove.closeSession();
            this.clientSessions.invalidate(sessionToRemove.getIdentity());
            this.clientSessions.cleanUp();
            this.clientSessionsFuzzy.deleteMatchingMapEntries(ClientSession::isClosed);
        } catch (RuntimeException e) {
            // Any runtime failure, including from a missing user name on the identity, reaches the
            // caller as ApplicationException.
            throw new ApplicationException(e);
        }
    }

    @Override
    public void sendClientMessage(String toUserName, @Nullable String clientMachine, @Nullable String clientIP,
            String message) {
        // Lowercased and null-safe: a null name becomes the empty string before matching.
        toUserName = StringUtils.trimToEmpty(toUserName).toLowerCase();
        // With neither machine nor IP given, every session the fuzzy store matches on user name
        // alone gets the message; otherwise only the single best match does, and the message is
        // dropped with a debug log when none matches.
        if (StringUtils.isBlank(clientMachine) && StringUtils.isBlank(clientIP)) {
            Collection<ClientSession> sessions = this.clientSessionsFuzzy.getMatchingUserNameOnly(toUserName);
            for (ClientSession session : sessions) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Sending message: {} to {}", message, session.getIdentity());
                }
                session.addMessage(message);
            }
        } else {
            ClientIdentity id = ClientIdentity.create(toUserName, clientMachine, clientIP);
            ClientSession session = getBestMatchingSession(id);
            if (session == null) {
                logger.debug("Cannot find a session to send message to. User: {} Client ID: {}", toUserName, id);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Sending message: {} to {}", message, session.getIdentity());
                }
                session.addMessage(message);
            }
        }
    }

    @Override
    public void sendClientMessage(ClientSession clientSession, String message) {
        if (logger.isDebugEnabled()) {
            logger.debug("Sending message: {} to {}", message, clientSession.getIdentity());
        }
        clientSession.addMessage(message);
    }

    @Override
    public ClientSession getClientSession(ClientIdentity clientIdentity) {
        ClientSession session;
        Lock lock = this.lock.asReadLock();
        lock.lock();
        try {
            session = Objects
                    .requireNonNull(this.clientSessions.get(clientIdentity, this::createClientSession));
            // Refreshing activity under the read lock means the cleanup's write-locked rescan
            // either runs before this or sees the new time and keeps the session.
            session.updateLastActivityTime();
        } finally {
            lock.unlock();
        }

        // Scheduling happens after the lock is released.
        scheduleSessionCleanupIfRequired();
        return session;
    }

    /**
     * Runs as the cache's mapping function, at most once per absent key, while getClientSession
     * holds the read lock.
     */
    private ClientSession createClientSession(ClientIdentity identity) {
        int balanceRefreshMins = this.configManager
                .getInteger("client.config.balance-refresh-mins");
        if (logger.isDebugEnabled()) {
            logger.debug("Creating new client session for: {}. Total sessions: {}", identity,
                    (this.clientSessions.asMap().size() + 1));
        }
        // Each session gets its own balance-refresh period from the configured minutes with a
        // jitter factor of 0.2 passed to RandomTime.
        Duration refreshTime = RandomTime.durationWithJitter(Duration.ofMinutes(balanceRefreshMins), 0.2);
        ClientSession clientSession = new ClientSession(identity, refreshTime);
        // Registers in the fuzzy index so the partial-identity lookups can find the session the
        // cache is about to store.
        this.clientSessionsFuzzy.add(identity, clientSession);
        return clientSession;
    }

    @Override
    public int getClientSessionCount() {
        doSessionCleanupIfRequired();
        Lock lock = this.lock.asReadLock();
        lock.lock();
        try {
            return this.clientSessions.asMap().size();
        } finally {
            lock.unlock();
        }
    }

    @Nullable
    @Override
    public ClientSession getClientSessionForPrintPopup(ClientIdentity identity, String associatedUser,
            boolean isSpooledJob) {
        logger.debug("Attempting to locate session for print popup matching, ID: {} Assoc User: {} Spooled Job: {}",
                identity, associatedUser, isSpooledJob);
        doSessionCleanupIfRequired();
        List<ClientSession> sessions;
        final boolean allowMatchOnTruncMachine = isMatchNetbiosMachine();
        final boolean allowMatchOnMachine = isMatchMachine();

        // A spooled job's lookup uses the real user name with machine WEB_CLIENT and an empty IP,
        // and forces the third flag true and the fourth false regardless of configuration.
        if (isSpooledJob) {
            // Match on a temporary identity for spooled job as we do not get a machine name which may be required for
            // doing NETBIOS style machine name match
            ClientIdentity tempIdentity = ClientIdentity.create(identity.getUserName(), "WEB_CLIENT", "");
            sessions = this.clientSessionsFuzzy.get(tempIdentity, false, false, true, false);
        } else {
            // Use standard match
            sessions = this.clientSessionsFuzzy.get(identity, false, false, allowMatchOnMachine,
                    allowMatchOnTruncMachine);
        }
        // Two or more matches are ambiguous, so the method falls through to the authenticated-user
        // check.
        if (sessions != null && sessions.size() == 1) {
            logger.debug("Found perfect session for print popup: {}, found: {}", identity, sessions.getFirst());
            return sessions.getFirst();
        }

        // Only non-spooled jobs repeat the lookup with the first flag true; spooled jobs reuse the
        // list from the first lookup.
        if (!isSpooledJob) {
            sessions = this.clientSessionsFuzzy.get(identity, true, false, allowMatchOnMachine,
                    allowMatchOnTruncMachine);
        }
        if (sessions != null) {
            // Candidates are ordered against the original identity, even for spooled jobs, so the
            // earliest authenticated match by IP, machine, user and recency wins.
            sessions = sortSessionsByClosest(sessions, identity);
            for (ClientSession clientSession : sessions) {
                if (clientSession.isAuthenticated() && StringUtils
                        .equalsIgnoreCase(clientSession.getAuthenticatedUser(), associatedUser)) {
                    logger.debug("Found session matching IP and authenticated name: {}, found: {}", identity,
                            clientSession);
                    return clientSession;
                }
            }
        }

        if (isSpooledJob) {
            // ignore this - will be user only
            return null;
        } else {
            return getBestMatchingSession(identity);
        }
    }

    @Override
    public void clearAuthenticationFromClient(ClientSession session) {
        List<ClientSession> sessions = this.clientSessionsFuzzy.get(session.getIdentity(), true, false, isMatchMachine(),
                isMatchNetbiosMachine());
        if (sessions == null || sessions.isEmpty()) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Clearing authentication all sessions ({}) associated with client: {}", sessions.size(),
                    session.getIdentity());
        }
        for (ClientSession s : sessions) {
            s.clearAuthentication(false);
        }
    }

    @Override
    public ClientSession getClientSessionForAuthentication(ClientIdentity identity) {
        if (logger.isDebugEnabled()) {
            logger.debug(
                    "Find session for authentication for: {}, sessions: {}. MatchOnMachine: {}, MatchOnNetbiosMachine: {}",
                    identity, this.clientSessions.asMap().size(), isMatchMachine(), isMatchNetbiosMachine());
        }

        List<ClientSession> sessions = this.clientSessionsFuzzy.get(identity, true, false, isMatchMachine(),
                isMatchNetbiosMachine());

        if (sessions != null && !sessions.isEmpty()) {
            // Return the session if we only have one
            if (sessions.size() == 1) {
                logger.debug("Found single matching session for authentication. Client: {}", identity);
                return sessions.getFirst();
            }

            // Try to get the session by username
            sessions = sortSessionsByClosest(sessions, identity);
            logger.debug("More than one session matched for auth: {}.  Find best match from: {}", identity, sessions);
            for (ClientSession session : sessions) {
                if (StringUtils.equals(session.getIdentity().getUserName(), identity.getUserName())) {
                    logger.debug("Found a session for authentication with username match.");
                    return session;
                }
            }

            // If we didn't find it by username, return the closest one
            return sessions.getFirst();
        }
        return null;
    }

    /**
     * Both flags are read from configuration on each call rather than cached.
     */
    private boolean isMatchNetbiosMachine() {
        return this.configManager.getBoolean("client.allow-match-on-truncated-netbios-machine");
    }

    private boolean isMatchMachine() {
        return this.configManager.getBoolean("client.allow-match-on-machine");
    }

    public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
        this.applicationLogManager = applicationLogManager;
    }

    /**
     * This data structure hold immutable state captured at point in time for a Client Session.
     */
    private static class SortableClientSession {
        /**
         * Authentication and activity time are copied at construction; the identity is still read
         * live from the wrapped session.
         */
        private final boolean _isAuthenticated;
        private final long _lastClientActivityTime;
        private final ClientSession _session;

        SortableClientSession(ClientSession s) {
            _session = s;
            _isAuthenticated = s.isAuthenticated();
            _lastClientActivityTime = s.getLastClientActivityTime();
        }

        public boolean isAuthenticated() {
            return _isAuthenticated;
        }

        public long getLastClientActivityTime() {
            return _lastClientActivityTime;
        }

        public ClientIdentity getIdentity() {
            return _session.getIdentity();
        }

        @Override
        public String toString() {
            return "[isAuthenticated=" + _isAuthenticated + ", lastClientActivityTime=" + _lastClientActivityTime
                    + ", session=" + _session + "]";
        }
    }

    /**
     * Returns a new list ordered best first: sessions holding the target's first IP, then those
     * with its exact machine name, then those with its exact user name, preferring authenticated
     * ones among same-user pairs, then most recent activity. A list of fewer than two sessions is
     * returned as the same instance.
     */
    List<ClientSession> sortSessionsByClosest(List<ClientSession> sessions, final ClientIdentity target) {

        if (sessions.size() < 2) {
            return sessions;
        }

        // Convert to sortable objects.
        // The sort works on a point-in-time snapshot of each session so the comparator sees consistent values
        // while sorting.

        List<SortableClientSession> ss = sessions.stream().map(SortableClientSession::new)
                .sorted((s1, s2) -> {
                    if (s1 == s2) {
                        return 0;
                    }
                    if (s1 == null) {
                        return 1;
                    }
                    if (s2 == null) {
                        return -1;
                    }

                    // If the IP is entered, prefer clients with that IP address first
                    if (!target.getIpAddresses().isEmpty()) {
                        // Only the first address from the target's IP collection, in that
                        // collection's iteration order, is compared.
                        String ipTarget = target.getIpAddresses().iterator().next();
                        if (s1.getIdentity().getIpAddresses().contains(ipTarget) && !s2.getIdentity().getIpAddresses()
                                .contains(ipTarget)) {
                            return -1;
                        }
                        if (s2.getIdentity().getIpAddresses().contains(ipTarget) && !s1.getIdentity().getIpAddresses()
                                .contains(ipTarget)) {
                            return 1;
                        }
                    }

                    // If the machine name matches, prefer clients with that machine name
                    if (StringUtils.isNotBlank(target.getMachineName())) {
                        String machineTarget = target.getMachineName();
                        // Machine and user name comparisons are case-sensitive here, unlike the
                        // authenticated-user checks elsewhere in this class.
                        if (machineTarget.equals(s1.getIdentity().getMachineName()) && !machineTarget
                                .equals(s2.getIdentity().getMachineName())) {
                            return -1;
                        }
                        if (machineTarget.equals(s2.getIdentity().getMachineName()) && !machineTarget
                                .equals(s1.getIdentity().getMachineName())) {
                            return 1;
                        }
                    }

                    // if the username matches, then prefer non-anon over anon sessions
                    // otherwise order by last time accessed
                    if (StringUtils.isNotBlank(target.getUserName())) {
                        String usernameTarget = target.getUserName();
                        if (usernameTarget.equals(s1.getIdentity().getUserName()) && !usernameTarget
                                .equals(s2.getIdentity().getUserName())) {
                            return -1;
                        }
                        if (usernameTarget.equals(s2.getIdentity().getUserName()) && !usernameTarget
                                .equals(s1.getIdentity().getUserName())) {
                            return 1;
                        }
                        // For example, with target user bob and two bob sessions sharing IP and
                        // machine, an authenticated one sorts ahead even if the other was active
                        // more recently.
                        if (usernameTarget.equals(s1.getIdentity().getUserName())
                                && usernameTarget.equals(s2.getIdentity().getUserName())) {
                            if (s1.isAuthenticated() && !s2.isAuthenticated()) {
                                return -1;
                            }
                            if (s2.isAuthenticated() && !s1.isAuthenticated()) {
                                return 1;
                            }
                        }
                    }
                    // Last tiebreak puts newer activity first: times 5000 and 3000 order the 5000
                    // session ahead; equal times compare as 0 and keep their stream order because
                    // the sort is stable.
                    long time1 = s1.getLastClientActivityTime();
                    long time2 = s2.getLastClientActivityTime();
                    if (time1 > time2) {
                        return -1;
                    }
                    if (time1 < time2) {
                        return 1;
                    } else {
                        return 0;
                    }
                }).toList();

        // Return unwrapped ClientSessions
        return ss.stream().map(input -> input._session).collect(Collectors.toList());
    }

    @Nullable
    private ClientSession getBestMatchingSession(ClientIdentity identity) {
        ConfigManager cm = this.configManager;
        boolean allowMatchOnUserOnly = cm.getBoolean("client.allow-match-on-user-only");
        boolean allowMatchOnMachineOrIpOnly = cm.getBoolean("client.allow-match-on-machine-or-ip-only");
        boolean allowMatchOnMachine = isMatchMachine();
        boolean allowMatchOnTruncMachine = isMatchNetbiosMachine();

        logger.debug("Find best session for: {}, total sessions: {}", identity, this.clientSessions.asMap().size());
        logger.debug(
                "Matching rules: MatchOnUserOnly: {} MatchOnIPMachineOnly: {} MatchOnMachine: {} MatchOnNetbiosMachine: {}",
                allowMatchOnUserOnly, allowMatchOnMachineOrIpOnly, allowMatchOnMachine, allowMatchOnTruncMachine);

        // Try to get a perfect match (user, IP, name)
        List<ClientSession> sessions = this.clientSessionsFuzzy.get(identity, false, false, allowMatchOnMachine,
                allowMatchOnTruncMachine);
        // A lookup with several results is treated as no match, so an ambiguous exact match falls
        // through to the looser steps.
        if (sessions != null && sessions.size() == 1) {
            if (logger.isDebugEnabled()) {
                logger.debug("Found perfect session: {}, found: {}", identity, sessions.getFirst());
            }
            return sessions.getFirst();
        }

        // We didn't find a perfect match, but are we allowed to see if the IP is enough
        if (allowMatchOnMachineOrIpOnly) {
            sessions = this.clientSessionsFuzzy.get(identity, true, false, allowMatchOnMachine,
                    allowMatchOnTruncMachine);
            if (sessions != null && sessions.size() == 1) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Found single session matching our IP: {}, found: {}", identity, sessions.getFirst());
                }
                return sessions.getFirst();
            }
        }

        // We didn't find a perfect match, but are we allowed to try to match on username only
        if (allowMatchOnUserOnly) {
            sessions = this.clientSessionsFuzzy.get(identity, false, true, allowMatchOnMachine,
                    allowMatchOnTruncMachine);
            if (sessions != null && sessions.size() == 1) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Found single session matching our username: {}, found: {}", identity,
                            sessions.getFirst());
                }
                return sessions.getFirst();
            }
        }

        // Didn't find directly so get back all matching and try to guess the right one
        sessions = this.clientSessionsFuzzy.get(identity, allowMatchOnMachineOrIpOnly, allowMatchOnUserOnly,
                allowMatchOnMachine, allowMatchOnTruncMachine);
        // Here any non-empty result is accepted, so a choice is always made when at least one
        // session matches under the allowed rules.
        if (sessions != null && !sessions.isEmpty()) {
            sessions = sortSessionsByClosest(sessions, identity);
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "Found {} sessions. Using most recent/closest session : {} - Matching sessions: {}", sessions
                                .size(), sessions.getFirst().getIdentity(), sessions);
            }
            return sessions.getFirst();
        }
        return null;
    }

    @Override
    public void signalBalanceChange(ClientIdentity identity, String userName, boolean isSpooledJob) {
        Lock lock = this.lock.asReadLock();
        lock.lock();
        int totalClients;
        try {
            totalClients = this.clientSessions.asMap().size();
        } finally {
            lock.unlock();
        }
        // Skips all matching work when no sessions exist, though the count is only a snapshot
        // taken under the read lock.
        if (totalClients == 0) {
            return;
        }
        logger.debug("Signalling balance change to: {} client: {}, Total sessions: {}", userName, identity,
                totalClients);
        // This call runs the gated expiry pass before matching.
        ClientSession printPopupSession = getClientSessionForPrintPopup(identity, userName, isSpooledJob);
        // This could send two balance changes if more than one client has the user logged in
        // Send to the Print Popup
        if (printPopupSession != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Signalling balance change to client print session: {}", printPopupSession);
            }
            printPopupSession.signalBalanceChange();
        }
        // Send to all sessions given by the user.
        // However we want to avoid double hits to the same client - this happens due to client and web-client signal
        Collection<ClientSession> sessions = this.clientSessionsFuzzy.getMatchingUserNameOnly(userName);
        if (!sessions.isEmpty()) {
            // More than 50 sessions are signalled on a separate daemon thread in paced batches, so
            // this caller returns without waiting for the pacing.
            if (sessions.size() > 50) {
                Runnables.startInDaemonThread("signal-balance-change-in-batch-for-" + userName,
                        () -> balanceChangeHandler(printPopupSession, sessions));
            } else {
                for (ClientSession session : sessions) {
                    // Reference comparison skips exactly the already-signalled popup session
                    // object.
                    if (session != printPopupSession) {
                        session.signalBalanceChange();
                    }
                }
            }
            // Otherwise search all sessions for it (this should be rare but could occur when no client session is
            // found that matched the identity of the request)
        } else {
            // Fallback when the fuzzy index has no sessions for this name: every cached session
            // whose authenticated user equals it, ignoring case, is signalled.
            logger.debug("Searching all sessions for user: {}", userName);
            try {
                // The local lock still refers to the read view, so this scan runs alongside other
                // readers but not during the cleanup's write-locked pass.
                lock.lock();
                for (ClientSession session : this.clientSessions.asMap().values()) {
                    if (session.getAuthenticatedUser() != null
                            && session.getAuthenticatedUser().equalsIgnoreCase(userName)) {
                        if (session != printPopupSession) {
                            session.signalBalanceChange();
                        }
                    }
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Signals each session except the popup session, sleeping before the first session and then
     * before each further batch. With batch size 20 and wait 500 ms, 60 sessions cause three
     * sleeps, before indices 0, 20 and 40, totalling 1.5 s. Both settings are reread every
     * iteration, and a batch size of zero makes the modulo throw ArithmeticException.
     */
    private void balanceChangeHandler(@Nullable ClientSession printPopupSession,
            Collection<ClientSession> sessions) {
        int i = 0;
        for (ClientSession clientSession : sessions) {
            if ((i % this.configManager.getInteger("client.client-session-batch-size")) == 0) {
                // Interrupts do not shorten the wait; Guava re-sets the thread's interrupt flag
                // after sleeping.
                Uninterruptibles.sleepUninterruptibly(
                        this.configManager.getInteger("client.client-session-batch-wait-period-in-millis"),
                        TimeUnit.MILLISECONDS);
            }
            if (clientSession != printPopupSession) {
                clientSession.signalBalanceChange();
            }
            i++;
        }
    }

    @Override
    public boolean requestClientAuthentication(ClientIdentity clientIdentity) {
        // Try to get the session
        ClientSession session = getClientSessionForAuthentication(clientIdentity);
        if (session == null) {
            logger.debug("Unable to locate session to signal for client for authentication: {}", clientIdentity);
            // Don't signal - let other mechanisms deal with notifying it
            return false;
        }

        // If it ain't authenticated, then authenticate it
        if (!session.isAuthenticated()) {
            logger.debug("Requesting authentication for client: {}", clientIdentity);
            session.signalAuthenticationRequested();
        }

        // Something was signalled
        return true;
    }

    @Override
    public ClientAuthCookie generateAuthCookie(String normalizedUsername) {
        logger.debug("Generating authentication cookie for user: {}", normalizedUsername);
        // The cookie is the user name, a colon and 50 random alphanumeric characters; for user
        // alice that is 56 characters.
        String cookie = normalizedUsername + ":" + PCRandomStringUtil.randomAlphanumeric(50);
        String hashedCookie = calculateAuthCookieHash(cookie);
        return new ClientAuthCookie(cookie, hashedCookie);
    }

    @Override
    public String calculateAuthCookieHash(String cookie) {
        return "HASH:" + Checksum.getMD5Sum("AUTH_COOKIE_SALT_PLACEHOLDER" + cookie);
    }

    /**
     * Must be called before any other method, as nearly all of them read settings through this
     * reference.
     */
    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Attempts SSO login if enabled.
     */
    @Override
    public ClientAuthResponse attemptSsoLogin(HttpServletRequest req, UserManager userManager) {
        // Stays null on every path that does not reach a known user, which the final check turns
        // into a fail response.
        ClientAuthResponse result = null;
        boolean ssoEnabled = this.configManager.getBoolean("auth.web-login.sso-enable");
        String method = this.configManager.getString("auth.web-login.sso-method");
        WebSsoMethod ssoMethod = WebSsoMethod.getEnum(method);
        WebSsoLoginMode loginMode = WebSsoLoginMode.getLoginModeFromLoginType(this.configManager, LoginType.User);
        String username = null;
        // SSO is attempted only when enabled and the user login mode is not OFF; any other
        // configuration fails.
        if (ssoEnabled && loginMode != WebSsoLoginMode.OFF) {
            if (ssoMethod == WebSsoMethod.WEBAUTH) {
                // WEBAUTH reads a request attribute; WINDOWSAUTH reads the container's remote
                // user; any other method leaves the name null and fails.
                username = (String) req.getAttribute("ssoRawUsername");
            } else if (ssoMethod == WebSsoMethod.WINDOWSAUTH) {
                username = req.getRemoteUser();
            }
            if (username != null) {
                // The network form is normalised first, then the plain user-name form, before the
                // user is looked up.
                username = UserUtils.normaliseUsername(
                        UserUtils.normaliseNetworkUsername(username, this.configManager, this.applicationLogManager));
                User user = userManager.getUser(username);
                // An unknown user leaves the result null and ends in a fail response.
                if (user != null) {
                    ClientManager.ClientAuthCookie cac = generateAuthCookie(user.getUserName());
                    // Only the hash is stored on the user's attributes, while the plain cookie
                    // goes back in the success response.
                    user.getAttributes().setString("client-auth-cookie-hash", cac.getHashedCookie());
                    result = ClientAuthResponse.newSuccess(user.getUserName(), cac.getCookie(), null);
                }
            }
        }
        if (result == null) {
            result = ClientAuthResponse.newFail(null);
        }
        return result;
    }

}
