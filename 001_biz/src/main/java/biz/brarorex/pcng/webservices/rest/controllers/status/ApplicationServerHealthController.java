/*
 * Serves a GET endpoint that reports the application server's health. It takes an optional
 * disk-space threshold in megabytes and passes it to the status reporter. It publishes a
 * HealthApiCalled event on each call and maps the reporter's verdict onto the HTTP status code.
 */
package biz.brarorex.pcng.webservices.rest.controllers.status;

import biz.brarorex.pcng.domain.event.HealthApiCalled;
import biz.brarorex.pcng.service.status.ApplicationServerStatusReporter;
import biz.brarorex.pcng.service.status.HealthCheck;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ApplicationServerHealthController {
    private static final Logger logger = LoggerFactory.getLogger(ApplicationServerHealthController.class);

    /**
     * Query parameter name for the disk threshold; package-private, so other classes in this
     * package can refer to it.
     */
    static final String DISK_THRESHOLD_MB = "disk-threshold-mb";

    private final ApplicationServerStatusReporter applicationServerStatusReporter;
    private final ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    public ApplicationServerHealthController(
            final ApplicationServerStatusReporter applicationServerStatusReporter,
            final ApplicationEventPublisher applicationEventPublisher) {
        this.applicationServerStatusReporter = applicationServerStatusReporter;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * A missing parameter falls back to 1024 MB, so diskThresholdMB is never null when the
     * parameter is simply omitted.
     */
    @RequestMapping(path = "/health/application-server/status", method = RequestMethod.GET)
    public ResponseEntity<HealthCheck> applicationServerHealthStatus(@RequestParam(value = DISK_THRESHOLD_MB, required = false, defaultValue = "1024") Long diskThresholdMB) {
        logger.debug("Requested health status for application server: diskThreshold={}MB", diskThresholdMB);
        // The event is published before the check runs, so it is still published when healthCheck
        // throws.
        applicationEventPublisher.publishEvent(new HealthApiCalled(this, HealthApiCalled.Type.Simple));
        final HealthCheck applicationServerStatus = applicationServerStatusReporter.healthCheck(diskThresholdMB);
        // The HealthCheck is always returned as the body; only the status differs, 200 when
        // healthy and 500 otherwise, so monitors can rely on the code alone.
        return new ResponseEntity<>(applicationServerStatus, applicationServerStatus.isHealthy() ? HttpStatus.OK : HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
