/*
 * Builds CloudServicesActivationClient instances by passing the proxy, TLS flag and version
 * interceptor to the ClientFactory base and letting its retrofit builder generate the interface
 * implementation.
 */
package biz.brarorex.pcng.service.scan.registration;

import biz.brarorex.pcng.service.cloud.ClientFactory;
import biz.brarorex.pcng.service.scan.AppServerVersionInterceptor;

import com.google.common.annotations.VisibleForTesting;

import java.net.Proxy;

public class CloudServicesActivationClientFactory extends ClientFactory<CloudServicesActivationClient> {

    public CloudServicesActivationClientFactory(
                                                Proxy proxy,
                                                AppServerVersionInterceptor versionInterceptor,
                                                boolean useTls
                                                ) {
        super(proxy, useTls, versionInterceptor);
    }

    /**
     * Each call generates a client for the given base URL, with the trust-all and proxy flags
     * passed straight through to retrofit.
     */
    @Override
    public CloudServicesActivationClient create(String baseUrl, boolean trustAllCerts, boolean disableProxy) {
        logger.debug("Creating cloud services activation client...");

        return retrofit(baseUrl, trustAllCerts,  disableProxy)
                .create(CloudServicesActivationClient.class);
    }

    /**
     * Test shortcut, equivalent to create(baseUrl, false, false).
     */
    @VisibleForTesting
    public CloudServicesActivationClient create(String baseUrl) { return retrofit(baseUrl, false, false).create(CloudServicesActivationClient.class); }
}
