/*
 * Tests whether the database can be reached by opening a new JDBC connection through DriverManager
 * with the configured URL and credentials. It times both the connect and a schema-version query
 * and wraps the result in ConnectionMetrics. After injection, setupDbConnectionLogging starts
 * performDBConnectionTesting on a background thread and checks whether to log a warning about the
 * jTDS SQL Server driver. The test loop runs only for an external database, repeats every 15
 * seconds after a success and every 5 after a failure, and publishes each result as a
 * DatabaseMetrics event.
 */
package biz.brarorex.pcng.service.status;

import biz.brarorex.pcng.persistence.tools.SchemaUtils;
import biz.brarorex.pcng.persistence.tools.SupportedDatabases;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.Events;
import biz.brarorex.pcng.util.concurrent.Runnables;

import com.google.common.base.MoreObjects;
import com.google.common.util.concurrent.Uninterruptibles;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class DatabaseHealthChecker implements HealthMetric {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseHealthChecker.class);
    private final ServerConfig serverConfig;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final ApplicationLogManager applicationLogManager;

    @Autowired
    public DatabaseHealthChecker(final ServerConfig serverConfig, final ApplicationEventPublisher applicationEventPublisher, final ApplicationLogManager applicationLogManager) {
        this.serverConfig = serverConfig;
        this.applicationEventPublisher = applicationEventPublisher;
        this.applicationLogManager = applicationLogManager;
    }

    /**
     * Any Exception from connecting or querying becomes a failure that carries the time elapsed
     * since the connect began, so nothing is thrown to the caller. Try-with-resources closes the
     * connection on both paths.
     */
    @Override
    public ConnectionMetrics getMetrics() {
        long connectionStartTime = System.currentTimeMillis();
        try (Connection conn = DriverManager.getConnection(
                serverConfig.getDatabaseURL(),
                serverConfig.getDatabaseUsername(),
                serverConfig.getDatabasePassword())) {
            // Connect time covers only DriverManager.getConnection; for example, a start at 1000
            // ms and a connection at 1040 ms give 40.
            final long connectionTime = System.currentTimeMillis() - connectionStartTime;

            final long queryStartTime = System.currentTimeMillis();
            // read the schema version as a simple test query
            SchemaUtils.getConfigProperty(conn, "system.schema-version");
            // The value read is discarded, because the call only proves a round trip; its duration
            // becomes queryTime.
            return ConnectionMetrics.success(connectionTime, System.currentTimeMillis() - queryStartTime);
        } catch (Exception e) {
            return ConnectionMetrics.failure(System.currentTimeMillis() - connectionStartTime, e);
        }
    }

    /**
     * Result of one test: success fills connectionTime and queryTime, while failure fills
     * exception and errorTime. The fields of the other kind stay null, so callers check
     * isSuccessful before reading them.
     */
    public static class ConnectionMetrics implements Metrics {
        private final boolean successful;
        private Long connectionTime;
        private Long queryTime;
        private Exception exception;
        private Long errorTime;

        /**
         * This constructor leaves every timing and the exception null, and the two factories below
         * fill in their own set.
         */
        public ConnectionMetrics(final boolean successful) {
            this.successful = successful;
        }

        public static ConnectionMetrics success(final long connectionTime, final long queryTime) {
            ConnectionMetrics metrics = new ConnectionMetrics(true);
            metrics.connectionTime = connectionTime;
            metrics.queryTime = queryTime;
            return metrics;
        }

        public static ConnectionMetrics failure(final long errorTime, final Exception e) {
            ConnectionMetrics metrics = new ConnectionMetrics(false);
            metrics.exception = e;
            metrics.errorTime = errorTime;
            return metrics;
        }

        public boolean isSuccessful() {
            return successful;
        }

        public Long getConnectionTime() {
            return connectionTime;
        }

        public Long getQueryTime() {
            return queryTime;
        }

        public Exception getException() {
            return exception;
        }

        public Long getErrorTime() {
            return errorTime;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("successful", successful)
                    .add("connectionTime", connectionTime)
                    .add("queryTime", queryTime)
                    .add("exception", exception)
                    .add("errorTime", errorTime)
                    .toString();
        }
    }

    /**
     * The test thread is started before the driver check, and for an internal database that thread
     * returns at once.
     */
    @PostConstruct
    public void setupDbConnectionLogging() {
        Runnables.startInDaemonThread("db-connection-test", 7, this::performDBConnectionTesting);
        appLogForSqlServerDriver();
    }

    /** Warns the user in the application log when SQL Server is still accessed through the jTDS driver.
     */
    private void appLogForSqlServerDriver() {
        // if we're using SQL Server and the database protocol is "jdbc:jtds:sqlserver:", warn user
        if (serverConfig.getDatabaseType() == SupportedDatabases.SQLSERVER &&
                "jdbc:jtds:sqlserver:".equalsIgnoreCase(serverConfig.getDatabaseProtocol().orElse(""))) {
            // An absent protocol becomes an empty string, which never matches, and the protocol is
            // matched without regard to case.
            applicationLogManager.logWarn(getClass(), "DatabaseHealthChecker.sql-server-driver-update");
        }
    }

    /**
     * For an internal database this returns at once and no tests run; otherwise it loops with no
     * exit.
     */
    private void performDBConnectionTesting() {
        boolean isExternalDB = !serverConfig.isUsingInternalDatabase();
        if (!isExternalDB) {
            // Connection test only required w/external databases
            logger.debug("Not external DB, no need to do connection tests.");
            return;
        }
        // Intervals are in seconds: 15 between tests after a success and 5 after a failure.
        final long DB_CONN_CHECKS_SECS = 15;
        final long DB_CONN_CHECKS_SECS_ERROR = 5;
        long sleepSeconds = DB_CONN_CHECKS_SECS;
        while (true) {
            // The loop sleeps before testing, so the first test runs 15 seconds after the thread
            // starts.
            Uninterruptibles.sleepUninterruptibly(sleepSeconds, TimeUnit.SECONDS);
            ConnectionMetrics metrics = getMetrics();
            if (metrics.isSuccessful()) {
                logger.debug("Database connection test - success. Connect duration: {} ms. Query duration: {} ms.",
                        metrics.getConnectionTime(), metrics.getQueryTime());
                sleepSeconds = DB_CONN_CHECKS_SECS;
            } else {
                // The exception is passed last with no placeholder of its own, so SLF4J logs its
                // stack trace after the message.
                logger.error("Database connection test - error: {}. Time to error: {}ms. DB URL: {}",
                        metrics.getException().getMessage(), metrics.getErrorTime(), serverConfig.getDatabaseURL(), metrics.getException());
                sleepSeconds = DB_CONN_CHECKS_SECS_ERROR;
            }
            // An event is published after every test, whether it succeeded or failed.
            applicationEventPublisher.publishEvent(Events.DatabaseMetrics.create(metrics));
        }
    }
}
