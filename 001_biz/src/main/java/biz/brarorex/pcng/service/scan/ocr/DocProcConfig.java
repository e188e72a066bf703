/*
 * Spring wiring for document processing. It reads settings from ConfigManager and builds the
 * client factory, the regional client, the resumable uploader, the downloader and the cloud server
 * that combines them. @Lazy defers creating each bean until it is first needed, and @EnableRetry
 * turns on Spring Retry's annotation-driven retries.
 */
package biz.brarorex.pcng.service.scan.ocr;

import biz.brarorex.pcng.delivery.CloudResumableUploader;
import biz.brarorex.pcng.delivery.cloud.CloudUploadClientFactory;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.network.NetworkSettings;
import biz.brarorex.pcng.service.scan.AppServerVersionInterceptor;
import biz.brarorex.pcng.service.scan.CloudServicesApiKeyInterceptor;
import biz.brarorex.pcng.service.scan.UnauthorizedInterceptor;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.Proxy;
import java.time.Clock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.retry.annotation.EnableRetry;

@Configuration
@Lazy
@EnableRetry
public class DocProcConfig {
    /**
     * Retrofit needs a base URL to build the upload client. Each upload is instead given the
     * per-job uploadUrl from CreateDocProcJobResponse.
     */
    private static final String DUMMY_BASE_URL = "https://localhost/";

    /**
     * Certificate checks are relaxed only when the trust flag is true and the server mode is
     * ON_PREM. With the flag on but any other mode, this returns false.
     */
    private boolean shouldTrustAllCerts(ConfigManager configManager) {
        return configManager.getBoolean("system.scan.ocr.on-prem.trust-all-certs")
                && DocProcServerMode.readFromConfig(configManager) == DocProcServerMode.ON_PREM;
    }

    @Bean
    public CloudDocProcServer createCloudDocProcServer(
        ConfigManager configManager,
        CloudResumableUploader resumableUploader,
        FileDownloader fileDownloader,
        DocProcClientFactory clientFactory,
        ObjectMapper objectMapper
    ) {
        // Calling @Bean methods directly inside a @Configuration class returns Spring's shared
        // singletons. So the server and the DocProcDownloader bean use the same
        // RegionalDocProcClient.
        final RegionalDocProcClient client = createDocProcClient(configManager, clientFactory);
        final DocProcDownloader docProcDownloader = createDocProcDownloader(configManager, fileDownloader, client);
        return new CloudDocProcServer(client, resumableUploader, docProcDownloader, objectMapper);
    }

    @Bean
    public RegionalDocProcClient createDocProcClient(ConfigManager configManager, DocProcClientFactory clientFactory) {
        // The base API URL for the regional client comes from "system.scan.ocr.api-url".
        final String url = configManager.getString("system.scan.ocr.api-url");
        return new RegionalDocProcClient(clientFactory, url);
    }

    @Bean
    public CloudUploadClientFactory createCloudUploadClientFactory(
            ConfigManager configManager,
            NetworkSettings networkSettings
    ) {
        return new CloudUploadClientFactory(networkSettings.getProxy(), configManager);
    }

    @Bean
    public CloudResumableUploader createCloudResumableUploader(
            ConfigManager configManager,
            CloudUploadClientFactory cloudUploadClientFactory
    ) {
        // The trust decision is made once, when this bean is created. Changing the config later
        // does not affect an uploader that has already been built.
        return new CloudResumableUploader(cloudUploadClientFactory.create(DUMMY_BASE_URL, shouldTrustAllCerts(configManager)), configManager);
    }

    @Bean
    public DocProcDownloader createDocProcDownloader(
            ConfigManager configManager,
            FileDownloader fileDownloader,
            RegionalDocProcClient client
    ) {
        // Defaults to 60 minutes when the setting is absent. The downloader receives seconds, so
        // the default becomes 60 * 60 = 3600.
        final int downloadTimeoutInMins = configManager.getIntegerWithDefault("system.scan.ocr.processing-timeout-mins", 60);

        return new DocProcDownloader(
            client,
            fileDownloader,
            Clock.systemDefaultZone(),
            new ThreadSleeper(),
            downloadTimeoutInMins * 60
        );
    }

    @Bean
    public FileDownloader fileDownloader() {
        return new FileDownloader();
    }

    @Bean
    public DocProcClientFactory createDocProcClientFactory(
            ConfigManager configManager,
            NetworkSettings networkSettings,
            CloudServicesApiKeyInterceptor cloudServicesApiKeyInterceptor,
            UnauthorizedInterceptor unauthorizedInterceptor,
            AppServerVersionInterceptor appServerVersionInterceptor
    ) {
        final Proxy proxy = networkSettings.getProxy();
        // -1 is the fallback when no read timeout is configured. It is passed on unchanged to
        // DocProcClientFactory.
        final int docProcClientTimeoutSeconds = configManager.getIntegerWithDefault("system.scan.ocr.client-read-timeout-secs", -1);

        return new DocProcClientFactory(
                proxy,
                cloudServicesApiKeyInterceptor,
                unauthorizedInterceptor,
                appServerVersionInterceptor,
                true,
                docProcClientTimeoutSeconds
        );
    }


}
