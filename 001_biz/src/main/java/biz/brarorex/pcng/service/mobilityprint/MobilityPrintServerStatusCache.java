package biz.brarorex.pcng.service.mobilityprint;

import biz.brarorex.pcng.domain.mobilityprint.MobilityPrintServerStatus;
import biz.brarorex.pcng.service.ApplicationLogManager;

import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A cache of Mobility Print server names to Mobility Print server statuses. Any Mobility Print server not reporting in
 * with a new status will expire after several days resulting in an error logged to the application log. Servers whose
 * statuses have not been updated within a certain time window are marked as offline.
 */
@Component
public class MobilityPrintServerStatusCache {
    private static final Logger logger = LoggerFactory.getLogger(MobilityPrintServerStatusCache.class);

    /** Statuses older than this time in days will be expired. */
    static final long EXPIRE_AFTER_7_DAYS = 7;

    /** Servers that have not updated their statuses within this time frame will be marked as offline. */
    public static final long REFRESH_AFTER_130_SECONDS = 130;

    /** Maps Mobility Print server names to timestamped MobilityPrintServerStatus objects.  */
    private final Cache<String, TimestampedMobilityPrintServerStatus> cache;

    private final ApplicationLogManager applicationLogManager;
    private final Ticker ticker;

    @Autowired
    public MobilityPrintServerStatusCache(final Ticker ticker, final ApplicationLogManager applicationLogManager) {
        this.ticker = ticker;
        this.applicationLogManager = applicationLogManager;

        // Expiry and the offline check read the same injected ticker, so both measure time on one
        // clock.
        this.cache = CacheBuilder.newBuilder()
                .ticker(ticker)
                .expireAfterWrite(EXPIRE_AFTER_7_DAYS, TimeUnit.DAYS)
                .removalListener(
                        notification -> {
                            // Only expiry logs the no-contact error. A put over an existing key
                            // removes the old value with cause REPLACED, which is ignored here.
                            if (notification.getCause() == RemovalCause.EXPIRED) {
                                String serverName = (String) notification.getKey();
                                logger.debug("Expiring Mobility Print server : {} after {} days of inactivity",
                                        serverName, EXPIRE_AFTER_7_DAYS);
                                applicationLogManager.logError(MobilityPrintServerStatusCache.class,
                                        "MobilityPrintServerStatusCache.no-contact",
                                        serverName,
                                        Long.toString(EXPIRE_AFTER_7_DAYS));
                            }
                        })
                .build();
    }

    private MobilityPrintServerStatus offlineStatus(final MobilityPrintServerStatus oldStatus) {
        logger.debug("Server timeout: {}, Server name: {}", oldStatus.getServerName(), oldStatus.getServerName());
        return oldStatus.withStatus(MobilityPrintServerStatus.Status.OFFLINE);
    }

    /**
     * Updates a Mobility Print server status and timestamp it.
     * @param newStatus The server's status to update.
     */
    public void updateServerStatus(final MobilityPrintServerStatus newStatus) {
        logger.debug("Update server status to: {}", newStatus);

        // The ticker reads nanoseconds. The value is wrapped as a Duration so get() can subtract
        // it from a later reading.
        Duration now = Duration.ofNanos(ticker.read());
        String serverName = newStatus.getServerName();
        // The old value is read before the put so the change check compares against the previous
        // status. Reading it afterwards would always return the new one.
        Optional<TimestampedMobilityPrintServerStatus> oldValue =
                Optional.ofNullable(cache.getIfPresent(serverName));
        cache.put(serverName, new TimestampedMobilityPrintServerStatus(now, newStatus));

        // The log event is logged for any new/changed status.
        logStatusChange(oldValue.map(v -> v.status), newStatus);
    }

