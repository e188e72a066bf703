/*
 * Serves health checks for single printers, which answer 200 when healthy and 500 otherwise, plus
 * one combined printer health endpoint. Each handler first publishes a HealthApiCalled event of
 * its own type. It then loads the printer through PrinterManager and picks a DeviceHealthResponse
 * variant and a status code from the printer's state. The two per-printer handlers are cached by
 * Spring, so while an entry is cached neither the lookup nor the event runs. An unknown id returns
 * 404 with a link to the CSV URL list served by MonitoringUrlListController.
 */
package biz.brarorex.pcng.webservices.rest.controllers.status;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterStatusEnum;
import biz.brarorex.pcng.domain.event.HealthApiCalled;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.status.HealthCheck;
import biz.brarorex.pcng.service.status.PrinterReporter;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Profile("applicationServer")
@RestController
public class PrinterStatusController {

    private static final Logger logger = LoggerFactory.getLogger(PrinterStatusController.class);

    private static final String IN_ERROR_THRESHOLD = "in-error-threshold";

    /**
     * Package-private so MonitoringUrlListController can list these paths with {id} filled in.
     */
    static final String PRINTER_STATUS_URL = "/health/printers/{id}/status";

    static final String PRINTER_RECENT_JOBS_URL = "/health/printers/{id}/has-recent-jobs";

    static final String HAS_RECENT_JOB_MINUTES_DEFAULT = "60";

    public static final String DEVICE_TYPE = "printer";

    private final PrinterManager printerManager;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final PrinterReporter printerReporter;

    @Autowired
    public PrinterStatusController(final PrinterManager printerManager, final ApplicationEventPublisher applicationEventPublisher
    , final PrinterReporter printerReporter) {
        this.printerManager = printerManager;
        this.applicationEventPublisher = applicationEventPublisher;
        this.printerReporter = printerReporter;
    }

    /**
     * The key joins class, method name and id, so each printer gets its own entry. The request is
     * not part of the key, so a cached 404 body keeps the link built from the first request's URL
     * and query.
     */
    @Cacheable(
            value = "healthStatusEvictAfter_Minute",
            key = "#root.targetClass + #root.method.name + #id"
    )
    @RequestMapping(path = PRINTER_STATUS_URL, method = RequestMethod.GET)
    public ResponseEntity<DeviceHealthResponse> status(@PathVariable Long id, HttpServletRequest request) {
        applicationEventPublisher.publishEvent(new HealthApiCalled(this, HealthApiCalled.Type.Individual));
        Printer printer = printerManager.getPrinterById(id);
        if (printer == null) {
            // Replaces the path info in the request URL with the URL-list path and keeps the query
            // string, so any Authorization parameter carries over. Example:
            // ".../api/health/printers/7/status?Authorization=k" becomes
            // ".../api/health/printers/urls?Authorization=k".
            String csvUrl = StringUtils.replace(request.getRequestURL().toString(), request.getPathInfo(),
                    MonitoringUrlListController.PRINTER_MONITORING_URLS
                            + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
            return new ResponseEntity<>(new DeviceHealthResponse.DeviceNotFound(id, csvUrl, DEVICE_TYPE),
                    HttpStatus.NOT_FOUND);
        } else {
            PrinterStatusEnum printerStatus = printer.getStatus();
            // A null status also fails this check and gives 500 with a null status name, so only
            // OK produces 200.
            if (!PrinterStatusEnum.OK.equals(printerStatus)) {
                // internal server error
                return new ResponseEntity<>(new DeviceHealthResponse.DeviceStatusResponse(printer.getDisplayName(),
                        printerStatus == null ? null : printerStatus.getName(), DEVICE_TYPE), HttpStatus.INTERNAL_SERVER_ERROR);
            }
            // device has no apparent issues
            return new ResponseEntity<>(new DeviceHealthResponse.DeviceStatusResponse(printer.getDisplayName(),
                    printerStatus.getName(), DEVICE_TYPE), HttpStatus.OK);
        }
    }

    /**
     * Minutes is part of the key, so ?minutes=30 and the default 60 are cached apart for the same
     * printer.
     */
    @Cacheable(
            value = "healthStatusEvictAfter_Minute",
            key = "#root.targetClass + #root.method.name + #id + #minutes"
    )
    @RequestMapping(path = PRINTER_RECENT_JOBS_URL, method = RequestMethod.GET)
    public ResponseEntity<DeviceHealthResponse> hasRecentJobs(@PathVariable Long id, HttpServletRequest request,
                                                              @RequestParam(defaultValue = HAS_RECENT_JOB_MINUTES_DEFAULT) Integer minutes) {
        applicationEventPublisher.publishEvent(new HealthApiCalled(this, HealthApiCalled.Type.Jobs));
        Printer printer = printerManager.getPrinterById(id);
        if (printer == null) {
            String csvUrl = StringUtils.replace(request.getRequestURL().toString(), request.getPathInfo(),
                    MonitoringUrlListController.PRINTER_MONITORING_URLS
                            + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
            return new ResponseEntity<>(new DeviceHealthResponse.DeviceNotFound(id, csvUrl, DEVICE_TYPE),
                    HttpStatus.NOT_FOUND);
        } else {
            // Example: minutes=60 at 12:00 sets an 11:00 cutoff. A last use at 10:30 falls before
            // it and gives 500 with 90 elapsed minutes, while 11:45 gives 200 with 15. A use
            // exactly at the cutoff counts as recent.
            Date minimumAcceptableUsedDate = DateUtils.addMinutes(new Date(), -minutes);
            Date lastUsageDate = printer.getLastUsageDate();
            // A printer that was never used fails whatever the minutes are. In the other cases
            // toMinutes truncates the elapsed time, so 59.9 minutes is reported as 59.
            if (lastUsageDate == null) {
                // internal server error - this printer has not been used
                return new ResponseEntity<>(new DeviceHealthResponse.DeviceNeverUsed(printer.getDisplayName(), minutes,
                        DEVICE_TYPE), HttpStatus.INTERNAL_SERVER_ERROR);
            } else if (lastUsageDate.before(minimumAcceptableUsedDate)) {
                // internal server error - this printer has not been used recently
                return new ResponseEntity<>(new DeviceHealthResponse.DeviceNotRecentlyUsed(printer.getDisplayName(),
                        minutes, TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - lastUsageDate.getTime()),
                        DEVICE_TYPE), HttpStatus.INTERNAL_SERVER_ERROR);
            } else {
                // printer has recent usage
                return new ResponseEntity<>(new DeviceHealthResponse.DeviceRecentlyUsed(printer.getDisplayName(),
                        minutes, TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - lastUsageDate.getTime()),
                        DEVICE_TYPE), HttpStatus.OK);
            }
        }
    }

    /**
     * Not cached, unlike the per-printer checks. The in-error-threshold (default 0) goes unchanged
     * to PrinterReporter, which decides health; this handler only maps its answer to 200 or 500.
     */
    @RequestMapping(path = "/health/printers/status", method = RequestMethod.GET)
    public ResponseEntity<HealthCheck> printerHealthStatus(
            @RequestParam(value = IN_ERROR_THRESHOLD, required = false, defaultValue = "0") Integer inErrorThreshold) {
        logger.debug("Requested health status for printers: inErrorThreshold={}", inErrorThreshold);
        applicationEventPublisher.publishEvent(new HealthApiCalled(this, HealthApiCalled.Type.Simple));
        HealthCheck healthCheck = printerReporter.healthCheck(inErrorThreshold);
        return new ResponseEntity<>(healthCheck, healthCheck.isHealthy() ? HttpStatus.OK : HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
