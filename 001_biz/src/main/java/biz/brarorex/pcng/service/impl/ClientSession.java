/*
 * Holds the server-side state of one client connection: queued messages, print jobs awaiting an
 * account choice, the signed-in user with an optional expiry, a balance refresh deadline, and
 * custom dialog requests with their answers. Code that adds work calls signalNewAction, which runs
 * the notifier installed by waitForNewActions, so a waiting poll wakes early and can then ask
 * hasPendingActions whether anything needs sending. Most state is guarded by one reentrant
 * read/write lock through withReadLock and withWriteLock, while the activity time is atomic and
 * the sign-in tokens are volatile. A dialog goes through these steps: showCustomDialog registers
 * it, getPendingClientDialogs hands it out, setClientDialogResponse stores the answer, and a later
 * showCustomDialog returns that answer.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.common.client.dialogrequest.ClientDialogRequest;
import biz.brarorex.pcng.common.client.dialogrequest.ClientDialogResponse;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.ClientIdentity;
import biz.brarorex.pcng.util.ObjectUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every method that reads or changes shared fields goes through the read/write lock, except the
 * activity timestamp and the single sign-on fields.
 */
public class ClientSession {

    private static final Logger logger = LoggerFactory.getLogger(ClientSession.class);

    private final ClientIdentity _identity;

    /**
     * Messages are kept in arrival order until getAndClearPendingMessages drains them all at once.
     */
    private final ArrayList<String> _messages = new ArrayList<>(1);

    /**
     * Print event ids in insertion order; adding an id that is already present changes nothing.
     */
    private final Set<String> _jobsRequiringAccountSelection = new LinkedHashSet<>(1);

    /**
     * Epoch millis after which a balance refresh is due; signalBalanceChange sets it to 0 so that
     * a refresh is due at once.
     */
    private long _nextBalanceRefreshTime;

    private String _authenticatedUser;

    private boolean _authenticatedForSingleJobOnly;

    /**
     * Epoch millis at which the sign-in lapses, or -1 when it never lapses or nobody is signed in.
     */
    private long _authenticationExpiry = -1;

    /**
     * Set by signalAuthenticationRequested and cleared by a successful sign-in,
     * clearAuthentication or closeSession.
     */
    private boolean _authenticationRequested;

    /**
     * Stays true until a sign-in or clearAuthentication(false) resets it, so hasPendingActions
     * keeps reporting it on each poll.
     */
    private boolean _notifyOfAuthenticationExpiry;

    private final long _sessionOpenTime = System.currentTimeMillis();

    /**
     * It is atomic because many read-locked methods also write it, and several concurrent readers
     * may do so together.
     */
    private final AtomicLong _lastClientActivity = new AtomicLong();// We want to update this timestamp without locking

    private boolean _closed;

    /**
     * Created on the first showCustomDialog call, so every reader must handle null. Keys are
     * "eventId!uniqueId", and insertion order makes the oldest requests go out first.
     */
    private Map<String, DialogInfo> _clientDialogs;

    /**
     * There is one slot, so each set replaces the previous notifier, including one that
     * waitForNewActions installed.
     */
    private Runnable _newActionNotifier;

    private boolean _ssoLogin;

    /**
     * Random, fixed for the life of the session. Handed to the client when it authenticates; the
     * client then proves with it that it is the one that authenticated.
     */
    private final String _sessionToken = UUID.randomUUID().toString();

    /**
     * State of a browser (OAuth2/OpenID) sign-in in progress for this session: the state token and
     * nonce sent with the login URL, and the ID token received back. Empty or null when none is in
     * progress.
     */
    private volatile String _stateToken;

    private volatile String _nonce;

    private volatile String _idToken;

    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * Epoch millis before which showCustomDialog skips its scan for timed-out dialogs.
     */
    private long _nextDialogCleanupTime;

    /**
     * Schedules the first balance refresh, which is never less than one minute away, and marks the
     * client as just active.
     */
    ClientSession(ClientIdentity clientIdentity, Duration initialBalanceRefreshTime) {
        _identity = clientIdentity;
        resetBalanceRefreshTimer(initialBalanceRefreshTime);
        updateLastActivityTime();
    }

