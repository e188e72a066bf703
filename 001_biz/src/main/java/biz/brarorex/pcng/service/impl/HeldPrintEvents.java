/*
 * Keeps an in-memory set of stored release-station events keyed by print event ID, which callers
 * add, look up, list and remove. The listing methods return only unexpired events. They share one
 * predicate that hides held events without an assigned account unless the criteria ask for them.
 * Cleanup drops events whose expiry is older than a configured window, and held events whose
 * action date and last provider activity both predate that window. saveState writes the map, and
 * restoreState reads it back, reattaches services, merges it and runs cleanup.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.domain.release.HeldPrintEventCriteria;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains a map of held print events (i.e. jobs, notifications, or messages)
 * sent to client.
 */
public class HeldPrintEvents<T extends ReleaseStationManagerImpl.StoredEvent>
{

  private static final Logger logger = LoggerFactory.getLogger(HeldPrintEvents.class);

  /**
   * Keyed by print event ID. The concurrent map lets adds and removals from other threads overlap
   * with the cleanup and listing loops, whose iteration is weakly consistent and never throws for
   * concurrent change.
   */
  private final ConcurrentHashMap<String, T> eventsById = new ConcurrentHashMap<>();

  void addEvent(T event)
  {
    // An event whose ID is already present replaces the earlier entry.
    eventsById.put(event.getPrintEvent().getEventID(), event);
  }
  
  @Nullable 
  T getEventById(String eventId) {
    // Returns null for an unknown ID; streamOf filters those nulls out.
    return eventsById.get(eventId);
  }

  boolean eventExists(T event)
  {
    // Matches on the event ID only, so a different object with the same ID counts as present.
    return eventsById.containsKey(event.getPrintEvent().getEventID());
  }

  private int getOldestExpiryDurationMins(ConfigManager configManager)
  {
    // Minimum is eight times the maximum hold time
    int defaultExpiryMins = (int) TimeUnit.MILLISECONDS.toMinutes(PrintEventResponse.MaxHoldTime.millis() * 8);

    // How long until previously sent print jobs, messages, etc. forced to be
    // reprinted/displayed for all users at client, display, or other release
    // station that's
    // picked up this event, are deleted
    int durationMins = Math.max(configManager.getIntegerWithDefault("release-station.forced-job-expiry-mins", defaultExpiryMins), defaultExpiryMins);

    logger.debug("Using release station forced job expiry of {} minutes", durationMins);

    return durationMins;
  }

  void deleteOldAndExpiredEvents(ConfigManager configManager)
  {
    final long now = System.currentTimeMillis();
    // Cutoff instant: anything dated before now minus the window is treated as stale.
    final long oldestExpiryTime = now - TimeUnit.MINUTES.toMillis(this.getOldestExpiryDurationMins(configManager));

    boolean found = false;
    long oldestEventExpiry = Long.MAX_VALUE;
    for (T event : eventsById.values())
    {
      // Tracked only for the debug message below.
      oldestEventExpiry = Long.min(oldestEventExpiry, event.getExpiryTime());

      // The event expired more than the whole window ago. Removing from the concurrent map inside
      // this loop is allowed.
      if (event.getExpiryTime() < oldestExpiryTime)
      {
        logger.info("Removing expired release station event: {}", event);
        found = true;
        removeEvent(event);
      }
      else
      {
        // If the event hasn't been picked up by a print provider
        // in this time, we can assume it's an orphaned event that
        // can be safely removed
        if (event instanceof ReleaseStationManagerImpl.HeldStoredEvent)
        {
          ReleaseStationManagerImpl.HeldStoredEvent heldEvent = (ReleaseStationManagerImpl.HeldStoredEvent) event;

          // An action set date of zero means no action was recorded, so the event is kept.
          // Otherwise both the action date and the last provider activity must be older than the
          // cutoff.
          if (heldEvent.getActionSetDate() > 0 && heldEvent.getActionSetDate() < oldestExpiryTime)
          {
            if (heldEvent.getLastPrintProviderActivity() < oldestExpiryTime)
            {
              logger.info("Removing release station event that hasn't been picked up by provider: {}", event);
              found = true;
              removeEvent(event);
            }
          }
        }
      }
    }

    if (!found && !eventsById.isEmpty())
    {
      logger
          .debug(
              "Failed to find any events needing to be deleted, with oldest event expiry time offset found of {} with cleanup offset time of {}",
              now - oldestEventExpiry, now - oldestExpiryTime);
    }

  }

