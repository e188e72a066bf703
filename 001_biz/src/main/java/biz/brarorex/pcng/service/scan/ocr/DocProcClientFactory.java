/*
 * Builds Retrofit-backed DocProcClient instances. Proxy, TLS, interceptor and read-timeout
 * settings are held in ClientFactory and fixed at construction. Each `create` variant differs only
 * in which certificate and proxy options it passes to the inherited `retrofit` builder.
 */
package biz.brarorex.pcng.service.scan.ocr;

import biz.brarorex.pcng.service.scan.AppServerVersionInterceptor;
import biz.brarorex.pcng.service.scan.ClientFactory;
import biz.brarorex.pcng.service.scan.CloudServicesApiKeyInterceptor;
import biz.brarorex.pcng.service.scan.UnauthorizedInterceptor;

import java.net.Proxy;

import retrofit2.Retrofit;

public class DocProcClientFactory extends ClientFactory<DocProcClient> {
    /**
     * The read timeout comes from configuration. DocProcConfig passes -1 when
     * "system.scan.ocr.client-read-timeout-secs" is not set.
     */
    DocProcClientFactory(
            Proxy proxy,
            CloudServicesApiKeyInterceptor apiKeyInterceptor,
            UnauthorizedInterceptor unauthorizedInterceptor,
            AppServerVersionInterceptor versionInterceptor,
            boolean useTls,
            final int readTimeoutSeconds) {
        super(proxy, useTls, apiKeyInterceptor, unauthorizedInterceptor, versionInterceptor);
        // The timeout must be set here, before any `create` call, because each call builds its
        // client from the factory's current settings.
        setReadTimeoutSeconds(readTimeoutSeconds);
    }

    @Override
    public DocProcClient create(String baseUrl, boolean trustAllCerts) {
        logger.debug("Creating DocProc client...");
        Retrofit retrofit = retrofit(baseUrl, trustAllCerts);
        return retrofit.create(DocProcClient.class);
    }

    @Override
    public DocProcClient create(String baseUrl, boolean trustAllCerts, boolean disableProxy) {
        logger.debug("Creating DocProc client...");
        return retrofit(baseUrl, trustAllCerts, disableProxy).create(DocProcClient.class);
    }

    /**
     * Package-private shortcut that never trusts all certificates.
     */
    DocProcClient create(String baseUrl) {
        Retrofit retrofit = retrofit(baseUrl, false);
        return retrofit.create(DocProcClient.class);
    }

}