    /**
     * An unlocked emptiness check under the cheaper read lock avoids taking the write lock on most
     * polls.
     */
    public List<String> getAndClearPendingMessages() {
        if (withReadLock(_messages::isEmpty)) {
            return Collections.emptyList();
        }
        // The list is copied again under the write lock because another thread may have changed or
        // drained the messages between the two locks. In that case the result can be empty.
        return withWriteLock(() -> {
            final List<String> msgs = new ArrayList<>(_messages);
            _messages.clear();
            updateLastActivityTime();
            return msgs;
        });
    }

    /**
     * Only a read lock is needed, because the timestamp is atomic.
     */
    public boolean hasPendingMessages() {
        return withReadLock(() -> {
            updateLastActivityTime();
            return (!_messages.isEmpty());
        });
    }

    public void addMessage(final String message) {
        withWriteLock(() -> {
            _messages.add(message);
            signalNewAction();
            return null;
        });
    }

    /**
     * Returns a snapshot copy in insertion order, so callers may iterate it while other threads
     * change the set.
     */
    public List<String> getJobsRequiringAccountSelection() {
        return withReadLock(() -> {
            final List<String> jobIds;
            if (_jobsRequiringAccountSelection.isEmpty()) {
                jobIds = Collections.emptyList();
            } else {
                jobIds = new ArrayList<>(_jobsRequiringAccountSelection.size());
                jobIds.addAll(new ArrayList<>(_jobsRequiringAccountSelection));
            }
            updateLastActivityTime();
            return jobIds;
        });
    }

    /**
     * Wakes any waiting poll so the client learns about the job without waiting for the next
     * timeout.
     */
    void addJobRequiringAccountSelection(final String eventId) {
        withWriteLock(() -> {
            logger.debug("Adding event id: {} to session.", eventId);
            _jobsRequiringAccountSelection.add(eventId);
            signalNewAction();
            return null;
        });

    }

    public void removeJobRequiringAccountSelection(final String eventId) {
        withWriteLock(() -> {
            logger.debug("Removing event id: {} from session.", eventId);
            _jobsRequiringAccountSelection.remove(eventId);
            return null;
        });
    }

    public boolean hasJobRequiringAccountSelection() {
        return withReadLock(() -> {
            updateLastActivityTime();
            return (!_jobsRequiringAccountSelection.isEmpty());
        });
    }

    /**
     * With notifyClient true the expiry notice flag is raised, which also wakes a waiting poll
     * through setNotifyOfAuthenticationExpiry.
     */
    public void clearAuthentication(boolean notifyClient) {
        withWriteLock(() -> {
            logger.debug("Clear authentication for: {} Notify: {} Auth user: {}", this, notifyClient, _authenticatedUser);
            _authenticatedUser = null;
            _authenticatedForSingleJobOnly = false;
            _authenticationExpiry = -1;
            setAuthenticationRequested(false);
            setNotifyOfAuthenticationExpiry(notifyClient);
            return null;
        });
    }

    /**
     * This always runs while the write lock is held. The notifier from waitForNewActions takes the
     * same lock again, which works because the lock is reentrant.
     */
    private void signalNewAction() {
        withWriteLock(() -> {
            if (_newActionNotifier != null) {
                _newActionNotifier.run();
            }
            return null;
        });
    }

    public void setNewActionNotifier(@Nullable Runnable notifier) {
        withWriteLock(() -> _newActionNotifier = notifier);
    }

    /**
     * 0 is earlier than any current time, so requiresBalanceRefresh reports true until
     * resetBalanceRefreshTimer runs.
     */
    void signalBalanceChange() {
        withWriteLock(() -> {
            logger.debug("Notify balance changed for: {}", this);
            _nextBalanceRefreshTime = 0;
            signalNewAction();
            return null;
        });
    }

    public void signalAuthenticationRequested() {
        withWriteLock(() -> {
            logger.debug("Requesting authentication for: {}", this);
            setAuthenticationRequested(true);
            signalNewAction();
            return null;
        });
    }

    /**
     * The write lock is needed because isNotifyOfAuthenticationExpiry may expire the sign-in and
     * change fields. The read-locked helpers called here are allowed, since a thread holding the
     * write lock may also take the read lock.
     */
    public boolean hasPendingActions() {
        return withWriteLock(() -> {
            updateLastActivityTime();
            if (requiresBalanceRefresh()) {
                return true;
            } else if (!_messages.isEmpty()) {
                return true;
            } else if (!_jobsRequiringAccountSelection.isEmpty()) {
                return true;
            } else if (_authenticationRequested) {
                return true;
            }
            return isNotifyOfAuthenticationExpiry() || hasPendingDialogRequests();
        });
    }

