package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.ClientIdentity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A simple store for mapping client identities (user name, and optionally
 * machine name and IP addresses) to values.
 */
public class ClientIdentityStore<T> {

  private static final Log logger = LogFactory.getLog(ClientIdentityStore.class);
  private static final String KEY_SEP = "|";
  /**
   * Machine part of the user-machine key when an identity has neither a machine nor an IP, giving
   * "alice|*".
   */
  private static final String EMPTY_MACHINE_OR_IP = "*";
  /**
   * All seven maps hold the same Holder instances for one add() call. Marking a holder deleted
   * hides it from every map, even before the other maps are swept.
   */
  private Map<String, List<Holder<T>>> _userMachineMap = new HashMap<String, List<Holder<T>>>();
  private Map<String, List<Holder<T>>> _userShortMachineMap = new HashMap<String, List<Holder<T>>>(); // allows
                                                                                                      // for
                                                                                                      // FQDN's
                                                                                                      // that
                                                                                                      // may
                                                                                                      // be
                                                                                                      // truncated
                                                                                                      // due
                                                                                                      // to
                                                                                                      // NETBIOS
                                                                                                      // name
                                                                                                      // constraints.
  private Map<String, List<Holder<T>>> _userIpMap = new HashMap<String, List<Holder<T>>>();
  private Map<String, List<Holder<T>>> _machineMap = new HashMap<String, List<Holder<T>>>();
  private Map<String, List<Holder<T>>> _shortMachineMap = new HashMap<String, List<Holder<T>>>(); // allows
                                                                                                  // for
                                                                                                  // FQDN's
                                                                                                  // that
                                                                                                  // may
                                                                                                  // be
                                                                                                  // truncated
                                                                                                  // due
                                                                                                  // to
                                                                                                  // NETBIOS
                                                                                                  // name
                                                                                                  // constraints.
  private Map<String, List<Holder<T>>> _ipMap = new HashMap<String, List<Holder<T>>>();
  private Map<String, List<Holder<T>>> _userMap = new HashMap<String, List<Holder<T>>>();

  /**
   * Names at least this long also get a truncated entry. For example, "accounts-server01.corp" (22
   * chars) is also stored as "accounts-server" (15 chars).
   */
  private static final int NETBIOS_NAME_MAX_LEN = 15; // This is the max
                                                      // allowed length of host
                                                      // name used by Netbios on
                                                      // Windows.

  public ClientIdentityStore() {
  }

  /**
   * Map or remap a client signature (takes the username, and optionally
   * the machine or source IP address) to the give value;
   * 
   * @throws ServiceException
   *           if no username is provided.
   */
  public synchronized void add(ClientIdentity identity, T value) {

    if (StringUtils.isBlank(identity.getUserName())) {
      throw new ServiceException("At minimum a username must be provided.");
    }

    // This one holder is shared by every map entry made below. Earlier values for the same user
    // are not replaced; this holder is appended after them.
    Holder<T> holder = new Holder<T>(value);

    // Add user only
    addToListInMap(_userMap, identity.getUserName(), holder);

    // Add user-machine (where machine is given)
    if (StringUtils.isNotBlank(identity.getMachineName())) {
      addToListInMap(_userMachineMap, identity.getUserName() + KEY_SEP + identity.getMachineName(), holder);
      addToListInMap(_machineMap, identity.getMachineName(), holder);

      // Because the test is >=, a name of exactly 15 chars also gets a short entry equal to
      // itself. A client reporting an already truncated 15-char name can therefore be matched
      // against longer stored names.
      if (identity.getMachineName().length() >= NETBIOS_NAME_MAX_LEN) {
        String shortenedName = StringUtils.left(identity.getMachineName(), NETBIOS_NAME_MAX_LEN);
        addToListInMap(_userShortMachineMap, identity.getUserName() + KEY_SEP + shortenedName, holder);
        addToListInMap(_shortMachineMap, shortenedName, holder);
      }
    }

    // Add user-and-ip and ip entry as many times as there are ips
    for (String ipAddress : identity.getIpAddresses()) {
      addToListInMap(_userIpMap, identity.getUserName() + KEY_SEP + ipAddress, holder);
      addToListInMap(_ipMap, ipAddress, holder);
    }

    // Add user with the empty machine/ip indicator when neither is given
    if ((identity.getIpAddresses().size() == 0) && StringUtils.isBlank(identity.getMachineName())) {
      addToListInMap(_userMachineMap, identity.getUserName() + KEY_SEP + EMPTY_MACHINE_OR_IP, holder);
    }
  }

