/*
 * Serves a GET endpoint that reports database health against a connection-usage threshold given as
 * a percentage. It publishes a HealthApiCalled event, asks DatabaseHealthReporter for a
 * HealthCheck and returns it with a status that reflects its verdict. It follows the same request
 * flow as the application-server health endpoint.
 */
package biz.brarorex.pcng.webservices.rest.controllers.status;

import biz.brarorex.pcng.domain.event.HealthApiCalled;
import biz.brarorex.pcng.service.status.DatabaseHealthReporter;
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
public class DatabaseHealthController {
    private static final Logger logger = LoggerFactory.getLogger(DatabaseHealthController.class);

    /**
     * Query parameter name for the connection threshold; package-private so it can be shared
     * within this package.
     */
    static final String CONNECTIONS_THRESHOLD_PERCENTAGE = "connections-threshold-percentage";

    private final DatabaseHealthReporter databaseHealthReporter;
    private final ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    public DatabaseHealthController(final DatabaseHealthReporter databaseHealthReporter, ApplicationEventPublisher applicationEventPublisher) {
        this.databaseHealthReporter = databaseHealthReporter;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * When the parameter is absent the threshold is 90, meaning 90 percent.
     */
    @RequestMapping(path = "/health/database/status", method = RequestMethod.GET)
    public ResponseEntity<HealthCheck> databaseServerHealthStatus(@RequestParam(value = CONNECTIONS_THRESHOLD_PERCENTAGE, required = false, defaultValue = "90") Integer dbConnectionsThresholdPercentage) {
        logger.debug("Requested health status for application server: dbConnectionsThreshold={}%", dbConnectionsThresholdPercentage);
        // Published first, so the call is recorded even if the reporter then fails.
        applicationEventPublisher.publishEvent(new HealthApiCalled(this, HealthApiCalled.Type.Simple));
        final HealthCheck databaseServerStatus = databaseHealthReporter.healthCheck(dbConnectionsThresholdPercentage);
        // Body is always the HealthCheck: 200 when healthy, 500 when not.
        return new ResponseEntity<>(databaseServerStatus, databaseServerStatus.isHealthy() ? HttpStatus.OK : HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
