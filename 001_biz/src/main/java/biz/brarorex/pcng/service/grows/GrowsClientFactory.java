/*
 * Builds Retrofit clients for the Grows API. The base URL is resolved from configuration once, at
 * construction. The no-argument create reuses that stored URL with trustAllCerts false. The
 * overriding create builds the superclass's Retrofit instance for a given URL and returns a
 * GrowsClient proxy from it.
 */
package biz.brarorex.pcng.service.grows;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.scan.AppServerVersionInterceptor;
import biz.brarorex.pcng.service.scan.ClientFactory;

import com.google.common.base.Strings;

import java.net.Proxy;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrowsClientFactory extends ClientFactory<GrowsClient> {

  private static final Logger logger = LoggerFactory.getLogger(GrowsClientFactory.class);
  private final static String DEFAULT_URL = "https://service.vendor.example";
  private final String baseURL;

  /**
   * Package-private, so it is built by GrowsConfig in the same package.
   */
  GrowsClientFactory(Proxy proxy, ConfigManager configManager, AppServerVersionInterceptor appServerVersionInterceptor, boolean useTLs) {
    super(proxy, useTLs, appServerVersionInterceptor);
    // Resolved once, so later configuration changes do not affect clients made by the no-argument
    // create.
    this.baseURL = getGrowsURL(configManager);
  }

  public GrowsClient create() {
    return create(baseURL, false);
  }

  @Override
  @NotNull
  public GrowsClient create(@NotNull String baseURL, boolean trustAllCerts) {
    logger.debug("Creating Grows client for {}", baseURL);
    return retrofit(baseURL, trustAllCerts).create(GrowsClient.class);
  }

  public static String getGrowsURL(ConfigManager configManager) {
    String url = configManager.getString("system.grows.service-url");
    // An unset, empty or literal DEFAULT value falls back to DEFAULT_URL; anything else, including
    // whitespace, is used as-is.
    if (Strings.isNullOrEmpty(url) || url.equals("DEFAULT")) {
      url = DEFAULT_URL;
    }
    return url;
  }
}
