/*
 * Keeps in-memory counts of print releases by source (device, external RPC, web, mobile) and
 * reports them together with JVM uptime. Callers feed counts through the increment methods.
 * getStatistics takes a snapshot of every counter into an immutable map, and
 * getReleaseStatisticsAsUrlParameters joins that map into key=value pairs. Every count starts at
 * zero with each instance and is held only in memory.
 */
package biz.brarorex.pcng.service;

import com.google.common.collect.ImmutableMap;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.quartz.utils.counter.Counter;
import org.quartz.utils.counter.CounterImpl;
import org.springframework.stereotype.Service;

@Service
public class ReleaseStationStatsCollector {

    public static final String SERVER_UPTIME_KEY = "server-uptime";
    public static final String PRINT_RELEASE_FROM_DEVICE_KEY = "print-release-from-devices-logs";
    public static final String PRINT_RELEASE_FROM_EXTERNAL_KEY = "print-release-from-external-logs";
    public static final String PRINT_RELEASE_FROM_WEB_KEY = "print-release-from-web-logs";
    public static final String PRINT_RELEASE_FROM_MOBILE_KEY = "print-release-from-mobile-logs";

    private Counter deviceReleaseCounter = new CounterImpl(0);
    private Counter rpcReleaseCounter = new CounterImpl(0);
    private Counter webReleaseCounter = new CounterImpl(0);
    private Counter mobileReleaseCounter = new CounterImpl(0);



    public Map<String, Long> getStatistics() {
        // ImmutableMap.of keeps insertion order, so uptime always comes first, followed by device,
        // external, web and mobile.
        return ImmutableMap.of(
                SERVER_UPTIME_KEY, getServerUpTime(),
                PRINT_RELEASE_FROM_DEVICE_KEY, deviceReleaseCounter.getValue(),
                PRINT_RELEASE_FROM_EXTERNAL_KEY, rpcReleaseCounter.getValue(),
                PRINT_RELEASE_FROM_WEB_KEY, webReleaseCounter.getValue(),
                PRINT_RELEASE_FROM_MOBILE_KEY, mobileReleaseCounter.getValue()
        );
    }

    /**
     * Adds the given amount rather than one, so a batch of releases can be counted in a single
     * call.
     */
    public void incrementDeviceReleaseCounter(long value) {
        deviceReleaseCounter.increment(value);
    }

    public void incrementRPCReleaseCounter(long value) {
        rpcReleaseCounter.increment(value);
    }

    public void incrementWebReleaseCounter(long value) {
        webReleaseCounter.increment(value);
    }

    public void incrementMobileReleaseCounter(long value) {
        mobileReleaseCounter.increment(value);
    }

    public long getServerUpTime() {
        // Converts milliseconds to whole minutes, truncating; for example, 119999 ms of uptime
        // reports as 1.
        return TimeUnit.MILLISECONDS.toMinutes(ManagementFactory.getRuntimeMXBean().getUptime());
    }


    /**
     * Yields, for example, "server-uptime=5&print-release-from-devices-logs=2&..."; keys are fixed
     * text and values are numbers, so nothing is URL-encoded.
     */
    public String getReleaseStatisticsAsUrlParameters() {
        return getStatistics()
                .entrySet()
                .stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining("&"));
    }
}
