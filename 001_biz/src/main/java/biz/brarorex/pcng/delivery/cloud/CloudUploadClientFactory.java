/*
 * Builds Retrofit-backed CloudResumableUploadClient instances through the ClientFactory base
 * class, which keeps the proxy and interceptors given to the constructor. Each create call reads
 * the allowed HTTP protocols from configuration again, so a configuration change applies to every
 * client created afterwards.
 */
package biz.brarorex.pcng.delivery.cloud;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.scan.ClientFactory;
import biz.brarorex.pcng.service.scan.CloudResumableUploadClient;

import java.net.Proxy;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Protocol;

/**
 * A {@link biz.brarorex.pcng.service.scan.ClientFactory} customised for {@link CloudResumableUploadClient}.
 */
public class CloudUploadClientFactory extends ClientFactory<CloudResumableUploadClient> {
    private final ConfigManager configManager;

    public CloudUploadClientFactory(final Proxy proxy,
                                    final ConfigManager configManager,
                                    final Interceptor... interceptors) {
        super(proxy, true, interceptors);
        this.configManager = configManager;
    }

    @Override
    public CloudResumableUploadClient create(String baseUrl, boolean trustAllCerts) {
        // The logger comes from the ClientFactory base class.
        logger.debug("Creating resumable upload client...");
        return retrofit(baseUrl, trustAllCerts, uploadClientProtocols(configManager))
                .create(CloudResumableUploadClient.class);
    }

    @Override
    public CloudResumableUploadClient create(String baseUrl, boolean trustAllCerts, boolean disableProxy) {
        logger.debug("Creating resumable upload client...");
        // Same as the method above, but passes disableProxy on to the base class.
        return retrofit(baseUrl, trustAllCerts, disableProxy, uploadClientProtocols(configManager))
                .create(CloudResumableUploadClient.class);
    }

    /**
     * Names are converted with Protocol.valueOf, so they must match OkHttp enum constant names
     * such as HTTP_1_1 exactly.
     */
    private Protocol[] uploadClientProtocols(ConfigManager configManager) {
        final List<String> protocols = configManager.getStringList("system.scan.cloud.client-protocols");
        try {
            return protocols.stream().map(Protocol::valueOf).toArray(Protocol[]::new);
        } catch (IllegalArgumentException e) {
            // A single unknown name rejects the whole list; the warning logs the full configured
            // list along with the exception text.
            logger.warn("Invalid protocol value in configuration: {} - {}", protocols, e.toString());
            return new Protocol[0];
        }
    }
}
