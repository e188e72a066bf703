/*
 * Builds Retrofit-backed DocProcClient proxies, forwarding the proxy, the TLS flag and the
 * API-key, unauthorized and version interceptors to ClientFactory in that order, then applying the
 * given read timeout.
 */
package biz.brarorex.pcng.service.scan.ocr;

import biz.brarorex.pcng.service.cloud.ClientFactory;
import biz.brarorex.pcng.service.cloud.CloudServicesApiKeyInterceptor;
import biz.brarorex.pcng.service.scan.AppServerVersionInterceptor;
import biz.brarorex.pcng.service.scan.UnauthorizedInterceptor;

import java.net.Proxy;

public class DocProcClientFactory extends ClientFactory<DocProcClient> {

    DocProcClientFactory(Proxy proxy,
                         CloudServicesApiKeyInterceptor apiKeyInterceptor,
                         UnauthorizedInterceptor unauthorizedInterceptor,
                         AppServerVersionInterceptor versionInterceptor,
                         boolean useTls,
                         int readTimeoutSeconds) {
        super(proxy, useTls, apiKeyInterceptor, unauthorizedInterceptor, versionInterceptor);
        // DocProcConfig passes -1 here when system.scan.ocr.client-read-timeout-secs is unset; how
        // that value is applied is decided in ClientFactory.
        setReadTimeoutSeconds(readTimeoutSeconds);

    }

    @Override
    public DocProcClient create(String baseUrl, boolean trustAllCerts, boolean disableProxy) {
        logger.debug("Creating DocProc client...");
        return retrofit(baseUrl, trustAllCerts, disableProxy).create(DocProcClient.class);
    }

    /**
     * Same client with trustAllCerts and disableProxy both false.
     */
    DocProcClient create(String baseUrl) {
        return retrofit(baseUrl, false, false).create(DocProcClient.class);
    }
}
