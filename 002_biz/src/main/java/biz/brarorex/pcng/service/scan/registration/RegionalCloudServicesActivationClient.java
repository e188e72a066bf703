/*
 * Keeps a CloudServicesActivationClient aimed at the URL stored under system.scan.cloud.api-url.
 * The constructor reads that key once for the parent RegionalClient and registers an observer that
 * calls setBaseUrl with the new value whenever the key changes. activate logs the CRN, install ID
 * and client, then returns the Call from the current client without executing it.
 */
package biz.brarorex.pcng.service.scan.registration;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.scan.RegionalClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;

public class RegionalCloudServicesActivationClient extends RegionalClient<CloudServicesActivationClient> {
    private static final Logger logger = LoggerFactory.getLogger(RegionalCloudServicesActivationClient.class);

    public RegionalCloudServicesActivationClient(
            CloudServicesActivationClientFactory clientFactory,
            ConfigManager configManager
    ) {
        super(clientFactory, getBaseUrl(configManager));
        configManager.addConfigUpdateObserver("system.scan.cloud.api-url", (cm, key) -> setBaseUrl(getBaseUrl(cm)), false);
    }

    /**
     * Static so it can be called in the super(...) argument before the instance exists.
     */
    private static String getBaseUrl(ConfigManager configManager) {
        return configManager.getString("system.scan.cloud.api-url");
    }

    public Call<CloudServicesActivationPayload> activate(String crn, String installID) {
        logger.info("Activating Cloud Services. [ CRN={}, installID={}, client={} ]", crn, installID, this);
        return getClient().activate(crn, installID);
    }
}
