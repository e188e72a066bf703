/*
 * Tracks database connections while they are held, so that connections held too long or piling up
 * show in the log. onBorrow pushes the detected caller onto a per-thread stack kept through
 * ThreadDetails, records the connection in a size-bounded cache keyed by connection identity and
 * thread name, bumps a shared counter, and logs. onRelease undoes each of those steps. Borrow and
 * release must happen on the same thread for the keys and stacks to line up. Warnings are
 * throttled through one static timestamp that every instance shares.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.util.ThreadDetails;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.base.MoreObjects;
import com.google.common.collect.EvictingQueue;

import java.sql.Connection;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This creates a little bit of tracking around connections to ensure issues aren't caused by code not giving up its held
 * connection to allow others to utilise the pool.
 * <br>
 * The calling method is detected with StackWalker when a connection is borrowed.
 */
@SuppressWarnings({"UnstableApiUsage", "DataFlowIssue", "AccessStaticViaInstance"})
public class DataSourceConnectionCheck {

    private static final Logger logger = LoggerFactory.getLogger(DataSourceConnectionCheck.class);

    // todo: these should be externalised.
    private static final int MAX_CONNECTION_AGE = 10000;
    // Besides the per-thread figure, this caps how many longest-held connections a warning lists.
    private static final int MAX_CONNECTIONS_PER_THREAD = 10;
    private static final int CONNECTIONS_WARNING_THRESHOLD = 100;
    // Milliseconds; compared with lastWarnTime before either warning is considered.
    private static final long MIN_LOGGING_TIME = 10000L; // minimum time between warnings

    // time of the last warning, used to throttle warnings
    private static long lastWarnTime = System.currentTimeMillis();

    // Keys come from createConnectionKey. At most 1000 entries are kept, so under load older
    // entries can be evicted, and their release then finds no info. setRegistry can swap the whole
    // cache.
    private Cache<String, ConnectionInfo> dbConnectionRegistry = Caffeine.newBuilder()
            .maximumSize(1000) // todo: externalise setting
            .build();

    // Borrows minus releases, kept apart from the registry size; onRelease stops it at zero.
    private final AtomicInteger dbConnectionCounter = new AtomicInteger();

    private static final String DB_CONNECTIONS_PER_THREAD = "db-connections-per-thread";

    // Per-thread stack of caller names, one per connection the thread holds, newest at the head.
    // It is stored under DB_CONNECTIONS_PER_THREAD and dropped by onRelease once empty.
    private static class ConnectionThreadStats {
        private final Deque<String> methodsNames = new LinkedList<>(EvictingQueue.create(MAX_CONNECTIONS_PER_THREAD));

        private void borrow() {
            methodsNames.push(DataSourceConnectionCheck.detectCallingMethod());
        }

        private void release() {
            // Removes the most recent caller, whichever connection is actually released;
            // LinkedList.pop throws NoSuchElementException on an empty deque.
            methodsNames.pop();
        }

        /**
         * Counts repeated callers, e.g. ["A#x", "A#x", "B#y"] gives {A#x=2, B#y=1}.
         */
        private Map<String, Long> activeMethodHistogram() {
            return methodsNames.stream()
                               .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        }

        private long activeCount() {
            return methodsNames.size();
        }

        public void clear() {
            methodsNames.clear();
        }
    }

    /**
     * An extremely simple object used to maintain mappings of connection, time and thread
     */
    static class ConnectionInfo implements Comparable<ConnectionInfo> {

        private final String thread;
        private final String method;
        private final Instant acquired;

        ConnectionInfo(final String thread, final Instant instant, final String methodName) {
            this.thread = thread;
            method = methodName;
            this.acquired = instant;
        }

        /**
         * Milliseconds from acquisition to the given instant; negative if that instant is earlier.
         */
        long connectionAgeFrom(Instant from) {
            return Duration.between(acquired, from).toMillis();
        }

