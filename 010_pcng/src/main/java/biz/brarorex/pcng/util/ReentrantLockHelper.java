/*
 * Serializes work per key. Each key maps to its own ReentrantLock, created on demand in a shared
 * map. runWithLock acquires that lock with a timeout, runs the task and releases the lock in a
 * finally block. One counter, shared across all keys, tracks threads that are waiting for or
 * holding a lock; when a release brings it to zero the whole map is emptied, so the map does not
 * keep a lock for every key ever used. Failure to get a lock surfaces as the unchecked
 * ObtainLockException.
 */
package biz.brarorex.pcng.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReentrantLockHelper {
    
    private static final Log logger = LogFactory.getLog(ReentrantLockHelper.class);

    /**
     * Changed only while synchronized on _locks: each acquireLock call adds one, and a successful
     * release or a failed acquire takes one back. Example: two threads on key "a" raise it to 2;
     * the first release leaves 1 and the map intact, and the second reaches 0 and clears the map.
     */
    private int _threadsWaitingForOrHoldingLocks = 0;

    private final Map<Object, ReentrantLock> _locks = Collections.synchronizedMap(new HashMap<Object, ReentrantLock>());

    // Seconds to wait for a lock
    private final int _waitForLockTimeoutSecs;

    private final String _lockDescription;

    private final boolean _useFairLocks;

    public ReentrantLockHelper(String description, int lockTimeoutSecs,
            boolean useFairLocks) {

        _lockDescription = org.apache.commons.lang.StringUtils
                .trimToEmpty(description);
        // Passed to tryLock as seconds; with zero or less the attempt does not wait at all and
        // fails at once if another thread holds the lock.
        _waitForLockTimeoutSecs = lockTimeoutSecs;
        // Applied when each lock is created; a fair lock grants itself to the longest-waiting
        // thread first.
        _useFairLocks = useFairLocks;
    }

    public void runWithLock(Object lockKey, Runnable runnable) {
        if (runnable == null) {
            throw new IllegalArgumentException("Cannot use a null runnable to runWithLock");
        }
        // Acquired before the try, so a timeout or interrupt, which throws here, never reaches
        // releaseLock for a lock this thread does not hold.
        acquireLock(lockKey);
        long acquiredLockTime = System.currentTimeMillis();
        try {
            runnable.run();
        } finally {
            // Clean up
            releaseLock(lockKey);
            // debug timing
            if (logger.isDebugEnabled()) {
                long releasedLockTime = System.currentTimeMillis();
                logger.debug("Unlocked " + _lockDescription + " '" + lockKey + "'. Held: " + (releasedLockTime - acquiredLockTime) + " ms");
            }
        }
    }

    public <T> T runWithLock(Object lockKey, RunnableWithResult<T> runnable) {
        if (runnable == null) {
            throw new IllegalArgumentException("Cannot use a null runnable to runWithLock");
        }
        // Same sequence as the Runnable version; the task's result is returned after the finally
        // block has released the lock.
        acquireLock(lockKey);
        long acquiredLockTime = System.currentTimeMillis();
        try {
            return runnable.run();
        } finally {
            // Clean up
            releaseLock(lockKey);
            // debug timing
            if (logger.isDebugEnabled()) {
                long releasedLockTime = System.currentTimeMillis();
                logger.debug("Unlocked " + _lockDescription + " '" + lockKey + "'. Held: " + (releasedLockTime - acquiredLockTime) + " ms");
            }
        }
    }
    
    /**
     * Acquires the lock for the given key, creating it if needed, waiting
     * up to the configured timeout.
     * 
     * @param lockKey
     */
    private final void acquireLock(Object lockKey) {

        if (lockKey == null) {
            throw new IllegalArgumentException("Lock key cannot be null");
        }
        ReentrantLock lock;
        boolean gotLock = false;
        // Use sync block carefully as can cause deadlocks
        synchronized (_locks) {
            // Get or create a ReentrantLock for the lockKey
            lock = _locks.get(lockKey);
            // Lookup, creation and the count increment share one synchronized block, so two
            // threads asking for a new key get the same lock object and a concurrent release
            // cannot clear the map between lookup and increment.
            if (lock == null) {
                lock = new ReentrantLock(_useFairLocks);
                _locks.put(lockKey, lock);
            }

            _threadsWaitingForOrHoldingLocks++;
        }
        try {
            long tryLockTime = 0;
            if (logger.isDebugEnabled()) {
                // debug out the ReentrantLock.getQueueLength() value
                logger.debug("Get lock - " + _lockDescription + " '" + lockKey + "' {"
                        + lock.getQueueLength() + "}");
                tryLockTime = System.currentTimeMillis();
            }
            // Waits outside the map monitor, so a blocked thread does not stop others from
            // acquiring or releasing other keys; a false result becomes ObtainLockException.
            if (lock.tryLock(_waitForLockTimeoutSecs, TimeUnit.SECONDS)) {
                gotLock = true;
            } else {
                throw new ObtainLockException(
                        "Could not obtain the lock for " + _lockDescription + " '" + lockKey +
                                "' within " + _waitForLockTimeoutSecs + " secs." +
                                "' {" + lock.getQueueLength() + "}");
            }
            if (logger.isDebugEnabled()) {
                long gotLockTime = System.currentTimeMillis();
                logger.debug("Locked - " + _lockDescription + " '" + lockKey + "'. Waited: " + (gotLockTime - tryLockTime) + " ms");
            }

        } catch (InterruptedException ie) {
            // Rethrow as an unchecked exception
            Thread.currentThread().interrupt();
            // The interrupt flag is restored before converting to the unchecked exception, so code
            // further up can still see it.
            throw new ObtainLockException("Could not obtain the lock for " + _lockDescription + "'" + lockKey + "'", ie);
        } finally {
            // Make sure ref count is decremented if error or we couldn't get a lock
            if (!gotLock) {
                // Use sync block carefully as can cause deadlocks
                synchronized (_locks) {
                    // Undoes the increment on every path that did not end holding the lock,
                    // whether timeout or interrupt, so the count can still return to zero.
                    _threadsWaitingForOrHoldingLocks--;
                }
            }
        }
    }

    private final void releaseLock(Object lockKey) {
        boolean released = false;
        try {
            // If the key is no longer in the map, nothing is unlocked and the count is left
            // unchanged.
            ReentrantLock lock = _locks.get(lockKey);
            if (lock != null) {
                lock.unlock();                
                released = true;
            }
        } finally {
            // Use sync block carefully as can cause deadlocks
            if (released) {
                synchronized (_locks) {
                    _threadsWaitingForOrHoldingLocks--;
                    // Clearing drops every lock object; a later acquire for any key creates a
                    // fresh one.
                    if (_threadsWaitingForOrHoldingLocks <= 0) {
                        // No more threads, so clear hash (do this to stop
                        // memory leaks as this will grow quite large)
                        _locks.clear();
                        _threadsWaitingForOrHoldingLocks = 0;
                    }
                }
            }
        }
    }
    
    /**
     * Returns false when no lock exists for the key, which includes after the map has been
     * cleared.
     */
    public final boolean isLockIsHeldByCurrentThread(Object lockKey) {
        ReentrantLock lock = _locks.get(lockKey);
        if (lock != null && lock.isHeldByCurrentThread()) {
            return true;
        }
        
        return false;
    }

    public final int getWaitForLockTimeoutSecs() {
        return _waitForLockTimeoutSecs;
    }

    /**
     * Unchecked, with private constructors, so only this class creates it; it signals a timeout or
     * an interrupt while waiting for a lock.
     */
    public static class ObtainLockException extends RuntimeException {
        private ObtainLockException(String message, Throwable cause) {
            super(message, cause);
        }
        private ObtainLockException(String message) {
            super(message);
        }
    }

    /**
     * Lets runWithLock return a value computed while the lock is held.
     */
    public static interface RunnableWithResult<V> {
        public V run();
    }

}
