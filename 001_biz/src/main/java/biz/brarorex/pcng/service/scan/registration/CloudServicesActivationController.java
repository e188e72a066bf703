/*
 * Exposes a POST endpoint that reads the `dataCentreId` request parameter and resolves it to a
 * data centre. Unless custom API URLs are switched on in config, it then saves that centre's Scan
 * to Cloud and OCR base URLs to config before calling the activation service. Every path,
 * including a failed data centre lookup, answers HTTP 200 with a JSON map holding only the
 * result's status, so callers must read the status to detect failure. Rejected activations are
 * also written to the application log.
 */
package biz.brarorex.pcng.service.scan.registration;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.scan.CloudServicesDataCentreEnum;
import biz.brarorex.pcng.service.scan.ScanCloudException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Handles a single PaperCut Cloud Services activation request for both Scan to
 * Cloud and Cloud OCR.
 */
@RestController
public class CloudServicesActivationController {

    private static final Logger logger = LoggerFactory.getLogger(CloudServicesActivationController.class);

    private final CloudServicesActivation cloudServicesActivation;
    private final ApplicationLogManager appLogManager;
    private final ConfigManager configManager;

    @Autowired
    @Lazy
    public CloudServicesActivationController(final CloudServicesActivation cloudServicesActivation, final ApplicationLogManager appLogManager,
                                             final ConfigManager configManager) {
        this.cloudServicesActivation = cloudServicesActivation;
        this.appLogManager = appLogManager;
        this.configManager = configManager;
    }

    @PostMapping(path = "/cloud-services/activate", produces = "application/json")
    public ResponseEntity<Map<String, String>> activate(final HttpServletRequest request) {
        logger.info("Activating PaperCut Cloud Services...");
        // Null here covers a missing parameter, an id that `getEnum` does not match, a centre
        // named "none", and a centre not listed by `getAll()`.
        final CloudServicesDataCentreEnum chosenDataCentre = getDataCentreFromRequest(request);
        if (chosenDataCentre == null) {
            logger.error("Failed to activate due to problem determining data centre");
            // A bad data centre is reported through the result built from the exception, not
            // through an HTTP error code; activation is never attempted.
            return responseWithResult(new CloudServicesActivationResult(new ScanCloudException("could not determine data centre")));
        }
        final CloudServicesActivationResult result = activateCloudServices(chosenDataCentre);
        // A result can be neither rejected nor successful; in that case nothing extra is logged
        // here, but its status is still returned.
        if (result.isRejected()) {
            logger.error("PaperCut Cloud Services activation failed.");
            appLogManager.logError(getClass(), "CloudServicesActivation.activation-failed");
        } else if (result.isSuccess()) {
            logger.info("PaperCut Cloud Services activation succeeded.");
        }
        return responseWithResult(result);
    }

    private CloudServicesActivationResult activateCloudServices(final CloudServicesDataCentreEnum chosenDataCentre) {
        // When custom API URLs are enabled, the configured values are kept as they are;
        // otherwise the chosen data centre's URLs are stored before activating.
        if (configManager.getBoolean("system.scan.cloud.use-custom-api-url", false)) {
            logger.debug("Using Custom API URLs for Scan to Cloud API: {}", configManager.getString("system.scan.cloud.api-url"));
            logger.debug("Using Custom API URLs for Cloud Document Processing API: {}", configManager.getString("system.scan.ocr.api-url"));
        } else {
            // These writes replace any earlier stored URLs, so activating again with a different
            // centre switches both APIs to that centre.
            configManager.setString("system.scan.cloud.api-url", chosenDataCentre.getScanToCloudBaseUrl());
            configManager.setString("system.scan.ocr.api-url", chosenDataCentre.getOcrBaseUrl());
        }
        // Runs only after the URL choice above, so the stored URLs already match the chosen centre
        // (or the custom values) when activation starts.
        return cloudServicesActivation.activate();
    }

    private ResponseEntity<Map<String, String>> responseWithResult(final CloudServicesActivationResult result) {
        final Map<String, String> returnJSON = new HashMap<>();
        // The body carries a single key, for example {"status": <result status>}; no other result
        // details reach the client.
        returnJSON.put("status", result.getStatus());
        return ResponseEntity.ok().body(returnJSON);
    }

    @Nullable
    private CloudServicesDataCentreEnum getDataCentreFromRequest(final HttpServletRequest request) {
        final String dataCentreId = request.getParameter("dataCentreId");
        final CloudServicesDataCentreEnum chosenCentre = resolveDataCentre(dataCentreId);
        // The membership check adds a second guard: any value not in `getAll()` is treated the
        // same as an unknown id.
        if (CloudServicesDataCentreEnum.getAll().contains(chosenCentre)) {
            logger.debug("Chosen data centre: {} for id '{}'", chosenCentre, dataCentreId);
            return chosenCentre;
        }
        logger.error("Failed to determine data centre from activation request with id '{}'", dataCentreId);
        return null;
    }

    @Nullable
    private CloudServicesDataCentreEnum resolveDataCentre(final String dataCentreId) {
        final CloudServicesDataCentreEnum dataCentre = CloudServicesDataCentreEnum.getEnum(dataCentreId);
        // A centre named "none" is treated as no choice at all, the same as an unmatched id.
        if (dataCentre == null || dataCentre.getName().equals("none")) {
            return null;
        }
        return dataCentre;
    }
}
