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
 * Keeps two indexes, one by event ID and one by client identity. Every add and remove updates both
 * so lookups through either one agree.
 */
public class StoredPrintEventHolder<T extends StoredPrintEventHolder.BaseStoredPrintEvent>
{
  private static final Logger logger = LoggerFactory.getLogger(StoredPrintEventHolder.class);

  /**
   * An event idle for longer than this is removed.
   */
  private static final long CLEANUP_TIME_MS = 60 * 60 * 1000; // 1 hour
  /**
   * 10 * 24 * 60 * 60 * 1000 = 864,000,000, which still fits in int, so the int arithmetic does
   * not overflow before widening to long.
   */
  private static final long MAX_TTL_MS = 10 * 24 * 60 * 60 * 1000; // 10 days
  /**
   * Cleanup runs at most once per this period, however many lookups happen.
   */
  private static final long CLEANUP_CHECK_PERIOD_MS = 5 * 60 * 1000; // 5 mins

  private final ConcurrentMap<String, T> _printEventStoreByEventID = new ConcurrentHashMap<>(100);
  private final ClientIdentityStore<T> _printEventsStoredByClientIdentity = new ClientIdentityStore<>();
  private final AtomicLong lastCleanup = new AtomicLong(System.currentTimeMillis());

  public void saveState(ObjectOutputStream ostream) throws IOException
  {
    // Only the ID map is written. The client-identity index is rebuilt on restore through
    // storeEvent.
    BaseStoredPrintEvent[] events = _printEventStoreByEventID.values().toArray(new BaseStoredPrintEvent[0]);

    ostream.writeObject(events);
  }

  public void restoreState(ObjectInputStream istream, AccountManager accountManager) throws IOException, ClassNotFoundException
  {
    // The array elements are cast to T without a check.
    BaseStoredPrintEvent[] savedEvents = (BaseStoredPrintEvent[]) istream.readObject();

    logger.debug("Restored {} stored print events", savedEvents.length);

    for (BaseStoredPrintEvent event : savedEvents)
    {
      // Re-link the restored print event with the account manager
      event.getPrintEvent().postRestoreObject(accountManager);
      // Restored events keep their serialized creation and access times, so the cleanup that
      // follows may drop them straight away once the check period has passed.
      storeEvent((T) event);
    }
    cleanupOldEvents();
  }

  /**
   * Get the event by the event identity.
   *
   * @param eventID The unique eventID (usually long string) that identifies this event
   * @return The stored event
   */
  @Nullable
  T getStoredEventByEventID(String eventID)
  {
    cleanupOldEvents();

    return _printEventStoreByEventID.get(eventID);
  }

  /**
   * Get all stored events
   *
   * @return the stored events
   */
  Collection<T> getStoredEvents()
  {
    // This is a live view of the map, not a copy. Removals made by cleanup show through it.
    return _printEventStoreByEventID.values();
  }

  /**
   * Return all the stored events for this client.
   *
   * @param clientIdentity                The client identification for the stored events
   * @param allowMatchOnUserOnly          If lookup should allow matching clients that only match on user identity
   * @param allowMatchOnMachineOrIPOnly   If lookup should allow matching clients that only match on machine name or IP address
   * @param allowMatchOnMachine           If lookup should allow matching clients that match on both user and IP/machine name
   * @param allowMatchOnTruncatedNetbiosMachine If lookup should allow matching clients that match on a truncated netbios name.
   * @return The list of stored events for this client.
   */
  List<T> getStoredEventsForClient(ClientIdentity clientIdentity, boolean allowMatchOnUserOnly, boolean allowMatchOnMachineOrIPOnly, boolean allowMatchOnMachine,
      boolean allowMatchOnTruncatedNetbiosMachine)
  {
    cleanupOldEvents();

    return _printEventsStoredByClientIdentity.get(clientIdentity, allowMatchOnMachineOrIPOnly, allowMatchOnUserOnly, allowMatchOnMachine,
        allowMatchOnTruncatedNetbiosMachine);
  }

  /**
   * Store this event
   *
   * @param event The event to store
   * @return The stored event
   */
  T storeEvent(T event)
  {
    logger.debug("Adding new job to user printevent hash: {}", event.getPrintEvent().getEventID());

    // Perform GC - will reduce number of stored events in this map
    cleanupOldEvents();

    _printEventStoreByEventID.put(event.getPrintEvent().getEventID(), event);
    _printEventsStoredByClientIdentity.add(event.getPrintEvent().getClientIdentity(), event);
    return event;
  }