    /**
     * The comparison is strict. For example, with a deadline of 1000 and a time of 1000 it is not
     * yet due, but at 1001 it is.
     */
    public boolean requiresBalanceRefresh() {
        return withReadLock(() -> {
            updateLastActivityTime();
            return (System.currentTimeMillis() > _nextBalanceRefreshTime);
        });
    }

    /**
     * Durations under one minute are raised to one minute. For example, 30 seconds at time T sets
     * the deadline to T + 60000, and 5 minutes sets it to T + 300000.
     */
    public void resetBalanceRefreshTimer(Duration balanceRefreshTime) {
        withWriteLock(() -> {
            Duration refreshTime = balanceRefreshTime;
            updateLastActivityTime();
            Duration minDuration = Duration.ofMinutes(1);
            if (refreshTime.compareTo(minDuration) < 0) {
                refreshTime = minDuration;
            }
            _nextBalanceRefreshTime = (System.currentTimeMillis() + refreshTime.toMillis());
            return null;
        });
    }

    /**
     * No lock is taken, so this can be called from inside both read-locked and write-locked
     * sections.
     */
    void updateLastActivityTime() {
        _lastClientActivity.set(System.currentTimeMillis());
    }

    long getLastClientActivityTime() {
        return _lastClientActivity.get();
    }

    public ClientIdentity getIdentity() {
        return withReadLock(() -> _identity);
    }

    public boolean isClosed() {
        return withReadLock(() -> _closed);
    }

    /**
     * Clears queued work and the sign-in and marks the session closed. The dialog map and the
     * expiry notice flag are left as they are.
     */
    void closeSession() {
        withWriteLock(() -> {
            _jobsRequiringAccountSelection.clear();
            setAuthenticationRequested(false);
            _authenticatedUser = null;
            _authenticatedForSingleJobOnly = false;
            _authenticationExpiry = -1;
            _messages.clear();
            _closed = true;
            return null;
        });
    }

    /**
     * Takes the write lock instead of the read lock because expireAuthIfRequired may clear a
     * lapsed sign-in.
     */
    public boolean isAuthenticated() {
        return withWriteLock(() -> {
            expireAuthIfRequired();
            return (_authenticatedUser != null);
        });
    }

    /**
     * isAuthenticated takes the write lock again inside this one, so a lapsed sign-in is cleared
     * before the single-job flag is read.
     */
    boolean isAuthenticatedForSingleJob() {
        return withWriteLock(() -> isAuthenticated() && _authenticatedForSingleJobOnly);
    }

    /**
     * The caller must hold the write lock. For example, an expiry of 5000 is cleared once the time
     * reaches 5000, but -1 is never cleared. Clearing also raises the expiry notice and wakes a
     * waiting poll.
     */
    private void expireAuthIfRequired() {
        if (_authenticationExpiry >= 0 && _authenticationExpiry <= System.currentTimeMillis()) {
            logger.debug("Expiring authentication for user '{}' for: {}", _authenticatedUser, this);
            _authenticatedUser = null;
            _authenticatedForSingleJobOnly = false;
            _authenticationExpiry = -1;
            setNotifyOfAuthenticationExpiry(true);
        }
    }

    @Nullable
    public String getAuthenticatedUser() {
        // The stored value is not checked for expiry here, so it can still name a user whose
        // sign-in has lapsed until a write-locked check clears it.
        return withReadLock(() -> _authenticatedUser);
    }

    /**
     * A blank or null name is rejected before any lock is taken. The debug log is also written
     * outside the lock.
     */
    public void setAuthenticatedUser(final String userName, final long expiryMillis,
                                     final boolean forSingleJobOnly) {
        if (StringUtils.isBlank(userName)) {
            throw new IllegalArgumentException("authenticated username cannot be null");
        }
        logger.debug("Authenticated as user '{}' for: {}. ExpiryMS: {} Single job only: {}",
                userName, this, expiryMillis, forSingleJobOnly);
        withWriteLock(() -> {
            updateLastActivityTime();
            _authenticatedUser = UserUtils.normaliseUsername(userName);
            _authenticatedForSingleJobOnly = forSingleJobOnly;
            // A negative expiry means the sign-in never lapses. Otherwise the expiry is relative,
            // so 60000 at time T lapses at T + 60000.
            if (expiryMillis < 0) {
                _authenticationExpiry = -1;
            } else {
                _authenticationExpiry = (System.currentTimeMillis() + expiryMillis);
            }
            setNotifyOfAuthenticationExpiry(false);
            setAuthenticationRequested(false);
            return null;
        });
    }

