/*
 * Activates the Iron Bark integration when a GET request carries a key equal to the integration
 * service's activation key. A mismatch is logged and answered 403 without activating. A match
 * calls activate and answers 200, and runtime failures become an empty 500.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.service.ironbark.IronbarkIntegration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class IronbarkActivationController {
    private static final Logger LOGGER = LoggerFactory.getLogger(IronbarkActivationController.class);

    private final IronbarkIntegration integrationService;

    @Autowired
    public IronbarkActivationController(IronbarkIntegration service) {
        this.integrationService = service;
    }

    @GetMapping("/ironbark/activate")
    public ResponseEntity<Void> activate(@RequestParam("key") String integrationToken) {
        // equals is called on the stored key, so the request key must match exactly, case
        // included. The key parameter is required, so Spring rejects a request without it before
        // this method runs.
        if (!integrationService.getActivationKey().equals(integrationToken)) {
            LOGGER.warn("Attempt to integrate Iron Bark with invalid key");
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        } else {
            integrationService.activate();
            return ResponseEntity.ok().build();
        }
    }

    @ExceptionHandler
    public ResponseEntity<Void> handleApplicationException(RuntimeException e) {
        LOGGER.error("Error occured while trying to activate Iron Bark integration", e);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
    }
}