  /**
   * Add a holder to an entrylist under the given key. A hashmap contains
   * keys each of which maps to an arraylist of holders.
   */
  private void addToListInMap(Map<String, List<Holder<T>>> map, String key, Holder<T> holder) {
    List<Holder<T>> list = map.get(key);
    if (list == null) {
      int INITIAL_LIST_SIZE = 4;
      list = new ArrayList<Holder<T>>(INITIAL_LIST_SIZE);
      map.put(key, list);
    }
    list.add(holder);
  }

  /**
   * Retrieve one or more values associated with a clientidentity.
   * Usually this will be a single value but allows for the case where
   * a ip and machine are used simultaneously by two different users.
   * 
   * @return an empty list is returned if no matches found.
   */
  public synchronized List<T> get(ClientIdentity id,
      boolean allowMatchOnMachineOrIPOnly,
      boolean allowMatchOnUserOnly,
      boolean allowMatchOnMachine,
      boolean allowMatchOnTruncatedNetbiosMachine) {

    // findMatches returns null when nothing matches; getValuesFromHolders turns that into an empty
    // list.
    Set<Holder<T>> holders = findMatches(
        id,
        allowMatchOnMachineOrIPOnly,
        allowMatchOnUserOnly,
        allowMatchOnMachine,
        allowMatchOnTruncatedNetbiosMachine);

    return getValuesFromHolders(holders);
  }

  /**
   * Retrieve the matching values based on username only.
   * 
   * @return an empty list if there are no matches.
   */
  public synchronized List<T> getMatchingUserNameOnly(String userName) {

    List<Holder<T>> holders = getUserOnlyMatches(userName);
    List<T> result = getValuesFromHolders(holders);

    return result;

  }

  /**
   * Find entries matching the supplied ClientIdentity.
   * 
   * If there is multiple matches of different types that are all equally
   * valid,
   * then we will return them in order (the caller can then determine which one
   * it wants).
   * 
   * The ClientIdentity should always contain a userName in order to get a
   * successful lookup.
   * 
   * @return the set of Holders matching the given ClientIdentity, or null if
   *         there are none.
   */
  private synchronized Set<Holder<T>> findMatches(ClientIdentity id,
      boolean allowMatchOnMachineOrIPOnly,
      boolean allowMatchOnUserOnly,
      boolean allowMatchOnMachine,
      boolean allowMatchOnTruncatedNetbiosMachine) {
    List<Holder<T>> holders = null;
    // Holder does not override equals, so the set drops duplicates by identity. A holder reached
    // through several maps appears once, at the position of its first match. Order: user+machine,
    // user+short machine, user+IP, user+"*", machine, short machine, IP, user.
    Set<Holder<T>> result = new LinkedHashSet<Holder<T>>(); // hashset
    // no
    // duplicates

    String userName = id.getUserName();
    String machine = id.getMachineName();
    boolean hasIps = id.getIpAddresses().size() > 0;
    // When allowMatchOnMachine is false the machine name is ignored everywhere, including the
    // machine-only lookup and the user-only fallback condition below.
    boolean hasMachine = allowMatchOnMachine && StringUtils.isNotBlank(machine);

    if (hasMachine) {
      holders = _userMachineMap.get(userName + KEY_SEP + machine);
      // The truncated key is tried only when the exact key added nothing new to the result.
      if (collectValidMatches(result, holders)) {
        if (logger.isDebugEnabled()) {
          logger.debug("Matched on username and machine name. " + id + " Found: " + result.size());
        }
      } else if (allowMatchOnTruncatedNetbiosMachine && (machine.length() >= NETBIOS_NAME_MAX_LEN)) {
        // try match on truncated machine name.
        String machineShortened = StringUtils.left(machine, NETBIOS_NAME_MAX_LEN);
        holders = _userShortMachineMap.get(userName + KEY_SEP + machineShortened);
        if (collectValidMatches(result, holders)) {
          if (logger.isDebugEnabled()) {
            logger.debug("Matched on username and shortened machine name. " + id + " Found: " + result.size());
          }
        }
      }
    }

    if (hasIps) {
      for (String ipAddr : id.getIpAddresses()) {
        holders = _userIpMap.get(userName + KEY_SEP + ipAddr);
        if (collectValidMatches(result, holders)) {
          if (logger.isDebugEnabled()) {
            logger.debug("Matched on username and ip address: " + ipAddr + ". " + id + " Found: " + result.size());
          }
        }
      }
    }

    // try match on userName with the empty machine/ip address indicator.
    holders = _userMachineMap.get(userName + KEY_SEP + EMPTY_MACHINE_OR_IP);
    // This lookup runs whatever the flags, so a user recorded without machine or IP matches any
    // client of that user.
    if (collectValidMatches(result, holders)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Matched on username and empty machine name. " + id + " Found: " + result.size());
      }
    }

