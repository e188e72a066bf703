/*
 * Activation client whose target URL follows the system.scan.cloud.api-url setting. The
 * constructor starts from the current value and registers an observer that resets the base URL
 * whenever that key changes. activate forwards each request to whichever client getClient returns
 * at call time.
 */
package biz.brarorex.pcng.service.scan.registration;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.scan.RegionalClient;

import javax.annotation.Nullable;

import okhttp3.MultipartBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;

public class RegionalCloudServicesActivationClient extends RegionalClient<CloudServicesActivationClient> {

    private static final Logger logger = LoggerFactory.getLogger(RegionalCloudServicesActivationClient.class);

    public RegionalCloudServicesActivationClient(CloudServicesActivationClientFactory clientFactory, ConfigManager configManager) {
        super(clientFactory, getBaseUrl(configManager));

        // The observer reads the new URL from the ConfigManager passed to it, not from the
        // constructor's argument.
        configManager.addConfigUpdateObserver("system.scan.cloud.api-url",
                (cm, key) -> this.setBaseUrl(getBaseUrl(cm)), false);
    }

    private static String getBaseUrl(ConfigManager configManager) {
        return configManager.getString("system.scan.cloud.api-url");
    }

    public Call<CloudServicesActivationPayload> activate(String crn,
                                                         String installID,
                                                         @Nullable MultipartBody.Part licenseFile) {
        logger.debug("Activating using client: {}", this);
        return getClient().activate(crn, installID, licenseFile);
    }
}
