package biz.brarorex.pcng.util;

import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Random durations, used to spread out work that many clients or devices would otherwise do at
 * the same moment.
 */
public final class RandomTime {

    private RandomTime() {
    }

    /**
     * @param jitterFactor fraction of the duration by which the result may vary either way, e.g.
     *                     0.2 gives 8 to 12 minutes for 10 minutes
     */
    public static Duration durationWithJitter(Duration duration, double jitterFactor) {
        final long jitterMillis = (long) (duration.toMillis() * jitterFactor);
        return durationBetween(duration.minusMillis(jitterMillis), duration.plusMillis(jitterMillis));
    }

    /**
     * @return a duration chosen uniformly between min and max (inclusive)
     */
    public static Duration durationBetween(Duration min, Duration max) {
        return Duration.ofMillis(ThreadLocalRandom.current().nextLong(min.toMillis(), max.toMillis() + 1));
    }
}
