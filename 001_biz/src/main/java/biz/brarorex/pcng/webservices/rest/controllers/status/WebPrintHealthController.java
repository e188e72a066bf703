/*
 * Serves web-print health endpoints, and the bean is registered only when the applicationServer
 * Spring profile is active. The status endpoint delegates to WebPrintHealthReporter and maps its
 * healthy flag to HTTP 200 or 500. The format endpoint counts how many server aliases match a
 * requested file type, ignoring case, and returns 200 or 500 against a server-count threshold.
 * Both publish a HealthApiCalled event of type Simple before doing work. The format endpoint is
 * cached per threshold and type, so a cache hit skips both the event and the server query.
 */
package biz.brarorex.pcng.webservices.rest.controllers.status;

import biz.brarorex.pcng.domain.event.HealthApiCalled;
import biz.brarorex.pcng.domain.status.Status;
import biz.brarorex.pcng.domain.webprint.WebPrintServerStatus;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.service.impl.webprint.WebPrintMIMETypeAliasHelper;
import biz.brarorex.pcng.service.status.HealthCheck;
import biz.brarorex.pcng.service.status.WebPrintHealthReporter;

import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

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
public class WebPrintHealthController {

    private static final Logger logger = LoggerFactory.getLogger(WebPrintHealthController.class);
    static final String OFFLINE_THRESHOLD = "servers-in-error-threshold";
    private static final String SERVER_COUNT_THRESHOLD = "servers-count-threshold";
    /**
     * Converts one server's MIME types to their aliases; collecting into a set merges MIME types
     * that share one alias, so that alias is counted once for that server.
     */
    public static final Function<Set<String>, Set<String>> MAP_TO_ALIAS_NAMES = s -> s.stream()
        .map(WebPrintMIMETypeAliasHelper::getMIMEAliasFromMIMEType)
        .collect(Collectors.toSet());

    private final ApplicationEventPublisher applicationEventPublisher;
    private final WebPrintHealthReporter webPrintHealthReporter;
    private final WebPrintManager webPrintManager;

    @Autowired
    public WebPrintHealthController(final ApplicationEventPublisher applicationEventPublisher,
                                   final WebPrintHealthReporter webPrintHealthReporter,
                                   final WebPrintManager webPrintManager) {
        this.applicationEventPublisher = applicationEventPublisher;
        this.webPrintHealthReporter = webPrintHealthReporter;
        this.webPrintManager = webPrintManager;
    }

    @RequestMapping(path = "/health/web-print/status", method = RequestMethod.GET)
    public ResponseEntity<HealthCheck> healthStatus(@RequestParam(value = OFFLINE_THRESHOLD, required = false, defaultValue = "0") Integer offlineThreshold) {
        logger.debug("Requested health status for web-print: offlineThreshold={}", offlineThreshold);
        applicationEventPublisher.publishEvent(new HealthApiCalled(this, HealthApiCalled.Type.Simple));

        // The threshold is passed straight through to the reporter and defaults to 0 when absent;
        // this class applies no range check to it.
        HealthCheck healthCheck = webPrintHealthReporter.healthCheck(offlineThreshold);
        // The health body is returned in both cases, so a monitor still gets the details alongside
        // a 500.
        return new ResponseEntity<>(healthCheck, healthCheck.isHealthy() ? HttpStatus.OK : HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * The key joins threshold and type, and type keeps its case, so /pdf and /PDF are cached
     * separately even though the matching below ignores case.
     */
    @RequestMapping(path = "/health/web-print/supports-format/{type}", method = RequestMethod.GET)
    @Cacheable(value = "healthStatusEvictAfter_Minute", key = "#root.targetClass + #root.method.name + #threshold + #type")
    public ResponseEntity<FileSupportStatus> fileSupportStatus(@PathVariable String type,
                                                               @RequestParam(value = SERVER_COUNT_THRESHOLD, defaultValue = "1") Long threshold) {
        logger.debug("Requested health status for web-print files support : fileType={}, serverCountThreshold={}", type, threshold);
        applicationEventPublisher.publishEvent(new HealthApiCalled(this, HealthApiCalled.Type.Simple));

        // The alias sets of all servers are flattened into one stream and matched against type
        // ignoring case, so two servers whose aliases include the requested type give a count of
        // 2.
        long supportingServers = webPrintManager.getWebPrintServerStatus().stream()
            .map(WebPrintServerStatus::getSupportedTypes)
            .map(MAP_TO_ALIAS_NAMES)
            .flatMap(Set::stream)
            .filter(type::equalsIgnoreCase)
            .count();


        // With the default threshold of 1, zero matches give ERROR with 500 and one match gives OK
        // with 200; a threshold of 2 with one match also gives 500.
        if (supportingServers < threshold) {
            return new ResponseEntity<>(new FileSupportStatus(Status.StatusType.ERROR.name(), supportingServers, threshold, type),
                HttpStatus.INTERNAL_SERVER_ERROR);
        } else {
            return new ResponseEntity<>(new FileSupportStatus(Status.StatusType.OK.name(), supportingServers, threshold, type),
                HttpStatus.OK);
        }
    }

    /**
     * Response body exposed through public final fields: status holds the StatusType name, and
     * message and comment embed the count, the threshold and the requested type.
     */
    public static class FileSupportStatus {
        public final String status;
        public final String message;
        public final String comment;

        public FileSupportStatus(String status, Long supportingSevers, Long serverCountThreshold, String type) {
            this.status = status;
            this.comment = "This URL returns HTTP status code 200 if the number of servers that can print " + type + " files is equal to or above " + serverCountThreshold + ", and HTTP status code 500 if the number of servers that can print " + type + " files is less than " + serverCountThreshold + ".";
            this.message = supportingSevers + " server(s) support " + type + " files, servers-count-threshold: " + serverCountThreshold;
        }
    }
}