    public boolean isAuthenticationRequested() {
        return withReadLock(() -> _authenticationRequested);
    }

    public void setAuthenticationRequested(boolean authenticationRequested) {
        withWriteLock(() -> _authenticationRequested = authenticationRequested);
    }

    /**
     * Reading the flag can itself set it, because a lapsed sign-in is expired first.
     */
    public boolean isNotifyOfAuthenticationExpiry() {
        return withWriteLock(() -> {
            updateLastActivityTime();
            expireAuthIfRequired();
            return _notifyOfAuthenticationExpiry;
        });
    }

    public void setNotifyOfAuthenticationExpiry(boolean notifyOfAuthenticationExpiry) {
        withWriteLock(() -> {
            _notifyOfAuthenticationExpiry = notifyOfAuthenticationExpiry;
            if (_notifyOfAuthenticationExpiry) {
                signalNewAction();
            }
            return null;
        });
    }

    @Nullable
    public ClientDialogResponse showCustomDialog(PrintEvent printEvent, final ClientDialogRequest request,
                                                 final int timeoutSecs) {
        // One write lock covers the whole method, so registering a request, pruning old ones and
        // collecting a reply cannot interleave with other changes.
        return withWriteLock(() -> {
            if (_clientDialogs == null) {
                _clientDialogs = new LinkedHashMap<>(1);
            }
            final String key = printEvent.getEventID() + "!" + request.getUniqueID();
            // Timed-out entries are removed at most once every five minutes, so a timed-out
            // request can stay in the map until the next scan. Until then, readers skip it through
            // isTimedOut.
            if (System.currentTimeMillis() > _nextDialogCleanupTime) {
                for (Iterator<DialogInfo> iterator = _clientDialogs.values().iterator(); iterator.hasNext(); ) {
                    DialogInfo di = iterator.next();
                    if (di.isTimedOut()) {
                        logger.debug("Removing timed out dialog request: {}", di);
                        iterator.remove();
                    }
                }
                _nextDialogCleanupTime = (System.currentTimeMillis() + (60000L * 5));// Every 5 mins.
            }
            DialogInfo di = _clientDialogs.get(key);
            // The first call for a key registers the request and returns null. Later calls also
            // return null until setClientDialogResponse stores a reply, so callers are expected to
            // call again for the same event and request.
            if (di == null) {
                _clientDialogs.put(key, new DialogInfo(printEvent, request, timeoutSecs));
                signalNewAction();
                return null;
            }
            ClientDialogResponse r = di.getResponse();
            // Once a reply is returned, its entry is removed, so a later call with the same key
            // registers a new request.
            if (r != null) {
                logger.debug("Got client result: {}", r);
                _clientDialogs.remove(key);
            }
            return r;
        });
    }

    /**
     * Returns false when there is no request with this key, for example one that was cancelled,
     * already answered and collected, or pruned after timing out.
     */
    public boolean setClientDialogResponse(final String printEventID, final String uniqueID,
                                           final Hashtable<String, Object> responseData) {
        logger.debug("Got dialog response: {}, for Event: {}, UniqueID: {}", responseData, printEventID, uniqueID);
        return withReadLock(() -> {
            if (_clientDialogs == null || _clientDialogs.isEmpty()) {
                logger.debug("No client dialogs pending");
                return false;
            }
            final String key = printEventID + '!' + uniqueID;
            final DialogInfo di = _clientDialogs.get(key);
            if (di == null) {
                logger.debug("Cannot find dialog request.  Pending Requests: {}", _clientDialogs);
                return false;
            }

            // The request object turns the raw client data into a typed reply. The reply is stored
            // through DialogInfo's synchronized setter, so the next showCustomDialog call for this
            // key returns it.
            final ClientDialogResponse response = di.getRequest().parseResponse(responseData);
            di.setResponse(response);
            return true;
        });

    }

    /**
     * The key is built in the same "eventId!uniqueId" form as showCustomDialog, so a request for
     * event E1 with id U7 is looked up as "E1!U7".
     */
    public boolean hasRequestedCustomDialog(final String printEventID, final String uniqueID) {
        return withReadLock(() -> {
            if (_clientDialogs == null || _clientDialogs.isEmpty()) {
                return false;
            }
            final String key = printEventID + '!' + uniqueID;
            return _clientDialogs.containsKey(key);
        });
    }