        @Override
        public int compareTo(final ConnectionInfo o) {
            return acquired.compareTo(o.acquired);
        }

        @Override
        public String toString() {
            // Age is computed when the text is formatted, so each log line shows the age at the
            // time it is written.
            return MoreObjects.toStringHelper(this)
                              .add("thread", thread)
                              .add("method", method)
                              .add("age", connectionAgeFrom(Instant.now()))
                              .toString();
        }
    }

    // Runs for each borrowed connection on the borrowing thread. The per-thread push always
    // happens, but the registry entry is created only for a new key: a connection borrowed twice
    // on one thread keeps its first time and method, while the counter still rises each time. Each
    // call sorts the whole registry by age, writes the debug line and may emit up to two warnings.
    void onBorrow(final Connection connection) {
        final Thread thread = Thread.currentThread();
        // Creates the thread's stats on its first borrow, or after onRelease has removed them.
        final ConnectionThreadStats threadStats = ThreadDetails.computeIfAbsent(DB_CONNECTIONS_PER_THREAD, k -> new ConnectionThreadStats(), ConnectionThreadStats.class);
        threadStats.borrow();

        final ConnectionInfo info = dbConnectionRegistry.get(
                createConnectionKey(connection, thread),
                k -> new ConnectionInfo(thread.getName(), Instant.now(), detectCallingMethod()));
        final ConcurrentMap<String, ConnectionInfo> dbConnections = dbConnectionRegistry.asMap();
        final int count = dbConnectionCounter.incrementAndGet();

        // One shared now keeps the ages consistent across the sort and the warning checks. The
        // sort puts the oldest first. The debug line lists up to three entries, e.g. size 5 gives
        // subList(0, 3) and size 2 gives subList(0, 1), and it omits the list when the counter is
        // 1. The formatted string is built before debug checks its level.
        final Instant now = Instant.now();

        // a lot of processing, but only logging debug and warn (and warn infrequently)
        final List<ConnectionInfo> connectionsByAge =
                dbConnections.values()
                             .stream()
                             .sorted(Comparator.comparingLong((ConnectionInfo c) -> c.connectionAgeFrom(now)).reversed())
                             .toList();

        // this makes for a noisy log (every borrow), but shows the specific calling methods.
        logger.debug(
                "++ DB Connections ({}), Threads: {} active. Thread: {}, Method: {}.{}",
                count,
                threadStats.activeCount(),
                info.thread,
                info.method,
                (count == 1) ? "" :
                        " Longest held: %s.".formatted(connectionsByAge.subList(0, Math.min(connectionsByAge.size() - 1, 3))));

        // lastWarnTime starts at class load, so nothing warns in the first ten seconds. The time
        // is checked once, so both warnings below can fire on the same borrow.
        if (System.currentTimeMillis() > lastWarnTime + MIN_LOGGING_TIME) {
            // The first entry is the oldest; e.g. one held for 12,000 ms passes the 10,000 ms
            // limit.
            if (connectionsByAge.getFirst().connectionAgeFrom(now) > MAX_CONNECTION_AGE) {
                final int numHeld = Math.min(connectionsByAge.size(), MAX_CONNECTIONS_PER_THREAD);
                // 10000 / 1000 prints the limit as 10 seconds.
                logger.warn("Active DB connection exceeding {} seconds ({}). {} Longest held: {}",
                            MAX_CONNECTION_AGE / 1000, connectionsByAge.getFirst(), numHeld, connectionsByAge.subList(0, numHeld));
                lastWarnTime = System.currentTimeMillis();
            }
            // Uses the counter rather than the registry size, so connections the cache evicted
            // still count.
            if (count >= CONNECTIONS_WARNING_THRESHOLD) {
                logger.warn("Active DB connections exceeding {} ({}). 10 Longest held: {}",
                            CONNECTIONS_WARNING_THRESHOLD,
                            count,
                            connectionsByAge.subList(0, Math.min(connectionsByAge.size(), MAX_CONNECTIONS_PER_THREAD)));
                lastWarnTime = System.currentTimeMillis();
            }
        }
    }

