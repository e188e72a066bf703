/*
 * Tracks printer health by listening to application events and combining that in-memory state with
 * printer and held-job data from the database. Print-job events record the epoch-millisecond time
 * of the last job for each physical printer's display name. Status events keep a map of printers
 * whose last reported status was not OK. The detailed view merges both maps with every physical
 * printer and its held-job count, the summary view aggregates held-job counts and lists printers
 * in error, and the health check compares the number in error against a threshold.
 */
package biz.brarorex.pcng.service.status;

import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.PrinterStatusEnum;
import biz.brarorex.pcng.domain.event.PrintJobPrinted;
import biz.brarorex.pcng.domain.event.PrinterStatusUpdated;
import biz.brarorex.pcng.domain.release.HeldPrintEventCriteria;
import biz.brarorex.pcng.domain.status.PrinterStatus;
import biz.brarorex.pcng.domain.status.PrintersStatus;
import biz.brarorex.pcng.service.HeldJobManager;
import biz.brarorex.pcng.service.PrinterManager;

import com.papercut.server.lang.DeviceType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
@Profile("applicationServer")
public class PrinterReporter implements PrinterEventListener, Reporter<PrintersStatus> {

    private static final Logger logger = LoggerFactory.getLogger(PrinterReporter.class);

    public static final String REPORTER_ID = "printers";
    private final PrinterManager printerManager;
    private final HeldJobManager heldJobManager;
    /**
     * Only non-OK statuses are stored, and an OK update removes the printer; entries past their
     * validity window stay here but read as OK.
     */
    private final Map<String, ReportedStatus> reportedStatuses = new ConcurrentHashMap<>();
    /**
     * Written from the async executor thread while reports read it, hence a concurrent map; values
     * are epoch milliseconds.
     */
    private final Map<String, Long> printJobTimes = new ConcurrentHashMap<>();

    @Autowired
    public PrinterReporter(
            PrinterManager printerManager,
            HeldJobManager heldJobManager) {
        this.printerManager = printerManager;
        this.heldJobManager = heldJobManager;
    }

    /**
     * Get all printer statuses.
     */
    @Override
    @Cacheable(value = "healthStatusEvictAfter_Minute", keyGenerator = "healthStatusKeyGenerator")
    public PrintersStatus getDetailedStatus() {
        final PrinterFilter filter = new PrinterFilter();
        filter.setIncludeTemplate(false);
        // Held-job counts are fetched once up front so the per-printer lookup below is a plain map
        // hit.
        final Map<String, Long> heldJobCountsByPrinterName = getHeldJobsCountsPrinters();

        final List<BasicPrinter> allPrinters = printerManager.findBasicDevicesOfType(DeviceType.anyPhysicalPrinter(), filter, "", false, 0, 0);

        return new PrintersStatus(
                allPrinters.stream()
                        .map(printer ->
                                new PrinterStatus(printer.getDisplayName(), printer.getPhysicalPrinterId()))
                        .map(s -> s.withSecondsSinceLastJob(Optional.ofNullable(printJobTimes.get(s.name))
                                .map(t -> (System.currentTimeMillis() - t) / 1000)
                                .orElse(null)))
                        .map(s -> s.withStatus(Optional.ofNullable(reportedStatuses.get(s.name))
                                .map(ReportedStatus::getStatus)
                                .orElse(PrinterStatusEnum.OK.getName())))
                        .map(s -> s.withHeldJobCount(heldJobCountsByPrinterName.getOrDefault(s.name, 0L)))
                        .collect(Collectors.toList()));
    }

    @Override
    public boolean requiresDatabaseConnection() {
        // Needs access to the database to get the list of printers.
        return true;
    }

    private Map<String, Long> getHeldJobsCountsPrinters() {
        final HeldPrintEventCriteria criteria = HeldPrintEventCriteria.fromArgs(true, null, null, null, null, null, false, false, false, true);

        // Groups held events by display name and counts them, so a printer with no held jobs has
        // no key at all.
        return heldJobManager.getHeldPrintEvents(criteria)
                .stream()
                .collect(Collectors.groupingBy(
                        e -> Printer.makeDisplayName(e.getServerName(), e.getPrinterName()),
                        Collectors.counting()));
    }

