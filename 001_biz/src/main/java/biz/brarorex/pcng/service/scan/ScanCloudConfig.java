/*
 * Spring configuration, created lazily, that wires the scan-to-cloud pieces. It defines an app
 * server version interceptor and a ScanCloudClientFactory that uses the system proxy with TLS on.
 * A RegionalScanCloudClient is built from that factory and ConfigManager. It also defines an
 * upload client factory with a retrying interceptor, and the ScanCloudService that joins the
 * regional client with a resumable uploader. Each proxy is read from NetworkSettings once, when
 * its bean is created.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.delivery.CloudResumableUploader;
import biz.brarorex.pcng.delivery.cloud.CloudUploadClientFactory;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.network.NetworkSettings;

import java.io.IOException;
import java.net.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Define my dependencies
 */
@Configuration
@EnableTransactionManagement
@Lazy
public class ScanCloudConfig {

    private static final Logger logger = LoggerFactory.getLogger(ScanCloudConfig.class);
    /**
     * The base URL passed to the upload client factory when scanCloudService builds its uploader.
     */
    private static final String DUMMY_BASE_URL = "https://localhost/";

    @Bean
    public AppServerVersionInterceptor createAppServerVersionInterceptor() {
        return new AppServerVersionInterceptor();
    }

    @Bean
    public ScanCloudClientFactory scanCloudClientFactory(NetworkSettings networkSettings,
                                                         UnauthorizedInterceptor unauthorizedInterceptor,
                                                         CloudServicesApiKeyInterceptor apiKeyInterceptor,
                                                         AppServerVersionInterceptor appServerVersionInterceptor) {

        Proxy proxy = networkSettings.getProxy();
        // The final true is the useTls flag, so every client this factory builds uses TLS.
        return new ScanCloudClientFactory(proxy, unauthorizedInterceptor, apiKeyInterceptor, appServerVersionInterceptor, true);
    }

    /*
    Create a wrapper used to recreate the inner client when CloudService's URL is
    updated.
     */
    @Bean
    public RegionalScanCloudClient regionalScanCloudClient(
            ScanCloudClientFactory clientFactory,
            ConfigManager configManager) {
        return new RegionalScanCloudClient(clientFactory, configManager);
    }

    @Bean
    public CloudUploadClientFactory createCloudUploadClientFactory(ConfigManager configManager,
                                                                   NetworkSettings networkSettings) {
        Proxy proxy = networkSettings.getProxy();
        // The retry count comes from system.scan.cloud.client-upload-retries with 0 passed as the
        // fallback value, and the interceptor is given IOException as the failure type to retry.
        return new CloudUploadClientFactory(proxy,
                configManager,
                new ConnectionRetryingInterceptor(configManager.getInteger("system.scan.cloud.client-upload-retries", 0), IOException.class));
    }

    @Bean
    public ScanCloudService scanCloudService(ConfigManager configManager,
                                             RegionalScanCloudClient client,
                                             CloudUploadClientFactory uploaderFactory,
                                             ApplicationLogManager applicationLogManager) {

        // The uploader's HTTP client is built once here, with the fixed base URL and trustAllCerts
        // set to false.
        CloudResumableUploader uploader = new CloudResumableUploader(uploaderFactory.create(DUMMY_BASE_URL, false), configManager);
        return new ScanCloudService(client, uploader, applicationLogManager);
    }
}