    if (allowMatchOnMachineOrIPOnly) {
      // Try match on machine only
      if (hasMachine) {
        holders = _machineMap.get(machine);
        if (collectValidMatches(result, holders)) {
          if (logger.isDebugEnabled()) {
            logger.debug("Matched on machine name only. " + id + " Found: " + result.size());
          }
        } else if (allowMatchOnTruncatedNetbiosMachine && (machine.length() >= NETBIOS_NAME_MAX_LEN)) {
          String machineShortened = StringUtils.left(machine, NETBIOS_NAME_MAX_LEN);
          holders = _shortMachineMap.get(machineShortened);
          if (collectValidMatches(result, holders)) {
            if (logger.isDebugEnabled()) {
              logger.debug("Matched on shortened machine name only. " + id + " Found: " + result.size());
            }
          }
        }
      }

      // Try match on ip address only
      if (hasIps) {
        for (String ipAddr : id.getIpAddresses()) {
          holders = _ipMap.get(ipAddr);
          if (collectValidMatches(result, holders)) {
            if (logger
                .isDebugEnabled()) {
              logger.debug("Matched on ip address only: " + ipAddr + ". " + id + " Found: " + result.size());
            }
          }
        }
      }
    }

    // Try match on user only anyhows (we do this if indicated, or when
    // there is a blank IP and machine anyhows.
    if (allowMatchOnUserOnly || (!hasIps && !hasMachine)) {
      // This also runs when there are no IPs and no usable machine, even if allowMatchOnUserOnly
      // is false.
      holders = _userMap.get(userName);
      if (collectValidMatches(result, holders)) {
        if (logger.isDebugEnabled()) {
          logger.debug("Matched on user only. " + id + " Found: " + result.size());
        }
      }
    }

