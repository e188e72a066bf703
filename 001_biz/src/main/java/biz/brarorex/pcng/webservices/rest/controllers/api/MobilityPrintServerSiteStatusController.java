package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.server.ServerConfig;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Controller to receive mobility print site server status messages.
 * The client site Mobility Print Servers send regular status message updates to this endpoint.
 * This endpoint replies to the client with a URL redirect to the applicationServer to the registered endpoint for status updates.
 */
@Profile("siteServer")
@RestController
public class MobilityPrintServerSiteStatusController {

    /**
     * Active only under the siteServer profile. Every status POST is redirected to the primary
     * application server.
     */
    private static final Logger logger = LoggerFactory.getLogger(MobilityPrintServerSiteStatusController.class);

    private final ServerConfig serverConfig;

    @Autowired
    public MobilityPrintServerSiteStatusController(final ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    @PostMapping(path = "/internal/server-status/mobility-print")
    public ResponseEntity<Void> updateSiteMobilityPrintServerStatus(final HttpServletRequest request) {
        final var remoteAddr = request.getRemoteAddr();
        logger.debug("Mobility Print Server update from: {}", remoteAddr);

        var responseHeaders = new HttpHeaders();
        URI location = applicationServerLocation(request, serverConfig);
        logger.debug("Redirect to location: {}", location);
        responseHeaders.setLocation(location);

        // A 307 redirect keeps the method and body, so the client re-sends the same POST to the
        // new location.
        return new ResponseEntity<>(responseHeaders, HttpStatus.TEMPORARY_REDIRECT);
    }

    private static URI applicationServerLocation(final HttpServletRequest request, final ServerConfig serverConfig) {
        // Keeps the scheme, path and query of the incoming URL and replaces only the host and port
        // with the primary server's address and SSL port.
        return UriComponentsBuilder
            .fromHttpUrl(request.getRequestURL().toString())
            .host(serverConfig.getPrimaryServerAddress())
            .port(serverConfig.getPrimaryServerSslPort())
            .build()
            .toUri();
    }
}
