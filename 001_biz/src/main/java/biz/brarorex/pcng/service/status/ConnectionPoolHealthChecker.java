/*
 * Samples the main and secondary Hikari pools through their HikariPoolMXBean and returns the
 * counts as ConnectionPoolMetrics, paired in CombinedConnectionPoolMetrics by getMetrics. Helper
 * methods derive the main pool's maximum, active and available connections, and
 * isServerUnderHighLoad turns these into a load flag. After injection, setupConnectionPoolLogging
 * logs both pools' settings and hands performDBConnectionPoolLogging to a background thread. That
 * loop never ends: it samples both pools, tracks their peak sizes and adapts its sleep interval to
 * the log level. The loop keeps all its changing state in local variables, so the bean's fields
 * are only read after construction.
 */
package biz.brarorex.pcng.service.status;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.concurrent.Runnables;

import com.google.common.util.concurrent.Uninterruptibles;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import jakarta.annotation.PostConstruct;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Monitors the main and the secondary database connection pools and periodically logs their usage.
 */
@Service
public class ConnectionPoolHealthChecker implements HealthMetric {
    private static final Logger logger = LoggerFactory.getLogger(ConnectionPoolHealthChecker.class);

    /**
     * The load helpers, the JDBC URL in the logs and the isServerUnderHighLoad check all use this
     * pool, while the secondary pool is read only for combined metrics and logging.
     */
    private final HikariDataSource internalDataSourceMain;
    private final HikariDataSource internalDataSourceSecondary;

    @Autowired
    public ConnectionPoolHealthChecker(HikariDataSource internalDataSourceMain,
                                       HikariDataSource internalDataSourceSecondary) {
        this.internalDataSourceMain = internalDataSourceMain;
        this.internalDataSourceSecondary = internalDataSourceSecondary;
    }


    /**
     * Snapshot pair returned by getMetrics: primary holds the main pool's reading and secondary
     * holds the secondary pool's reading.
     */
    public static class CombinedConnectionPoolMetrics implements Metrics {
        private final ConnectionPoolMetrics primary;
        private final ConnectionPoolMetrics secondary;

        public CombinedConnectionPoolMetrics(ConnectionPoolMetrics primary, ConnectionPoolMetrics secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }

        public ConnectionPoolMetrics getPrimary() {
            return primary;
        }

        public ConnectionPoolMetrics getSecondary() {
            return secondary;
        }
    }

    /**
     * The two pools are sampled one after the other rather than at the same moment, so the pair
     * may describe slightly different instants.
     */
    @Override
    public CombinedConnectionPoolMetrics getMetrics() throws SQLException {
        return new CombinedConnectionPoolMetrics(getMetrics(internalDataSourceMain),
                getMetrics(internalDataSourceSecondary));
    }

    /**
     * Reading of one pool: total, active and idle come from the pool MXBean, and max comes from
     * the configured maximum pool size. All zeros means the MXBean was null when sampled.
     */
    public static class ConnectionPoolMetrics {
        private final int total;
        private final int active;
        private final int idle;
        private final int max;

        private final Throwable acquireError;

        public ConnectionPoolMetrics(int total, int active, int idle, int max, Throwable acquireError) {
            this.total = total;
            this.active = active;
            this.idle = idle;
            this.max = max;
            this.acquireError = acquireError;
        }


        public int getTotal() {
            return total;
        }

        public int getActive() {
            return active;
        }

        public int getIdle() {
            return idle;
        }

        public int getMax() {
            return max;
        }

        public Throwable getAcquireError() {
            return acquireError;
        }
    }

    public int getMaxPrimaryConnections() throws SQLException {
        ConnectionPoolMetrics connectionPoolMetrics = getMetrics(internalDataSourceMain);
        return connectionPoolMetrics.getMax();
    }

