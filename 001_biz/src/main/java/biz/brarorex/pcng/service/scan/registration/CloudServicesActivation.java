/*
 * Registers this installation with the cloud scanning service and records the outcome in
 * configuration. activate sends the CRN and install ID, plus the licence file when one exists,
 * through the regional client. On success it stores the returned API key and turns the cloud scan
 * flag on; an error reply is parsed into an error code, and a thrown exception becomes an
 * exception result. enable, disable and isActivated all work on the system.scan.cloud.enabled
 * setting, so activation state lives in ConfigManager rather than in this object.
 */
package biz.brarorex.pcng.service.scan.registration;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.scan.CloudServicesAPIKey;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javax.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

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

    public CloudServicesActivation(RegionalCloudServicesActivationClient client,
                                   CloudServicesAPIKey cloudServicesAPIKey,
                                   ObjectMapper objectMapper,
                                   LicenseManager licenseManager,
                                   ConfigManager configManager) {
        this.client = client;
        this.cloudServicesAPIKey = cloudServicesAPIKey;
        this.objectMapper = objectMapper;
        this.licenseManager = licenseManager;
        this.configManager = configManager;
    }

    public CloudServicesActivationResult activate() {
        LicenseManager.License license = licenseManager.getLicenceWithoutChecks();

        Optional<File> licenseFile = licenseManager.getLicenseFile();

        String installID = configManager.getString("system.install-id");

        // The customer reference number is used only when a licence file exists; otherwise the
        // organization name is sent as the CRN.
        String crn = licenseFile.map(file -> license.getCustomerReferenceNo()).orElse(license.getOrganizationName());

        logger.info("Cloud Services activation: CRN {}, InstallID {}", crn, installID);

        try {
            // With a file, it is attached as part license with filename application.license;
            // without one, the part is null. The file is not read here but streamed by
            // toRequestBody when execute writes the request.
            Call<CloudServicesActivationPayload> call = licenseFile.map(
                    file -> client.activate(crn, installID, MultipartBody.Part.createFormData("license", "application.license", toRequestBody(file)))
            ).orElseGet(() -> activateWithoutLicense(installID, crn));

            // Blocking call on the current thread; network errors and licence read errors thrown
            // here land in the catch below.
            Response<CloudServicesActivationPayload> resp = call.execute();

            if (resp.isSuccessful()) {
                Preconditions.checkNotNull(resp.body(), "Successful cloud services response without body");
                return onActivationSucceeded(resp.body());
            } else {
                Preconditions.checkNotNull(resp.errorBody(), "Unsuccessful cloud services response without body");
                // The error body can be consumed only once, so it is read into one string used for
                // both the log line and the JSON parse.
                String errorBody = resp.errorBody().string();
                logger.error("Cloud Services activation received unsuccessful response, status code {}, message {}",
                        resp.code(), errorBody);
                return onActivationFailed(resp.code(), errorBody);
            }
        } catch (Exception e) {
            logger.error("Failed to activate Cloud Services", e);
            return new CloudServicesActivationResult(e);
        }
    }


    private Call<CloudServicesActivationPayload> activateWithoutLicense(String installID, String crn) {
        logger.debug("Activating without a licence file...");
        return client.activate(crn, installID, null);
    }

    private CloudServicesActivationResult onActivationSucceeded(CloudServicesActivationPayload payload) throws IOException {
        // The key is saved first; if save throws, enable is skipped and activate returns an
        // exception result with the flag unchanged.
        cloudServicesAPIKey.save(payload.getAPIKey());
        enable();
        return CloudServicesActivationResult.SUCCESS;
    }

    private CloudServicesActivationResult onActivationFailed(int respCode, String errorBody) throws IOException {
        // Expects a JSON object with an error field; a body that is not JSON throws IOException,
        // which activate turns into an exception result.
        CloudServiceActivationError body = objectMapper.readValue(errorBody, CloudServiceActivationError.class);
        return new CloudServicesActivationResult(respCode, body.error);
    }

    /**
     * Shape of the error JSON returned by the registration endpoint; only error is copied into the
     * result.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class CloudServiceActivationError {
        private final String error;
        private final String errorDescription;

        @JsonCreator
        public CloudServiceActivationError(@JsonProperty("error") String error,
                                           @JsonProperty("errorDescription") String errorDescription) {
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

    /**
     * The file is opened and copied each time writeTo runs, and the source is closed afterwards; a
     * read failure is logged with the path and rethrown so the call fails.
     */
    private RequestBody toRequestBody(File file) {
        return new RequestBody() {
            @Nullable
            @Override
            public MediaType contentType() {
                return MultipartBody.FORM;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try (Source source = Okio.source(file)) {
                    sink.writeAll(source);
                } catch (IOException e) {
                    logger.warn("Failed to attach file to activation request: {}", file);
                    throw e;
                }
            }
        };
    }

    /**
     * Writes the setting only when it is currently false, so an already enabled flag causes no
     * config update.
     */
    public void enable() {
        if (!configManager.getBoolean("system.scan.cloud.enabled")) {
            configManager.setBoolean("system.scan.cloud.enabled", true);
        }
    }

    public void disable() {
        configManager.setBoolean("system.scan.cloud.enabled", false);
    }

    /**
     * Reports false when the setting has no value.
     */
    public boolean isActivated() {
        return configManager.getBoolean("system.scan.cloud.enabled", false);
    }
}
