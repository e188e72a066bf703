package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ClientIdentity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps print event collections.
 */
public class StoredPrintEventHolder<T extends StoredPrintEventHolder.BaseStoredPrintEvent> {

    private static final Logger logger = LoggerFactory.getLogger(StoredPrintEventHolder.class);

    /**
     * How long since the last access until we delete an old print event
     */
    private static final long CLEANUP_TIME_MS = 60 * 60 * 1000;
    /**
     * Maximum TTL, mostly for large amounts of stored print events.
     */
    private static final long MAX_TTL_MS = CLEANUP_TIME_MS * 24 * 10;
    /**
     * An event idle for 1 hour (3,600,000 ms) is dropped. Any event older than 240 hours
     * (864,000,000 ms, 10 days) is dropped even if still in use. Sweeps run at most once per 5
     * minutes.
     */
    private static final long CLEANUP_CHECK_PERIOD_MS = 5 * 60 * 1000;

    /**
     * Every add and remove must touch both indexes so they keep the same events.
     */
    private final ConcurrentMap<String, T> _printEventStoreByEventID = new ConcurrentHashMap<>(100);
    private final ClientIdentityStore<T> _printEventsStoredByClientIdentity = new ClientIdentityStore<>();
    /**
     * Starting at construction time means the first sweep comes no sooner than 5 minutes later.
     */
    private final AtomicLong lastCleanup = new AtomicLong(System.currentTimeMillis());

    public void saveState(ObjectOutputStream ostream) throws java.io.IOException {
        // Only the ID map is written. The client-identity index is rebuilt by storeEvent during
        // restoreState.
        BaseStoredPrintEvent[] events = _printEventStoreByEventID.values()
                .toArray(new BaseStoredPrintEvent[0]);

        ostream.writeObject(events);
    }

    public void restoreState(ObjectInputStream istream, AccountManager accountManager) throws java.io.IOException, java.lang.ClassNotFoundException {

        @SuppressWarnings("unchecked")
        BaseStoredPrintEvent[] savedEvents = (BaseStoredPrintEvent[]) istream.readObject();

        logger.debug("Restored {} stored print events", savedEvents.length);

        // re-attach each restored print event to the account manager before storing it again
        for (BaseStoredPrintEvent event : savedEvents) {
            // Each event is re-attached before it is stored. Saved creation and access times come
            // back with it, so old events can expire in the sweep below, but only if this holder
            // is more than 5 minutes old.
            event.getPrintEvent().postRestoreObject(accountManager);
            // The cast to T is not checked at runtime.
            storeEvent((T) event);
        }

        cleanupOldEvents();
    }

    @Nullable
    T getStoredEventByEventID(String eventID) {
        // Between sweeps, an event past its expiry can still be returned.
        cleanupOldEvents();
        return _printEventStoreByEventID.get(eventID);
    }

    Collection<T> getStoredEvents() {
        // This is the live map view, not a copy, so later changes show through it.
        return _printEventStoreByEventID.values();
    }

    /**
     * Note: {@link ClientIdentityStore} is not thread safe.
     * Ensure only a single thread performs all get, add, delete operations.
     */
    List<T> getStoredEventsForClient(ClientIdentity clientIdentity, boolean allowMatchOnUserOnly,
                                     boolean allowMatchOnMachineOrIPOnly,
                                     boolean allowMatchOnMachine,
                                     boolean allowMatchOnTruncatedNetbiosMachine) {
        cleanupOldEvents();

        return _printEventsStoredByClientIdentity.get(clientIdentity,
                allowMatchOnMachineOrIPOnly,
                allowMatchOnUserOnly, allowMatchOnMachine,
                allowMatchOnTruncatedNetbiosMachine);
    }

    /**
     * Note: {@link ClientIdentityStore} is not thread safe.
     * Ensure only a single thread performs all get, add, delete operations.
     */
    T storeEvent(T event) {
        logger.debug("Adding new job to user printevent hash: {}", event.getPrintEvent().getEventID());
        cleanupOldEvents();
        // An event with the same ID replaces the earlier entry in the ID map.
        _printEventStoreByEventID.put(event.getPrintEvent().getEventID(), event);
        _printEventsStoredByClientIdentity.add(event.getPrintEvent().getClientIdentity(), event);
        return event;
    }

