/*
 * Builds a database status snapshot by summing connection counts across the primary and secondary
 * pools. It then copies either the connect and query timings or only the error timing, depending
 * on whether the connection check succeeded. The second constructor sets just the status string.
 */
package biz.brarorex.pcng.domain.status;

import biz.brarorex.pcng.service.status.ConnectionPoolHealthChecker;
import biz.brarorex.pcng.service.status.DatabaseHealthChecker;

public class DatabaseStatus implements Status {

    public int totalConnections;

    public int activeConnections;

    public int maxConnections;

    public Long timeToErrorMilliseconds;

    public Long timeToConnectMilliseconds;

    public Long timeToQueryMilliseconds;

    public String status;

    public DatabaseStatus(DatabaseHealthChecker.ConnectionMetrics connectionMetrics,
                          ConnectionPoolHealthChecker.CombinedConnectionPoolMetrics connectionPoolMetrics) {

        ConnectionPoolHealthChecker.ConnectionPoolMetrics primaryPool = connectionPoolMetrics.getPrimary();
        ConnectionPoolHealthChecker.ConnectionPoolMetrics secondaryPool = connectionPoolMetrics.getSecondary();

        // Example: a primary total of 5 and a secondary total of 3 give 8; the active and max
        // counts are summed the same way.
        totalConnections = primaryPool.getTotal() + secondaryPool.getTotal();
        activeConnections = primaryPool.getActive() + secondaryPool.getActive();
        maxConnections = primaryPool.getMax() + secondaryPool.getMax();

        // Only one branch's timing fields are set, so the others stay null, and the status becomes
        // the enum name, "OK" or "ERROR".
        if (connectionMetrics.isSuccessful()) {
            this.timeToConnectMilliseconds = connectionMetrics.getConnectionTime();
            this.timeToQueryMilliseconds = connectionMetrics.getQueryTime();
            this.status = StatusType.OK.name();
        } else {
            this.timeToErrorMilliseconds = connectionMetrics.getErrorTime();
            this.status = StatusType.ERROR.name();
        }
    }

    public DatabaseStatus(String status) {
        this.status = status;
    }

}
