/*
 * Decides which held print jobs count as offline because their print provider has not been heard
 * from within a threshold, and keeps them in a concurrent map from event ID to expiry time. Each
 * trackStatus call receives the current held events and adds newly stale jobs with a warning in
 * the application log. It then drops tracked jobs that are fresh again, with an info entry, or
 * whose expiry time has passed. isHeldJobOffline reads the same map, so callers see the result of
 * the latest call.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.domain.printer.HeldEvent;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HeldJobStatusTracker {

    private static final Logger logger = LoggerFactory.getLogger(HeldJobStatusTracker.class);

    /**
     * Floor for a configured threshold, at 1.2 times the maximum hold time in seconds; the default
     * threshold is 2.5 times.
     */
    static final double JOB_NO_CONTACT_MIN_SEC = PrintEventResponse.MaxHoldTime.seconds() * 1.2;

    private final ApplicationLogManager applicationLogManager;
    private final ConfigManager configManager;
    /**
     * Maps an event ID to an expiry time that is compared with System.currentTimeMillis(). Being
     * concurrent, it can be read through isHeldJobOffline while trackStatus updates it.
     */
    private final Map<String, Long> offlineHeldJobs = new ConcurrentHashMap<>();

    @Autowired
    public HeldJobStatusTracker(final ApplicationLogManager applicationLogManager, final ConfigManager configManager) {
        this.applicationLogManager = applicationLogManager;
        this.configManager = configManager;
    }

    void trackStatus(final List<? extends HeldEvent> events) {

        // Only account-assigned events can be marked offline or checked for coming back.
        // Collectors.toMap throws IllegalStateException if two of them share an event ID.
        final Map<String, ? extends HeldEvent> eventsById = events.stream()
                .filter(HeldEvent::isAccountAssigned)
                .collect(Collectors.toMap(e -> e.getPrintEvent().getEventID(), Function.identity()));

        final long heldJobNoContactSec = getHeldJobNoContactSeconds();

        // Stale held jobs are found among all events, but only those also in eventsById are marked
        // below.
        final List<String> currentOfflineHeldJobs = events.stream()
                .filter(this::isHeldJob)
                .filter(heldStoredEvent -> isOutdated(heldStoredEvent, heldJobNoContactSec))
                .map(event -> event.getPrintEvent().getEventID())
                .collect(Collectors.toList());

        // Nothing stale now and nothing tracked leaves nothing to add or remove.
        if (currentOfflineHeldJobs.isEmpty() && offlineHeldJobs.isEmpty()) {
            return;
        }

        currentOfflineHeldJobs
                .stream()
                .map(eventsById::get)
                .filter(Objects::nonNull)
                .forEach(event -> markHeldJobOffline(event, heldJobNoContactSec));

        //concurrently check and remove back online held jobs or if expired
        offlineHeldJobs.forEach((eventId, expTime) -> {
            // A tracked job missing from this batch, or not account-assigned, is dropped only once
            // its expiry time has passed. Removing entries inside forEach is allowed on
            // ConcurrentHashMap.
            HeldEvent event = eventsById.get(eventId);
            if (event != null && isHeldJobBackOnline(event, currentOfflineHeldJobs, heldJobNoContactSec)) {
                offlineHeldJobs.remove(eventId);
            } else if (System.currentTimeMillis() > expTime) {
                offlineHeldJobs.remove(eventId);
            }
        });
    }

    /**
     * Example, if the maximum hold time were 100 s: a setting of 90 gives 120, a setting of 300
     * gives 300, and 0, a negative value or no setting gives 250.
     */
    private long getHeldJobNoContactSeconds() {
        final int heldJobNoContactSeconds = configManager.getIntegerWithDefault("print-job.offline-if-no-contact-seconds", 0);

        if (heldJobNoContactSeconds > 0) {

            if (heldJobNoContactSeconds < JOB_NO_CONTACT_MIN_SEC) {

                logger.debug("Ignore '{}' using value {} below minimum {}",
                        "print-job.offline-if-no-contact-seconds",
                        heldJobNoContactSeconds,
                        JOB_NO_CONTACT_MIN_SEC);

                return Math.round(JOB_NO_CONTACT_MIN_SEC);
            }

            return heldJobNoContactSeconds;
        }

        // We don't have a configuration value that is OK to use, so use the computed default
        return Math.round(PrintEventResponse.MaxHoldTime.seconds() * 2.5);
    }

    /**
     * Writes the un-hidden entry whenever it returns true, so that log entry goes with the removal
     * the caller then performs.
     */
    private boolean isHeldJobBackOnline(
            final HeldEvent event,
            final List<String> currentOfflineHeldJobs,
            final long heldJobNoContactSeconds) {

        final PrintEvent printEvent = event.getPrintEvent();

        if (currentOfflineHeldJobs.contains(printEvent.getEventID())) {
            return false;
        }
        else {
            sendHeldJobUnHiddenEventToAppLog(printEvent, heldJobNoContactSeconds);
            return true;
        }
    }

    private boolean isHeldJob(final HeldEvent heldStoredEvent) {
        return heldStoredEvent.getActionSetDate() < 0 && PrintEventActionEnum.HOLD.equals(heldStoredEvent.getAction());
    }

    boolean isHeldJobOffline(final String eventId) {
        return offlineHeldJobs.containsKey(eventId);
    }

    /**
     * computeIfAbsent writes the hidden warning only when the ID is not yet tracked. A job that
     * stays stale across calls is therefore reported once and keeps its first expiry time.
     */
    private void markHeldJobOffline(final HeldEvent event, final long heldJobNoContactSeconds) {
        offlineHeldJobs.computeIfAbsent(event.getPrintEvent().getEventID(), k -> {
            sendHeldJobHiddenEventToAppLog(event.getPrintEvent(), heldJobNoContactSeconds);

            return event.getExpiryTime();
        });
    }

    /**
     * A negative last activity never counts as outdated. Example: with a 120 s threshold, a
     * provider last heard from 121000 ms ago makes the job outdated, and one heard from 120000 ms
     * ago does not.
     */
    private boolean isOutdated(final HeldEvent heldStoredEvent, final long heldJobNoContactSeconds) {
        long lastPrintProviderActivity = heldStoredEvent.getLastPrintProviderActivity();
        return lastPrintProviderActivity >= 0
                && System.currentTimeMillis() - lastPrintProviderActivity > TimeUnit.SECONDS.toMillis(heldJobNoContactSeconds);
    }

    private void sendHeldJobHiddenEventToAppLog(final PrintEvent printEvent, final long heldJobNoContactSeconds) {

        logger.debug("Held job {} will be hidden as print provider {} has not contacted within {} seconds.",
                printEvent.getEventID(),
                printEvent.getServerUID().getUID(),
                heldJobNoContactSeconds);

        applicationLogManager.logWarn(HeldJobStatusTracker.class, "HeldJobStatusTracker.held-job-hidden",
                printEvent.getServerUID().getUID(),
                printEvent.getDocumentName(),
                printEvent.getAssociatedUser());
    }

    private void sendHeldJobUnHiddenEventToAppLog(final PrintEvent printEvent, final long heldJobNoContactSeconds) {

        logger.debug("Held job {} will be un-hidden as print provider {} has contacted within {} seconds.",
                printEvent.getEventID(),
                printEvent.getServerUID().getUID(),
                heldJobNoContactSeconds);

        applicationLogManager.logInfo(HeldJobStatusTracker.class, "HeldJobStatusTracker.held-job-un-hidden",
                printEvent.getServerUID().getUID(),
                printEvent.getDocumentName(),
                printEvent.getAssociatedUser());
    }
}
