/*
 * Runs a background check every 10 seconds, once startIfRequired is first called, that sends
 * released held jobs back to hold when no print provider has picked them up in time. Each run
 * snapshots the shared held events, reads the timeout from configuration, hands the snapshot to
 * ReleasedHeldJobActions to expire, and writes an application-log warning for every job that was
 * returned to hold. The monitor and its task share the same heldEvents, actions, log and config
 * instances passed to the constructor.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ReleasedHeldJobMonitor
{
    private static final Logger logger = LoggerFactory.getLogger(ReleasedHeldJobMonitor.class);

    /**
     * Check period in seconds; it also serves as the lowest timeout accepted from configuration.
     */
    private static final int PRINT_ACTION_EXPIRY_CHECK_SECS = 10;

    private final HeldPrintEvents<ReleaseStationManagerImpl.HeldStoredEvent> heldEvents;
    private final ReleasedHeldJobActions releasedHeldJobActions;
    private final ApplicationLogManager applicationLogManager;
    private final ConfigManager configManager;
    /**
     * A single-thread executor means runs never overlap, and its daemon threads never keep the JVM
     * alive.
     */
    private final ScheduledExecutorService releasedHeldJobMonitor;
    /**
     * Null until the first startIfRequired call; it is read and written only inside that
     * synchronized method.
     */
    private ScheduledFuture<?> monitorJob;

    ReleasedHeldJobMonitor(final HeldPrintEvents<ReleaseStationManagerImpl.HeldStoredEvent> heldEvents,
            final ReleasedHeldJobActions releasedHeldJobActions,
            final ApplicationLogManager applicationLogManager,
            final ConfigManager configManager)
    {
        this.heldEvents = heldEvents;
        this.releasedHeldJobActions = releasedHeldJobActions;
        this.applicationLogManager = applicationLogManager;
        this.configManager = configManager;

        releasedHeldJobMonitor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                .setNameFormat("released-held-job-monitor-%d")
                .setDaemon(true)
                .build());
    }

    /**
     * Synchronized with a null check, so repeated calls schedule at most one task; the first run
     * starts immediately (initial delay 0).
     */
    synchronized void startIfRequired()
    {
        if (monitorJob == null) {
            logger.debug("Starting release held job monitor...");

            final ReleasedHeldJobMonitorTask heldJobMonitorTask = new ReleasedHeldJobMonitorTask(
                    heldEvents, releasedHeldJobActions, applicationLogManager, configManager);

            monitorJob = releasedHeldJobMonitor.scheduleAtFixedRate(heldJobMonitorTask,
                    0, PRINT_ACTION_EXPIRY_CHECK_SECS, TimeUnit.SECONDS);
        }
    }

    static final class ReleasedHeldJobMonitorTask implements Runnable
    {
        /**
         * Default timeout of 300 seconds, used when the setting is missing or too small.
         */
        static final int DEFAULT_RELEASE_PROCESSING_LIMIT_SECS = 5 * 60;

        private final HeldPrintEvents<ReleaseStationManagerImpl.HeldStoredEvent> heldEvents;
        private final ReleasedHeldJobActions releasedHeldJobActions;

        private final ApplicationLogManager applicationLogManager;
        private final ConfigManager configManager;

        ReleasedHeldJobMonitorTask(final HeldPrintEvents<ReleaseStationManagerImpl.HeldStoredEvent> heldEvents,
                final ReleasedHeldJobActions releasedHeldJobActions,
                final ApplicationLogManager applicationLogManager,
                final ConfigManager configManager)
        {
            this.heldEvents = heldEvents;
            this.releasedHeldJobActions = releasedHeldJobActions;
            this.applicationLogManager = applicationLogManager;
            this.configManager = configManager;
        }

        @Override
        public void run()
        {
            // Copies the events into a new list so expiry works on a snapshot instead of the live
            // collection.
            final List<ReleaseStationManagerImpl.HeldStoredEvent> events = new ArrayList<>(heldEvents.getEvents());
            final int size = events.size();
            if (size > 0) {
                logger.debug("Looking for released jobs not picked up by print provider in {} released jobs", size);

                final int releaseProcessingLimitSeconds = getReleaseProcessingLimitSeconds();
                final List<ReleaseStationManagerImpl.HeldStoredEvent> expiredJobs = releasedHeldJobActions.expireReleasedJobs(events, releaseProcessingLimitSeconds);
                if (!expiredJobs.isEmpty()) {
                    logger.info("Expired PRINT action on {} jobs", expiredJobs.size());
                    // Only jobs actually moved back to hold are reported, one warning each.
                    expiredJobs.forEach(expiredJob -> sendToAppLog(expiredJob, releaseProcessingLimitSeconds));
                }
            }
        }

        private void sendToAppLog(final ReleaseStationManagerImpl.HeldStoredEvent heldStoredEvent, final int releaseProcessingLimitSeconds)
        {
            final PrintEvent printEvent = heldStoredEvent.getPrintEvent();
            // The warning uses a message key with the document name, user, server remote address
            // and the timeout as text.
            applicationLogManager.logWarn(ReleaseStationManagerImpl.class, "ReleaseStationManager.released-job-back-in-hold",
                    printEvent.getDocumentName(),
                    printEvent.getAssociatedUser(),
                    printEvent.getServerRemoteAddress(),
                    String.valueOf(releaseProcessingLimitSeconds)
            );
        }

        private int getReleaseProcessingLimitSeconds()
        {
            final int releaseProcessingLimit = configManager.getInteger("release-station.released-job-processing-timeout-secs",
                    DEFAULT_RELEASE_PROCESSING_LIMIT_SECS);
            // Example: a configured value of 5 is below the 10-second period, so 300 is used
            // instead; a value of 30 is kept. Values below the period fall back to the default
            // rather than being raised to 10.
            return releaseProcessingLimit >= PRINT_ACTION_EXPIRY_CHECK_SECS
                    ? releaseProcessingLimit : DEFAULT_RELEASE_PROCESSING_LIMIT_SECS;
        }
    }
}