  /**
   * Remove a stored event.
   *
   * @param storedEvent The stored event to be removed
   */
  public void removeEvent(T storedEvent)
  {
    String removeEventID = storedEvent.getPrintEvent().getEventID();

    _printEventStoreByEventID.remove(removeEventID);
    // The client index is searched by value, since its key is the client identity and not the
    // event ID.
    _printEventsStoredByClientIdentity.deleteByValue(storedEvent);
  }

  /**
   * Remove all stored events.
   */
  public void removeAll()
  {
    _printEventStoreByEventID.clear();
    _printEventsStoredByClientIdentity.deleteAllEntries();
  }

  public int size()
  {
    return _printEventStoreByEventID.size();
  }

  /**
   * Perform a clean up of old stored events.
   * <p>
   * Events are removed if they have not been accessed for a long time.
   */
  private void cleanupOldEvents()
  {
    // See if we should do a cleanup by throttling how frequently it's done.
    long now = System.currentTimeMillis();
    long last = lastCleanup.get();

    // A compareAndSet on the last value lets only one thread run a given cleanup. Others skip it
    // and carry on. Example: with last = 0, cleanup first runs once now exceeds 300,000.
    if (now > last + CLEANUP_CHECK_PERIOD_MS && lastCleanup.compareAndSet(last, now))
    {
      _printEventStoreByEventID.values().removeIf(storedEvent -> {
        // The idle limit measures from the last access time, which only updateAccessTime moves
        // forward. The 10-day limit applies however recently the event was used.
        boolean cleanupExpired = now > storedEvent.getLastAccessTime() + CLEANUP_TIME_MS;
        boolean maxTTLExpired = now > storedEvent.getCreationTime() + MAX_TTL_MS;

        boolean expired = cleanupExpired || maxTTLExpired;

        if (cleanupExpired)
        {
          logger.debug("Cleaning up event: {}", storedEvent);
        }
        else if (maxTTLExpired)
        {
          logger.debug("Deleting very old stored print event: {}", storedEvent);
        }

        if (expired)
        {
          // Removal from the client index happens inside the removeIf, so both indexes drop the
          // event together.
          _printEventsStoredByClientIdentity.deleteByValue(storedEvent);
        }
        return expired;
      });
    }
  }

  /**
   * Serializable base class. _printEvent must itself be serializable for saveState to work. The
   * access time is volatile so cleanup sees updates made from other threads.
   */
  public abstract static class BaseStoredPrintEvent implements Serializable
  {
    private static final long serialVersionUID = 1L;

    private PrintEvent _printEvent;
    private volatile long _lastAccessTime;
    private final long _creationTime;

    public BaseStoredPrintEvent(PrintEvent printEvent)
    {
      _printEvent = printEvent;
      _creationTime = System.currentTimeMillis();
      // The access time starts equal to the creation time, so an event that is never accessed
      // expires one hour after creation.
      _lastAccessTime = _creationTime;
    }

    /**
     * Set the time for this event to indicate last access.
     * The last access is used to determine when the event has become very old and can be cleaned up
     */
    protected void updateAccessTime()
    {
      _lastAccessTime = System.currentTimeMillis();
    }

    /**
     * @return The last time this event has been interact with - usually referenced when lookup occurs.
     */
    protected long getLastAccessTime()
    {
      return _lastAccessTime;
    }

    /**
     * @return The time this event was created.
     */
    protected long getCreationTime() { return _creationTime; }

    /**
     * @return The <code>PrintEvent</code> that this <code>StoredPrintEvent</code> is wrapping.
     */
    public PrintEvent getPrintEvent()
    {
      return _printEvent;
    }

    /**
     * Update the <code>PrintEvent</code> in this <code>StoredPrintEvent</code>.
     *
     * @param printEvent The new <code>PrintEvent</code> for this <code>StoredEvent</code>
     */
    public void setPrintEvent(PrintEvent printEvent)
    {
      _printEvent = printEvent;
    }

    // Other -------------------------------------------------------------------------------------------------------------------------

    @Override public String toString()
    {
      // The wrapped event can be null after setPrintEvent(null).
      if (getPrintEvent() != null)
      {
        return "StoredPrintEvent for PrintEvent: " + getPrintEvent();
      }
      else
      {
        return "Empty StoredPrintEvent";
      }
    }
  }
}
