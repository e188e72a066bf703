/*
 * Polls a printer's SNMP status for a limited window after a request and stores each result in
 * RealTimePrinterStatusCache. Each address has at most one task in activeMonitors, and a new
 * request replaces and cancels the old one. A single scheduler thread fires every 3 s and only
 * hands the blocking fetch to a worker pool, so slow printers never delay other polls. A second
 * scheduled action cancels the task once monitorDuration has passed. Each fetch sets or clears
 * noPaper from tray data according to trayMode, then caches an immutable copy of the error states.
 */
package biz.brarorex.pcng.service.printerstatus;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.papercut.server.lang.SNMPConfiguration;
import com.papercut.server.snmp.PrinterSNMPStatusUtils;

import java.time.Duration;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RealTimePrinterStatusMonitor {
    private static final Logger logger = LoggerFactory.getLogger(RealTimePrinterStatusMonitor.class);
    public static final Duration STATUS_CHECK_DURATION_ON_DEVICE_ACTIVITY = Duration.ofMinutes(5);
    private static final Duration STATUS_FETCH_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration STATUS_FETCH_POLL_PERIOD = Duration.ofSeconds(3);
    /**
     * Idle worker threads end after 10 s, so with a core size of zero the pool shrinks to no
     * threads between bursts.
     */
    private static final Duration STATUS_FETCH_THREAD_KEEP_ALIVE = Duration.ofSeconds(10);
    /**
     * (5 s timeout + 3 s period) × 2 = 16 s. This lets a cached entry outlive two poll cycles that
     * each end in a full-timeout fetch.
     */
    static final Duration STATUS_CACHE_DURATION = STATUS_FETCH_TIMEOUT
        .plus(STATUS_FETCH_POLL_PERIOD).multipliedBy(2);

    private final RealTimePrinterStatusCache printerStatusCache;
    private final PrinterSNMPStatusFetcher snmpStatusFetcher;
    /**
     * This scheduler runs only the dispatch lambdas and the end-of-window cancellations, never the
     * fetches themselves.
     */
    private final ScheduledExecutorService statusMonitorScheduler;
    private final ExecutorService statusMonitorWorker;

    /**
     * Holds one task per address. cancelMonitor uses the task instance itself to decide whether an
     * entry still belongs to that task.
     */
    private final ConcurrentMap<String, SNMPStatusTask> activeMonitors = new ConcurrentHashMap<>();

    @Autowired
    public RealTimePrinterStatusMonitor(final RealTimePrinterStatusCache printerStatusCache, final PrinterSNMPStatusFetcher snmpStatusFetcher) {
        this(printerStatusCache,
             snmpStatusFetcher,
             Executors.newSingleThreadScheduledExecutor(),
             createStatusMonitorWorkerExecutor());
    }

    /**
     * This constructor lets code in the package supply its own executors in place of the defaults.
     */
    RealTimePrinterStatusMonitor(final RealTimePrinterStatusCache printerStatusCache,
                                 final PrinterSNMPStatusFetcher snmpStatusFetcher,
                                 final ScheduledExecutorService statusMonitorScheduler,
                                 final ExecutorService statusMonitorWorker) {
        this.statusMonitorScheduler = statusMonitorScheduler;
        this.statusMonitorWorker = statusMonitorWorker;
        this.printerStatusCache = printerStatusCache;
        this.snmpStatusFetcher = snmpStatusFetcher;
    }

    private static ThreadPoolExecutor createStatusMonitorWorkerExecutor() {
        // Core size zero, no upper limit and a SynchronousQueue mean each submitted fetch goes to
        // an idle thread or a newly created one, never into a queue. Many printers can therefore
        // be fetched in parallel.
        return new ThreadPoolExecutor(0,
                                      Integer.MAX_VALUE,
                                      STATUS_FETCH_THREAD_KEEP_ALIVE.getSeconds(),
                                      TimeUnit.SECONDS,
                                      new SynchronousQueue<>(),
                                      new ThreadFactoryBuilder()
                                         .setNameFormat("real-time-printer-status-monitor-%d")
                                         .build());
    }

    public void monitorPrinter(final String printerAddress, final Duration monitorDuration, final PrinterSNMPStatusUtils.SnmpStatusByteOrder snmpStatusByteOrder, final SNMPConfiguration config, final PrinterSNMPStatusUtils.PrinterNoPaperTrays trayMode) {
        scheduleMonitor(printerAddress, monitorDuration, snmpStatusByteOrder, config, trayMode);
    }

    /**
     * Synchronized so that registering, replacing and scheduling for an address cannot interleave
     * between callers. The cancellers on the scheduler thread rely on the ConcurrentMap instead.
     */
    private synchronized void scheduleMonitor(final String printerAddress,
                                              final Duration monitorDuration,
                                              final PrinterSNMPStatusUtils.SnmpStatusByteOrder snmpStatusByteOrder,
                                              final SNMPConfiguration config,
                                              final PrinterSNMPStatusUtils.PrinterNoPaperTrays trayMode) {
        Preconditions.checkNotNull(printerAddress, "Cannot start SNMP monitor without network address");

        final SNMPStatusTask newTask = new SNMPStatusTask(printerAddress, monitorDuration, snmpStatusByteOrder, config, trayMode);
        // The new task is registered before the old one is cancelled, so the old task's
        // remove(address, task) finds a different value and leaves the new entry in place.
        final SNMPStatusTask existingTask = activeMonitors.put(printerAddress, newTask);

        if (existingTask != null) {
            logger.debug("Extending real time monitoring for printer: {}. Replacing existing monitor", printerAddress);
            // Example: a call at t=0 for 60 s and a second call at t=30 for 60 s end monitoring at
            // t=90. At t=60 the first canceller finds its handle already cancelled, logs nothing
            // and removes nothing.
            cancelMonitor(existingTask);
        }
        logger.debug("Begin real time monitoring printer: {}, monitor for: {}s. Monitored printers: {}, byte order: {}",
            printerAddress, monitorDuration.getSeconds(), activeMonitors.size(), snmpStatusByteOrder.name());

        // The scheduled task determines the period between fetching data from the printer.
        // It runs in the scheduler thread and places the actual fetching on the worker threads.
        newTask.setTaskHandle(statusMonitorScheduler.scheduleWithFixedDelay(
            () -> statusMonitorWorker.execute(newTask), 0, STATUS_FETCH_POLL_PERIOD.toMillis(), TimeUnit.MILLISECONDS));
        // The handle is already set at this point, so this canceller always has something to
        // cancel.
        statusMonitorScheduler.schedule(() -> cancelMonitor(newTask), newTask.monitorDuration.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * This cancels only the scheduled dispatcher. A fetch already handed to the worker pool still
     * runs and may write the cache once more.
     */
    private void cancelMonitor(SNMPStatusTask task) {
        task.taskHandle.ifPresent(handle -> {
            // cancel returns false for a handle that is already cancelled, so the end message is
            // logged at most once per task.
            if (handle.cancel(true)) {
                // Note, this is a naive estimate of monitored printers.
                logger.debug("End real time monitoring printer: {}. Monitored printers: {}",
                    task.printerAddress,
                    activeMonitors.size() - 1);
            }
        });

        // The two-argument remove deletes the entry only while it still maps to this task.
        activeMonitors.remove(task.printerAddress, task);
    }

    /**
     * Stops both executors without waiting. Fetches already running finish, and activeMonitors is
     * not cleared here.
     */
    public void shutdown() {
        logger.debug("Shutdown monitors. Current tasks: {}.", activeMonitors.size());
        this.statusMonitorScheduler.shutdown();
        this.statusMonitorWorker.shutdown();
    }

    /**
     * One instance is run on a worker thread for every poll of its printer. It uses the outer
     * class's fetcher and cache.
     */
    private class SNMPStatusTask implements Runnable {
        final String printerAddress;
        final Duration monitorDuration;
        final PrinterSNMPStatusUtils.SnmpStatusByteOrder snmpStatusByteOrder;
        final SNMPConfiguration snmpConfig;
        final PrinterSNMPStatusUtils.PrinterNoPaperTrays trayMode;
        /**
         * Volatile because it is written by the thread that schedules the task and read on the
         * scheduler thread when the task is cancelled.
         */
        volatile Optional<ScheduledFuture<?>> taskHandle = Optional.empty();

        SNMPStatusTask(final String printerAddress,
                       final Duration monitorDuration,
                       final PrinterSNMPStatusUtils.SnmpStatusByteOrder snmpStatusByteOrder,
                       final SNMPConfiguration snmpSecurity,
                       final PrinterSNMPStatusUtils.PrinterNoPaperTrays trayMode) {
            this.printerAddress = printerAddress;
            this.monitorDuration = monitorDuration;
            this.snmpStatusByteOrder = snmpStatusByteOrder;
            this.snmpConfig = snmpSecurity;
            this.trayMode = trayMode;
        }

        void setTaskHandle(final ScheduledFuture<?> taskHandle) {
            this.taskHandle = Optional.ofNullable(taskHandle);
        }

        @Override
        public void run() {
            // A failed fetch is logged and writes nothing, so the last cached set stays until it
            // expires.
            try {
                updatePrinterSNMPStatus(printerAddress, snmpStatusByteOrder, snmpConfig);
            } catch (final Exception e) {
                logger.info("Unable to get SNMP status from printer {} - {}", printerAddress, String.valueOf(e));
            }
        }

        /**
         * Changes the fetched error-state set in place, so that set must be mutable. In the ANY,
         * ALL and ALL_SIZE modes, tray data decides whether noPaper is present, overriding what
         * the device reported.
         */
        private void updatePrinterErrorStateFromTrayData(final PrinterSNMPStatusUtils.PrinterSNMPStatus status) {
            boolean noPaper = false;
            switch (trayMode) {
                case NO: case DEFAULT: // Tray data does not affect the error state
                    return;
                case ANY:
                    noPaper = status.printerAlertTrays.anyOutOfPaper();
                    break;
                case ALL:
                    noPaper = status.printerAlertTrays.allOutOfPaper();
                    break;
                case ALL_SIZE:
                    noPaper = status.printerAlertTrays.allOfASizeOutOfPaper();
                    break;
                // Any other mode leaves noPaper false, so the else branch below removes noPaper.
                default:
                    break;
            }

            // Example: in ALL mode, if the device reported noPaper but the tray check returns
            // false, noPaper is removed before caching.
            if (noPaper) {
                status.printerErrorState.add(PrinterSNMPStatusUtils.PrinterErrorState.noPaper);
                logger.debug("Updating printer error state to include noPaper due to tray data in mode: {}", trayMode);
            } else {
                status.printerErrorState.remove(PrinterSNMPStatusUtils.PrinterErrorState.noPaper);
            }
        }

        private void updatePrinterSNMPStatus(final String printerAddress,
                                             final PrinterSNMPStatusUtils.SnmpStatusByteOrder snmpStatusByteOrder,
                                             final SNMPConfiguration snmpConfig) {
            // A blocking call on the worker thread, bounded by the 5 s timeout.
            final PrinterSNMPStatusUtils.PrinterSNMPStatus snmpPrinterStatus = snmpStatusFetcher.fetchSNMPStatus(printerAddress,
                STATUS_FETCH_TIMEOUT, snmpStatusByteOrder, snmpConfig);
            logger.debug("Got status for printer: {}. SNMP: {}", printerAddress, snmpPrinterStatus);
            updatePrinterErrorStateFromTrayData(snmpPrinterStatus);
            // The copy is taken so the cached set is a snapshot that does not share the status
            // object's mutable set.
            printerStatusCache.setStatus(printerAddress,
                    ImmutableSet.copyOf(snmpPrinterStatus.printerErrorState));
        }
    }

    // Does not provide any guarantees about concurrency on the returned value.
    Set<String> getActiveMonitoredPrinters() {
        // This is a live view backed by activeMonitors, not a copy, so it reflects later starts
        // and cancellations.
        return activeMonitors.keySet();
    }
}
