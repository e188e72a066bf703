/*
 * Wires the Grows client chain for Spring. The network proxy and the version interceptor feed
 * GrowsClientFactory, whose default client becomes the GrowsClient bean. That bean is wrapped in
 * GrowsConnection. A separately named retry interceptor takes its timeout from configuration.
 * @Lazy defers creating these beans until first requested.
 */
package biz.brarorex.pcng.service.grows;

import biz.brarorex.pcng.delivery.TransferRetryInterceptor;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.network.NetworkSettings;
import biz.brarorex.pcng.service.scan.AppServerVersionInterceptor;

import java.net.Proxy;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.retry.interceptor.RetryOperationsInterceptor;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Contains the beans for connecting to the Grows service.
 */
@Configuration
@EnableTransactionManagement
@Lazy
public class GrowsConfig {

  /**
   * Exposed so other components can refer to the retry interceptor bean by name.
   */
  public static final String RETRY_INTERCEPTOR_BEAN = "growsRetryInterceptor";

  /**
   * An instance field, not a static one, used only when the configured connect timeout is zero.
   */
  public final long DEFAULT_TIMEOUT_MILLIS = 5000;

  @Bean
  public AppServerVersionInterceptor createAppServerVersionInterceptor() { return new AppServerVersionInterceptor(); }

  @Bean
  public GrowsClientFactory growsClientFactory(NetworkSettings networkSettings, ConfigManager configManager, AppServerVersionInterceptor appServerVersionInterceptor) {
    final Proxy proxy = networkSettings.getProxy();
    // The final true is the useTLs flag that the factory passes on to ClientFactory.
    return new GrowsClientFactory(proxy, configManager, appServerVersionInterceptor, true);
  }

  @Bean(RETRY_INTERCEPTOR_BEAN)
  public RetryOperationsInterceptor growsRetryInterceptor(ConfigManager configManager) throws IllegalArgumentException {
    long growsConnectTimeout = configManager.getLong("system.grows.connect-timeout-millis");
    // Only exactly zero is replaced by 5000 ms; a negative setting passes through unchanged.
    if (growsConnectTimeout == 0) {
      growsConnectTimeout = DEFAULT_TIMEOUT_MILLIS;
    }
    return new TransferRetryInterceptor(growsConnectTimeout);
  }

  @Bean
  public GrowsClient growsClient(GrowsClientFactory clientFactory) {
    // Uses the base URL the factory resolved when its own bean was created.
    return clientFactory.create();
  }

  @Bean
  public GrowsConnection growsConnection(GrowsClient client) {
    return new GrowsConnection(client);
  }
}
