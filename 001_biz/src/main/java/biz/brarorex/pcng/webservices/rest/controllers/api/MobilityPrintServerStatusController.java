package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.domain.mobilityprint.MobilityPrintServerStatus;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.mobilityprint.MobilityPrintServerStatusCache;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.web.util.WebUtils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.google.common.base.Enums;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Active only under the applicationServer profile. It serves the same path that site servers
 * redirect to.
 */
@RestController
@Profile("applicationServer")
public class MobilityPrintServerStatusController {

  private static final Logger logger = LoggerFactory.getLogger(MobilityPrintServerStatusController.class);

  static final String PATH = "/internal/server-status";
  static final String MOBILITY_PRINT_STATUS_PATH = "/internal/server-status/mobility-print";

  private final MobilityPrintServerStatusCache upStatusCache;
  private final ConfigManager configManager;

  @Autowired
  public MobilityPrintServerStatusController(final MobilityPrintServerStatusCache upStatusCache,
                                             final ConfigManager configManager) {
    this.upStatusCache = upStatusCache;
    this.configManager = configManager;
  }

  /**
   * Field visibility ANY lets Jackson bind these package-private fields without setters.
   */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
  static class MobilityPrintServerStatusRequest {

    @NotNull
    String status;

    @NotNull
    String serverName;

    @NotNull
    String version;

    @NotNull
    @Valid
    AdminUrl adminURL;

    @NotNull
    Long publishedPrinters;

    @NotNull
    Long jobsProcessed;

    /**
     * Optional and may be null.
     */
    Instant lastUsed;

    /**
     * Status names are matched case-sensitively against the enum. Unknown values such as "ok" are
     * recorded as WARNING rather than rejected.
     */
    MobilityPrintServerStatus toStatus() {
      return new MobilityPrintServerStatus(
          serverName,
          Enums.getIfPresent(MobilityPrintServerStatus.Status.class, status)
              .or(MobilityPrintServerStatus.Status.WARNING),
          version,
          adminURL.toUrl(),
          publishedPrinters,
          jobsProcessed,
          lastUsed
      );
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    static class AdminUrl {
      @NotNull
      String scheme;

      /**
       * Optional. When blank, the handler fills it in before toStatus() is called.
       */
      String host;

      @NotNull
      Integer port;

      @NotNull
      String path;

      String toUrl() {
        try {
          return new URI(scheme, null, host, port, path, null, null).toString();
        } catch (URISyntaxException e) {
          // Rethrown as this type so the client gets BAD_REQUEST rather than a server error.
          throw new HttpMessageNotReadableException("Invalid admin url provided"); // convert to BAD_REQUEST and provide useful error message
        }
      }

      @Override
      public String toString() {
        return new ToStringBuilder(this)
            .append("scheme", scheme)
            .append("host", host)
            .append("port", port)
            .append("path", path)
            .toString();
      }
    }
  }

  @InitBinder
  private void initBinder(WebDataBinder binder) {
    // Binding uses fields directly instead of bean getters and setters.
    binder.initDirectFieldAccess();
  }

  /**
   * The MobilityPrint service running on a client site will send regular
   * updates as to its status thru the rest api.
   *
   * @param status  - the expected object containing the mobility print
   *                service details or metrics
   * @param request - the HttpServletRequest request so that the client
   *                request source can be extracted
   * @return response containing an HTTP OK status
   * <p>
   * Below is an example client request good to go to http://localhost:9090/internal/server-status/mobility-print
   * <pre>
   *   {
   *     "status": "OK",
   *     "version": "1.2.3",
   *     "serverName": "DESKTOP-EXAMPLE",
   *     "adminURL": {
   *       "scheme": "http",
   *       "port": 8888,
   *       "path": "/",
   *       "host": "10.0.0.101"
   *     },
   *     "publishedPrinters": 5
   *     "jobsProcessed": 10
   *     "lastUsed": "<lastUsedTimestamp>",
   *   }
   * </pre>
   */
  @PostMapping(path = MOBILITY_PRINT_STATUS_PATH, consumes = "application/json")
  public ResponseEntity<Void> updateMobilityPrintServerStatus(@Valid @RequestBody final MobilityPrintServerStatusRequest status,
                                                              final HttpServletRequest request) {
    final var remoteAddr = request.getRemoteAddr();
    logger.debug("Mobility Print Server update from: {}", remoteAddr);

    // Is the admin url host missing?
    if (StringUtils.isBlank(status.adminURL.host)) {
      // Must happen before toStatus() so the stored admin URL includes a host.
      status.adminURL.host = generateAdminURL(remoteAddr);
    }

    upStatusCache.updateServerStatus(status.toStatus());

    return new ResponseEntity<>(HttpStatus.OK);
  }

  /**
   * Host to use when the MobilityPrint admin url host is missing:
   * - the remote address, or
   * - the user facing server address from the configuration if the
   *   remote address is a loopback address (127.0.0.1)
   */
  private String generateAdminURL(final String remoteAddr) {
    // A loopback address would be meaningless to anyone else opening the admin URL, so the
    // configured user-facing server address is used instead.
    if (NetworkUtils.isLoopbackAddress(remoteAddr)) {
      return WebUtils.getServerAddressUserFacing(configManager);
    }
    return remoteAddr;
  }

}
