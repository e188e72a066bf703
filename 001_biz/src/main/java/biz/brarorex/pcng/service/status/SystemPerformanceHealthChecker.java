/*
 * Collects a snapshot of host and JVM figures (disk space under the server home, heap memory, CPU
 * load, uptime, garbage collection totals, and platform and virtual thread counts) and returns it
 * as a SystemMetrics value for health reporting. getMetrics delegates to
 * getSystemPerformanceMetrics, which reads each JMX or Runtime source once and passes raw megabyte
 * and hour values to the SystemMetrics constructor. That constructor derives the two percentages
 * itself. A scheduled task builds the same snapshot every five seconds to write one debug log
 * line, which adds a Metaspace or Perm Gen summary that is not part of the returned metrics.
 */
package biz.brarorex.pcng.service.status;

import biz.brarorex.pcng.domain.status.DoubleWithTwoDecimalPointsJsonSerializer;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.io.IOUtils;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import jdk.management.VirtualThreadSchedulerMXBean;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Health checker for current virtual memory and disk usage
 */
@Service
public class SystemPerformanceHealthChecker implements HealthMetric {

    private static final Logger logger = LoggerFactory.getLogger(SystemPerformanceHealthChecker.class);
    /**
     * Resolved once when the class loads, so the path stays fixed for the life of the class; both
     * free and total disk space are measured against it.
     */
    private static final String serverHome = ServerConfig.getInstance().getServerHome();

    @Override
    public SystemMetrics getMetrics() {
        return getSystemPerformanceMetrics();
    }

    public long getDiskSpaceFreeMB() {
        // Bytes are divided by 1024 twice with integer division, so partial megabytes are dropped,
        // e.g. 1,572,864 bytes gives 1.
        return IOUtils.getFreeSpace(serverHome) / 1024 / 1024;
    }

    static public class SystemInfo implements HealthMetric.Metrics {
        final String version;
        final String operatingSystem;
        final int processors;
        final String architecture;

        public SystemInfo(final String version, final String operatingSystem, final int processors, final String architecture) {
            this.version = version;
            this.operatingSystem = operatingSystem;
            this.processors = processors;
            this.architecture = architecture;
        }
    }

    static public class SystemMetrics implements HealthMetric.Metrics {

        final Long diskSpaceFreeMB;
        final Long diskSpaceTotalMB;
        @JsonSerialize(using = DoubleWithTwoDecimalPointsJsonSerializer.class)
        final Double diskSpaceUsedPercentage;
        final Long jvmMemoryMaxMB;
        final Long jvmMemoryTotalMB;
        final Long jvmMemoryUsedMB;
        @JsonSerialize(using = DoubleWithTwoDecimalPointsJsonSerializer.class)
        final Double jvmMemoryUsedPercentage;
        @JsonSerialize(using = DoubleWithTwoDecimalPointsJsonSerializer.class)
        final Double uptimeHours;
        @JsonSerialize(using = DoubleWithTwoDecimalPointsJsonSerializer.class)
        final Double processCpuLoadPercentage;
        @JsonSerialize(using = DoubleWithTwoDecimalPointsJsonSerializer.class)
        final Double systemCpuLoadPercentage;
        final Long gcTimeMilliseconds;
        final Long gcExecutions;
        final Integer threadCount;
        final Integer activeVirtualThreads;
        final long queuedVirtualThreads;