    /**
     * Takes two separate samples, so under changing load the difference is approximate; for
     * example, max 20 with 15 active gives 5.
     */
    public int getAvailablePrimaryConnections() throws SQLException {
        int maxConnections = getMaxPrimaryConnections();
        int activeConnections = getMetrics(internalDataSourceMain).getActive();
        return maxConnections - activeConnections;
    }

    public int getActivePrimaryConnections() throws SQLException {
        return internalDataSourceMain.getHikariPoolMXBean().getActiveConnections();
    }

    /**
     * Runs once after injection; the last call starts the endless sampling loop, so the settings
     * above are logged before the first sample.
     */
    @PostConstruct
    public void setupConnectionPoolLogging() {

        logger.debug("Database connection pool settings (main) - Max pool size: {}, Min pool size: {}, Max idle time: {}"
                        + " Max idle time (Excess): {}",
                internalDataSourceMain.getMaximumPoolSize(),
                internalDataSourceMain.getMinimumIdle(),
                internalDataSourceMain.getIdleTimeout(),
                internalDataSourceMain.getIdleTimeout());

        logger.debug("Database connection pool settings (secondary) - Max pool size: {}, Min pool size: {}, Max idle time: {}, " +
                        "Max idle time (Excess): {}",
                internalDataSourceSecondary.getMaximumPoolSize(),
                internalDataSourceSecondary.getMinimumIdle(),
                internalDataSourceSecondary.getIdleTimeout(),
                internalDataSourceSecondary.getIdleTimeout());

        // The loop never returns, so it is run through Runnables.startInDaemonThread rather than
        // on the thread that calls this method.
        Runnables.startInDaemonThread("db-connection-logger", 7, this::performDBConnectionPoolLogging);
    }

    /**
     * Counts active plus idle connections against the maximum and formats the result with two
     * decimals; for example, 3 active and 2 idle of max 10 give "50.00".
     */
    private static String poolUtilization(final ConnectionPoolMetrics connectionPoolMetrics) {
        int connectionsUsed = connectionPoolMetrics.active + connectionPoolMetrics.idle;
        return String.format("%.2f", 100.0 * (connectionsUsed) / connectionPoolMetrics.max);
    }

