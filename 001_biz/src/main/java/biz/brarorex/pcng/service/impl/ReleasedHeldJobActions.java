/*
 * Finds released held print jobs whose print or redirect action has gone unprocessed for too long
 * and puts them back on hold. expireReleasedJobs filters the given events, then, while locking the
 * shared PrintReleaseOrderingQueue, removes each expired job from that queue, resets its action to
 * HOLD and clears its redirect data. The expired list is returned to the caller for logging.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.event.PrintEventActionEnum;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReleasedHeldJobActions
{
    private static final Logger logger = LoggerFactory.getLogger(ReleasedHeldJobActions.class);

    private final PrintReleaseOrderingQueue releaseOrderingQueue;

    ReleasedHeldJobActions(final PrintReleaseOrderingQueue releaseOrderingQueue)
    {
        this.releaseOrderingQueue = releaseOrderingQueue;
    }

    List<ReleaseStationManagerImpl.HeldStoredEvent> expireReleasedJobs(final List<ReleaseStationManagerImpl.HeldStoredEvent> events, final int expirySeconds)
    {
        // Only events whose action was ever set (a date above 0) and whose action is print or
        // redirect are candidates.
        final List<ReleaseStationManagerImpl.HeldStoredEvent> expired = events.stream()
                .filter(event -> event.getActionSetDate() > 0)
                .filter(event -> event.getAction().isPrintOrRedirect())
                .filter(event -> isReleaseActionExpired(event, expirySeconds))
                .collect(Collectors.toList());

        // Locking the queue object serialises these removals with any other code that synchronizes
        // on the same queue.
        synchronized (releaseOrderingQueue) {
            expired.forEach(this::holdJob);
        }

        return expired;
    }

    private boolean isReleaseActionExpired(final ReleaseStationManagerImpl.HeldStoredEvent event, final int expirySeconds)
    {
        // Prefers the release or action time kept in the ordering queue for this event id, and
        // falls back to the event's own action-set date when the queue has no job list or no time.
        final long lastActiveTime = releaseOrderingQueue.getJobList(event.getPrintEvent().getEventID())
            .flatMap(PrintReleaseOrderingQueue.JobList::releaseOrActionTime)
            .orElseGet(event::getActionSetDate);

        if (lastActiveTime >= 0) {
            // Example with expirySeconds 300: a job last active 301 s ago is expired, while
            // exactly 300 s is not, because the test is strictly greater.
            final boolean expired = System.currentTimeMillis() - lastActiveTime > TimeUnit.SECONDS.toMillis(expirySeconds);
            if (expired && logger.isDebugEnabled()) {
                logger.debug("Released job was not processed within {}s, last active: {}", expirySeconds, new Date(lastActiveTime));
            }
            return expired;
        }
        return false;
    }

    private void holdJob(final ReleaseStationManagerImpl.HeldStoredEvent event)
    {
        logger.info("Sending job back to hold: {}", event);
        releaseOrderingQueue.removeJob(event.getPrintEvent().getEventID());
        event.setAction(PrintEventActionEnum.HOLD);
        event.getPrintEvent().clearRedirectData();
    }
}
