/*
 * Reports the application server's own status and a free-disk-space health check through the
 * Reporter interface. getStatus gathers the application version, the operating system description,
 * the processor count and the architecture from ApplicationInfo, PlatformInfo and the operating
 * system MXBean. It pairs these with the metrics from the injected SystemPerformanceHealthChecker.
 * healthCheck compares that checker's free disk space in megabytes against a threshold, which
 * defaults to 1024. Both results are cached in healthStatusEvictAfter_Second.
 */
package biz.brarorex.pcng.service.status;

import biz.brarorex.pcng.domain.status.SystemStatus;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.PlatformInfo;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
public class ApplicationServerStatusReporter implements Reporter<SystemStatus> {

	/**
	 * Value returned by getSelector to identify this reporter.
	 */
	public static final String REPORTER_ID = "application-server";
    
    /**
     * Default free-space threshold in megabytes, used by the no-argument healthCheck.
     */
    private static final long DISK_SPACE_THRESHOLD_MB = 1024;

    private final SystemPerformanceHealthChecker systemPerformanceHealthChecker;

    @Autowired
    public ApplicationServerStatusReporter(final SystemPerformanceHealthChecker systemPerformanceHealthChecker) {
        this.systemPerformanceHealthChecker = systemPerformanceHealthChecker;
    }

    /**
     * The cache key comes from the healthStatusKeyGenerator bean, so while an entry lives, calls
     * reuse one SystemStatus instead of reading the platform and checker again.
     */
    @Override
    @Cacheable(value = "healthStatusEvictAfter_Second", keyGenerator = "healthStatusKeyGenerator")
    public SystemStatus getStatus() {
        return new SystemStatus(getSystemInfo(), systemPerformanceHealthChecker.getMetrics());
    }

    private SystemPerformanceHealthChecker.SystemInfo getSystemInfo() {
        OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
        return new SystemPerformanceHealthChecker.SystemInfo(getApplicationVersion(),
                getOperatingSystemVersion(),
                operatingSystemMXBean.getAvailableProcessors(),
                operatingSystemMXBean.getArch());
    }

    private String getOperatingSystemVersion() {
        PlatformInfo platformInfo = PlatformInfo.getPlatformInfo();
        // Joins the three platform values as "name - version (patch level)".
        return String.format("%s - %s (%s)",
                platformInfo.getOSName(),
                platformInfo.getOSVersion(),
                platformInfo.getOSPatchLevel());
    }

    private String getApplicationVersion() {
        return ApplicationInfo.getInstance().getDisplayVersion();
    }

    @Override
    public String getSelector() {
        return REPORTER_ID;
    }

    @Override
    public boolean requiresDatabaseConnection() {
        return false;
    }

    /**
     * The key joins the class, the method name and the threshold, so each threshold value gets its
     * own cached HealthCheck.
     */
    @Cacheable(value = "healthStatusEvictAfter_Second",
            key = "#root.targetClass + #root.method.name + #diskSpaceThresholdMB")
    public HealthCheck healthCheck(final Long diskSpaceThresholdMB) {

        Long diskSpaceFreeMB = systemPerformanceHealthChecker.getDiskSpaceFreeMB();

        // Both Longs are unboxed for the comparison, and equality counts as healthy: with 1024 as
        // the threshold, 1024MB free passes, while 1000MB free fails with "Free disk space 1000MB
        // is below threshold: 1024MB".
        return (diskSpaceFreeMB >= diskSpaceThresholdMB) ? healthy(healthCheckDescription(diskSpaceThresholdMB)) :
                unhealthy(String.format("Free disk space %dMB is below threshold: %dMB",
                                diskSpaceFreeMB, diskSpaceThresholdMB),
                        healthCheckDescription(diskSpaceThresholdMB), null, true);
    }

    @Override
    public HealthCheck healthCheck() {
        // The long constant is boxed to Long to select the overload above with the 1024MB default.
        return healthCheck(DISK_SPACE_THRESHOLD_MB);
    }

    private String healthCheckDescription(final Long diskSpaceThresholdMB) {
        // %1$d reuses the single threshold argument for both places it appears in the text.
        return String.format("This URL returns HTTP status code 200 if the Application Server has more than %1$dMB of free disk space and HTTP status code 500 if the disk space is less than %1$dMB", diskSpaceThresholdMB);
    }
}
