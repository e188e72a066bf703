/*
 * Counts print releases by source and sums held and released pages, then reports them with the
 * server uptime as a map or as a URL query string. Spring event listeners only append held and
 * released job events to two concurrent queues. A scheduled method drains both queues and adds the
 * summed page totals to two counters. Callers bump the four release-source counters directly, and
 * getStatistics reads every counter at the moment it is called.
 */
package biz.brarorex.pcng.service.statistics;

import biz.brarorex.pcng.service.Events;

import com.google.common.collect.ImmutableMap;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.quartz.utils.counter.Counter;
import org.quartz.utils.counter.CounterImpl;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class ReleaseStationStatsCollector {

    /**
     * The uptime is reported in whole minutes, not milliseconds.
     */
    private static final String SERVER_UPTIME_KEY = "server-uptime";

    private static final String PRINT_RELEASE_FROM_DEVICE_KEY = "print-release-from-devices-logs";
    private static final String PRINT_RELEASE_FROM_EXTERNAL_KEY = "print-release-from-external-logs";
    private static final String PRINT_RELEASE_FROM_WEB_KEY = "print-release-from-web-logs";
    private static final String PRINT_RELEASE_FROM_MOBILE_KEY = "print-release-from-mobile-logs";
    /**
     * This key is filled from totalHeldJobsCounter, which accumulates page totals taken from held
     * events rather than a count of events.
     */
    private static final String TOTAL_HELD_PAGE_COUNT = "held-page-count";
    private static final String TOTAL_RELEASED_PAGE_COUNT = "released-pages-count";

    private final Counter deviceReleaseCounter = new CounterImpl(0);
    private final Counter rpcReleaseCounter = new CounterImpl(0);
    private final Counter webReleaseCounter = new CounterImpl(0);
    private final Counter mobileReleaseCounter = new CounterImpl(0);

    private final Counter totalHeldJobsCounter = new CounterImpl(0);
    private final Counter totalReleaseJobsCounter = new CounterImpl(0);

    /**
     * Listener threads only add to these queues and only the scheduled method removes from them,
     * so a lock-free concurrent queue lets both sides run at once.
     */
    private final Queue<Events.PrintJobHeldEvent> heldJobsQueue = new ConcurrentLinkedQueue<>();
    private final Queue<Events.PrintJobReleasedEvent> releasedJobsQueue = new ConcurrentLinkedQueue<>();

    /**
     * This is used as a fixed delay, so each drain starts 10 seconds after the previous one
     * finishes, not on a fixed clock.
     */
    private static final long UPDATE_PERIOD_MILLIS = 10_000;

    /**
     * ImmutableMap keeps insertion order, so the put order here fixes the order of the query
     * parameters. Each counter is read separately, so the values are not one atomic snapshot.
     */
    public Map<String, Long> getStatistics() {
        return ImmutableMap.<String,Long>builder()
                .put(SERVER_UPTIME_KEY, getServerUpTime())
                .put(PRINT_RELEASE_FROM_DEVICE_KEY, deviceReleaseCounter.getValue())
                .put(PRINT_RELEASE_FROM_EXTERNAL_KEY, rpcReleaseCounter.getValue())
                .put(PRINT_RELEASE_FROM_WEB_KEY, webReleaseCounter.getValue())
                .put(PRINT_RELEASE_FROM_MOBILE_KEY, mobileReleaseCounter.getValue())
                .put(TOTAL_HELD_PAGE_COUNT, totalHeldJobsCounter.getValue())
                .put(TOTAL_RELEASED_PAGE_COUNT, totalReleaseJobsCounter.getValue())
                .build();
    }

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

    private long getServerUpTime() {
        // Conversion truncates, so an uptime of 125,999 ms reports 2 minutes.
        return TimeUnit.MILLISECONDS.toMinutes(ManagementFactory.getRuntimeMXBean().getUptime());
    }

    /**
     * The result has the form "server-uptime=2&print-release-from-devices-logs=0&…", with one
     * parameter per map entry in map order.
     */
    public String getReleaseStatisticsAsUrlParameters() {
        UriComponentsBuilder urlBuilder = UriComponentsBuilder.newInstance();
        getStatistics().forEach((key, value) -> urlBuilder.queryParam(key, value));
        return urlBuilder.build().getQuery();
    }

    @EventListener
    public void queueHeldJob(Events.PrintJobHeldEvent holdReleaseJobEvent) {
        heldJobsQueue.add(holdReleaseJobEvent);
    }

    /**
     * This overload shares its name with the held-event listener. Spring routes each event by
     * parameter type, so this one receives released events.
     */
    @EventListener
    public void queueHeldJob(Events.PrintJobReleasedEvent releasedPrintEvent) {
        releasedJobsQueue.add(releasedPrintEvent);
    }

    @Scheduled(fixedDelay = UPDATE_PERIOD_MILLIS)
    public void processPendingHoldReleaseJobs() {

        Events.PrintJobHeldEvent holdReleaseJobEvent;

        // Counts events from both queues only to decide whether the counters need updating.
        int eventsProcessed = 0;
        int totalHeldPages = 0;
        int totalReleasedPages = 0;

        while ((holdReleaseJobEvent = heldJobsQueue.poll()) != null) {
            totalHeldPages += holdReleaseJobEvent.printEvent.totalPages;
            eventsProcessed++;
        }

        Events.PrintJobReleasedEvent releasedJobEvent;
        while ((releasedJobEvent = releasedJobsQueue.poll()) != null) {
            totalReleasedPages += releasedJobEvent.printEvent.totalPages;
            eventsProcessed++;
        }

        // When both queues were empty, the counters are left untouched.
        if (eventsProcessed > 0) {
            totalHeldJobsCounter.increment(totalHeldPages);
            totalReleaseJobsCounter.increment(totalReleasedPages);
        }

    }
}
