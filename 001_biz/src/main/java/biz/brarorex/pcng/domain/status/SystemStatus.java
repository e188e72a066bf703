/*
 * Pairs system information with system metrics from the performance health checker as one Status
 * value, and stores both exactly as given, without any checks.
 */
package biz.brarorex.pcng.domain.status;

import biz.brarorex.pcng.service.status.SystemPerformanceHealthChecker;

public class SystemStatus implements Status {
    public final SystemPerformanceHealthChecker.SystemInfo systemInfo;
    public final SystemPerformanceHealthChecker.SystemMetrics systemMetrics;

    public SystemStatus(
            final SystemPerformanceHealthChecker.SystemInfo systemInfo,
            final SystemPerformanceHealthChecker.SystemMetrics systemMetrics) {
        this.systemInfo = systemInfo;
        this.systemMetrics = systemMetrics;
    }
}
