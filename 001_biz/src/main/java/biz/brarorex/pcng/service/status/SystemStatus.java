/*
 * Keeps the most recent database connection metrics published as a Spring event, so they can be
 * read at any time; before any event arrives, it holds a success value built from two zero counts.
 */
package biz.brarorex.pcng.service.status;

import biz.brarorex.pcng.service.Events;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Capture the last known status of some systems.
 */
@Component
public class SystemStatus {

    // The last database metrics
    private DatabaseHealthChecker.ConnectionMetrics lastDatabaseMetrics =
            DatabaseHealthChecker.ConnectionMetrics.success(0L, 0L);

    @EventListener
    public void databaseMetrics(final Events.DatabaseMetrics databaseMetrics) {
        // Each event replaces the previous value outright, and no history is kept.
        this.lastDatabaseMetrics = databaseMetrics.metrics;
    }

    public DatabaseHealthChecker.ConnectionMetrics getLastDatabaseMetrics() {
        return lastDatabaseMetrics;
    }
}
