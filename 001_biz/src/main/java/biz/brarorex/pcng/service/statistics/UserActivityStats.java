/*
 * Counts active users over four trailing windows of 7, 30, 90 and 180 days, all ending at the same
 * instant. The result is cached under "userActivityStats". Because the method takes no arguments,
 * every call shares one cache key and returns the stored result until the cache entry is evicted.
 */
package biz.brarorex.pcng.service.statistics;

import biz.brarorex.pcng.service.UserManager;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class UserActivityStats {

    private final UserManager userManager;

    @Autowired
    public UserActivityStats(UserManager userManager) {
        this.userManager = userManager;
    }

    @Cacheable("userActivityStats")
    public ActiveUsers invoke() {
        // One captured instant makes all four windows end at the same moment instead of drifting
        // between the four queries.
        Instant now = Instant.now();

        // Each window is a separate countActiveUsers query, so one call makes four queries when it
        // misses the cache.
        return new ActiveUsers(userManager.countActiveUsers(now.minus(7, ChronoUnit.DAYS)),
                userManager.countActiveUsers(now.minus(30, ChronoUnit.DAYS)),
                userManager.countActiveUsers(now.minus(90, ChronoUnit.DAYS)),
                userManager.countActiveUsers(now.minus(180, ChronoUnit.DAYS)));

    }

    /**
     * Immutable holder for the four window counts, exposed through getters.
     */
    public static class ActiveUsers {

        private final long lastWeek;
        private final long lastMonth;
        private final long lastThreeMonths;
        private final long lastSixMonths;

        public ActiveUsers(long lastWeek, long lastMonth, long lastThreeMonths, long lastSixMonths) {
            this.lastWeek = lastWeek;
            this.lastMonth = lastMonth;
            this.lastThreeMonths = lastThreeMonths;
            this.lastSixMonths = lastSixMonths;
        }

        public long getLastWeek() {
            return lastWeek;
        }

        public long getLastMonth() {
            return lastMonth;
        }

        public long getLastThreeMonths() {
            return lastThreeMonths;
        }

        public long getLastSixMonths() {
            return lastSixMonths;
        }
    }

}
