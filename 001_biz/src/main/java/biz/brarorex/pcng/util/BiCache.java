package biz.brarorex.pcng.util;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.function.Function;

/**
 * A thread-safe, capacity-bounded bidirectional cache. The {@link #updateExisting(Object, Object)} method allows for
 * updating existing keys and values within the {@link BiMap}, ensuring key/value uniqueness across the {@code BiMap}
 * when a key or value exists. If neither exists, the operation is quietly ignored.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class BiCache<K, V> {
  /**
   * Both directions share one synchronized map, so each key and each value appears in at most one
   * pair.
   */
  private final BiMap<K, V> map = Maps.synchronizedBiMap(HashBiMap.create());
  private final int capacity;

  public BiCache(final int capacity) {
    this.capacity = capacity;
  }

  /**
   * One entry over capacity is allowed before eviction, and at most one entry is evicted per call.
   * The evicted entry is the first key in hash iteration order, not the oldest.
   */
  private void checkCapacity() {
    synchronized (map) {
      if (map.size() > capacity) {
        map.keySet().stream().findFirst().ifPresent(map::remove);
      }
    }
  }

  /**
   * Compute and return the value for a given key using the provided function. The check and compute the value is not
   * atomic. Concurrent access may occur, which will lead to the mapping function being invoked multiple times, and the
   * value from the last invocation persisted in the map.
   * @param key the cache key
   * @param mappingFunction a function to generate a value for the given key
   * @return an existing value for the given key; or a newly derived value; the value may be null
   */
  public V computeIfAbsent(final K key, final Function<? super K, ? extends V> mappingFunction) {
    if (!map.containsKey(key)) {
      final V value = mappingFunction.apply(key);
      // A null result is never stored, so null is returned and the function runs again on the next
      // call.
      if (value != null) {
        // forcePut drops any other key already mapped to this value instead of throwing, so values
        // stay unique.
        map.forcePut(key, value);
        checkCapacity();
        return value;
      }
    }
    return map.get(key);
  }

  /**
   * Update an existing key and/or value within the cache. Based on the current mapping between the provided key and
   * value, the map is updated as follows:
   * <ul>
   *   <li>If both the key and value are not null, but do not exist in the map, no changes are made (no key-value pair can be added).</li>
   *   <li>If both the key and value are not null, and the key and existing value already derive the provided value,
   *   no changes are made (the inverse key-value pair already exists).</li>
   *   <li>if the key and value are not null, and they exist within the cache, (and are not in an existing mapping), the
   *   map is updated to reflect the correct mapping for the given key and value.</li>
   *   <li>If the key is null and the value exists in the map, the value-key mapping is removed.</li>
   *   <li>If the value is null and the key exists in the map, the key-value mapping is removed.</li>
   * </ul>
   * @param key current key
   * @param value current value
   */
  @SuppressWarnings("DataFlowIssue")
  public void updateExisting(@Nullable final K key, @Nullable final V value) {
    if ((key != null && map.containsKey(key)) || (value != null && map.containsValue(value))) {
      // Identity comparison, not equals: an equal but distinct value falls through and is stored
      // again.
      if (key != null && map.get(key) == value) {
        // do nothing; key-value pair already exists
      } else {
        // key exists; but cached inverse value doesn't match or is not set
        if (key != null) {
          // Removing both sides first means the put below cannot clash with a value held by
          // another key.
          map.remove(key);
        }
        // value exists; but value-key mapping changed
        if (value != null) {
          map.inverse().remove(value);
        }
        // move cached old value to new key
        if (key != null && value != null) {
          map.put(key, value);
        }
      }
    }
  }
}