    /**
     * Peaks, the last logged day, the last error and the sleep interval are kept in locals that
     * persist across passes of the loop.
     */
    private void performDBConnectionPoolLogging() {
        Throwable lastAcquireError = null;
        // The sampling starts at one second, and each pass sets the interval used by the next
        // sleep.
        long debugWaitMillis = 1000L;
        int mainPeakTotal = 0;
        int secPeakTotal = 0;

        // used as a throttle on peak logging frequency
        long lastLoggedPeakSizeDay = System.currentTimeMillis() / (1000 * 60 * 60 * 24);

        while (true) {
            try {
                // The loop sleeps first, so the first sample is taken one second after start, and
                // an interrupt does not cut the wait short.
                Uninterruptibles.sleepUninterruptibly(debugWaitMillis, TimeUnit.MILLISECONDS);

                // log peak db pools sizes an INFO level once per calendar day
                long currentDay = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
                // Epoch milliseconds divided by 86,400,000 give a UTC day number, so peaks are
                // logged on the first pass after UTC midnight. Peaks are never reset, so each line
                // shows the highest total since the loop began.
                if (lastLoggedPeakSizeDay != currentDay) {
                    logger.info("Peak database pools sizes - Main: {}, Secondary: {}", mainPeakTotal, secPeakTotal);
                    lastLoggedPeakSizeDay = currentDay;
                }

                // performance metrics
                ConnectionPoolMetrics mainMetrics = getMetrics(internalDataSourceMain);
                ConnectionPoolMetrics secondaryMetrics = getMetrics(internalDataSourceSecondary);

                // compare and keep peak db pool sizes
                mainPeakTotal = Math.max(mainMetrics.total, mainPeakTotal);
                secPeakTotal = Math.max(secondaryMetrics.total, secPeakTotal);

                // With debug logging on, the pools are sampled every second while the main total
                // is above the configured minimum pool size, and every 5 seconds otherwise; with
                // debug off, they are sampled every 20 seconds.
                if (logger.isDebugEnabled()) {
                    logger.debug("Database connections (total/active/idle/peak) - Main: {}/{}/{}/{}, Secondary: {}/{}/{}/{}, DB URL: {}, "
                                    + "Used: {}% of {} in main, {}% of {} in secondary",
                            mainMetrics.total, mainMetrics.active, mainMetrics.idle, mainPeakTotal,
                            secondaryMetrics.total, secondaryMetrics.active, secondaryMetrics.idle, secPeakTotal,
                            internalDataSourceMain.getJdbcUrl(), poolUtilization(mainMetrics), mainMetrics.max,
                            poolUtilization(secondaryMetrics), secondaryMetrics.max);

                    // For example, with a minimum of 10, a main total of 11 keeps the one-second
                    // pace, while a total of 10 drops it to five seconds.
                    if (mainMetrics.total > ServerConfig.getInstance().getDatabasePoolMinSize()) {
                        debugWaitMillis = 1000L;
                    } else {
                        // if size is same as min size lower frequency of checks to 5 seconds
                        debugWaitMillis = 5000L;
                    }
                } else {
                    // reduce the frequency even further when not debugging to every 20s
                    debugWaitMillis = 20000L;
                }


                // if we had an error while acquiring a connection from the pool,
                // we could log this now. If the error is the same, don't log over and over
                Throwable acquireError = mainMetrics.acquireError;
                if (lastAcquireError != acquireError) {
                    if (acquireError != null) {
                        logger.error("Error occurred recently while acquiring DB connections. {} DB URL: {}",
                                acquireError.getMessage(), internalDataSourceMain.getJdbcUrl(), acquireError);
                    }


                    // remember the last seen error so it is only logged once
                    lastAcquireError = acquireError;
                }

            } catch (RuntimeException e) {
                // Only RuntimeException is caught here; it is logged and the loop continues with
                // the interval set by the previous pass.
                logger.error("Failed to perform database connection check.", e);
            }
        } // end while
    }

    /**
     * Flags load when fewer than 10% of the main pool's maximum connections are free. With max 20,
     * 19 active gives 1/20 = 0.05, which returns true, while 18 active gives 0.10, which is not
     * below 0.1. The warning samples again, so its numbers may differ from the ones tested.
     */
    public boolean isServerUnderHighLoad() {
        boolean serverUnderLoad = false;

        try {
            // When the MXBean is null, every reading is zero, so 0.0/0 is NaN and the comparison
            // yields false.
            serverUnderLoad = (((double) getAvailablePrimaryConnections()) / getMaxPrimaryConnections()) < 0.1;
            if (serverUnderLoad) {
                logger.warn("High DB connection load: Max number of DB connections {}, total available connections {}",
                        getMaxPrimaryConnections(), getAvailablePrimaryConnections());
            }
        } catch (SQLException e) {
            // A SQLException is only logged at debug level, and the method then reports no load.
            logger.debug("Failed obtaining DB stats: {}", e.getMessage());
        }

        return serverUnderLoad;
    }

    /**
     * Returns all zeros when the pool MXBean is null; otherwise total, active and idle come from
     * three separate MXBean calls, so they need not add up exactly.
     */
    private ConnectionPoolMetrics getMetrics(HikariDataSource dataSource) {

        HikariPoolMXBean pool = dataSource.getHikariPoolMXBean();
        if (pool == null) {
            return new ConnectionPoolMetrics(0, 0, 0, 0, null);

        }
        int total = pool.getTotalConnections();
        int active = pool.getActiveConnections();
        int idle = pool.getIdleConnections();
        int max = dataSource.getMaximumPoolSize();
        Throwable acquireError = null;
        return new ConnectionPoolMetrics(total, active, idle, max, acquireError);
    }
}
