/*
 * Spring configuration, created lazily and with Spring Retry enabled, that wires the OCR
 * document-processing path. The DocProcClientFactory feeds a RegionalDocProcClient pointed at the
 * configured API URL. That one client is shared by the CloudDocProcServer and the
 * DocProcDownloader, while a CloudResumableUploader built from the upload client factory handles
 * uploads. The uploader trusts all certificates or bypasses the proxy only in ON_PREM server mode,
 * as decided by the two should* helpers.
 */
package biz.brarorex.pcng.service.scan.ocr;

import biz.brarorex.pcng.delivery.CloudResumableUploader;
import biz.brarorex.pcng.delivery.cloud.CloudUploadClientFactory;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.cloud.CloudServicesApiKeyInterceptor;
import biz.brarorex.pcng.service.network.NetworkSettings;
import biz.brarorex.pcng.service.scan.AppServerVersionInterceptor;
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

    private static final String DUMMY_BASE_URL = "https://localhost/";

    // The default value expected for this property
    public static final boolean DEFAULT_DISABLE_ON_PREM_PROXY = true;

    /**
     * Both conditions must hold: with trust-all-certs true but a mode other than ON_PREM, the
     * result is false.
     */
    private boolean shouldTrustAllCerts(ConfigManager configManager) {
        return configManager.getBoolean("system.scan.ocr.on-prem.trust-all-certs")
                && DocProcServerMode.readFromConfig(configManager) == DocProcServerMode.ON_PREM;
    }

    /**
     * Flag to indicate if a proxy should be disabled or not. By default the proxy is
     * disabled for the on-premise mode.
     *
     * @param configManager Read config
     * @return true if disable proxy should be applied else false
     */
    private boolean shouldDisableProxy(ConfigManager configManager) {
        // Because the default is true, an unset key disables the proxy in ON_PREM mode; any other
        // mode keeps the proxy whatever the key says.
        return configManager.getBooleanWithDefault("system.scan.ocr.on-prem.disable-proxy", DEFAULT_DISABLE_ON_PREM_PROXY)
                && DocProcServerMode.readFromConfig(configManager) == DocProcServerMode.ON_PREM;
    }

    @Bean
    public CloudDocProcServer createCloudDocProcServer(final ConfigManager configManager,
                                                       final CloudResumableUploader resumableUploader,
                                                       final FileDownloader fileDownloader,
                                                       final DocProcClientFactory clientFactory,
                                                       final ObjectMapper objectMapper) {

        // Direct calls to @Bean methods inside a @Configuration class are routed through the
        // Spring container, so these return the same client and downloader beans that other
        // components receive.
        RegionalDocProcClient client = createDocProcClient(configManager, clientFactory);
        DocProcDownloader docProcDownloader = createDocProcDownloader(configManager, fileDownloader, client);
        return new CloudDocProcServer(client, resumableUploader, docProcDownloader, objectMapper);
    }

    @Bean
    public RegionalDocProcClient createDocProcClient(final ConfigManager configManager,
                                                     final DocProcClientFactory clientFactory) {
        final String url = configManager.getString("system.scan.ocr.api-url");
        return new RegionalDocProcClient(clientFactory, url);
    }

    @Bean
    public CloudUploadClientFactory createCloudUploadClientFactory(final ConfigManager configManager,
                                                                   final NetworkSettings networkSettings) {
        // Unlike the scan-to-cloud variant, no retrying interceptor is added here.
        return new CloudUploadClientFactory(
                networkSettings.getProxy(),
                configManager
        );
    }

    @Bean
    public CloudResumableUploader createCloudResumableUploader(final ConfigManager configManager,
                                                               final CloudUploadClientFactory cloudUploadClientFactory) {
        // The two flags are read only once, when this bean is created. ON_PREM mode with
        // trust-all-certs true and disable-proxy unset gives create(DUMMY_BASE_URL, true, true);
        // any other mode gives false for both flags.
        return new CloudResumableUploader(
                cloudUploadClientFactory.create(
                        DUMMY_BASE_URL,
                        shouldTrustAllCerts(configManager),
                        shouldDisableProxy(configManager)
                ),
                configManager
        );
    }

    @Bean
    public DocProcDownloader createDocProcDownloader(final ConfigManager configManager,
                                                     final FileDownloader fileDownloader,
                                                     final RegionalDocProcClient client) {
        // The setting is in minutes and is converted to seconds below, so the default of 60
        // becomes 3600.
        final int downloadTimeoutInMins = configManager.getIntegerWithDefault("system.scan.ocr.processing-timeout-mins", 60);
        return new DocProcDownloader(
                client,
                fileDownloader,
                Clock.systemDefaultZone(),
                new ThreadSleeper(),
                downloadTimeoutInMins * 60);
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
        Proxy proxy = networkSettings.getProxy();
        // The value -1 is passed on unchanged when the key is unset, and TLS is forced on
        // regardless of configuration.
        int docProcClientTimeoutSeconds = configManager.getIntegerWithDefault("system.scan.ocr.client-read-timeout-secs", -1);

        return new DocProcClientFactory(
                proxy,
                cloudServicesApiKeyInterceptor,
                unauthorizedInterceptor,
                appServerVersionInterceptor,
                true, // Force TLS for all cloud communications
                docProcClientTimeoutSeconds

        );
    }
}