  // TODO: Change this to use the removeIf method on Map
  void removeEvent(T event)
  {
    final PrintEvent pEvent = event.getPrintEvent();
    final String eventID = pEvent.getEventID();
    logger.debug("Removing event id: {}", eventID);
    eventsById.remove(eventID);
  }

  void removeAllEvents()
  {
    eventsById.clear();
  }

  List<T> getEventsForUser(UserManager userManager, HeldPrintEventCriteria criteria)
  {
    String userName = criteria.getForUser();
    // The set starts with the requester's normalised name. Release-on-behalf names are added
    // exactly as the user manager returns them.
    Set<String> userNames = Sets.newHashSet(UserUtils.normaliseUsername(userName));
    Set<String> releaseOnBehalfUsernames = userManager.getReleaseOnBehalfUsernames(userName);
    userNames.addAll(releaseOnBehalfUsernames);
    long now = System.currentTimeMillis();

    final Predicate<T> eventsForSelectedUsers = event -> {
      String eventUser = event.getPrintEvent().getAssociatedUser();
      // The event's user is normalised so it compares in the same form as the requester's name.
      String normalisedUserName = UserUtils.normaliseUsername(eventUser);
      return userNames.contains(normalisedUserName);
    };

    logger.debug("Getting jobs for user: {}, and on behalf of users: {}", userName, releaseOnBehalfUsernames);

    // An event must be unexpired at the instant captured above, belong to one of the names and
    // pass the account-selection rule. The result is a new mutable list.
    return eventsById.values().stream().
        filter(event -> event.getExpiryTime() > now).
        filter(eventsForSelectedUsers).
        filter(pendingAccountSelection(criteria)).
        collect(Collectors.toCollection(ArrayList::new));
  }
  
  public List<T> getEvents()
  {
    // With no criteria, held events without an assigned account are left out.
    return getEvents(null);
  }

  List<T> getEvents(@Nullable HeldPrintEventCriteria criteria)
  {
    long now = System.currentTimeMillis();
    return eventsById.values().stream().
        filter(event -> event.getExpiryTime() > now).
        filter(pendingAccountSelection(criteria)).
        collect(Collectors.toCollection(ArrayList::new));
  }

  /**
   * Events that are not held events always pass. Held events pass when the criteria ask for
   * account-selection jobs or when an account is assigned, so null criteria keep only assigned
   * ones.
   */
  private Predicate<T> pendingAccountSelection(@Nullable final HeldPrintEventCriteria criteria)
  {
    return e -> {
      if (e instanceof ReleaseStationManagerImpl.HeldStoredEvent)
      {
        final ReleaseStationManagerImpl.HeldStoredEvent event = (ReleaseStationManagerImpl.HeldStoredEvent) e;
        return (criteria != null && criteria.isIncludeAccountSelectionJobs())
            || event.isAccountAssigned();
      }
      else
      {
        return true;
      }
    };
  }

  public int size()
  {
    return eventsById.size();
  }

  Stream<T> streamOf(final List<String> eventIds)
  {
    // Keeps the order of the given IDs and skips IDs with no stored event.
    return eventIds.stream().map(this::getEventById).filter(Objects::nonNull);
  }

  @Override
  public String toString()
  {
    return ObjectUtils.createToStringBuilder(this).append("eventCount", eventsById.size()).toString();
  }

  public void saveState(ObjectOutputStream ostream) throws IOException
  {
    ostream.writeObject(this.eventsById);
  }

  @SuppressWarnings("unchecked")
  public void restoreState(ObjectInputStream istream, AccountManager accountManager, WebPrintManager webPrintManager, ConfigManager configManager)
      throws IOException, ClassNotFoundException
  {
    Map<String, T> savedEvents = (Map<String, T>) istream.readObject();

    // Init the restored events with non-serializable references
    for (T event : savedEvents.values())
    {
      // Each event gets its services attached before it enters the shared map, so no other thread
      // sees one without them.
      event.postRestoreObject(accountManager, webPrintManager);
    }

    // Add the restored events to the existing map
    eventsById.putAll(savedEvents);

    // Cleanup any events that are expired or otherwise should no longer exist
    deleteOldAndExpiredEvents(configManager);
  }
}
