/*
 * Pools reusable values by key. acquire takes a pooled value out of the map, or builds one with
 * the supplied function, and wraps it in a PoolRef. The caller ends the PoolRef with release,
 * which puts the value back, or discard, which drops the key. Pooled entries sit in a Guava cache
 * view and expire a fixed time after being written, so idle values go away without any caller
 * action.
 */
package biz.brarorex.pcng.util;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleObjectPool<K, V> {

    private static final Log logger = LogFactory.getLog(SimpleObjectPool.class);

    /**
     * Concurrent view of the expiring cache; a value is kept here only while it is idle in the
     * pool.
     */
    protected final ConcurrentMap<K, V> _map;

    protected final Function<K, V> _computeNewValue;

    public SimpleObjectPool(Function<K, V> computeNewValue,
            long expireDuration, TimeUnit unit) {

        Cache<K, V> cache = CacheBuilder.newBuilder()
                .expireAfterWrite(expireDuration, unit)
                .removalListener(new RemovalListener<K, V>() {

                    // Guava reports removals of every kind, including the explicit remove in
                    // acquire and replacement by put, so this message is logged for those as well
                    // as for expiry.
                    @Override
                    public void onRemoval(RemovalNotification<K, V> notification) {
                        // Just for debugging/logging
                        if (logger.isDebugEnabled()) {
                            logger.debug("Expiring instance: " + notification.getKey() +
                                    ", size: " + SimpleObjectPool.this._map.size());
                        }
                    }

                }).build();

        _map = cache.asMap();
        _computeNewValue = computeNewValue;
    }

    public PoolRef acquire(K key) {
        Preconditions.checkNotNull(key, "Key cannot be null");

        // Removing rather than reading hands the value to this caller alone; two callers with the
        // same key and one pooled value get that value and a freshly computed one.
        V r = _map.remove(key);
        if (r != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Got pooled instance for: " + key
                        + ", size: " + _map.size());
            }
            return new PoolRef(key, r);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("New instance for: " + key
                    + ", size: " + _map.size());
        }
        // A new value is not put in the map here; it joins the pool only when released. A null
        // from the function fails in the PoolRef constructor with NullPointerException.
        r = _computeNewValue.apply(key);
        return new PoolRef(key, r);
    }

    private void release(PoolRef ref, boolean returnToPool) {
        Preconditions.checkNotNull(ref, "Cannot release null pool reference");

        if (ref.isValid()) {
            if (returnToPool) {
                // put replaces any value already pooled under the same key, so at most one idle
                // value per key is kept.
                _map.put(ref._key, ref._value);
            } else {
                // Unpooling when we can't reuse this object...
                _map.remove(ref._key);
            }
            // After this, getValue throws IllegalStateException, and a further release or discard
            // only logs.
            ref.invalidate();

            if (logger.isDebugEnabled()) {
                logger.debug(
                        (returnToPool ? "Returned" : "Discarded")
                                + " instance for: " + ref._key
                                + ", size: " + _map.size());
            }
        } else if (logger.isDebugEnabled()) {
            logger.debug(
                    "Instance has already been released from the pool for: "
                            + ref._key + ", size: " + _map.size());
        }
    }

    public final class PoolRef {

        private final K _key;

        /**
         * Null once released; volatile so a release made on one thread is seen by isValid on
         * another.
         */
        @CheckForNull
        private volatile V _value;

        private PoolRef(K k, V v) {
            Preconditions.checkNotNull(k, "key is null");
            Preconditions.checkNotNull(v, "value is null");

            _key = k;
            _value = v;
        }

        public K getKey() {
            return _key;
        }

        @CheckForNull
        public V getValue() {
            Preconditions.checkState(isValid(),
                    "Trying to access released pool object");
            return _value;
        }

        public boolean isValid() {
            return _value != null;
        }

        private void invalidate() {
            _value = null;
        }

        public void release() {
            // Successful release...
            SimpleObjectPool.this.release(this, true);
        }

        public void discard() {
            // Unsuccessful, remove from this pool
            SimpleObjectPool.this.release(this, false);
        }

        @Override
        public String toString() {
            return _key + "=" + (_value == null ? "(released)" : _value);
        }
    }
}
