/*
 * Spring configuration that wires the Scan To Cloud services, created only on first demand because
 * of @Lazy. The proxy from the network settings feeds both the ScanCloudClientFactory, built with
 * TLS forced on, and the CloudUploadClientFactory, whose client is given a
 * ConnectionRetryingInterceptor. The regional client wraps the client factory. ScanCloudService
 * combines that regional client with a resumable uploader built from the upload factory.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.delivery.CloudResumableUploader;
import biz.brarorex.pcng.delivery.cloud.CloudUploadClientFactory;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.cloud.CloudServicesApiKeyInterceptor;
import biz.brarorex.pcng.service.network.NetworkSettings;

import java.io.IOException;
import java.net.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
@Lazy
public class ScanCloudConfig {

    private static final Logger logger = LoggerFactory.getLogger(ScanCloudConfig.class);

    /**
     * Base URL handed to the upload client factory when the resumable uploader is built in
     * scanCloudService.
     */
    private static final String DUMMY_BASE_URL = "https://localhost/";

    @Bean
    public AppServerVersionInterceptor createAppServerVersionInterceptor() {
        return new AppServerVersionInterceptor();
    }

    @Bean
    public ScanCloudClientFactory scanCloudClientFactory(
            NetworkSettings networkSettings,
            UnauthorizedInterceptor unauthorizedInterceptor,
            CloudServicesApiKeyInterceptor apiKeyInterceptor,
            AppServerVersionInterceptor appServerVersionInterceptor) {
        Proxy proxy = networkSettings.getProxy();

        return new ScanCloudClientFactory(
                proxy,
                unauthorizedInterceptor,
                apiKeyInterceptor,
                appServerVersionInterceptor,
                true // Force TLS for all cloud communications
        );
    }

    @Bean
    public RegionalScanCloudClient regionalScanCloudClient(ScanCloudClientFactory clientFactory,
            ConfigManager configManager) {
        return new RegionalScanCloudClient(clientFactory, configManager);
    }

    // Factory for creating cloudUploader client at time of a scan.
    @Bean
    public CloudUploadClientFactory createCloudUploadClientFactory(ConfigManager configManager, NetworkSettings networkSettings) {
        // The retry count comes from system.scan.cloud.client-upload-retries and is 0 when that
        // key is not set. IOException.class is the exception type handed to the interceptor.
        return new CloudUploadClientFactory(
                networkSettings.getProxy(),
                configManager,
                new ConnectionRetryingInterceptor(
                        configManager.getInteger("system.scan.cloud.client-upload-retries", 0),
                        IOException.class)
        );
    }

    @Bean
    public ScanCloudService scanCloudService(
            ConfigManager configManager,
            RegionalScanCloudClient client,
            CloudUploadClientFactory uploaderFactory,
            ApplicationLogManager applicationLogManager) {
        // The upload client is created once, here, with trustAllCerts and disableProxy both false
        // whatever the configuration holds.
        CloudResumableUploader uploader = new CloudResumableUploader(uploaderFactory.create(DUMMY_BASE_URL, false, false), configManager);
        return new ScanCloudService(client, uploader, applicationLogManager);
    }
}
