/*
 * Resolves named Spring beans from the web application context attached to a servlet context,
 * giving typed access to service, configuration and authentication beans. Each getter passes a
 * fixed bean name and an expected type to one private lookup. That lookup fetches the context
 * again on every call, so nothing is cached here and the context must already be running before
 * any getter is used.
 */
package biz.brarorex.pcng.util;

import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.auth.UnifiedAuthService;
import biz.brarorex.pcng.service.network.NetworkSettings;
import biz.brarorex.pcng.service.statistics.ReleaseStationStatsCollector;
import biz.brarorex.pcng.service.userSync.gsuite.GoogleLoginAuth;
import biz.brarorex.pcng.service.userSync.gsuite.GoogleLoginConfig;

import com.papercut.server.lang.service.TransactionHelper;

import jakarta.servlet.ServletContext;

import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class BeanProvider {
  private final ServletContext servletContext;

  public BeanProvider(final ServletContext servletContext) {
    this.servletContext = servletContext;
  }

  /**
   * Spring's getWebApplicationContext returns null when no context is attached to the servlet
   * context, which surfaces here as a NullPointerException. getBean throws when no bean has that
   * name or the bean is not assignable to the required type, so a failed lookup never passes
   * quietly.
   */
  private <T> T getBean(final String name, final Class<T> requiredType) {
    return WebApplicationContextUtils.getWebApplicationContext(servletContext)
        .getBean(name, requiredType);
  }

  public AccountManager getAccountManager() {
    return getBean("accountManager", AccountManager.class);
  }

  public AuthenticationManager getAuthenticationManager() {
    return getBean("authenticationManager", AuthenticationManager.class);
  }

  public ClientManager getClientManager() {
    return getBean("clientManager", ClientManager.class);
  }

  public ConfigManager getConfigManager() {
    return getBean("configManager", ConfigManager.class);
  }

  public CreditUtilities getCreditUtilities() {
    return getBean("creditUtilities", CreditUtilities.class);
  }

  public GoogleLoginAuth getGoogleLoginAuth() {
    return getBean("googleLoginAuth", GoogleLoginAuth.class);
  }

  public GoogleLoginConfig getGoogleLoginConfig() {
    return getBean("googleLoginConfig", GoogleLoginConfig.class);
  }

  public PrinterManager getPrinterManager() {
    return getBean("printerManager", PrinterManager.class);
  }

  public ReleaseStationManager getReleaseStationManager() {
    return getBean("releaseStationManager", ReleaseStationManager.class);
  }

  public ReleaseStationStatsCollector getReleaseStationStatsCollector() {
    return getBean("releaseStationStatsCollector", ReleaseStationStatsCollector.class);
  }

  public TransactionHelper getTransactionHelper() {
    return getBean("transactionHelper", TransactionHelper.class);
  }

  public UserManager getUserManager() {
    return getBean("userManager", UserManager.class);
  }

  public NetworkSettings getNetworkSettings() {
    return getBean("networkSettings", NetworkSettings.class);
  }

  public UnifiedAuthService getUnifiedAuthService() {
    return getBean("unifiedAuthService", UnifiedAuthService.class);
  }

  /**
   * Unlike the other getters, the bean name differs from the method name, and what comes back is
   * the registered JwtConsumerBuilder itself, not a built consumer.
   */
  public JwtConsumerBuilder getJwtConsumer() {
    return getBean("unifiedAuthJwtConsumer", JwtConsumerBuilder.class);
  }
}