        public SystemMetrics(final Long diskSpaceFreeMB,
                             final Long diskSpaceTotalMB,
                             final Long jvmMemoryMaxMB,
                             final Long jvmMemoryTotalMB,
                             final Long jvmMemoryUsedMB,
                             final Double uptimeHours,
                             final Double processCpuLoadPercentage,
                             final Double systemCpuLoadPercentage,
                             final Long gcTimeMilliseconds,
                             final Long gcExecutions,
                             final Integer threadCount,
                             final Integer activeVirtualThreads,
                             final long queuedVirtualThreads) {
            this.diskSpaceFreeMB = diskSpaceFreeMB;
            this.diskSpaceTotalMB = diskSpaceTotalMB;
            this.threadCount = threadCount;
            this.activeVirtualThreads = activeVirtualThreads;
            this.queuedVirtualThreads = queuedVirtualThreads;
            // Derived from the two disk values rather than passed in, e.g. a total of 100,000 and
            // 25,000 free give 75.0; with a total of 0 the double division yields NaN.
            this.diskSpaceUsedPercentage = 100.0 * (diskSpaceTotalMB - diskSpaceFreeMB) / diskSpaceTotalMB;
            this.jvmMemoryMaxMB = jvmMemoryMaxMB;
            this.jvmMemoryTotalMB = jvmMemoryTotalMB;
            this.jvmMemoryUsedMB = jvmMemoryUsedMB;
            // Compares used heap with the maximum heap, not the committed total, e.g. 312 of 1,024
            // gives about 30.47.
            this.jvmMemoryUsedPercentage = 100.0 * jvmMemoryUsedMB / jvmMemoryMaxMB;
            this.uptimeHours = uptimeHours;
            this.processCpuLoadPercentage = processCpuLoadPercentage;
            this.systemCpuLoadPercentage = systemCpuLoadPercentage;
            this.gcTimeMilliseconds = gcTimeMilliseconds;
            this.gcExecutions = gcExecutions;
        }
    }

    private SystemMetrics getSystemPerformanceMetrics() {
        // Requests the com.sun.management subtype, which offers the CPU load methods; the Optional
        // lets both loads fall back to -1.0 when no such bean is returned.
        Optional<OperatingSystemMXBean> osBean =
            Optional.ofNullable(ManagementFactory.getPlatformMXBean(
                OperatingSystemMXBean.class
            ));

        // The bean reports load as a fraction from 0 to 1, so 0.25 becomes 25.0; a negative
        // reading from the bean stays negative after scaling.
        double processCpuLoad = osBean.map(bean -> bean.getProcessCpuLoad() * 100.0).orElse(-1.0);
        double systemCpuLoad = osBean.map(bean -> bean.getSystemCpuLoad() * 100.0).orElse(-1.0);

        long diskSpaceFreeMB = getDiskSpaceFreeMB();
        long diskSpaceTotalMB = new File(serverHome).getTotalSpace() / 1024 / 1024;

        Runtime runtime = Runtime.getRuntime();
        // Used heap is committed heap minus its free part, e.g. 512 MB committed with 200 MB free
        // gives 312; each term is read separately, so the three heap figures are not taken at one
        // instant.
        final long jvmMemoryUsedMB = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;
        final long jvmMemoryTotalMB = runtime.totalMemory() / 1024 / 1024;
        final long jvmMemoryMaxMB = runtime.maxMemory() / 1024 / 1024;

        // Millisecond uptime is divided by 3,600,000 as a double, e.g. 5,400,000 ms gives 1.5
        // hours.
        final double uptimeHours = (double) ManagementFactory.getRuntimeMXBean().getUptime() / TimeUnit.HOURS.toMillis(1);

        return new SystemMetrics(
                diskSpaceFreeMB, diskSpaceTotalMB,
                jvmMemoryMaxMB, jvmMemoryTotalMB, jvmMemoryUsedMB,
                uptimeHours,
                processCpuLoad, systemCpuLoad,
                getGcTotalTime(), getGcTotalRuns(),
                getTotalThreadCount(),
                getActiveVirtualThreads(),
                getQueuedVirtualThreads());
    }

    private int getTotalThreadCount() {
        return ManagementFactory.getThreadMXBean().getThreadCount();
    }

    private int getActiveVirtualThreads() {
        // Counts virtual threads mounted on carrier threads at the moment of the call; this method
        // and the queued count each look up the scheduler bean, so the two readings can be taken
        // at slightly different times.
        return ManagementFactory.getPlatformMXBean(VirtualThreadSchedulerMXBean.class)
                .getMountedVirtualThreadCount();
    }

    private long getQueuedVirtualThreads() {
        return ManagementFactory.getPlatformMXBean(VirtualThreadSchedulerMXBean.class)
                .getQueuedVirtualThreadCount();
    }

    private long getGcTotalTime() {
        // Sums collection time over every collector; the filter drops the -1 a collector returns
        // when it cannot report a value, so such a collector does not lower the total.
        return ManagementFactory.getGarbageCollectorMXBeans().stream()
                .mapToLong(GarbageCollectorMXBean::getCollectionTime)
                .filter(t -> t > 0).sum();
    }

