/*
 * Builds Retrofit proxies of the ScanCloudClient interface on top of the shared ClientFactory
 * setup. That setup receives the proxy, the TLS flag and the unauthorized, API-key and
 * app-server-version interceptors.
 */
package biz.brarorex.pcng.service.scan;

import java.net.Proxy;

import retrofit2.Retrofit;

/*
A factory for creating ScanCloudClient instances.
 */
public class ScanCloudClientFactory extends ClientFactory<ScanCloudClient> {

    ScanCloudClientFactory(Proxy proxy,
                           UnauthorizedInterceptor unauthorizedInterceptor,
                           CloudServicesApiKeyInterceptor apiKeyInterceptor,
                           AppServerVersionInterceptor versionInterceptor,
                           boolean useTls) {
        super(proxy, useTls, unauthorizedInterceptor, apiKeyInterceptor, versionInterceptor);
    }

    @Override
    public ScanCloudClient create(String baseUrl, boolean trustAllCerts) {
        logger.debug("Creating Scan To Cloud client...");
        Retrofit retrofit = retrofit(baseUrl, trustAllCerts);
        return retrofit.create(ScanCloudClient.class);
    }

    /**
     * Package-private shortcut that always builds with trustAllCerts set to false.
     */
    ScanCloudClient create(String baseUrl) {
        Retrofit retrofit = retrofit(baseUrl, false);
        return retrofit.create(ScanCloudClient.class);
    }
}
