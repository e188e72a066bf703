package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PrintProviderPushEventsManager;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrintProviderPushEventsManagerImpl implements PrintProviderPushEventsManager {

    /**
     * Logger.
     */
    private static final Log logger = LogFactory.getLog(PrintProviderPushEventsManagerImpl.class);

    /**
     * The queue size above which we start cleaning up events older than
     * WORKING_EVENT_TIME_MS.
     */
    private static final int WORKING_QUEUE_SIZE = 100;

    /**
     * The age (in milliseconds) after which an event in an over-sized queue is
     * considered stale.
     */
    private static final long WORKING_EVENT_TIME_MS = 900000; // 15-minutes

    /**
     * The maximum events we allow to be in the queue for a server.
     */
    private static final int MAX_QUEUE_SIZE = 10000;

    /**
     * When we get >= 1 event from callers, we expect more events to be
     * enqueued. This is the minimum time to wait before we provide the
     * accumulated events to callers.
     */
    private static final int MIN_ACCUMULATION_WAIT_MS = 250;

    /**
     * How long to keep a server's queue after it was last accessed before we
     * expire it.
     */
    private static final int EXPIRE_SERVER_QUEUE_SEC = 24 * 60 * 60; // 24-hours

    /**
     * Referenced config manager
     */
    private ConfigManager _configManager;

    private static enum EventType {
        HoldJob, UnholdJob, PrinterConfigChanged;
    }

    private static class PrintProviderEvent implements Event {
        private final EventType _type;
        private final String _message;
        private final long _creationTimeMs;

        PrintProviderEvent(EventType type, String message) {
            _type = type;
            _message = message;
            // The creation time drives the 15-minute staleness test in enqueueEvent.
            _creationTimeMs = System.currentTimeMillis();
        }

        /**
         * The enum constant name is the type string callers receive.
         */
        public String getType() {
            return _type.name();
        }

        public String getMessage() {
            return _message;
        }

        protected long getCreationTimeMs() {
            return _creationTimeMs;
        }

        @Override
        public String toString() {
            return getType() + "[" + getMessage() + "]";
        }
    }

    private static class PrintProviderServerUID implements ServerUID {
        private final String _uid;

        public PrintProviderServerUID(String uid) {
            _uid = uid;
        }

        public String getUID() {
            return _uid;
        }

        @Override
        public String toString() {
            return _uid;
        }
    }

    /**
     * Tracks all our servers (via UID) and their in-memory event queues. Each
     * server has its own queue.
     * 
     * The cache will automatically clean up server queues if they are not
     * accessed frequently enough. This is determined by EXPIRE_SERVER_QUEUE_SEC.
     * 
     * The loader will get called if no queue exists for the server.
     */
    private final LoadingCache<String, BlockingQueue<PrintProviderEvent>> _servers = CacheBuilder.newBuilder()
            .expireAfterAccess(EXPIRE_SERVER_QUEUE_SEC, TimeUnit.SECONDS)
            .build(new CacheLoader<String, BlockingQueue<PrintProviderEvent>>() {
                public BlockingQueue<PrintProviderEvent> load(String key) {
                    return new LinkedBlockingQueue<PrintProviderEvent>(MAX_QUEUE_SIZE);
                }
            });

    public ServerUID createServerUID(String serverName, String serverRemoteAddress) {
        serverName = StringUtils.trimToEmpty(serverName);
        serverName = serverName.toLowerCase();

        serverRemoteAddress = StringUtils.trimToEmpty(serverRemoteAddress);

        // The key is the trimmed, lower-cased name, then "|", then the trimmed address. Null parts
        // become empty. For example, " PrintSrv " with " a " gives "printsrv|a". Only the name is
        // lower-cased.
        return new PrintProviderServerUID(serverName + "|" + serverRemoteAddress);
    }

    public void enqueueJobHoldEvent(ServerUID serverUID, String jobId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(jobId));
        enqueueEvent(serverUID, new PrintProviderEvent(EventType.HoldJob, jobId));
    }

    public void enqueueJobUnholdEvent(ServerUID serverUID, String jobId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(jobId));
        enqueueEvent(serverUID, new PrintProviderEvent(EventType.UnholdJob, jobId));
    }

    /**
     * The message carries the config timestamp as a decimal string.
     */
    public void enqueuePrinterConfigChanged(long configLastUpdated) {
        // Technically this one is "broadcast" event
        enqueueBroadcastEvent(new PrintProviderEvent(EventType.PrinterConfigChanged,
                String.valueOf(configLastUpdated)));
    }

    public void enqueueBroadcastEvent(PrintProviderEvent event) {
        Preconditions.checkNotNull(event);
        // This check is repeated here because the queue-level enqueueEvent called below does not
        // check the setting.
        if (!getConfigManager().getBoolean("print-provider.push-events.enabled", true)) {
            logger.debug("Push events is disabled. Ignore.");
            return;
        }

        // Add the event to every known server queue.
        for (Map.Entry<String, BlockingQueue<PrintProviderEvent>> entry : _servers.asMap().entrySet()) {
            String serverUID = entry.getKey();
            BlockingQueue<PrintProviderEvent> msgQueue = entry.getValue();

            if (logger.isDebugEnabled()) {
                logger.debug("New provider push event (broadcast): " + event + ". For server: " + serverUID
                        + ". Current events: " + msgQueue.size());
            }

            enqueueEvent(msgQueue, event);
        }
    }

    private void enqueueEvent(ServerUID serverUID, PrintProviderEvent event) {
        Preconditions.checkNotNull(serverUID);
        Preconditions.checkNotNull(event);

        if (!getConfigManager().getBoolean("print-provider.push-events.enabled", true)) {
            logger.debug("Push events is disabled. Ignore.");
            return;
        }

        // This creates an empty queue on first use for this UID.
        BlockingQueue<PrintProviderEvent> msgQueue = _servers.getUnchecked(serverUID.getUID());

        if (logger.isDebugEnabled()) {
            logger.debug("New provider push event: " + event + ". For server: " + serverUID + ". Current events: "
                    + msgQueue.size());
        }

        enqueueEvent(msgQueue, event);
    }

    private void enqueueEvent(BlockingQueue<PrintProviderEvent> msgQueue, PrintProviderEvent event) {
        // Attempt to handle the case where events are queue'd up and processed
        // too late for event triggering.
        //
        while (msgQueue.size() > WORKING_QUEUE_SIZE) {
            logger.debug("Push events queue is over working size. We'll clean up if we can. Size: " + msgQueue.size());

            // Odd use of "peek()"... but we don't care if the "peeked event"
            // is NOT the head of the queue because we're are only working on a
            // "best effort" basis if we can remove an event.
            PrintProviderEvent evictionCandidate = msgQueue.peek();
            if (evictionCandidate != null
                    && evictionCandidate.getCreationTimeMs() <= (System.currentTimeMillis() - WORKING_EVENT_TIME_MS)) {
                logger.debug("Removing stale event: " + evictionCandidate);
                // The remove can fail if another thread took the event after the peek. The loop
                // then gives up, because further cleanup is best effort.
                if (!msgQueue.remove(evictionCandidate)) {
                    break;
                }
            } else {
                break;
            }
        }

        // How it works:
        //
        // 1. Note that when we receive an event and store it on the queue, we
        // just store the event. This is NOT the same as "when to send it". We
        // send events after an accumulation time (i.e. to bulk send to server).
        //
        // 2. If at capacity, we don't block. We keep removing the oldest
        // events from the head until we can add our event to the tail.
        //
        while (!msgQueue.offer(event)) {
            PrintProviderEvent oldest = msgQueue.poll();
            logger.debug("Push events queue is full. Removed oldest: " + oldest);
        }
    }

    @Override
    public List<Event> drainEvents(ServerUID serverUID, int maxEvents, int timeoutMs) {
        // For example, with a timeout of 30000 ms and the first event arriving at 5 s, the method
        // returns about 250 ms later with that event and any that followed. The accumulation
        // window is set once and is not extended by later events. If the first event comes at 29.9
        // s, the method may return near 30.15 s, past the timeout. When maxEvents is 0 or less, it
        // returns an empty list without waiting.
        long startTime = System.currentTimeMillis();

        Preconditions.checkNotNull(serverUID);
        BlockingQueue<PrintProviderEvent> msgQueue = _servers.getUnchecked(serverUID.getUID());
        List<Event> drained = Lists.newArrayList();

        // How it works:
        //
        // This function will block until one of the following conditions are
        // met:
        // 
        // * It reaches the maximum number of events OR
        // * It hit the timeout OR
        // * It receives an event from anyone and "accumulates" other events
        // (via MIN_ACCUMULATION_WAIT_MS).
        //
        // When we receive >= 1 event from "some other" thread, the idea is
        // that "more events" are likely to be coming. We therefore wait up to
        // MIN_ACCUMULATION_WAIT_MS for further events.
        //
        long deadline = System.currentTimeMillis() + timeoutMs;
        // -1 means no event has been drained yet, so polling uses the overall deadline.
        long accumulateDeadline = -1L;

        while (drained.size() < maxEvents) {
            try {
                if (drained.size() > 0 && accumulateDeadline < 0L) {
                    // Try to accumulation a little longer. Here we calculate
                    // "when" to wake-up again if no message arrives. If a
                    // message arrives before this time, we'll get the message
                    // and keep processing before the next accumulation time.
                    accumulateDeadline = System.currentTimeMillis() + MIN_ACCUMULATION_WAIT_MS;
                }

                long pollTimeout;
                if (accumulateDeadline > 0L) {
                    // Poll until the accumulate deadline
                    pollTimeout = accumulateDeadline - System.currentTimeMillis();
                } else {
                    // Poll until the full timeout deadline
                    pollTimeout = (deadline - System.currentTimeMillis());
                }

                Event event = msgQueue.poll(pollTimeout, TimeUnit.MILLISECONDS);
                if (event != null) {
                    drained.add(event);
                } else {
                    break; // eject back to caller
                }
            } catch (InterruptedException e) {
                // On interrupt, the events drained so far are still returned.
                Thread.currentThread().interrupt();
                break; // eject back to caller
            }
        }
        
        if (logger.isDebugEnabled()) {
            long waited = System.currentTimeMillis() - startTime;
            
            logger.debug("Drained " + drained.size() + " events to server: " + serverUID.getUID()
                    + ". Remaining: " + msgQueue.size() + 
                    ", Waited: " + waited + " ms");
           
        }
        
        return drained;
    }

    public ConfigManager getConfigManager() {
        return this._configManager;
    }

    public void setConfigManager(ConfigManager configManager) {
        this._configManager = configManager;
    }
}