    private long getGcTotalRuns() {
        // Sums collection counts the same way, with -1 values excluded.
        return ManagementFactory.getGarbageCollectorMXBeans().stream()
                .mapToLong(GarbageCollectorMXBean::getCollectionCount)
                .filter(t -> t > 0).sum();
    }

    /**
     * With fixedDelay, the next run starts five seconds after the previous one finishes, not on a
     * fixed clock.
     */
    @Scheduled(fixedDelay = 5000)
    private void performSystemResourceLogging() {

        // The debug check comes first, so the snapshot and its JMX reads are skipped entirely when
        // debug logging is off.
        if (logger.isDebugEnabled()) {
            // Locale.US makes the logged number formatting independent of the host's default
            // locale.
            logSystemResources(getMetrics(), Locale.US);
        }
    }

    private void logSystemResources(final SystemMetrics metrics, final Locale l) {
        final String usedMemoryMB = Formatter.formatNumber(metrics.jvmMemoryUsedMB, 0, l);
        final String totalMemoryMB = Formatter.formatNumber(metrics.jvmMemoryTotalMB, 0, l);
        final String maxMemoryMB = Formatter.formatNumber(metrics.jvmMemoryMaxMB, 0, l);
        // Formats raw uptime milliseconds as days, hours, minutes and seconds, e.g. 93,784,000 ms
        // becomes "1d 2h 3m 4s".
        final String uptime = DurationFormatUtils.formatDuration(
                ManagementFactory.getRuntimeMXBean().getUptime(),
                "d'd' H'h' m'm' s's'");
        final String permGenStr = getMetaspaceSettings(l);
        // Turns the stored percentage back into a fraction before formatting, e.g. 37.5 is passed
        // as 0.375.
        final String processCpuPercentage = Formatter.formatPercentage(metrics.processCpuLoadPercentage / 100.0, 1, l);
        final String systemCpuPercentage = Formatter.formatPercentage(metrics.systemCpuLoadPercentage / 100.0, 1, l);

        // The virtual thread total is active plus queued from the same snapshot; the Integer
        // active count is unboxed and widened to long for the addition.
        logger.debug("Memory MB (used/total/max): {}/{}/{}, {}, Threads: {}, Process CPU: {}, System CPU: {}, GC executions: {}, GC time: {} ms, Uptime: {}, Virtual Threads (active/queued/total): {}/{}/{}",
                usedMemoryMB,
                totalMemoryMB,
                maxMemoryMB,
                permGenStr,
                metrics.threadCount,
                processCpuPercentage,
                systemCpuPercentage,
                metrics.gcExecutions,
                metrics.gcTimeMilliseconds,
                uptime,
                metrics.activeVirtualThreads,
                metrics.queuedVirtualThreads,
                metrics.activeVirtualThreads + metrics.queuedVirtualThreads);
    }

    private String getMetaspaceSettings(final Locale l) {
        try {
            // Returns the summary for the first pool named "Metaspace" or "Perm Gen"; if neither
            // exists or any JMX call throws, control falls through to the fixed unknown text.
            for (MemoryPoolMXBean mx : ManagementFactory.getMemoryPoolMXBeans()) {
                if (Arrays.asList("Metaspace", "Perm Gen").contains(mx.getName())) {
                    MemoryUsage mu = mx.getUsage();
                    // Byte counts are converted with double division and then formatted with zero
                    // decimals.
                    final String pgUsedMemoryMB = Formatter.formatNumber(mu.getUsed() / 1024.0 / 1024.0, 0, l);
                    final String pgTotalMemoryMB = Formatter.formatNumber(mu.getCommitted() / 1024.0 / 1024.0, 0, l);
                    // A maximum of -1 means the pool has no defined limit, so it is shown as
                    // "Unlimited" rather than as a negative size.
                    final String pgMaxMemoryMB = (mu.getMax() == -1)
                            ? "Unlimited" : Formatter.formatNumber(mu.getMax() / 1024.0 / 1024.0, 0, l);
                    return String.format("%s: %s/%s/%s", mx.getName(), pgUsedMemoryMB, pgTotalMemoryMB, pgMaxMemoryMB);
                }
            }
        } catch (Exception ex) {
            // ignore
        }
        return "Perm Gen: unknown";
    }
}
