/*
 * Builds Retrofit proxies of the activation interface on top of ClientFactory, which is given the
 * proxy, TLS flag and version interceptor from the constructor.
 */
package biz.brarorex.pcng.service.scan.registration;

import biz.brarorex.pcng.service.scan.AppServerVersionInterceptor;
import biz.brarorex.pcng.service.scan.ClientFactory;

import com.google.common.annotations.VisibleForTesting;

import java.net.Proxy;

public class CloudServicesActivationClientFactory extends ClientFactory<CloudServicesActivationClient> {

    public CloudServicesActivationClientFactory(Proxy proxy, AppServerVersionInterceptor versionInterceptor,
                                                boolean useTls) {
        super(proxy, useTls, versionInterceptor);
    }

    @Override
    public CloudServicesActivationClient create(String baseUrl, boolean trustAllCerts) {
        logger.debug("Creating cloud services activation client...");
        return retrofit(baseUrl, trustAllCerts).create(CloudServicesActivationClient.class);
    }

    @VisibleForTesting
    public CloudServicesActivationClient create(String baseUrl) {
        return retrofit(baseUrl, false).create(CloudServicesActivationClient.class);
    }
}