    /**
     * Delete this event from any Client/username -> EventID maps.
     * After this method returns maps will no longer contain this eventID.
     * <p>
     * Note: {@link ClientIdentityStore} is not thread safe.
     * Ensure only a single thread performs all get, add, delete operations.
     *
     * @param storedEvent event to remove
     */
    public void removeEvent(T storedEvent) {
        String removeEventID = storedEvent.getPrintEvent().getEventID();
        _printEventStoreByEventID.remove(removeEventID);
        _printEventsStoredByClientIdentity.deleteByValue(storedEvent);
    }

    /**
     * Note: {@link ClientIdentityStore} is not thread safe.
     * Ensure only a single thread performs all get, add, delete operations.
     * <p>
     * <p>
     * Remove all client identity stored maps and eventID documents.
     * Generally not recommended to call this on a running application unless you
     * know there are no pending write operations. For example
     * call this on server shutdown or if you're going to override this holder.
     * </p>
     */
    public void removeAll() {
        _printEventStoreByEventID.clear();
        _printEventsStoredByClientIdentity.deleteAllEntries();
    }

    public int size() {
        return _printEventStoreByEventID.size();
    }

    /**
     * Note: {@link ClientIdentityStore} is not thread safe.
     * Ensure only a single thread performs all get, add, delete operations.
     */
    private void cleanupOldEvents() {
        long now = System.currentTimeMillis();
        long last = lastCleanup.get();

        // The compare-and-set lets one caller per period run the sweep; others that lose the race
        // skip it.
        if (now > last + CLEANUP_CHECK_PERIOD_MS && lastCleanup.compareAndSet(last, now)) {
            // removeIf on the values view removes entries from the map, and the lambda removes the
            // same events from the client index.
            _printEventStoreByEventID.values().removeIf((storedEvent) -> {
                // Example: last access at t means the event is removed once now > t + 3,600,000,
                // however often it was read before.
                boolean cleanupExpired = now > storedEvent.getLastAccessTime() + CLEANUP_TIME_MS;
                boolean maxTTLExpired = now > storedEvent.getCreationTime() + MAX_TTL_MS;
                boolean expired = cleanupExpired || maxTTLExpired;
                if (cleanupExpired) {
                    logger.debug("Cleaning up event: {}", storedEvent);
                } else if (maxTTLExpired) {
                    logger.debug("Deleting very old stored print event: {}", storedEvent);
                }

                if (expired) {
                    _printEventsStoredByClientIdentity.deleteByValue(storedEvent);
                }

                return expired;
            });
        }
    }

    public abstract static class BaseStoredPrintEvent implements Serializable {

        private static final long serialVersionUID = 1L;
        private PrintEvent _printEvent;
        /**
         * volatile so access-time updates from one thread are seen by the thread that sweeps.
         */
        private volatile long _lastAccessTime;
        /**
         * The creation time is serialized, so a restored event keeps its original age for the max
         * TTL check.
         */
        private final long _creationTime;

        /**
         * Base constructor
         */
        public BaseStoredPrintEvent(PrintEvent printEvent) {
            _printEvent = printEvent;
            _creationTime = System.currentTimeMillis();
            _lastAccessTime = _creationTime;
        }

        /**
         * Ensure the details of this event are not permanently deleted.
         */
        protected void updateAccessTime() {
            // Refreshing moves only the idle deadline, never the max TTL.
            _lastAccessTime = System.currentTimeMillis();
        }

        protected long getLastAccessTime() {
            return _lastAccessTime;
        }

        protected long getCreationTime() {
            return _creationTime;
        }

        public PrintEvent getPrintEvent() {
            return _printEvent;
        }

        public void setPrintEvent(PrintEvent printEvent) {
            this._printEvent = printEvent;
        }

        @Override
        public String toString() {
            if (getPrintEvent() != null) {
                return "StoredPrintEvent for PrintEvent: " + getPrintEvent().toString();
            }
            return "Empty StoredPrintEvent";
        }

    }


}
