/*
 * Keeps values keyed by client identity (user name, machine name, IP addresses) so callers can
 * look them up at different levels of precision. Each added value is wrapped in one Holder that is
 * indexed in up to seven multimaps at once, and that Holder is shared by all of them. Lookups walk
 * those maps from most to least specific under a read lock, while adds and deletes take the write
 * lock. Deleting nulls the shared Holder's value, so lookups skip it in every map even before each
 * map has been swept.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.ClientIdentity;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.papercut.server.lang.service.ServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.StampedLock;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientIdentityStore<T> {

    private static final Logger logger = LoggerFactory.getLogger(ClientIdentityStore.class);

    private static final String KEY_SEP = "|";
    /**
     * Stands in for the machine or IP part of the key when an identity has neither, giving keys
     * such as "alice|*".
     */
    private static final String EMPTY_MACHINE_OR_IP = "*";

    private final Multimap<String, Holder<T>> _userMachineMap = createMultiMap();
    /**
     * Only holds machine names of at least 15 characters, stored under their first 15 characters.
     */
    private final Multimap<String, Holder<T>> _userShortMachineMap = createMultiMap();
    private final Multimap<String, Holder<T>> _userIpMap = createMultiMap();
    private final Multimap<String, Holder<T>> _machineMap = createMultiMap();
    private final Multimap<String, Holder<T>> _shortMachineMap = createMultiMap();
    private final Multimap<String, Holder<T>> _ipMap = createMultiMap();
    private final Multimap<String, Holder<T>> _userMap = createMultiMap();

    /**
     * StampedLock is not reentrant, so no method that holds it may call another method here that
     * takes it again.
     */
    private final StampedLock lock = new StampedLock();

    /**
     * Length at which machine names are also indexed in truncated form, so a full name can match a
     * 15-character one.
     */
    private static final int NETBIOS_NAME_MAX_LEN = 15;

    private Multimap<String, Holder<T>> createMultiMap() {
        // Sized for about 1000 keys with about 4 values each. HashMultimap drops repeated
        // key/value pairs, but Holder keeps identity equality, so each add gives distinct entries.
        return HashMultimap.create(1000, 4);
    }

    /**
     * Throws ServiceException for a blank user name. The Holder constructor rejects a null value
     * before any map is touched.
     */
    public void add(ClientIdentity identity, T value) {

        if (StringUtils.isBlank(identity.getUserName()))
            throw new ServiceException("At minimum a username must be provided.");

        // One Holder is shared by every index, so marking it deleted hides it from all of them at
        // once.
        Holder<T> holder = new Holder<>(value);

        long stamp = lock.writeLock();
        try {

            _userMap.put(identity.getUserName(), holder);

            if (StringUtils.isNotBlank(identity.getMachineName())) {
                _userMachineMap.put(identity.getUserName() + KEY_SEP + identity.getMachineName(), holder);
                _machineMap.put(identity.getMachineName(), holder);

                // A name of exactly 15 characters is also stored under itself here. Example:
                // "ACCOUNTING-WORKSTATION-01" is stored under "ACCOUNTING-WORK".
                if (identity.getMachineName().length() >= NETBIOS_NAME_MAX_LEN) {
                    String shortenedName = StringUtils.left(identity.getMachineName(), NETBIOS_NAME_MAX_LEN);
                    _userShortMachineMap.put(identity.getUserName() + KEY_SEP + shortenedName, holder);
                    _shortMachineMap.put(shortenedName, holder);
                }
            }

            for (String ipAddress : identity.getIpAddresses()) {
                _userIpMap.put(identity.getUserName() + KEY_SEP + ipAddress, holder);
                _ipMap.put(ipAddress, holder);
            }

            // register an "empty" ip/machine mapping for this user so that we can find it later
            // if we cant match on ip/machine, fallback to username only
            if (identity.getIpAddresses().isEmpty() && StringUtils.isBlank(identity.getMachineName()))
                _userMachineMap.put(identity.getUserName() + KEY_SEP + EMPTY_MACHINE_OR_IP, holder);

        } finally {
            lock.unlockWrite(stamp);
        }

    }

    /**
     * Matches are turned into values, so nothing found gives an empty list, with values ordered
     * from most to least specific match.
     */
    @Nullable
    public List<T> get(ClientIdentity id, boolean allowMatchOnMachineOrIPOnly, boolean
        allowMatchOnUserOnly, boolean allowMatchOnMachine, boolean allowMatchOnTruncatedNetbiosMachine) {

        Set<Holder<T>> holders = findMatches(id, allowMatchOnMachineOrIPOnly, allowMatchOnUserOnly,
            allowMatchOnMachine, allowMatchOnTruncatedNetbiosMachine);

        return getValuesFromHolders(holders);
    }

    // Use with caution as it could return more than you expect as any client
    // with this username will match, not just the expected one
    Collection<T> getMatchingUserNameOnly(String userName) {
        // The values are copied while the read lock is held, because the holders collection comes
        // straight from the live multimap.
        long stamp = lock.readLock();
        try {
            Collection<Holder<T>> holders = getUserOnlyMatches(userName);
            return getValuesFromHolders(holders);
        } finally {
            lock.unlockRead(stamp);
        }
    }

    @Nullable
    private Set<Holder<T>> findMatches(ClientIdentity id, boolean allowMatchOnMachineOrIPOnly,
                                       boolean allowMatchOnUserOnly, boolean allowMatchOnMachine,
                                       boolean allowMatchOnTruncatedNetbiosMachine) {

        // Insertion order records match precedence, and the set drops a Holder already found by a
        // more specific rule.
        Set<Holder<T>> result = new LinkedHashSet<>();
        String userName = id.getUserName();
        String machine = id.getMachineName();
        boolean hasIps =  !id.getIpAddresses().isEmpty();
        // When allowMatchOnMachine is false, the machine name is ignored entirely, which can force
        // the user-only fallback further down.
        boolean hasMachine = allowMatchOnMachine && StringUtils.isNotBlank(machine);

        long stamp = lock.readLock();
        try {

            // ----------------------- Most specific to least ----------------------------

            // find all machine matches for this user
            if (hasMachine) {
                Collection<Holder<T>> holders = _userMachineMap.get(userName + KEY_SEP + machine);
                // The truncated lookup runs only when the full-name lookup added no new live
                // Holder.
                if (collectValidMatches(result, holders)) {
                    logger.debug("Matched on username and machine name. {} Found: {}", id, result.size());
                } else if (allowMatchOnTruncatedNetbiosMachine && machine.length() >= NETBIOS_NAME_MAX_LEN) {
                    String machineShortened = StringUtils.left(machine, NETBIOS_NAME_MAX_LEN);
                    holders = _userShortMachineMap.get(userName + KEY_SEP + machineShortened);
                    if (collectValidMatches(result, holders))
                        logger.debug("Matched on username and shortened machine name. {} Found: {}", id, result.size());
                }
            }

            // find all ip matches for this user
            if (hasIps) {
                for (String ipAddr : id.getIpAddresses()) {
                    Collection<Holder<T>> holders = _userIpMap.get(userName + KEY_SEP + ipAddr);
                    if (collectValidMatches(result, holders)) {
                        logger.debug("Matched on username and ip address: {}. {} Found: {}", ipAddr, id, result.size());
                    }
                }
            }

            // find all possible machine matches for anyone who isnt tied to a machine/ip address for this user
            Collection<Holder<T>> holders = _userMachineMap.get(userName + KEY_SEP + EMPTY_MACHINE_OR_IP);
            if (collectValidMatches(result, holders)) {
                logger.debug("Matched on username and empty machine name. {} Found: {}", id, result.size());
            }

            // ----------------------- Least specific  ----------------------------

            if (allowMatchOnMachineOrIPOnly) {

                // find all matches for machine only
                // note: we only match on machine if username is tied to a machine
                if (hasMachine) {
                    holders = _machineMap.get(machine);
                    if (collectValidMatches(result, holders)) {
                        logger.debug("Matched on machine name only. {} Found: {}", id, result.size());
                    } else if (allowMatchOnTruncatedNetbiosMachine && machine.length() >= NETBIOS_NAME_MAX_LEN) {
                        String machineShortened = StringUtils.left(machine, NETBIOS_NAME_MAX_LEN);
                        holders = _shortMachineMap.get(machineShortened);
                        if (collectValidMatches(result, holders))
                            logger.debug("Matched on shortened machine name only. {} Found: {}", id, result.size());

                    }
                }

                // find all matches for ip only
                // note: we only match on ip if username is tied to a machine/ip
                if (hasIps) {
                    for (String ipAddr : id.getIpAddresses()) {
                        holders = _ipMap.get(ipAddr);
                        if (collectValidMatches(result, holders)) {
                            logger.debug("Matched on ip address only: {}. {} Found: {}", ipAddr, id, result.size());
                        }
                    }
                }

            }

            // find all matches for user only
            if (allowMatchOnUserOnly || (!hasIps && !hasMachine)) {
                holders = _userMap.get(userName);
                if (collectValidMatches(result, holders)) {
                    logger.debug("Matched on user only. {} Found: {}", id, result.size());
                }
            }

        } finally {
            lock.unlockRead(stamp);
        }

        // Returns null rather than an empty set when nothing matched. getValuesFromHolders maps
        // that to an empty list.
        return (result.isEmpty()) ? null : result;

    }

    @Nullable
    private Collection<Holder<T>> getUserOnlyMatches(String userName) {
        // Returns the live multimap view, so callers must read it while the lock is still held.
        Collection<Holder<T>> holders = _userMap.get(userName);
        if (containsValidMatches(holders)) {
            logger.debug("Matched on user only. {}", userName);
            return holders;
        }
        return null;
    }

    /**
     * Filters out deleted holders again, because get reads the values after the read lock has been
     * released.
     */
    private List<T> getValuesFromHolders(@Nullable Collection<Holder<T>> holders) {

        if (holders == null || holders.isEmpty())
            return Collections.emptyList();

        List<T> values = new ArrayList<>(holders.size());

        for (Holder<T> holder : holders) {
            if (!holder.isDeleted())
                values.add(holder.getObject());
        }

        return values;
    }

    /**
     * Returns true only if at least one live Holder not already in the result was added.
     * Already-collected matches count as nothing new.
     */
    private boolean collectValidMatches(Set<Holder<T>> result, @Nullable Collection<Holder<T>> holders) {

        if (holders == null || holders.isEmpty())
            return false;

        boolean collected = false;

        for (Holder<T> holder : holders) {
            if (!holder.isDeleted()) {
                if (result.add(holder))
                    collected = true;
            }
        }

        return collected;
    }

    /**
     * Unlike collectValidMatches, this changes nothing and returns at the first live Holder.
     */
    private boolean containsValidMatches(@Nullable Collection<Holder<T>> holders) {

        if (holders == null || holders.isEmpty())
            return false;

        for (Holder<T> holder : holders) {
            if (!holder.isDeleted()) {
                return true;
            }
        }

        return false;
    }

    void deleteOldEntries(long expiryDurationMillis) {

        long stamp = lock.writeLock();

        try {

            // Example: with the time at 1,000,000 ms and a duration of 60,000, holders created at
            // or before 940,000 are removed.
            long expiryTime = System.currentTimeMillis() - expiryDurationMillis;

            deleteOldMapEntries(_userMachineMap, expiryTime);
            deleteOldMapEntries(_userShortMachineMap, expiryTime);
            deleteOldMapEntries(_userIpMap, expiryTime);
            deleteOldMapEntries(_machineMap, expiryTime);
            deleteOldMapEntries(_shortMachineMap, expiryTime);
            deleteOldMapEntries(_ipMap, expiryTime);
            deleteOldMapEntries(_userMap, expiryTime);

        } finally {
            lock.unlockWrite(stamp);
        }
    }

    void deleteMatchingMapEntries(ValueMatcher<T> matcher) {

        long stamp = lock.writeLock();

        try {

            deleteMatchingMapEntries(_userMachineMap, matcher);
            deleteMatchingMapEntries(_userShortMachineMap, matcher);
            deleteMatchingMapEntries(_userIpMap, matcher);
            deleteMatchingMapEntries(_machineMap, matcher);
            deleteMatchingMapEntries(_shortMachineMap, matcher);
            deleteMatchingMapEntries(_ipMap, matcher);
            deleteMatchingMapEntries(_userMap, matcher);

        } finally {
            lock.unlockWrite(stamp);
        }

    }

    void deleteAllEntries() {

        long stamp = lock.writeLock();

        try {

            _userMachineMap.clear();
            _userShortMachineMap.clear();
            _userIpMap.clear();
            _machineMap.clear();
            _shortMachineMap.clear();
            _ipMap.clear();
            _userMap.clear();

        } finally {
            lock.unlockWrite(stamp);
        }

    }

    void deleteByValue(T valueIn) {
        // The matcher compares each live stored value with valueIn using equals. This takes the
        // write lock through deleteMatchingMapEntries.
        deleteMatchingMapEntries(valueIn::equals);
    }

    private void deleteOldMapEntries(Multimap<String, Holder<T>> map, long expiryTime) {

        int deletedCount = 0;
        Iterator<Holder<T>> iterator = map.values().iterator();
        Holder<T> holder;

        while (iterator.hasNext()) {
            holder = iterator.next();
            // Holders already marked deleted through another map are removed here too, so each map
            // is swept clean. The count includes them.
            if (holder.isDeleted() || holder.getCreatedTime() <= expiryTime) {
                // Marking before removal hides the Holder from the maps that have not been swept
                // yet.
                holder.markAsDeleted();
                iterator.remove();
                ++deletedCount;
            }
        }

        if (logger.isDebugEnabled() && deletedCount > 0)
            logger.debug("Deleted {} entries from map (expired).", deletedCount);
    }

    private void deleteMatchingMapEntries(Multimap<String, Holder<T>> map, ValueMatcher<T> matcher) {

        int deletedCount = 0;
        Iterator<Holder<T>> iterator = map.values().iterator();
        Holder<T> holder;

        while (iterator.hasNext()) {
            holder = iterator.next();
            // A deleted Holder is tested first, so the matcher is never given a null value.
            if (holder.isDeleted() || matcher.matches(holder.getObject())) {
                ++deletedCount;
                holder.markAsDeleted();
                iterator.remove();
            }
        }

        if (logger.isDebugEnabled() && deletedCount > 0)
            logger.debug("Deleted {} entries from map (matched).", deletedCount);

    }

    /**
     * Decides which stored values deleteMatchingMapEntries removes. It is given only non-null
     * values.
     */
    public interface ValueMatcher<U> {
        boolean matches(U value);
    }

    private static class Holder<V> {

        private final long _createdTime;
        /**
         * Not final, because markAsDeleted sets it to null. Null is the only deleted marker.
         */
        private V _object;

        Holder(V obj) {

            Preconditions.checkNotNull(obj, "Object cannot be null.");

            _object = obj;
            // The creation time is fixed once here. deleteOldEntries compares it with its cutoff
            // time.
            _createdTime = System.currentTimeMillis();
        }

        void markAsDeleted() {
            _object = null;
        }

        public boolean isDeleted() {
            return _object == null;
        }

        /**
         * Creation time in milliseconds since the Unix epoch.
         */
        long getCreatedTime() {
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
