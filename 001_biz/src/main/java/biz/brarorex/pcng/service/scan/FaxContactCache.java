/*
 * Keeps fax contact lists per user and connector in a Guava cache whose entries expire a fixed
 * number of seconds after being written. Reads and writes go through the cache's map view.
 */
package biz.brarorex.pcng.service.scan;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.papercut.server.lang.scan.fax.FaxContact;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

public class FaxContactCache {
  private static final String SEPARATOR = "+";
  private final ConcurrentMap<String, List<FaxContact>> cacheMap;

  public FaxContactCache(final long cacheTimeSeconds) {
    final Cache<String, List<FaxContact>> cache =
        CacheBuilder.newBuilder().expireAfterWrite(Duration.ofSeconds(cacheTimeSeconds)).build();
    cacheMap = cache.asMap();
  }

  public void put(final String userEmail, final String connector, final List<FaxContact> contacts) {
    cacheMap.put(createKey(userEmail, connector), contacts);
  }

  @Nullable
  public List<FaxContact> get(final String userEmail, final String connector) {
    // Returns null both when no entry was stored and when the entry has expired.
    return cacheMap.getOrDefault(createKey(userEmail, connector), null);
  }

  /**
   * The connector comes first, so connector "c" and email "a@b" give the key "c+a@b".
   */
  private String createKey(final String userEmail, final String connector) {
    return connector + SEPARATOR + userEmail;
  }

}
