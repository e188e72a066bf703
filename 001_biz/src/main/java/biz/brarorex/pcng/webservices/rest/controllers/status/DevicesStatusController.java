/*
 * Serves per-device health URLs and an aggregate device health URL. It is active only under the
 * application-server profile. The per-device methods look up the printer by id and answer only for
 * external devices; any other id gets a 404 body pointing to the device URL list. Status checks
 * combine the device's started state, error and warning texts, while recent-job checks compare the
 * last usage date with a minute window. Results of both per-device methods are cached, so a cache
 * hit skips the method body, including its event publishing.
 */
package biz.brarorex.pcng.webservices.rest.controllers.status;

import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.event.HealthApiCalled;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.ExtDeviceStatus;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.status.DeviceStatusReporter;
import biz.brarorex.pcng.service.status.HealthCheck;

import com.papercut.server.lang.service.SystemDefaultLocaleManager;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.Locale;
import java.util.Optional;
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

/**
 * The bean exists only when the "applicationServer" profile is active.
 */
@Profile("applicationServer")
@RestController
public class DevicesStatusController {
    private static final Logger logger = LoggerFactory.getLogger(DevicesStatusController.class);

    /**
     * Query parameter for how many devices may be in error before the aggregate check fails.
     */
    public static final String IN_ERROR_THRESHOLD = "in-error-threshold";

    static final String DEVICE_STATUS_URL = "/health/devices/{id}/status";

    static final String DEVICE_RECENT_JOBS_URL = "/health/devices/{id}/has-recent-jobs";

    /**
     * Default window, as a string because annotation defaults must be constants.
     */
    private static final String HAS_RECENT_JOB_MINUTES_DEFAULT = "60";

    public static final String DEVICE_TYPE = "device";

    private final DeviceStatusReporter deviceStatusReporter;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final ExtDeviceManager extDeviceManager;
    private final PrinterManager printerManager;
    private final SystemDefaultLocaleManager systemDefaultLocaleManager;

    @Autowired
    public DevicesStatusController(final DeviceStatusReporter deviceStatusReporter, final ApplicationEventPublisher applicationEventPublisher,
                                   final ExtDeviceManager extDeviceManager, final PrinterManager printerManager, final SystemDefaultLocaleManager systemDefaultLocaleManager) {
        this.deviceStatusReporter = deviceStatusReporter;
        this.applicationEventPublisher = applicationEventPublisher;
        this.extDeviceManager = extDeviceManager;
        this.printerManager = printerManager;
        this.systemDefaultLocaleManager = systemDefaultLocaleManager;
    }

    /**
     * The key holds class, method name and id but not the request, so a cached 404 keeps the list
     * URL built from the first caller's request and query string.
     */
    @Cacheable(value = "healthStatusEvictAfter_Minute", key = "#root.targetClass + #root.method.name + #id")
    @RequestMapping(path = DEVICE_STATUS_URL, method = RequestMethod.GET)
    public ResponseEntity<DeviceHealthResponse> status(@PathVariable Long id, HttpServletRequest request) {
        applicationEventPublisher.publishEvent(new HealthApiCalled(this, HealthApiCalled.Type.Individual));

        // A null result or a non-external device both fall through to the 404 at the end.
        final BasicPrinter device = printerManager.getBasicPrinterById(id);
        if (device != null && device.getDeviceType().isExternalDevice()) {
            final ExtDeviceStatus status = extDeviceManager.getDeviceStatus(id);
            // Uses the system default locale when none is configured, so the display text always
            // has a locale.
            final Locale defaultLocale = Optional.ofNullable(systemDefaultLocaleManager.getDefaultLocale()).orElse(Locale.getDefault());

            // Healthy only if started and both error and warning texts are blank. Both branches
            // return the same body; only 200 versus 500 differs.
            if (status.isStarted() && StringUtils.isBlank(status.getErrorDescription()) && StringUtils.isBlank(status.getWarningDescription())) {
                return new ResponseEntity<>(new DeviceHealthResponse.DeviceStatusResponse(device.getDisplayName(), status.getDisplayStringWithDetails(defaultLocale), DEVICE_TYPE), HttpStatus.OK);
            } else {
                return new ResponseEntity<>(new DeviceHealthResponse.DeviceStatusResponse(device.getDisplayName(), status.getDisplayStringWithDetails(defaultLocale), DEVICE_TYPE), HttpStatus.INTERNAL_SERVER_ERROR);
            }
        }

        final String csvUrl = StringUtils.replace(request.getRequestURL().toString(), request.getPathInfo(), "/health/devices/urls" + (request.getQueryString() != null ? "?" + request.getQueryString() : ""));
        return new ResponseEntity<>(new DeviceHealthResponse.DeviceNotFound(id, csvUrl, DEVICE_TYPE), HttpStatus.NOT_FOUND);
    }