    private MobilityPrintServerStatus get(final String key) {
        TimestampedMobilityPrintServerStatus value = cache.getIfPresent(key);
        if (value == null) {
            return null;
        }

        Duration lastStat = value.duration;
        MobilityPrintServerStatus oldStatus = value.status;
        MobilityPrintServerStatus newStatus = value.status;

        // Entries already offline are returned unchanged, so the offline transition is not logged
        // again.
        if (oldStatus.getStatus() != MobilityPrintServerStatus.Status.OFFLINE) {
            Duration now = Duration.ofNanos(ticker.read());
            // The comparison is strictly greater. A status reported at ticker time 1,000 s is
            // still returned as reported at 1,130 s and becomes OFFLINE at any time after that.
            if (now.minus(lastStat).compareTo(Duration.ofSeconds(REFRESH_AFTER_130_SECONDS)) > 0) {
                newStatus = offlineStatus(oldStatus);
                // Update entry, keeping the timestamp of the last reported status.
                cache.put(key, new TimestampedMobilityPrintServerStatus(lastStat, newStatus));
                logStatusChange(Optional.of(oldStatus), newStatus);
            }
        }

        return newStatus;
    }

    /**
     * Returns the server's status timestamp.
     * @param serverName Get the duration of this server.
     * @return Data structure holding the {@link MobilityPrintServerStatus} and {@link Duration}, or empty if the status
     * for this server isn't available.
     */
    public  Optional<TimestampedMobilityPrintServerStatus> getTimestampedMobilityPrintServerStatus(final String serverName){
        // This returns the stored value without the offline check, so a silent server may still
        // show its last reported status here.
        return Optional.ofNullable(cache.getIfPresent(serverName));
    }

    /**
     * Returns a list of the current status for all Mobility Print servers. The status of servers which have not sent
     * in an update may be adjusted to match their current state and logged.
     */
    public List<MobilityPrintServerStatus> getAllStatuses() {
        // get() may rewrite entries during this pass. Guava's map views are weakly consistent, so
        // the iteration does not throw.
        return cache.asMap().keySet()
                .stream()
                .map(this::get)
                .collect(Collectors.toList());
    }

    private void logStatusChange(final Optional<MobilityPrintServerStatus> oldStatus,
                                 final MobilityPrintServerStatus newStatus) {
        // A missing old status counts as a change, so a server's first report is always logged.
        // Only the status level is compared, not other fields.
        boolean isStatusNewOrChanged = oldStatus
                .map(status -> !status.getStatus().equals(newStatus.getStatus()))
                .orElse(true);
        if (isStatusNewOrChanged) {
            logStatus(newStatus);
        }
    }

    private void logStatus(final MobilityPrintServerStatus status) {
        final String serverName = status.getServerName();
        final String adminLink = status.getAdminLink();

        logger.info("Mobility print status changed to: {}", status);

        switch (status.getStatus()) {
            case ERROR:
                applicationLogManager.logError(MobilityPrintServerStatusCache.class,
                        "MobilityPrintServerStatusCache.error-status", serverName, adminLink);
                break;
            case WARNING:
                applicationLogManager.logWarn(MobilityPrintServerStatusCache.class,
                        "MobilityPrintServerStatusCache.warning-status", serverName, adminLink);
                break;
            case OFFLINE:
                applicationLogManager.logWarn(MobilityPrintServerStatusCache.class,
                        "MobilityPrintServerStatusCache.offline-status", serverName, adminLink);
                break;
            // The OK entry carries no admin link, unlike the other levels.
            case OK:
                applicationLogManager.logInfo(MobilityPrintServerStatusCache.class,
                        "MobilityPrintServerStatusCache.ok-status", status.getServerName());
                break;
            // Any other status value is logged only at info level, by the line above.
            default:
                break;
        }
    }

    /**
     * The status of a server along with its timestamp.
     */
    public static class TimestampedMobilityPrintServerStatus {
        /** Ticker time when the status was recorded. */
        private final Duration duration;

        /** The status of that Mobility Print server. */
        private final MobilityPrintServerStatus status;

        /**
         * duration is a ticker reading, not a wall-clock time. It is meaningful only next to other
         * readings from the same ticker.
         */
        public TimestampedMobilityPrintServerStatus(Duration duration, MobilityPrintServerStatus status) {
            this.duration = duration;
            this.status = status;
        }

        public Duration getDuration() {
            return duration;
        }

    }
}
