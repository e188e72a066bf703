/*
 * Exposes two web-print health checks that exist only when the applicationServer Spring profile is
 * active. The status check publishes a Simple HealthApiCalled event, hands the offline threshold
 * to WebPrintHealthReporter, and returns its report with 200 when healthy and 500 otherwise. The
 * format check counts how many web print servers support a file type by matching the requested
 * type against alias names derived from each server's MIME types. It answers 200 with an OK
 * FileSupportStatus when the count reaches the threshold, or 500 with ERROR when it falls short.
 * Only the format check is cached, keyed by threshold and type.
 */
package biz.brarorex.pcng.webservices.rest.controllers.status;

import biz.brarorex.pcng.domain.event.HealthApiCalled;
import biz.brarorex.pcng.domain.status.Status;
import biz.brarorex.pcng.domain.webprint.WebPrintServerStatus;
import biz.brarorex.pcng.service.WebPrintManager;
import biz.brarorex.pcng.service.impl.webprint.WebPrintMIMETypeAliasHelper;
import biz.brarorex.pcng.service.status.HealthCheck;
import biz.brarorex.pcng.service.status.WebPrintHealthReporter;

import java.util.Collection;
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
   * Collecting into a set means MIME types that share an alias add that alias once per server, so
   * one server is not counted several times for the same alias.
   */
  public static final Function<Set<String>, Set<String>> MAP_TO_ALIAS_NAMES = s ->
            s.stream()
            .map(WebPrintMIMETypeAliasHelper::getMIMEAliasFromMIMEType)
            .collect(Collectors.toSet());

  private final ApplicationEventPublisher applicationEventPublisher;

  private final WebPrintHealthReporter webPrintHealthReporter;

  private final WebPrintManager webPrintManager;

  @Autowired
  public WebPrintHealthController(
      final ApplicationEventPublisher applicationEventPublisher,
      final WebPrintHealthReporter webPrintHealthReporter,
      final WebPrintManager webPrintManager) {
    this.applicationEventPublisher = applicationEventPublisher;
    this.webPrintHealthReporter = webPrintHealthReporter;
    this.webPrintManager = webPrintManager;
  }

  @RequestMapping(path = "/health/web-print/status", method = RequestMethod.GET)
  public ResponseEntity<HealthCheck> healthStatus(@RequestParam(value = OFFLINE_THRESHOLD,
      required = false, defaultValue = "0") Integer offlineThreshold) {
    logger.debug("Requested health status for web-print: offlineThreshold={}", offlineThreshold);
    applicationEventPublisher.publishEvent(
        new HealthApiCalled(this, HealthApiCalled.Type.Simple));
    // Without the query parameter the threshold is 0; how it decides health is up to the reporter.
    HealthCheck healthCheck = webPrintHealthReporter.healthCheck(offlineThreshold);

    // The HTTP status mirrors isHealthy, so a monitor can judge health from the status code alone.
    return new ResponseEntity<>(
        healthCheck,
        healthCheck.isHealthy() ? HttpStatus.OK : HttpStatus.INTERNAL_SERVER_ERROR);
  }

  /**
   * The type goes into the key exactly as written in the path, so "PDF" and "pdf" get separate
   * cache entries even though matching ignores case.
   */
  @RequestMapping(path = "/health/web-print/supports-format/{type}", method = RequestMethod.GET)
  @Cacheable(
      value = "healthStatusEvictAfter_Minute",
      key = "#root.targetClass + #root.method.name + #threshold + #type")
  public ResponseEntity<FileSupportStatus> fileSupportStatus(
      @PathVariable String type,
      @RequestParam(value = SERVER_COUNT_THRESHOLD, defaultValue = "1") Long threshold) {
    logger.debug(
        "Requested health status for web-print files support : fileType={}, serverCountThreshold={}",
        type,
        threshold);
    applicationEventPublisher.publishEvent(
        new HealthApiCalled(this, HealthApiCalled.Type.Simple));

    // Counts matching aliases across all servers, e.g. three servers where two list an alias equal
    // to "pdf" ignoring case give 2.
    final long supportingServers =
      webPrintManager.getWebPrintServerStatus().stream()
        .map(WebPrintServerStatus::getSupportedTypes)
        .map(MAP_TO_ALIAS_NAMES) // transform MIME type to alias names
        .flatMap(Collection::stream)
        .filter(type::equalsIgnoreCase)
        .count();

    // With the default threshold of 1, zero supporting servers gives ERROR and 500, and one or
    // more gives OK and 200.
    if (supportingServers < threshold) {
      return new ResponseEntity<>(new FileSupportStatus(Status.StatusType.ERROR.name(), supportingServers, threshold, type), HttpStatus.INTERNAL_SERVER_ERROR);
    } else {
      return new ResponseEntity<>(new FileSupportStatus(Status.StatusType.OK.name(), supportingServers, threshold, type), HttpStatus.OK);
    }
  }

  /**
   * Response body exposed through public final fields: status holds the OK or ERROR enum name,
   * message reports the count, and comment states the 200/500 rule.
   */
  public static class FileSupportStatus {
    public final String status;
    public final String message;
    public final String comment;

    public FileSupportStatus(String status, Long supportingSevers, Long serverCountThreshold, String type) {
      this.status = status;
      this.comment = "This URL returns HTTP status code 200 if the number of servers that can print " + type + " files is" +
                      " equal to or above " + serverCountThreshold + ", and HTTP status code 500 if the number of servers" +
                      " that can print " + type + " files is less than " + serverCountThreshold + ".";
      // For example, "2 server(s) support pdf files, servers-count-threshold: 1".
      this.message = supportingSevers + " server(s) support " + type + " files, servers-count-threshold: " + serverCountThreshold;
    }
  }
}