    /**
     * Minutes is part of the key, so different windows for the same device are cached separately.
     */
    @Cacheable(value = "healthStatusEvictAfter_Minute", key = "#root.targetClass + #root.method.name + #id + #minutes")
    @RequestMapping(path = DEVICE_RECENT_JOBS_URL, method = RequestMethod.GET)
    public ResponseEntity<DeviceHealthResponse> hasRecentJobs(@PathVariable Long id,
                                                              HttpServletRequest request,
                                                              @RequestParam(defaultValue = HAS_RECENT_JOB_MINUTES_DEFAULT) Integer minutes) {
        applicationEventPublisher.publishEvent(new HealthApiCalled(this, HealthApiCalled.Type.Jobs));
        final Printer device = printerManager.getPrinterById(id);

        if (device != null && device.getDeviceType().isExternalDevice()) {

            // Cutoff is now minus the window: at 10:00 with minutes 60 it is 09:00.
            final Date minimumAcceptableUsedDate = DateUtils.addMinutes(new Date(), -minutes);

            Date lastUsageDate = device.getLastUsageDate();
            // A device with no recorded usage counts as unhealthy (500).
            if (lastUsageDate == null) {
                return new ResponseEntity<>(new DeviceHealthResponse.DeviceNeverUsed(device.getDisplayName(), minutes, DEVICE_TYPE), HttpStatus.INTERNAL_SERVER_ERROR);
            }

            // Strictly before the cutoff is stale, so usage exactly at the cutoff counts as
            // recent.
            if (lastUsageDate.before(minimumAcceptableUsedDate)) {
                // Age is truncated to whole minutes: 90.7 minutes ago is reported as 90.
                return new ResponseEntity<>(new DeviceHealthResponse.DeviceNotRecentlyUsed(device.getDisplayName(),
                        minutes,
                        TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - lastUsageDate.getTime()),
                        DEVICE_TYPE),
                        HttpStatus.INTERNAL_SERVER_ERROR);
            } else {
                return new ResponseEntity<>(new DeviceHealthResponse.DeviceRecentlyUsed(device.getDisplayName(),
                        minutes,
                        TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - lastUsageDate.getTime()),
                        DEVICE_TYPE),
                        HttpStatus.OK);
            }
        }

        // Same list-URL construction as in status(), for unknown or non-external devices.
        final String csvUrl = StringUtils.replace(request.getRequestURL().toString(), request.getPathInfo(), "/health/devices/urls" + (request.getQueryString() != null ? "?" + request.getQueryString() : ""));
        return new ResponseEntity<>(new DeviceHealthResponse.DeviceNotFound(id, csvUrl, DEVICE_TYPE), HttpStatus.NOT_FOUND);
    }

    /**
     * The threshold defaults to 0 when omitted. The reporter's verdict maps to 200 or 500.
     */
    @RequestMapping(path = "/health/devices/status", method = RequestMethod.GET)
    public ResponseEntity<HealthCheck> deviceHealthStatus(@RequestParam(value = IN_ERROR_THRESHOLD, required = false, defaultValue = "0") Integer inErrorThreshold) {
        logger.debug("Requested health status for devices: inErrorThreshold={}", inErrorThreshold);
        applicationEventPublisher.publishEvent(new HealthApiCalled(this, HealthApiCalled.Type.Simple));
        final HealthCheck deviceServerStatus = deviceStatusReporter.healthCheck(inErrorThreshold);
        return new ResponseEntity<>(deviceServerStatus, deviceServerStatus.isHealthy() ? HttpStatus.OK : HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