    @Override
    @Cacheable(value = "healthStatusEvictAfter_Minute", keyGenerator = "healthStatusKeyGenerator")
    public PrintersStatus getStatus() {
        final Long printerCount = printerManager.countPhysicalPrinters();
        final Collection<Long> heldJobCounts = getHeldJobsCountsPrinters().values();
        // 0 when nothing is held.
        final long maxHeldJobs = heldJobCounts.stream().mapToLong(Long::longValue).max().orElse(0L);
        final long totalHeldJobs = heldJobCounts.stream().mapToLong(Long::longValue).sum();
        // Integer division over all physical printers, including those with no held jobs: 7 held
        // jobs across 3 printers gives 2; no printers gives 0.
        final Long averageHeldJobs = printerCount > 0 ?
                heldJobCounts.stream().mapToLong(Long::longValue).sum() / printerCount :
                0L;

        return new PrintersStatus(
                printerCount,
                totalHeldJobs,
                maxHeldJobs,
                averageHeldJobs,
                printerStatusesInError());
    }

    /**
     * Get all printers with statuses that are not OK.
     *
     * @return list of printer statuses.
     */
    private List<PrinterStatus> printerStatusesInError() {
        return reportedStatuses.entrySet().stream()
                .filter(e -> !PrinterStatusEnum.OK.getName().equals(e.getValue().getStatus()))
                .map(e -> new PrinterStatus(e.getKey()).withStatus(e.getValue().getStatus()))
                .collect(Collectors.toList());
    }

    @Override
    public String getSelector() {
        return REPORTER_ID;
    }

    @Override
    public HealthCheck healthCheck() {
        // This self-call bypasses the Spring proxy, so the caching on healthCheck(int) applies
        // only to callers that go through the bean.
        return healthCheck(0);
    }

    /**
     * The threshold is part of the cache key, so each threshold value gets its own cached result.
     */
    @Cacheable(
            value = "healthStatusEvictAfter_Second",
            key = "#root.targetClass + #root.method.name + #inErrorThreshold")
    public HealthCheck healthCheck(int inErrorThreshold) {
        final long inErrorCount = printerStatusesInError().size();

        logger.debug(
                "{} printers in error, threshold: {}",
                inErrorCount,
                inErrorThreshold);

        // Unhealthy only when strictly above the threshold: with a threshold of 2, two printers in
        // error are healthy and three are not; the default of 0 fails on any error.
        return inErrorCount > inErrorThreshold ?
                unhealthy(
                        inErrorCount + " printer(s) are in error, threshold: " + inErrorThreshold,
                        healthCheckDescription(inErrorThreshold),
                        null, false) :
                healthy(healthCheckDescription(inErrorThreshold));
    }

    String healthCheckDescription(int inErrorThreshold) {
        return String.format(
                "This URL returns HTTP status code 200 if the number of printers in error " +
                        "is below or equal to %1$d and HTTP status code 500 if the number of printers in error is above %1$d.",
                inErrorThreshold);
    }

    /**
     * Records the time of the last job printed on each physical printer.
     */
    @Override
    @EventListener
    @Async(value = "printerReporterExecutor")
    public void handlePrintJobPrinted(PrintJobPrinted event) {
        // Runs on the printerReporterExecutor pool rather than the publisher's thread. Unknown and
        // virtual printers are skipped, and a printer with a parent records its job time under the
        // parent's display name.
        Optional.ofNullable(
                printerManager.findPrinter(event.getServerName(), event.getPrinterName()))
                // ignore virtual printer's print times
                .filter(p -> !p.isVirtual())
                .map(p -> Optional.ofNullable(p.getParentPrinter()).orElse(p))
                .map(Printer::getDisplayName)
                .ifPresent(name -> printJobTimes.put(name, event.getDate().getTime()));
    }

    @Override
    @EventListener
    public void handlePrinterStatusUpdate(PrinterStatusUpdated event) {
        // Runs synchronously on the publishing thread; an OK status removes the printer instead of
        // storing it.
        if (PrinterStatusEnum.OK.equals(event.getStatus())) {
            reportedStatuses.remove(Printer.makeDisplayName(event.getServerName(), event.getPrinterName()));
        } else {
            reportedStatuses.put(
                    Printer.makeDisplayName(event.getServerName(), event.getPrinterName()),
                    new ReportedStatus(event.getStatus(), event.getValidUntil()));
        }
    }

    /**
     * A reported printer status that is treated as OK once five minutes have passed after its
     * validity time.
     */
    private static class ReportedStatus {

        private final PrinterStatusEnum status;
        private final long validUntil;

        ReportedStatus(PrinterStatusEnum status, long validUntil) {
            this.status = status;
            this.validUntil = validUntil;
        }

        /**
         * The current status.
         *
         * @return a {@link PrinterStatusEnum} name value.
         */
        public String getStatus() {
            // validUntil is compared with epoch milliseconds, and 300000 ms is the five-minute
            // grace, so a validUntil of 1,000,000 keeps the stored status until the clock passes
            // 1,300,000.
            if (validUntil + 300000L < System.currentTimeMillis()) {
                return PrinterStatusEnum.OK.getName();
            }

            return status.getName();
        }
    }
}