    // Must run on the thread that borrowed, because the key embeds the thread name. Otherwise the
    // lookup misses and the log shows Unknown, though the counter still falls and the releasing
    // thread's stack is popped if it has one.
    void onRelease(final Connection connection) {
        final Thread thread = Thread.currentThread();
        final String connectionKey = createConnectionKey(connection, thread);
        // Read before invalidating so that the duration, thread and method can still be logged.
        final ConnectionInfo connectionInfo = dbConnectionRegistry.getIfPresent(connectionKey);
        dbConnectionRegistry.invalidate(connectionKey);
        // e.g. 3 becomes 2, and 0 stays 0 when releases outnumber borrows.
        int count = dbConnectionCounter.updateAndGet(this::decrementIfPositive);

        // Null when this thread has no stats, e.g. it never borrowed or its stack has already
        // emptied.
        final ConnectionThreadStats threadStats = ThreadDetails.getValue(DB_CONNECTIONS_PER_THREAD, ConnectionThreadStats.class);

        // We should always find a thread with info, but... let's be safe
        if (threadStats != null) {
            threadStats.release();
            final Map<String, Long> activeThreadMethods = threadStats.activeMethodHistogram();
            logger.debug(
                    "-- DB Connections ({}), Threads: {} active. Duration: {}, Thread: {}, Method: {}.{}",
                    count,
                    threadStats.activeCount(),
                    connectionInfo == null ? "Unknown" : connectionInfo.connectionAgeFrom(Instant.now()) + " ms",
                    connectionInfo == null ? "Unknown" : connectionInfo.thread,
                    connectionInfo == null ? "Unknown" : connectionInfo.method,
                    activeThreadMethods.isEmpty() ? "" : " Owned by current thread: " + activeThreadMethods);
            // cleanup after use
            if (threadStats.activeCount() == 0) {
                // Clearing and removing the entry stops an idle pooled thread from carrying empty
                // stats; its next borrow starts afresh.
                threadStats.clear();
                ThreadDetails.removeValue(DB_CONNECTIONS_PER_THREAD);
            }
        }
    }

    private int decrementIfPositive(final int i) {
        return i > 0 ? i - 1 : i;
    }

    // Walks the current stack from the top and takes the first frame isMatching accepts, formatted
    // as ClassName#methodName, or "<Unknown location>" when no frame matches.
    private static String detectCallingMethod() {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                          .walk(frames -> frames
                                  .filter(DataSourceConnectionCheck::isMatching)
                                  .findFirst()
                                  .map(sf -> sf.getClassName() + '#' + sf.getMethodName())
                                  .orElse("<Unknown location>"));
    }

    // The class name must contain the package fragment. DAO classes, transaction helpers, CGLIB
    // proxies, any name containing DataSource, and this class with its nested classes are all
    // skipped, so frames from those layers are never reported.
    private static boolean isMatching(final StackWalker.StackFrame sf) {
        final String className = sf.getClassName();
        return  className.contains(".papercut.") &&
                !className.endsWith("HibernateDAO") &&
                !className.endsWith("HibernateDAOBase") &&
                !className.contains("TransactionHelper") &&
                !className.contains("CGLIB") &&
                !className.contains("DataSource") &&
                !className.startsWith(DataSourceConnectionCheck.class.getName());       // don't watch self
    }

    // Integer addition happens before string concatenation, e.g. identity hash 1000 and thread
    // "main" give "1045main".
    private String createConnectionKey(final Connection connection, final Thread thread) {
        return System.identityHashCode(connection) + 45 + thread.getName();
    }

    // Package-private; replaces the cache outright and leaves any entries in the old one behind.
    void setRegistry(final Cache<String, ConnectionInfo> registry) {
        dbConnectionRegistry = registry;
    }

}