    // Callers get null, never an empty set.
    return (result.size() == 0) ? null : result;
  }

  /**
   * Attempt to retrieve by only userName.
   */
  private List<Holder<T>> getUserOnlyMatches(String userName) {
    // This is the live list from the map and may hold deleted holders. Callers filter them out
    // through getValuesFromHolders.
    List<Holder<T>> holders = _userMap.get(userName);
    if (containsValidMatches(holders)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Matched on user only. " + userName);
      }
      return holders;
    }
    return null;
  }

  private List<T> getValuesFromHolders(Collection<Holder<T>> holders) {
    if ((holders == null) || (holders.size() == 0)) {
      return Collections.emptyList();
    }

    List<T> values = new ArrayList<T>(holders.size());
    for (Holder<T> holder : holders) {
      if (!holder.isDeleted()) {
        values.add(holder.getObject());
      }
    }
    return values;
  }

  /**
   * Collect the non-deleted holders into the result set.
   * 
   * @param result
   *          - the result set where matches are to be added.
   * @param holders
   *          - Holders to be passed along to filter for removal of deleted
   *          items.
   * @return true if at least one valid match was collected.
   */
  private boolean collectValidMatches(Set<Holder<T>> result, Collection<Holder<T>> holders) {
    if ((holders == null) || (holders.size() == 0)) {
      return false;
    }
    boolean collected = false;
    for (Holder<T> holder : holders) {
      // Returns true only for holders new to the result. A holder already collected through an
      // earlier map counts as no match, which lets the truncated-name fallbacks run.
      if (!holder.isDeleted() && result.add(holder)) {
        collected = true;
      }
    }
    return collected;
  }

  /**
   * Check whether any of the holders are still active.
   * 
   * @return true if atleast one holder hasn't been deleted.
   */
  private boolean containsValidMatches(List<Holder<T>> holders) {
    if ((holders == null) || (holders.size() == 0)) {
      return false;
    }
    for (Holder<T> holder : holders) {
      if (!holder.isDeleted()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Delete old entries in a thread safe way.
   */
  public synchronized void deleteOldEntries(long expiryDurationMillis) {

    // Example: a duration of 60000 at time 1,000,000 gives 940,000. A holder created at exactly
    // 940,000 is deleted.
    long expiryTime = System.currentTimeMillis() - expiryDurationMillis;

    deleteOldMapEntries(_userMachineMap, expiryTime);
    deleteOldMapEntries(_userShortMachineMap, expiryTime);
    deleteOldMapEntries(_userIpMap, expiryTime);
    deleteOldMapEntries(_machineMap, expiryTime);
    deleteOldMapEntries(_shortMachineMap, expiryTime);
    deleteOldMapEntries(_ipMap, expiryTime);
    deleteOldMapEntries(_userMap, expiryTime);
  }

  /**
   * Delete entries matched by the given matcher in a thread safe way.
   */
  public synchronized void deleteMatchingMapEntries(ValueMatcher<T> matcher) {

    deleteMatchingMapEntries(_userMachineMap, matcher);
    deleteMatchingMapEntries(_userShortMachineMap, matcher);
    deleteMatchingMapEntries(_userIpMap, matcher);
    deleteMatchingMapEntries(_machineMap, matcher);
    deleteMatchingMapEntries(_shortMachineMap, matcher);
    deleteMatchingMapEntries(_ipMap, matcher);
    deleteMatchingMapEntries(_userMap, matcher);
  }

  /**
   * Delete any entries in mapping that are equal (by equals()) to the given
   * value.
   */
  public synchronized void deleteByValue(final T valueIn) {

    deleteMatchingMapEntries(new ValueMatcher<T>() {
      public boolean matches(T valueStored) {
        // valueIn must not be null. valueStored is never null, because deleted holders
        // short-circuit before the matcher is called.
        return valueIn.equals(valueStored);
      }
    });
  }

  /**
   * Delete old entries.
   */
  private void deleteOldMapEntries(Map<String, List<Holder<T>>> map, long expiryTime) {

    int deletedCount = 0;
    for (Iterator<List<Holder<T>>> iter = map.values().iterator(); iter.hasNext();) {
      List<Holder<T>> holders = iter.next();
      for (Iterator<Holder<T>> iterator = holders.iterator(); iterator.hasNext();) {
        Holder<T> holder = iterator.next();
        // Holders already marked deleted by another map's sweep or by a matcher are removed here
        // too, and are included in deletedCount.
        if (holder.isDeleted() || (holder.getCreatedTime() <= expiryTime)) {
          holder.markAsDeleted();
          iterator.remove();
          ++deletedCount;
        }
      }
      // Empty lists are dropped, so after a sweep a key with no holders is absent from the map.
      if (holders.size() == 0) {
        iter.remove();
      }
    }

    if (logger.isDebugEnabled() && (deletedCount > 0)) {
      logger.debug("Deleted " + deletedCount + " entries from map (expired).");
    }
  }

  /**
   * Delete matching entries from the maps.
   */
  private void deleteMatchingMapEntries(Map<String, List<Holder<T>>> map, ValueMatcher<T> matcher) {

    int deletedCount = 0;
    for (Iterator<List<Holder<T>>> iter = map.values().iterator(); iter.hasNext();) {
      List<Holder<T>> holders = iter.next();
      for (Iterator<Holder<T>> iterator = holders.iterator(); iterator.hasNext();) {
        Holder<T> holder = iterator.next();
        if (holder.isDeleted() || matcher.matches(holder.getObject())) {
          ++deletedCount;
          holder.markAsDeleted();
          iterator.remove();
        }
      }
      if (holders.size() == 0) {
        iter.remove();
      }
    }

    if (logger.isDebugEnabled() && (deletedCount > 0)) {
      logger.debug("Deleted " + deletedCount + " entries from map (matched).");
    }
  }

  /**
   * Allows for deleting entries based on certain match criteria. Used to
   * delete items matching a certain value.
   */
  public interface ValueMatcher<U> {
    boolean matches(U value);
  }

  /**
   * Internal class that wraps mapped objects, storing a create time
   * so that it is possible to cull out old signons.
   */
  private static class Holder<V> {
    private long _createdTime;
    private V _object;

    public Holder(V obj) {
      // Null is rejected because a null _object is what marks a holder as deleted.
      if (obj == null) {
        throw new IllegalArgumentException("Object cannot be null.");
      }
      _object = obj;
      _createdTime = System.currentTimeMillis();
    }

    public void markAsDeleted() {
      // Clearing the object is the deletion flag. The holder may stay in other maps' lists until
      // their next sweep, but lookups skip it.
      _object = null;
    }

    public boolean isDeleted() {
      return _object == null;
    }

    public long getCreatedTime() {
      return _createdTime;
    }

    public V getObject() {
      return _object;
    }

    @Override
    public String toString() {
      return (_object == null) ? "<deleted>" : _object.toString();
    }
  }

}
