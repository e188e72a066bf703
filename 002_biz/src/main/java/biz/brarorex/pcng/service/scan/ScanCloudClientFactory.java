/*
 * Builds Retrofit-backed ScanCloudClient proxies, passing the proxy, the TLS flag and the
 * unauthorized, API-key and version interceptors up to ClientFactory in that order.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.service.cloud.ClientFactory;
import biz.brarorex.pcng.service.cloud.CloudServicesApiKeyInterceptor;

import java.net.Proxy;

public class ScanCloudClientFactory extends ClientFactory<ScanCloudClient> {

    ScanCloudClientFactory(Proxy proxy,
            UnauthorizedInterceptor unauthorizedInterceptor,
            CloudServicesApiKeyInterceptor apiKeyInterceptor,
            AppServerVersionInterceptor versionInterceptor,
            boolean useTls) {
        super(proxy, useTls, unauthorizedInterceptor, apiKeyInterceptor, versionInterceptor);
    }

    @Override
    public ScanCloudClient create(String baseUrl, boolean trustAllCerts, boolean disableProxy) {
        logger.debug("Creating Scan To Cloud client...");
        return retrofit(baseUrl, trustAllCerts, disableProxy).create(ScanCloudClient.class);
    }

    /**
     * Package-private shortcut that builds the same client with trustAllCerts and disableProxy
     * both false.
     */
    ScanCloudClient create(String baseUrl) {
        return retrofit(baseUrl, false, false).create(ScanCloudClient.class);
    }
}
