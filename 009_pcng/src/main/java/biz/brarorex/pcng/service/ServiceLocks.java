/*
 * Named mutexes for the service layer: each LockType maps to one lazily created
 * ReentrantLockHelper, and callers lock a key within that type. Before locking, the type's
 * normaliser rewrites the key so different spellings share one lock: usernames go through
 * UserUtils.normaliseUsername, printer keys are trimmed and lowercased, and account keys are
 * either a normalised username or a Long used as is. Every public method resolves its helper
 * through getLockHelper, which synchronises on the shared map.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.util.ReentrantLockHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class is used to provide some basic mutex operations for the service
 * layer of the application.
 */
public class ServiceLocks {

    /**
     * Each constant pairs the description handed to its lock helper with the rule that turns a
     * caller's key into the lock key.
     */
    public enum LockType {
        UserCreation ("creation of user", new LockKeyNormaliser() {
            public Object normalise(Object lockKeyIn) {
                // The cast means a key that is not a String fails with ClassCastException.
                String s = (String) lockKeyIn;
                return UserUtils.normaliseUsername(s);
            }
        }),
        ModifyUser ("modifying user", new LockKeyNormaliser() {
            public Object normalise(Object lockKeyIn) {
                String s = (String) lockKeyIn;
                return UserUtils.normaliseUsername(s);
            }
        }),
        ModifyAccount ("modifying account", new LockKeyNormaliser() {
            public Object normalise(Object lockKeyIn) {
                // A String key and a Long key never reach the same lock, since one becomes a
                // normalised username and the other stays a Long.
                if(lockKeyIn instanceof String) {
                    String s = (String) lockKeyIn;
                    return UserUtils.normaliseUsername(s);
                } else {
                    // Any key that is neither a String nor a Long fails this cast.
                    Long l = (Long) lockKeyIn;
                    return l;
                }
            }
        }),
        ModifyPrinter ("modifying printer", new LockKeyNormaliser() {
            public Object normalise(Object lockKeyIn) {
                String s = (String) lockKeyIn;
                // For example, " Laser " and "laser" both become "laser" and share a lock; a null
                // key becomes the empty string.
                return StringUtils.trimToEmpty(s).toLowerCase();
            }
        });

        private String _description;
        private LockKeyNormaliser _keyNormalizer;

        LockType(String desc, LockKeyNormaliser normalizer) {
            _description = desc;
            _keyNormalizer = normalizer;
        }
        private String getDescription() {
            return _description;
        }
        private LockKeyNormaliser getKeyNormalizer() {
            return _keyNormalizer;
        }
    }

    /**
     * Static and shared by every caller; it is read and written only inside the synchronized block
     * in getLockHelper.
     */
    private static Map<LockType, ReentrantLockHelper> _locks = new HashMap<LockType, ReentrantLockHelper>();

	private ServiceLocks() {
	}

    public static void runWithLock(LockType type, Object lockKeyIn, Runnable runnable) {
        ReentrantLockHelper lh = getLockHelper(type);
        // Normalising first makes the lock depend on the normalised key, not on how the caller
        // spelled it.
        Object lockKey = type.getKeyNormalizer().normalise(lockKeyIn);
        lh.runWithLock(lockKey, runnable);
    }

    @SuppressWarnings("unchecked")
	public static <T> T runWithLock(LockType type, Object lockKeyIn, ReentrantLockHelper.RunnableWithResult<T> runnable) {
        ReentrantLockHelper lh = getLockHelper(type);
        Object lockKey = type.getKeyNormalizer().normalise(lockKeyIn);
        // The helper's result is cast to T without a check, so a mismatched type fails only where
        // the caller uses it.
        return (T) lh.runWithLock(lockKey, runnable);
    }

	/**
	 * Normalises the key the same way as runWithLock, so it asks about exactly the lock
	 * runWithLock would take.
	 */
	public static boolean isLockIsHeldByCurrentThread(LockType type, Object lockKeyIn) {
        ReentrantLockHelper lh = getLockHelper(type);
        Object lockKey = type.getKeyNormalizer().normalise(lockKeyIn);
        return lh.isLockIsHeldByCurrentThread(lockKey);
    }

    private static ReentrantLockHelper getLockHelper(LockType type) {

        // A null type is rejected before it could be used as a map key or dereferenced for its
        // description.
        if ( type == null ) {
            throw new IllegalArgumentException("lock type cannot be null");
        }

        // Without this block two threads could each create a helper for one type, and both would
        // then hold what should be a single lock.
        synchronized (_locks) {
           ReentrantLockHelper r = _locks.get(type);
           if(r == null) {
               r = new ReentrantLockHelper(type.getDescription());
               _locks.put(type, r);
           }
           return r;
        }
    }

    private interface LockKeyNormaliser {
        Object normalise(Object lockKeyIn);
    }

}
