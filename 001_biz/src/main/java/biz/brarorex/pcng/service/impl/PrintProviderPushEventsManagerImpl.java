/*
 * Keeps a bounded queue of push events for each print provider server and hands the events out
 * when the provider polls. Hold, unhold and new-spooled-job events go to one server's queue, while
 * a printer config change goes to every queue already known. drainEvents long-polls a server's
 * queue: it waits up to a timeout for the first event, then briefly gathers more. Queues live in a
 * cache keyed by the server UID string, are created on first use and expire after a day without
 * access. A per-server rate limiter built in init limits draining, and a config flag turns
 * enqueueing off.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PrintProviderPushEventsManager;
import biz.brarorex.pcng.service.ServerUID;
import biz.brarorex.pcng.util.concurrent.KeyedRateLimiter;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;

import jakarta.annotation.PostConstruct;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PrintProviderPushEventsManagerImpl implements PrintProviderPushEventsManager {

    private static final Logger logger = LoggerFactory.getLogger(PrintProviderPushEventsManagerImpl.class);

    /**
     * Above this size, enqueueing first drops events from the head that are older than
     * WORKING_EVENT_TIME_MS; younger events are kept even when the queue is past this size.
     */
    private static final int WORKING_QUEUE_SIZE = 200;
    private static final long WORKING_EVENT_TIME_MS = 15 * 60 * 1000; // 15 min
    /**
     * Hard capacity of each LinkedBlockingQueue; when a queue is full, its oldest event is dropped
     * to make room.
     */
    private static final int MAX_QUEUE_SIZE = 10000;
    /**
     * Once the first event has been drained, the drain waits at most this long for more before
     * returning.
     */
    private static final int MIN_ACCUMULATION_WAIT_MS = 250;
    /**
     * A server's queue and last-poll time are discarded after this long without access.
     */
    private static final int EXPIRE_SERVER_QUEUE_SEC = 24 * 60 * 60; // 1 day
    private static final int DEFAULT_PUSH_EVENTS_PER_SECOND = 30;

    private ConfigManager configManager;

    private enum EventType {
        HoldJob,
        UnholdJob,
        PrinterConfigChanged,
        NewJobSpooled
    }

    private static class PrintProviderEvent implements Event {
        private final EventType _type;
        private final String _message;
        private final long _creationTimeMs;

        /**
         * The creation time is fixed here and used only to decide whether the event is stale
         * enough to evict.
         */
        PrintProviderEvent(final EventType type, final String message) {
            _type = type;
            _message = message;
            _creationTimeMs = System.currentTimeMillis();
        }

        @Override
        public String getType() {
            return _type.name();
        }

        @Override
        public String getMessage() {
            return _message;
        }

        long getCreationTimeMs() {
            return _creationTimeMs;
        }

        @Override
        public String toString() {
            return getType() + "[" + getMessage() + "]";
        }
    }

    private static class ServerInfo {
        private final BlockingQueue<PrintProviderEvent> _queue;
        /**
         * Volatile because drain calls write it while enqueue and lookup calls read it, possibly
         * on other threads; zero means no drain has happened yet.
         */
        private volatile long _lastProviderCall;

        private ServerInfo() {
            _queue = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);
        }

        long getLastProviderCall() {
            return _lastProviderCall;
        }

        void setLastProviderCall(final long lastProviderCall) {
            _lastProviderCall = lastProviderCall;
        }

        public BlockingQueue<PrintProviderEvent> getQueue() {
            return _queue;
        }
    }

    /**
     * getUnchecked creates a ServerInfo on first lookup, so enqueueing for an unknown server also
     * creates its queue.
     */
    private final LoadingCache<String, ServerInfo> servers = CacheBuilder
            .newBuilder()
            .expireAfterAccess(EXPIRE_SERVER_QUEUE_SEC, TimeUnit.SECONDS)
            .build(new CacheLoader<String, ServerInfo>() {

                @Override
                public ServerInfo load(final String key) {
                    return new ServerInfo();
                }
            });

    /**
     * Null when rate limiting is disabled in configuration, and drainEvents then skips the check.
     */
    @Nullable
    private KeyedRateLimiter rateLimiter;

    @PostConstruct
    public void init() {
        // Failsafe limit on the number of 'push' events per second.
        final int rateConfig = configManager.getInteger("print-provider.push-events.rate-limit-per-second", DEFAULT_PUSH_EVENTS_PER_SECOND);
        // Zero or a negative value leaves rateLimiter null; otherwise a KeyedRateLimiter is built
        // from the configured count over one second, with 30 as the default.
        if (rateConfig <= 0) {
            logger.debug("Rate limiting disabled (configured {})", rateConfig);
        } else {
            logger.debug("Rate limiting enabled ({} jobs per second)", rateConfig);
            rateLimiter = new KeyedRateLimiter(rateConfig, 1, TimeUnit.SECONDS);
        }
    }

    @Override
    public void enqueueJobHoldEvent(final ServerUID serverUID, final String jobId) {
        // A blank job id is rejected with IllegalArgumentException before any queue is touched.
        Preconditions.checkArgument(StringUtils.isNotBlank(jobId));
        enqueueEvent(serverUID,
                new PrintProviderEvent(EventType.HoldJob, jobId));
    }

    @Override
    public void enqueueJobUnholdEvent(final ServerUID serverUID, final String jobId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(jobId));
        enqueueEvent(serverUID, new PrintProviderEvent(EventType.UnholdJob, jobId));
    }

    @Override
    public void enqueuePrinterConfigChanged(final long configLastUpdated) {
        // Send to all queues
        enqueueBroadcastEvent(new PrintProviderEvent(EventType.PrinterConfigChanged, String.valueOf(configLastUpdated)));
    }

    @Override
    public void enqueueNewJobSpooled(final ServerUID serverUid, final String spooledJobId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(spooledJobId));
        enqueueEvent(serverUid, new PrintProviderEvent(EventType.NewJobSpooled, spooledJobId));
    }

    /**
     * Only servers already in the cache get the event, so a server with no cache entry misses it.
     */
    private void enqueueBroadcastEvent(final PrintProviderEvent event) {
        Preconditions.checkNotNull(event);

        // The enabled flag is read on every call, so changing it takes effect without calling init
        // again.
        if (!configManager.getBoolean("print-provider.push-events.enabled", true)) {
            logger.debug("Push events is disabled. Ignore.");
            return;
        }

        // Iterate over the entry set view backed by the cache
        for (final Map.Entry<String, ServerInfo> entry : servers.asMap().entrySet()) {
            final String serverUID = entry.getKey();
            final ServerInfo serverInfo = entry.getValue();
            final BlockingQueue<PrintProviderEvent> msgQueue = serverInfo.getQueue();
            logger.debug("New provider push event (broadcast): {}. For server: {}. Current events: {}",
                    event, serverUID, msgQueue.size());
            enqueueEvent(serverInfo, event);
        }
    }

    private void enqueueEvent(final ServerUID serverUID, final PrintProviderEvent event) {
        Preconditions.checkNotNull(serverUID);
        Preconditions.checkNotNull(event);

        if (!configManager.getBoolean("print-provider.push-events.enabled", true)) {
            logger.debug("Push events is disabled. Ignore.");
            return;
        }

        // A queue created here has a last provider call of zero, which the debug log shows as
        // never.
        final ServerInfo serverInfo = servers.getUnchecked(serverUID.getUID());
        final BlockingQueue<PrintProviderEvent> msgQueue = serverInfo.getQueue();
        logger.debug("New provider push event: {}. For server: {}. Current events: {}. Last provider call: {}",
                event,
                serverUID,
                msgQueue.size(),
                serverInfo.getLastProviderCall() <= 0 ? "(NEVER !!!!)" : new Date(serverInfo.getLastProviderCall()));
        enqueueEvent(serverInfo, event);
    }

    private void enqueueEvent(final ServerInfo serverInfo, final PrintProviderEvent event) {
        final BlockingQueue<PrintProviderEvent> msgQueue = serverInfo.getQueue();

        // Example: with 205 events whose head is 20 minutes old, heads are removed until the size
        // is 200 or the head is younger than 15 minutes.
        while (msgQueue.size() > WORKING_QUEUE_SIZE) {
            logger.debug("Push events queue is over working size. We'll clean up if we can. Size: {}", msgQueue.size());
            final PrintProviderEvent evictionCandidate = msgQueue.peek();
            // nothing old enough to evict -> just add the event even though the queue stays over working size
            if (evictionCandidate == null || evictionCandidate.getCreationTimeMs() > System.currentTimeMillis() - WORKING_EVENT_TIME_MS) {
                break;
            }
            logger.debug("Removing stale event: {}", evictionCandidate);
            // make sure we pick the current head. If something has happened in-between, we will not remove the head
            if (!msgQueue.remove(evictionCandidate)) {
                break;
            }
        }

        // When offer fails at MAX_QUEUE_SIZE, the oldest event is polled and the offer is retried,
        // so the new event is always queued; a drain emptying the queue at the same time only
        // makes the next offer succeed.
        while (!msgQueue.offer(event)) {
            final PrintProviderEvent oldest = msgQueue.poll();
            logger.debug("Push events queue is full. Removed oldest: {}", oldest);
        }
    }

    @Override
    public List<Event> drainEvents(final ServerUID serverUID, final int maxEvents, final int timeoutMs) {
        final long startTime = System.currentTimeMillis();
        Preconditions.checkNotNull(serverUID);

        final ServerInfo serverInfo = servers.getUnchecked(serverUID.getUID());
        // Stamped before any waiting, so getLastProviderDrainRequest reports the start of the
        // latest poll.
        serverInfo.setLastProviderCall(System.currentTimeMillis());
        final BlockingQueue<PrintProviderEvent> msgQueue = serverInfo.getQueue();

        final List<Event> drained = Lists.newArrayList();
        // Overall deadline; accumulateDeadline stays -1 until the first event arrives.
        final long deadline = System.currentTimeMillis() + timeoutMs;
        long accumulateDeadline = -1;

        while (drained.size() < maxEvents) {
            try {
                // Example: with a 30000 ms timeout and a first event after 2000 ms, later polls
                // wait only until 250 ms after that point, not the remaining 28000 ms.
                if (!drained.isEmpty() && accumulateDeadline < 0) {
                    accumulateDeadline = System.currentTimeMillis() + MIN_ACCUMULATION_WAIT_MS;
                }
                final long pollTimeout = getPollTimeout(accumulateDeadline, deadline);
                // One permit is asked for on each pass, keyed by the server UID. If it is refused
                // with nothing drained, the thread sleeps a second and tries again; if it is
                // refused with events in hand, those events are returned.
                if (rateLimiter != null && !rateLimiter.tryAcquire(serverUID.getUID())) {
                    logger.debug("drain events hit limit rate at size {}{}", drained.size(), drained.isEmpty() ? ", waiting for 1 second" : ", return");
                    if (drained.isEmpty()) {
                        Thread.sleep(1000);
                        continue; // we don't return events unless we have at least one to send after enforcing
                        // the rate in this block
                    } // else fall through
                } else {
                    // LinkedBlockingQueue.poll returns at once for a zero or negative timeout, so
                    // once a deadline has passed the loop ends on the next null.
                    final Event event = msgQueue.poll(pollTimeout, TimeUnit.MILLISECONDS);
                    if (event != null) {
                        drained.add(event);
                        continue; // only keep going and try to accumulate if we have at least one event and it looks like
                        // we have time left to wait
                    } // else if event was null, fall through now so that we at least send this back
                }

                break; // everything else, just leave now

            } catch (final InterruptedException ignored) {
                // Restores the interrupt flag so callers can see it; events drained so far are
                // still returned.
                Thread.currentThread().interrupt();
                break;
            }
        }

        if (logger.isDebugEnabled()) {
            final long waited = System.currentTimeMillis() - startTime;
            logger.debug("Drained {} events to server: {}. Remaining: {}, Waited: {} ms",
                    drained.size(),
                    serverUID.getUID(),
                    msgQueue.size(),
                    waited);
        }
        return drained;
    }

    /**
     * Uses the accumulation deadline once it is set, otherwise the overall deadline; the result
     * can be zero or negative after that deadline.
     */
    private static long getPollTimeout(final long accumulateDeadline, final long deadline) {
        if (accumulateDeadline > 0) {
            return accumulateDeadline - System.currentTimeMillis();
        } else {
            return deadline - System.currentTimeMillis();
        }
    }

    @Override
    public long getLastProviderDrainRequest(ServerUID serverUID) {
        // getIfPresent creates no entry, so an unknown or expired server reports 0, the same as a
        // server that has never drained.
        final ServerInfo serverInfo = servers.getIfPresent(serverUID.getUID());
        return serverInfo == null ? 0 : serverInfo.getLastProviderCall();
    }

    @Autowired
    public void setConfigManager(final ConfigManager configManager) {
        this.configManager = configManager;
    }
}
