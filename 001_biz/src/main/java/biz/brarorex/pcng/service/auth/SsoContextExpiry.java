package biz.brarorex.pcng.service.auth;

import com.github.benmanes.caffeine.cache.Expiry;

import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.checkerframework.checker.index.qual.NonNegative;

/**
 * Cache expiry policy for SSO context entries.
 * <p>
 * Reads the configurable timeout on every {@link #expireAfterCreate} call so
 * that timeout changes take effect without cache recreation.
 * <p>
 * {@link #expireAfterUpdate} and {@link #expireAfterRead} preserve the original expiry,
 * so updates and reads do not extend the SSO timeout.
 */
public class SsoContextExpiry<U, V> implements Expiry<U, V> {

    /**
     * Read anew for each created entry.
     */
    private final LongSupplier expirySecondsProvider;

    public SsoContextExpiry(LongSupplier expirySecondsProvider) {
        this.expirySecondsProvider = expirySecondsProvider;
    }

    @Override
    public long expireAfterCreate(U key, V value, long currentTime) {
        // A changed timeout applies only to entries created afterwards. Caffeine expects
        // nanoseconds, so 600 s becomes 600,000,000,000 ns, and huge values saturate at
        // Long.MAX_VALUE.
        long ttlSeconds = this.expirySecondsProvider.getAsLong();
        return TimeUnit.SECONDS.toNanos(ttlSeconds);
    }

    /**
     * Returning currentDuration keeps the remaining time. An entry replaced at minute 8 of 10
     * still expires at minute 10.
     */
    @Override
    public long expireAfterUpdate(U key, V value, long currentTime, @NonNegative long currentDuration) {
        // Preserve original expiry
        return currentDuration;
    }

    @Override
    public long expireAfterRead(U key, V value, long currentTime, @NonNegative long currentDuration) {
        // Preserve original expiry - don't extend on cache reads
        return currentDuration;
    }
}
