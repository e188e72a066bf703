package biz.brarorex.pcng.util.concurrent;

import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A handy wrapper around the {@link RateLimiter} class to create a map of
 * rate limiters keyed on arbitrary strings. A keyed rate limiter is handy
 * for when you wish to limit the amount of calls to a resource e.g. number
 * of invocations to a login() method per IP.
 */
public class KeyedRateLimiter
{
    private static final Logger logger = LoggerFactory.getLogger(KeyedRateLimiter.class);

    private final LoadingCache<String, RateLimiter> _limits;

    public KeyedRateLimiter(final int maxRequests, int duration, TimeUnit durationUnit)
    {
        this(maxRequests, duration, durationUnit, null);
    }

    public KeyedRateLimiter(final int maxRequests, int duration, TimeUnit durationUnit, @Nullable Ticker ticker)
    {
        Preconditions.checkArgument(durationUnit.toSeconds(duration) >= 1, "Duration must be greater than 1 second");
        Preconditions.checkArgument(maxRequests > 0, "maxRequests must be > 0");

        _limits = CacheBuilder.newBuilder()
                .expireAfterAccess(duration, durationUnit)
                .ticker(ticker != null ? ticker : Ticker.systemTicker())
                .build(new CacheLoader<String, RateLimiter>()
                {
                    @Override
                    public RateLimiter load(String key)
                    {
                        return new RateLimiter(maxRequests, duration, durationUnit, ticker);
                    }
                });
    }

    /**
     * Attempts to acquire a token from the {@link RateLimiter} associated with the given
     * key. If one exists then a check is made to see if acquiring a token
     * is possible and if so, the token is taken and the method returns true. If
     * no token can be taken then false is returned.
     *
     * @param key The name of the key associated with the {@link RateLimiter}.
     * @return True if a token was available for this key, false otherwise.
     */
    public boolean tryAcquire(String key)
    {
        try
        {
            return _limits.get(key).tryAcquire();
        }
        catch (Exception e)
        {
            logger.error("Error loading rate limiter entry for: {}. Error: {}", key, e.getMessage(), e);
            return true;
        }
    }

    public boolean isAtLimit(String key)
    {
        try
        {
            return _limits.get(key).isAtLimit();
        }
        catch (Exception e)
        {
            logger.error("Error loading rate limiter entry for: {}. Error: {}", key, e.getMessage(), e);
            return true;
        }
    }

    /**
     * Returns the currently available capacity for the given key, available for
     * requests.
     */
    public long remainingCapacity(String key)
    {
        return _limits.getUnchecked(key).remainingCapacity();
    }
}
