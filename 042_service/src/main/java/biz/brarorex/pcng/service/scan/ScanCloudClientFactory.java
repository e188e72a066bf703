/*
 * Builds Retrofit clients for the scan cloud API on top of ClientFactory, handing the proxy, TLS
 * flag and the unauthorized, API key and version interceptors to the superclass. The main create
 * method sets up its own Jackson mapper so that the revoke-tokens response, which may arrive as an
 * array or an object, is read by its custom deserializer.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.service.cloud.ClientFactory;
import biz.brarorex.pcng.service.cloud.CloudServicesApiKeyInterceptor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.net.Proxy;

import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Retrofit2 client factory for communicating with the cloud scan service.
 */
public class ScanCloudClientFactory extends ClientFactory<ScanCloudClient> {
    ScanCloudClientFactory(Proxy proxy,
                           UnauthorizedInterceptor unauthorizedInterceptor,
                           CloudServicesApiKeyInterceptor apiKeyInterceptor,
                           AppServerVersionInterceptor versionInterceptor,
                           boolean useTls) {
        // The superclass takes useTls second, so the arguments are reordered here relative to this
        // constructor's own parameters.
        super(proxy, useTls, unauthorizedInterceptor, apiKeyInterceptor, versionInterceptor);
    }

    @Override
    public ScanCloudClient create(String baseUrl, boolean trustAllCerts, boolean disableProxy) {
        logger.debug("Creating Scan To Cloud client...");
        // A new mapper is made on each call and holds only the revoke-response deserializer
        // module.
        ObjectMapper mapper = new ObjectMapper();
        final SimpleModule module = new SimpleModule();
        module.addDeserializer(
                RevokeUserCloudScanningTokensResponse.class,
                new RevokeUserCloudScanningTokensResponse.RevokeUserCloudScanningTokenResponseDeserializer());
        mapper.registerModule(module);

        JacksonConverterFactory jacksonConverterFactory = JacksonConverterFactory.create(mapper);

        return retrofit(baseUrl, trustAllCerts, disableProxy, jacksonConverterFactory).create(ScanCloudClient.class);
    }

    ScanCloudClient create(String baseUrl) {
        // This variant uses the three-argument retrofit call, without the custom Jackson mapper,
        // with trustAllCerts and disableProxy both false.
        return retrofit(baseUrl, false, false).create(ScanCloudClient.class);
    }
}