    public void cancelCustomDialog(final String printEventID, final String uniqueID) {
        withWriteLock(() -> {
            if (_clientDialogs == null) {
                return null;
            }
            final String key = printEventID + '!' + uniqueID;
            final DialogInfo v = _clientDialogs.remove(key);
            if (v != null) {
                logger.debug("Cancelled dialog: {}", v);
            }
            return null;
        });
    }

    /**
     * Requests that were already sent or have timed out do not count as pending.
     */
    public boolean hasPendingDialogRequests() {
        return withReadLock(() -> {
            if (_clientDialogs == null || _clientDialogs.isEmpty()) {
                return false;
            }
            for (DialogInfo di : _clientDialogs.values()) {
                if (!di.isSent() && !di.isTimedOut()) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Each returned request is flagged as sent, so later calls skip it. For example, with three
     * unsent requests and a maxDialogs of 2, the oldest two are returned and the third waits for
     * the next call.
     */
    public List<DialogRequestWithPrintEvent> getPendingClientDialogs(int maxDialogs) {
        return withReadLock(() -> {
            if (_clientDialogs == null || _clientDialogs.isEmpty()) {
                return Collections.emptyList();
            }

            final List<DialogRequestWithPrintEvent> r = new ArrayList<>(_clientDialogs.size());
            for (DialogInfo di : _clientDialogs.values()) {
                if (di.isSent()) {
                    continue;
                }
                if (di.isTimedOut()) {
                    logger.debug("Not sending dialog as it has timed out: {}", di);
                    continue;
                }
                r.add(new DialogRequestWithPrintEvent(di.getRequest(), di.getPrintEvent()));
                di.setSent(true);
                // The size is checked after an item is added, so a maxDialogs of zero or less
                // still returns one request when any is eligible.
                if (r.size() >= maxDialogs) {
                    // Don't send any more.
                    break;
                }
            }
            logger.debug("Got dialogs: {}. Total: {}", r, _clientDialogs.size());
            return r;
        });
    }

    /**
     * Takes the session read lock and relies on DialogInfo's synchronized setter for the flags.
     */
    public void flagPendingDialogRequestsAsSent() {
        // Flag all unsent dialog requests as sent, for compatibility with old clients.
        withReadLock(() -> {
            // Only the sent flag changes here. The entries stay in the map, so replies can still
            // arrive for them.
            if (_clientDialogs == null) {
                return null;
            }
            for (DialogInfo di : _clientDialogs.values()) {
                if (di.isSent()) {
                    continue;
                }
                logger.debug("Flagging dialog request as sent to handle compatibility with old client: {}", di);
                di.setSent(true);
            }
            return null;
        });
    }

    /**
     * A pair of a request and its print event, handed to the code that sends dialogs to the
     * client.
     */
    public static class DialogRequestWithPrintEvent {

        final ClientDialogRequest _request;

        final PrintEvent _printEvent;

        private DialogRequestWithPrintEvent(ClientDialogRequest request, PrintEvent printEvent) {
            _request = request;
            _printEvent = printEvent;
        }

        public final ClientDialogRequest getRequest() {
            return _request;
        }

        public final PrintEvent getPrintEvent() {
            return _printEvent;
        }

        @Override
        public String toString() {
            final ToStringBuilder uriBuilder = ObjectUtils.createToStringBuilder(this);
            uriBuilder.append(_request).append(_printEvent);
            return uriBuilder.toString();
        }

    }

    /**
     * An entry in the session's dialog map. Its sent flag and reply change over time, so every
     * accessor is synchronized on the entry itself.
     */
    private static class DialogInfo {

        final Date _timeoutTime;

        final ClientDialogRequest _request;

        final PrintEvent _printEvent;

        boolean _sent;

        ClientDialogResponse _response;

        /**
         * A timeoutSecs of 30 at time T times the request out after T + 30000. A value of 0 or
         * less stores a null time, and such a request never times out.
         */
        private DialogInfo(PrintEvent printEvent, final ClientDialogRequest request, final int timeoutSecs) {
            if (timeoutSecs > 0) {
                _timeoutTime = new Date(System.currentTimeMillis() + (timeoutSecs * 1000L));
            } else {
                _timeoutTime = null;
            }
            _printEvent = printEvent;
            _request = request;
            _sent = false;
        }

        public synchronized boolean isSent() {
            return _sent;
        }

        public synchronized void setSent(boolean sent) {
            _sent = sent;
        }

        @Nullable
        public synchronized ClientDialogResponse getResponse() {
            return _response;
        }

        public synchronized void setResponse(ClientDialogResponse response) {
            _response = response;
        }

        public synchronized ClientDialogRequest getRequest() {
            return _request;
        }

        public synchronized PrintEvent getPrintEvent() {
            return _printEvent;
        }

        /**
         * Its fields are read through synchronized accessors because the session reads and changes
         * sent and response flags under its read lock.
         */
        synchronized boolean isTimedOut() {
            // The comparison is strict, so at exactly the timeout time the request still counts as
            // live.
            return (_timeoutTime != null && (System.currentTimeMillis() > _timeoutTime.getTime()));
        }

        @Override
        public synchronized String toString() {
            final ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this);
            tsb.append("dialogRequest", _request);
            tsb.append("sent", _sent);
            tsb.append("timeoutTime", _timeoutTime);
            if (_response != null) {
                tsb.append("response", _response);
            }
            return tsb.toString();
        }

    }

    @Override
    public String toString() {
        // The builder is filled in under the read lock so the sign-in fields appear as one
        // consistent set. This call is also used from inside write-locked methods, which works
        // because a thread holding the write lock may take the read lock.
        final ToStringBuilder tsb = withReadLock(() -> {
            ToStringBuilder tsb1 = ObjectUtils.createToStringBuilder(ClientSession.this)
                    .append("client", _identity)
                    .append("created", _sessionOpenTime)
                    .append("lastActivity", _lastClientActivity);
            if (StringUtils.isNotBlank(_authenticatedUser)) {
                tsb1.append("authUser", _authenticatedUser);
                // A negative expiry is shown as "indefinite" instead of being turned into a date.
                tsb1.append("authExp",
                        (_authenticationExpiry < 0) ? "indefinite" : (Object) new Date(_authenticationExpiry));
                if (_authenticatedForSingleJobOnly) {
                    tsb1.append("authSingleJob", true);
                }
            }
            return tsb1;
        });
        return tsb.toString();
    }

    /**
     * The final field is never changed, so no lock is needed to read it.
     */
    public String getSessionToken() {
        return _sessionToken;
    }

    @Nullable
    public String getStateToken() {
        return _stateToken;
    }

    public void setStateToken(@Nullable String stateToken) {
        _stateToken = stateToken;
    }

    @Nullable
    public String getNonce() {
        return _nonce;
    }

    public void setNonce(@Nullable String nonce) {
        _nonce = nonce;
    }

    @Nullable
    public String getIdToken() {
        return _idToken;
    }

    public void setIdToken(@Nullable String idToken) {
        _idToken = idToken;
    }

    public boolean isSsoLogin() {
        return _ssoLogin;
    }

    public void setSsoLogin(boolean ssoLogin) {
        _ssoLogin = ssoLogin;
    }

    /**
     * A thread holding only the read lock must not call a write-locked method, because a
     * ReentrantReadWriteLock cannot upgrade a read lock to a write lock and the thread would block
     * forever.
     */
    private <T> T withReadLock(Supplier<T> action) {
        Lock lock = readWriteLock.readLock();
        lock.lock();
        try {
            return action.get();
        } finally {
            lock.unlock();
        }
    }

    private <T> T withWriteLock(Supplier<T> action) {
        Lock lock = readWriteLock.writeLock();
        lock.lock();
        try {
            return action.get();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Blocks the calling poll until signalNewAction runs or the time runs out, whichever comes
     * first. It does not report which of the two happened, so callers check hasPendingActions
     * afterwards.
     */
    public void waitForNewActions(long time, TimeUnit unit) {
        Lock lock = readWriteLock.writeLock();
        lock.lock();
        try {
            // The condition belongs to the write lock, and the notifier signals it after taking
            // that lock, because a Condition may only be signalled while its lock is held.
            final Condition condition = lock.newCondition();
            setNewActionNotifier(() -> {
                lock.lock();
                try {
                    condition.signalAll();
                } finally {
                    lock.unlock();
                }
            });
            try {
                // await releases the write lock, so producers can take it and signal meanwhile. It
                // can also return on a spurious wakeup. On interrupt, the thread's interrupt flag
                // is set again instead of being lost.
                condition.await(time, unit);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            // The notifier is removed once the wait is over, so later signals no longer run it.
            setNewActionNotifier(null);
        } finally {
            lock.unlock();
        }
    }

}
