/*
 * Activates cloud scanning services by sending the license's customer reference number and the
 * install ID to a registration endpoint, then saves the returned API key and turns on the
 * system.scan.cloud.enabled setting. activate drives the whole flow and catches every Exception,
 * returning it wrapped in a CloudServicesActivationResult instead of throwing. A non-2xx reply has
 * its JSON error body parsed into an HTTP status and an error code. enable, disable and
 * isActivated read or write the same config flag that a successful activation sets.
 */
package biz.brarorex.pcng.service.scan.registration;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.cloud.CloudServicesAPIKey;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsConfig;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Objects;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public class CloudServicesActivation {
    private static final Logger logger = LoggerFactory.getLogger(CloudServicesActivation.class);
    private final RegionalCloudServicesActivationClient client;
    private final CloudServicesAPIKey cloudServicesAPIKey;
    private final ObjectMapper objectMapper;
    private final LicenseManager licenseManager;
    private final ConfigManager configManager;
    private final SubscriptionsConfig subscriptionsConfig;


    public CloudServicesActivation(RegionalCloudServicesActivationClient client, CloudServicesAPIKey cloudServicesAPIKey, ObjectMapper objectMapper, LicenseManager licenseManager, ConfigManager configManager, SubscriptionsConfig subscriptionsConfig) {
        this.client = client;
        this.cloudServicesAPIKey = cloudServicesAPIKey;
        this.objectMapper = objectMapper;
        this.licenseManager = licenseManager;
        this.configManager = configManager;
        this.subscriptionsConfig = subscriptionsConfig;
    }

    public CloudServicesActivationResult activate() {
        LicenseManager.License license = licenseManager.getLicenceWithoutChecks();
        final String crn = license.getCustomerReferenceNo();
        final String installID = subscriptionsConfig.getInstallId();
        try {
            Call<CloudServicesActivationPayload> call = client.activate(crn, installID);
            // execute runs the request synchronously, so the calling thread blocks until the
            // registration server answers or the call fails.
            Response<CloudServicesActivationPayload> resp = call.execute();
            if (!resp.isSuccessful()) {
                // Try-with-resources closes the error body once it has been read; a missing body
                // makes requireNonNull throw, which the outer catch turns into an exception
                // result.
                try(ResponseBody errorBody = resp.errorBody()) {
                    Objects.requireNonNull(errorBody, "Unsuccessful cloud services response without body");
                    String errorBodyString = errorBody.string();
                    logger.error("Cloud Services activation failed. [ statusCode={}, message={} ]",
                            resp.code(),
                            errorBodyString
                    );
                    // If the error body is not parseable JSON, readValue throws and the outer
                    // catch returns an exception result, after the failure has already been logged
                    // here.
                    return onActivationFailed(resp.code(), errorBodyString);
                }
            }
            // A 2xx reply with no body also ends in the outer catch as an exception result.
            Objects.requireNonNull(resp.body(), "Successful cloud services response without body");
            return onActivationSucceeded(resp.body());
        } catch (Exception e) {
            logger.error("Failed to activate Cloud Services", e);
            return new CloudServicesActivationResult(e);
        }
    }

    private CloudServicesActivationResult onActivationSucceeded(CloudServicesActivationPayload payload) throws IOException {
        // The key is saved before the flag is set, so if saving throws, the service stays disabled
        // and activate returns an exception result.
        cloudServicesAPIKey.save(payload.getAPIKey());
        enable();
        return CloudServicesActivationResult.SUCCESS;
    }

    private CloudServicesActivationResult onActivationFailed(int respCode, String errorBody) throws IOException {
        CloudServiceActivationError body = objectMapper.readValue(errorBody, CloudServiceActivationError.class);
        // The result carries the HTTP status and only the error field of the parsed body.
        return new CloudServicesActivationResult(respCode, body.error);
    }

    /**
     * Unknown JSON fields are ignored, so extra properties in the server's error reply don't make
     * parsing fail; absent fields become null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class CloudServiceActivationError {
        private final String error;
        private final String errorDescription;

        @JsonCreator
        public CloudServiceActivationError(
                @JsonProperty("error") String error,
                @JsonProperty("errorDescription") String errorDescription
        ) {
            this.error = error;
            this.errorDescription = errorDescription;
        }

        public String getError() {
            return error;
        }

        public String getErrorDescription() {
            return errorDescription;
        }
    }


    public void enable() {
        // only set true if not already enabled.
        if (!configManager.getBoolean("system.scan.cloud.enabled")) {
            configManager.setBoolean("system.scan.cloud.enabled", true);
        }
    }

    public void disable() {
        configManager.setBoolean("system.scan.cloud.enabled", false);
    }

    public boolean isActivated() {
        // Reads false when the setting has never been stored.
        return configManager.getBoolean("system.scan.cloud.enabled", false);
    }
}
