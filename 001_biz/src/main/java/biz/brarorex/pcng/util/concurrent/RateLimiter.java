package biz.brarorex.pcng.util.concurrent;

import com.google.common.base.Ticker;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Allows at most maxRequests acquisitions in any sliding window of the given duration, e.g. 10
 * per second.
 */
public class RateLimiter
{
    private final int _maxRequests;
    private final long _windowNanos;
    private final Ticker _ticker;

    /** Tick times of the acquisitions in the current window, oldest first. */
    private final Deque<Long> _acquired = new ArrayDeque<>();

    /**
     * @param ticker time source, or null for the system ticker
     */
    public RateLimiter(int maxRequests, int duration, TimeUnit durationUnit, @Nullable Ticker ticker)
    {
        _maxRequests = maxRequests;
        _windowNanos = durationUnit.toNanos(duration);
        _ticker = ticker != null ? ticker : Ticker.systemTicker();
    }

    /**
     * @return true, taking a permit, if one is available; false if the limit is reached
     */
    public synchronized boolean tryAcquire()
    {
        if (isAtLimit())
        {
            return false;
        }
        _acquired.addLast(_ticker.read());
        return true;
    }

    /**
     * @return true if no permit is available at the moment (none is taken)
     */
    public synchronized boolean isAtLimit()
    {
        return remainingCapacity() <= 0;
    }

    /**
     * @return the number of permits available at the moment
     */
    public synchronized long remainingCapacity()
    {
        final long now = _ticker.read();
        while (!_acquired.isEmpty() && now - _acquired.peekFirst() >= _windowNanos)
        {
            _acquired.removeFirst();
        }
        return _maxRequests - _acquired.size();
    }
}
