/*
 * Gives services keyed locks grouped by type. Each type normalises the caller's raw key, then runs
 * the work through one ReentrantLockHelper per type, created on first use and kept in a shared
 * map. Within a type, raw keys that normalise to the same value reach the same helper key, and
 * each type uses its own helper instance. The account helpers choose between a username and a
 * shared account id as the key.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.util.ReentrantLockHelper;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * All locks used by our services in one place to ensure no conflicts.
 */
public class ServiceLocks {

    /**
     * Each type pairs a description, a timeout in seconds and a key normaliser. Normalising lets
     * differently written keys for the same thing map to one lock key.
     */
    public enum LockType {

        /**
         * Casts the key to String, so a key of any other type throws ClassCastException.
         */
        UserCreation("creation of user",
                lockKeyIn -> UserUtils.normaliseUsername((String) lockKeyIn)),

        /**
         * Accepts either a username String, which is normalised, or any other key, such as a
         * shared account id, which passes through unchanged.
         */
        ModifyAccount("modifying account",
                lockKeyIn -> {
                    if (lockKeyIn instanceof String) {
                        return UserUtils.normaliseUsername((String) lockKeyIn);
                    }
                    // must be the account id
                    return lockKeyIn;
                }),

        /**
         * Trims and lower-cases the key, so " Printer1 " and "printer1" share a key, and null
         * becomes the empty string.
         */
        CreatePrinter("creation of printer", lockKeyIn -> StringUtils.trimToEmpty((String) lockKeyIn).toLowerCase()),

        /**
         * Only trims, so keys that differ by case stay separate. It uses the 4 second timeout
         * instead of the 45 second default.
         */
        ModifyServer("modifying server", MODIFY_SERVER_TIMEOUT_SECS, lockKeyIn -> StringUtils.trimToEmpty((String) lockKeyIn));

        private final String _description;

        private final int _timeoutSecs;

        private final LockKeyNormaliser _keyNormalizer;

        /**
         * Types built with this constructor get the default 45 second timeout.
         */
        LockType(String desc, LockKeyNormaliser keyNormalizer) {
            _description = desc;
            _timeoutSecs = DEFAULT_SERVICE_LOCK_TIMEOUT_SECS;
            _keyNormalizer = keyNormalizer;
        }

        LockType(String desc, int timeoutSecs, LockKeyNormaliser keyNormalizer) {
            _description = desc;
            _timeoutSecs = timeoutSecs;
            _keyNormalizer = keyNormalizer;
        }

        public int getTimeoutSecs() {
            return _timeoutSecs;
        }

        private String getDescription() {
            return _description;
        }

        private LockKeyNormaliser getKeyNormalizer() {
            return _keyNormalizer;
        }
    }

    /**
     * Normalises the key before looking up the helper, so all three entry points agree on which
     * key a raw value maps to.
     */
    public static void runWithLock(LockType type, Object lockKeyIn, Runnable runnable) {
        ReentrantLockHelper lh = getLockHelper(type);
        Object lockKey = type.getKeyNormalizer().normalise(lockKeyIn);
        lh.runWithLock(lockKey, runnable);
    }

    public static <T> T runWithLock(LockType type, Object lockKeyIn, ReentrantLockHelper.RunnableWithResult<T> runnable) {
        ReentrantLockHelper lh = getLockHelper(type);
        Object lockKey = type.getKeyNormalizer().normalise(lockKeyIn);
        return lh.runWithLock(lockKey, runnable);
    }

    public static boolean isLockIsHeldByCurrentThread(LockType type, Object lockKeyIn) {
        ReentrantLockHelper lh = getLockHelper(type);
        Object lockKey = type.getKeyNormalizer().normalise(lockKeyIn);
        return lh.isLockIsHeldByCurrentThread(lockKey);
    }

    /**
     * Locks on the id when the charged account is shared, otherwise on the username. For example,
     * "bob" charging shared account 7 uses key 7, so every user charging account 7 takes the same
     * key, while personal charges by different users take separate keys.
     */
    public static <T> T runWithModifyAccountLock(String userName, @Nullable Account chargedAccount, ReentrantLockHelper.RunnableWithResult<T> r) {
        Long sharedAccountId = chargedAccount != null && chargedAccount.isSharedAccount() ? chargedAccount.getId() : null;
        return runWithLock(LockType.ModifyAccount, sharedAccountId == null ? userName : sharedAccountId, r);
    }

    public static void runWithModifyAccountLock(String userName, @Nullable Account chargedAccount, Runnable r) {
        Long sharedAccountId = chargedAccount != null && chargedAccount.isSharedAccount() ? chargedAccount.getId() : null;
        runWithModifyAccountLockWithId(userName, sharedAccountId, r);
    }

    public static void runWithModifyAccountLockWithId(String userName, @Nullable Long sharedAccountId, Runnable r) {
        runWithLock(LockType.ModifyAccount, sharedAccountId == null ? userName : sharedAccountId, r);
    }

    /**
     * Filled lazily with one helper per type. Access is guarded by synchronizing on the map
     * itself, because EnumMap is not thread-safe.
     */
    private static final Map<LockType, ReentrantLockHelper> _locks = new EnumMap<>(LockType.class);

    /**
     * The first call for a type creates its helper from that type's description and timeout; later
     * calls return the same instance. A null type is rejected before the map is touched.
     */
    private static ReentrantLockHelper getLockHelper(LockType type) {
        if (type == null) throw new IllegalArgumentException("lock type cannot be null");
        synchronized (_locks) {
            return _locks.computeIfAbsent(type, k -> new ReentrantLockHelper(type.getDescription(), type.getTimeoutSecs(), USE_FAIR_LOCKS));
        }
    }

    private interface LockKeyNormaliser {
        public Object normalise(Object key);
    }

    private static final int DEFAULT_SERVICE_LOCK_TIMEOUT_SECS = 45;

    private static final int MODIFY_SERVER_TIMEOUT_SECS = 4;

    private static final boolean USE_FAIR_LOCKS = false;

    private ServiceLocks() {
        // no instances
    }
}
