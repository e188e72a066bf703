/*
 * Declares lazily created Spring beans for cloud service activation, API key handling and request
 * interceptors. The proxy from NetworkSettings goes into the activation client factory, which
 * feeds the regional activation client, which feeds CloudServicesActivation. That activation
 * service and the API key bean are shared by both the API key interceptor and the unauthorized
 * interceptor. The transfer retry interceptor takes its timeout from the long bean
 * minimumTransferRetryTimeoutMillis, which reads configuration and applies a lower bound. @Lazy
 * defers creating each bean until it is first needed, and @EnableRetry turns on Spring Retry for
 * the application context.
 */
package biz.brarorex.pcng.delivery.cloud;

import biz.brarorex.pcng.delivery.TransferRetryInterceptor;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.network.NetworkSettings;
import biz.brarorex.pcng.service.scan.AppServerVersionInterceptor;
import biz.brarorex.pcng.service.scan.CloudServicesAPIKey;
import biz.brarorex.pcng.service.scan.CloudServicesApiKeyInterceptor;
import biz.brarorex.pcng.service.scan.UnauthorizedInterceptor;
import biz.brarorex.pcng.service.scan.registration.CloudServicesActivation;
import biz.brarorex.pcng.service.scan.registration.CloudServicesActivationClientFactory;
import biz.brarorex.pcng.service.scan.registration.RegionalCloudServicesActivationClient;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.retry.interceptor.RetryOperationsInterceptor;

/**
 * Configuration class for cloud services beans.
 */
@Configuration
@EnableRetry
@Lazy
public class CloudServicesConfig {
    /**
     * Public so other classes can look up the retry interceptor bean by this exact name instead of
     * by type.
     */
    public static final String TRANSFER_RETRY_INTERCEPTOR_BEAN_NAME = "transferRetryInterceptor";
    // Lower bound for the configured transfer retry timeout.
    private static final int MINIMUM_TRANSFER_TIMEOUT_MINS = 5;
    // If a config variable is not provided, this value will be used.
    private static final int DEFAULT_TRANSFER_TIMEOUT_MINS = 30;

    @Bean
    public CloudServicesActivationClientFactory cloudServiceActivationClientFactory(final NetworkSettings networkSettings,
                                                                                    final AppServerVersionInterceptor appServerVersionInterceptor) {
        // The proxy is read only once, when this bean is first created, so clients from this
        // factory keep that proxy.
        final Proxy proxy = networkSettings.getProxy();
        return new CloudServicesActivationClientFactory(proxy, appServerVersionInterceptor, true);
    }

    @Bean
    public RegionalCloudServicesActivationClient regionalCloudServicesActivationClient(final CloudServicesActivationClientFactory clientFactory,
                                                                                       final ConfigManager configManager) {
        // Receives the factory above, so regional activation calls go through the configured proxy
        // and the app server version interceptor.
        return new RegionalCloudServicesActivationClient(clientFactory, configManager);
    }

    @Bean
    public CloudServicesActivation cloudServicesActivation(final RegionalCloudServicesActivationClient client,
                                                           final CloudServicesAPIKey cloudServicesAPIKey,
                                                           final ObjectMapper objectMapper,
                                                           final LicenseManager licenseManager,
                                                           final ConfigManager configManager) {
        // Depends on the API key bean, so the API key bean is always built before activation.
        return new CloudServicesActivation(client, cloudServicesAPIKey, objectMapper, licenseManager, configManager);
    }

    @Bean
    public CloudServicesAPIKey cloudServiceAPIKey(final ServerConfig serverConfig, final ApplicationLogManager applicationLogManager) {
        return new CloudServicesAPIKey(serverConfig, applicationLogManager);
    }

    /**
     * An interceptor that ensures transfers retried at least as long as the 'minimum transfer retry timeout'.
     *
     * @param minimumTransferRetryTimeoutMillis The minimum timeout for retries during large transfers.
     * @return The configured interceptor
     * @throws IllegalArgumentException when unable to create the retry interceptor.
     */
    @Bean(TRANSFER_RETRY_INTERCEPTOR_BEAN_NAME)
    public RetryOperationsInterceptor transferRetryInterceptor(long minimumTransferRetryTimeoutMillis)
            throws IllegalArgumentException {
        // Spring fills the long parameter from the minimumTransferRetryTimeoutMillis bean by type,
        // so the value is already in milliseconds and at least five minutes.
        return new TransferRetryInterceptor(minimumTransferRetryTimeoutMillis);
    }

    @Bean
    public CloudServicesApiKeyInterceptor cloudServicesApiKeyInterceptor(CloudServicesActivation activationService,
                                                                         CloudServicesAPIKey apiKey) {
        // Gets the same singleton activation service and API key as the other beans, so they all
        // see one shared state.
        return new CloudServicesApiKeyInterceptor(activationService, apiKey);
    }

    @Bean
    public UnauthorizedInterceptor unauthorizedInterceptor(CloudServicesActivation activationService, ApplicationLogManager logManager) {
        // Built from the same activation service as the API key interceptor.
        return new UnauthorizedInterceptor(activationService, logManager);
    }

    @Bean
    public long minimumTransferRetryTimeoutMillis(final ConfigManager configManager) {
        // The value is in minutes, and DEFAULT_TRANSFER_TIMEOUT_MINS (30) is used when the key is
        // not set.
        final int configuredTimeoutMins = configManager.getInteger("system.scan.ocr.transfer-retry-timeout-mins", DEFAULT_TRANSFER_TIMEOUT_MINS);
        // Raises small or negative values to the lower bound: a configured 2 becomes 5, while 45
        // stays 45.
        final int resolvedTimeoutMins = Math.max(MINIMUM_TRANSFER_TIMEOUT_MINS, configuredTimeoutMins);

        // For example, the default of 30 minutes becomes 1,800,000 ms.
        return TimeUnit.MINUTES.toMillis(resolvedTimeoutMins);
    }
}
