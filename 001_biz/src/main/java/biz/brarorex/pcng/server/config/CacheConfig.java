/*
 * Sets up Spring caching under the production and development profiles only: a manager holding
 * four fixed Caffeine caches, each dropping entries a set time after they are written, plus a key
 * generator for health-status lookups. Other code selects a cache or the generator through the
 * public name constants.
 */
package biz.brarorex.pcng.server.config;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.cache.support.SimpleCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile({"production", "development"})
public class CacheConfig extends CachingConfigurerSupport {

    private static final Logger logger = LoggerFactory.getLogger(CacheConfig.class);

    // The three health-status caches differ only in expiry (one second, ten seconds, one minute),
    // and each holds at most 1,000 entries.
    public static final String HEALTH_STATUS_EVICT_AFTER_SECOND = "healthStatusEvictAfter_Second";
    public static final String HEALTH_STATUS_EVICT_AFTER_10_SEC = "healthStatusEvictAfter_10Seconds";
    public static final String HEALTH_STATUS_EVICT_AFTER_MINUTE = "healthStatusEvictAfter_Minute";
    public static final String HEALTH_STATUS_KEY_GENERATOR = "healthStatusKeyGenerator";
    // Entries here live for a day, but the cache holds only one entry, so storing a second key can
    // evict the first.
    public static final String USER_ACTIVITY_STATS = "userActivityStats";

    @Bean
    public CacheManager cacheManager() {
        // SimpleCacheManager knows only the caches passed in here, so a lookup by any other name
        // finds no cache.
        SimpleCacheManager cacheManager = new SimpleCacheManager();
        cacheManager.setCaches(generateCaches());
        return cacheManager;
    }

    @Bean(name = {HEALTH_STATUS_KEY_GENERATOR})
    public KeyGenerator healthStatusCacheKeyGenerator() {
        // Builds the key from class name and method name only, ignoring the parameters, so every
        // call to one method shares one entry whatever its arguments.
        return (target, method, params) -> target.getClass().getName() + "." + method.getName();
    }

    private static List<Cache> generateCaches() {
        // List.of returns an unmodifiable list.
        List<Cache> caches = List.of(
                new CaffeineCache(HEALTH_STATUS_EVICT_AFTER_SECOND, Caffeine.newBuilder().expireAfterWrite(1,
                        TimeUnit.SECONDS)
                        .maximumSize(1_000)
                        .build()),

                new CaffeineCache(HEALTH_STATUS_EVICT_AFTER_10_SEC, Caffeine.newBuilder().expireAfterWrite(10,
                        TimeUnit.SECONDS)
                        .maximumSize(1_000)
                        .build()),

                new CaffeineCache(HEALTH_STATUS_EVICT_AFTER_MINUTE, Caffeine.newBuilder().expireAfterWrite(1,
                        TimeUnit.MINUTES)
                        .maximumSize(1_000)
                        .build()),

                new CaffeineCache(USER_ACTIVITY_STATS, Caffeine.newBuilder().expireAfterWrite(1, TimeUnit.DAYS)
                        .maximumSize(1)
                        .build())
        );

        // The check skips building the list of names when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Enable Spring caches: {}",
                    caches.stream().map(Cache::getName).collect(Collectors.toList()));
        }

        return caches;
    }

}
