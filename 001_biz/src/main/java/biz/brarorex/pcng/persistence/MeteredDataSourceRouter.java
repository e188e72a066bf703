/*
 * Subclass of CustomDataSourceRouter that runs a check before each getConnection call is delegated
 * to super. It finds the first application frame on the current stack and logs it with running
 * per-method and per-line counts and the three busiest lines. It also bumps a per-method counter
 * in a MetricRegistry. All of this is skipped when INFO logging is off. Counts live in two caches
 * of 100 keys each, so an evicted key restarts at 1.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.server.AppServer;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.annotation.Timed;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MeteredDataSourceRouter extends CustomDataSourceRouter {
    static private final Logger logger = LoggerFactory.getLogger(MeteredDataSourceRouter.class);

    /**
     * Keyed as "Class.method".
     */
    private final Cache<String, Long> methodCounts = CacheBuilder.newBuilder().maximumSize(100).build();
    /**
     * Keyed as "Class.method:line"; also the source of the top-lines list.
     */
    private final Cache<String, Long> lineCounts   = CacheBuilder.newBuilder().maximumSize(100).build();
    private MetricRegistry metricRegistry;

    {
        // Used until setMetricRegistry replaces it; counters already created here stay behind in
        // this registry.
        metricRegistry = new MetricRegistry();  // default registry when none is injected
    }

    public MeteredDataSourceRouter(final DataSource main, final DataSource secondary) {
        super(main, secondary);
    }

    /**
     * Optional, so without a registry bean the default registry stays in place.
     */
    @Autowired(required = false)
    public void setMetricRegistry(final MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    @Timed(name = "dataSourceConnection")
    @Override
    public Connection getConnection() throws SQLException {
        // Runs before delegating, so a request is counted even if super then throws.
        logConnectionOrigin();
        return super.getConnection();
    }

    @Timed(name = "dataSourceConnection")
    @Override
    public Connection getConnection(final String username, final String password) throws SQLException {
        logConnectionOrigin();
        return super.getConnection(username, password);
    }

    /**
     * Logs where in the code the connection was requested from.
     */
    private void logConnectionOrigin() {
        // Also skips the metric counter, which is only bumped alongside the log line.
        if (!logger.isInfoEnabled()) {
            return;
        }

        // If no frame passes shouldLog, nothing is logged or counted.
        Arrays.stream(Thread.currentThread().getStackTrace())
              .filter(MeteredDataSourceRouter::shouldLog)
              .findFirst()
              .ifPresent(this::logConnectionOrigin);
    }

    private void logConnectionOrigin(final StackTraceElement stack) {
        final String connectionMethodKey = stack.getClassName() + "." + stack.getMethodName();
        final long methodCount = getAndSetCount(connectionMethodKey, methodCounts);
        // e.g. "biz.brarorex.X.run:42", counted separately from the method-wide key.
        final String connectionMethodLineKey = connectionMethodKey + ":" + stack.getLineNumber();
        final long methodLineCount = getAndSetCount(connectionMethodLineKey, lineCounts);
        logger.info("+++ New database connection from: {} (Method Total: {}, Line Total: {}, Top 3 Lines: {})",
                    connectionMethodLineKey, methodCount, methodLineCount, getTopConnections(3));
        // The registry creates the counter on first use of each method key.
        metricRegistry.counter("dbConnection-" + connectionMethodKey).inc();

    }

    private List<String> getTopConnections(final int limit) {
        // Copied first so the sort works on a fixed snapshot. Entries read like "7 -
        // biz.brarorex.X.run:42".
        return ImmutableMap.copyOf(lineCounts.asMap())
                           .entrySet()
                           .stream()
                           .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                           .limit(limit)
                           .map(e -> e.getValue() + " - " + e.getKey())
                           .collect(Collectors.toList());
    }

    /**
     * synchronized makes the read, add-one and put a single step per instance, e.g. a missing key
     * becomes 1.
     */
    private synchronized long getAndSetCount(final String key, final Cache<String, Long> counts) {
        final long value = Optional.ofNullable(counts.getIfPresent(key)).orElse(0L) + 1;
        counts.put(key, value);
        return value;
    }

    /**
     * Accepts frames whose class name contains the package fragment and whose line number is known
     * (positive). Skips this class and its nested classes, the AppServer class exactly,
     * HibernateDAOBase, and names ending in DAO.
     */
    private static boolean shouldLog(final StackTraceElement stack) {
        return stack.getClassName().contains("papercut") &&
               stack.getLineNumber() > 0 &&
               !stack.getClassName().startsWith(MeteredDataSourceRouter.class.getName()) &&
               !stack.getClassName().equals(AppServer.class.getName()) &&
               !stack.getClassName().contains("HibernateDAOBase") &&
               !stack.getClassName().endsWith("DAO");
    }

}
