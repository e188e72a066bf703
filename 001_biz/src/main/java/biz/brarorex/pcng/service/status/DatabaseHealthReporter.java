/*
 * Reports database health by combining a direct connection test from DatabaseHealthChecker with
 * pool readings from ConnectionPoolHealthChecker. getStatus returns both metrics inside a
 * DatabaseStatus. healthCheck first requires a working connection and then compares the main
 * pool's active share of its maximum against a limit, 90% by default. Both results are cached in
 * healthStatusEvictAfter_Second.
 */
package biz.brarorex.pcng.service.status;

import biz.brarorex.pcng.domain.status.DatabaseStatus;
import biz.brarorex.pcng.domain.status.Status;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
public class DatabaseHealthReporter implements Reporter<DatabaseStatus> {

    public static final String REPORTER_ID = "database";
    /**
     * Percentage limit used by the no-argument healthCheck; reaching it exactly already counts as
     * unhealthy.
     */
    private static final int POOL_UTILIZATION_PERCENTAGE_THRESHOLD = 90;
    private final DatabaseHealthChecker databaseHealthChecker;
    private final ConnectionPoolHealthChecker connectionPoolHealthChecker;

    @Autowired
    public DatabaseHealthReporter(DatabaseHealthChecker databaseHealthChecker, ConnectionPoolHealthChecker connectionPoolHealthChecker) {
        this.databaseHealthChecker = databaseHealthChecker;
        this.connectionPoolHealthChecker = connectionPoolHealthChecker;
    }

    @Override
    @Cacheable(value = "healthStatusEvictAfter_Second", keyGenerator = "healthStatusKeyGenerator")
    public DatabaseStatus getStatus() {
        // A SQLException from the pool checker yields a status built only from the ERROR type
        // name, without the connection test result.
        try {
            return new DatabaseStatus(databaseHealthChecker.getMetrics(), connectionPoolHealthChecker.getMetrics());
        } catch (SQLException e) {
            return new DatabaseStatus(Status.StatusType.ERROR.name());
        }
    }

    @Override
    public String getSelector() {
        return REPORTER_ID;
    }

    @Override
    public boolean requiresDatabaseConnection() {
        return false;
    }

    @Override
    public HealthCheck healthCheck() {
        return healthCheck(POOL_UTILIZATION_PERCENTAGE_THRESHOLD);
    }

    /**
     * The key includes the threshold, so each threshold value is cached separately.
     */
    @Cacheable(value = "healthStatusEvictAfter_Second", key = "#root.targetClass + #root.method.name + #maxPoolUtilizationThreshold")
    public HealthCheck healthCheck(final int maxPoolUtilizationThreshold) {
        DatabaseHealthChecker.ConnectionMetrics metrics = databaseHealthChecker.getMetrics();
        // A failed connection test ends the check before the pools are read.
        if (!metrics.isSuccessful()) {
            return unhealthy(healthCheckDescription(), metrics.getException(), true);
        }

        try {
            ConnectionPoolHealthChecker.CombinedConnectionPoolMetrics connectionPoolMetrics = connectionPoolHealthChecker.getMetrics();
            // Only the primary pool counts, and the threshold is exclusive: with max 10, 8 active
            // gives 80, which is healthy, while 9 active gives 90, which fails against the default
            // of 90.
            return poolUtilizationPercentage(connectionPoolMetrics.getPrimary()) < maxPoolUtilizationThreshold
                    ? healthy(healthCheckDescription())
                    : unhealthy("Connection pool utilization is over allowed threshold of: " + maxPoolUtilizationThreshold + "%"
                    , healthCheckDescription(), null, true);
        } catch (Exception e) {
            // Any exception while reading the pools is reported as unhealthy instead of being
            // thrown.
            return unhealthy(healthCheckDescription(), e, true);
        }
    }

    String healthCheckDescription() {
        return "This URL returns HTTP status code 200 if the Application Server can connect to the database and HTTP status code 500 if the Application Server cannot connect to the database.";
    }

    /**
     * Integer division truncates, so 19 active of max 20 gives 95 and 1 of 3 gives 33. A maximum
     * of 0 gives 0, which passes any positive threshold.
     */
    private static int poolUtilizationPercentage(ConnectionPoolHealthChecker.ConnectionPoolMetrics poolMetrics) {
        return (poolMetrics.getMax() > 0) ? (100 * poolMetrics.getActive() / poolMetrics.getMax()) : 0;
    }
}
