/*
 * Spring configuration that exposes each service interface as a primary bean built by a
 * ServerStateAwareFactory from a local, a remote-forwarding and an offline implementation. On a
 * primary server the factory returns the local implementation unchanged. Elsewhere it returns a
 * dynamic proxy that picks the remote or offline object on each call from the current server
 * state. Two factories exist: the default one rethrows failures, while the qualified retrying one
 * falls back to the offline object on I/O errors, and only the job-event and scan-job services use
 * it.
 */
package biz.brarorex.pcng.server.config.proxy;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.DeviceCoordinator;
import biz.brarorex.pcng.service.JobEventManager;
import biz.brarorex.pcng.service.LicenseHelper;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.ScanJobManager;
import biz.brarorex.pcng.service.ScanTableOptionManager;
import biz.brarorex.pcng.service.ServerStateManager;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.impl.ApplicationLogManagerImpl;
import biz.brarorex.pcng.service.impl.CreditSourceManagerImpl;
import biz.brarorex.pcng.service.impl.DeviceCoordinatorImpl;
import biz.brarorex.pcng.service.impl.JobEventManagerImpl;
import biz.brarorex.pcng.service.impl.LicenseHelperImpl;
import biz.brarorex.pcng.service.impl.NotificationManagerImpl;
import biz.brarorex.pcng.service.impl.ReleaseStationManagerImpl;
import biz.brarorex.pcng.service.impl.ScanJobManagerImpl;
import biz.brarorex.pcng.service.impl.ScanTableOptionManagerImpl;
import biz.brarorex.pcng.service.impl.UserCoordinatorImpl;
import biz.brarorex.pcng.service.offline.ApplicationLogManagerOffline;
import biz.brarorex.pcng.service.offline.CreditSourceManagerOffline;
import biz.brarorex.pcng.service.offline.DeviceCoordinatorOffline;
import biz.brarorex.pcng.service.offline.JobEventManagerOffline;
import biz.brarorex.pcng.service.offline.LicenseHelperOffline;
import biz.brarorex.pcng.service.offline.NotificationManagerOffline;
import biz.brarorex.pcng.service.offline.ScanJobManagerOffline;
import biz.brarorex.pcng.service.offline.ScanTableOptionManagerOffline;
import biz.brarorex.pcng.service.offline.UserCoordinatorOffline;
import biz.brarorex.pcng.service.proxy.ApplicationLogManagerProxy;
import biz.brarorex.pcng.service.proxy.CreditSourceManagerProxy;
import biz.brarorex.pcng.service.proxy.DeviceCoordinatorProxy;
import biz.brarorex.pcng.service.proxy.JobEventManagerProxy;
import biz.brarorex.pcng.service.proxy.LicenseHelperProxy;
import biz.brarorex.pcng.service.proxy.NotificationManagerProxy;
import biz.brarorex.pcng.service.proxy.ReleaseStationManagerProxy;
import biz.brarorex.pcng.service.proxy.ScanJobManagerProxy;
import biz.brarorex.pcng.service.proxy.ScanTableOptionManagerProxy;
import biz.brarorex.pcng.service.proxy.UserCoordinatorProxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;

@Configuration
@Lazy
public class ProxyServiceConfig {

  /**
   * Marked primary so every unqualified ServerStateAwareFactory parameter below receives this
   * instance with the default callback, which rethrows whatever the remote call threw.
   */
  @Bean
  @Primary
  public ServerStateAwareFactory serverStateAwareFactory(
      final ServerStateManager serverStateManager, final ServerConfig serverConfig) {
    return new ServerStateAwareFactory(serverStateManager, serverConfig);
  }

  @Bean
  @RetryingServerStateAwareFactory
  public ServerStateAwareFactory retryingServerStateAwareFactory(
      final ServerStateManager serverStateManager, final ServerConfig serverConfig) {
    // Anonymous subclass in the same package, so it can override the package-private usingCallback
    // hook; createInstance then receives a callback that retries on the offline object.
    return new ServerStateAwareFactory(serverStateManager, serverConfig) {
      @Override
      <T> ServerStateInvocationHandler.InvocationHandlerCallback usingCallback(final T proxy,
          final T offline) {
        return invokeOfflineOnFailure(offline);
      }
    };
  }

  @Bean
  @Primary
  public ApplicationLogManager applicationLogManager(final ApplicationLogManagerImpl impl,
      final ApplicationLogManagerOffline offline, final ApplicationLogManagerProxy proxy,
      final ServerStateAwareFactory factory) {
    return factory.createInstance(impl, proxy, offline, ApplicationLogManager.class);
  }

  @Bean
  @Primary
  public CreditSourceManager creditSourceManager(final CreditSourceManagerImpl impl,
      final CreditSourceManagerOffline offline, final CreditSourceManagerProxy proxy,
      final ServerStateAwareFactory factory) {
    return factory.createInstance(impl, proxy, offline, CreditSourceManager.class);
  }

  @Bean
  @Primary
  public DeviceCoordinator deviceCoordinator(final DeviceCoordinatorImpl impl,
      final DeviceCoordinatorOffline offline, final DeviceCoordinatorProxy proxy,
      final ServerStateAwareFactory factory) {
    return factory.createInstance(impl, proxy, offline, DeviceCoordinator.class);
  }

  /**
   * Uses the retrying factory: an IOException from the remote call that does not leave the site
   * state offline is retried on the offline implementation instead of reaching the caller.
   */
  @Bean
  @Primary
  public JobEventManager jobEventManager(final JobEventManagerImpl impl,
      final JobEventManagerOffline offline, final JobEventManagerProxy proxy,
      final @RetryingServerStateAwareFactory ServerStateAwareFactory factory) {
    return factory.createInstance(impl, proxy, offline, JobEventManager.class);
  }

  @Bean
  @Primary
  public LicenseHelper licenseHelper(final LicenseHelperImpl impl,
      final LicenseHelperOffline offline, final LicenseHelperProxy proxy,
      final ServerStateAwareFactory factory) {
    return factory.createInstance(impl, proxy, offline, LicenseHelper.class);
  }

  @Bean
  @Primary
  public NotificationManager notificationManager(final NotificationManagerImpl impl,
      final NotificationManagerOffline offline, final NotificationManagerProxy proxy,
      final ServerStateAwareFactory factory) {
    return factory.createInstance(impl, proxy, offline, NotificationManager.class);
  }

  /**
   * No offline implementation is injected here, so the local implementation doubles as the
   * fallback: when the site is not in proxy mode, calls go to impl itself.
   */
  @Bean
  @Primary
  public ReleaseStationManager releaseStationManager(final ReleaseStationManagerImpl impl,
      final ReleaseStationManagerProxy proxy, final ServerStateAwareFactory factory) {
    return factory.createInstance(impl, proxy, impl, ReleaseStationManager.class);
  }

  /**
   * Second of the two services on the retrying factory; its parameter order differs from the other
   * beans, but Spring resolves parameters by type, so the order has no effect.
   */
  @Bean
  @Primary
  public ScanJobManager scanJobManager(final ScanJobManagerImpl impl,
      final ScanJobManagerProxy proxy, final ScanJobManagerOffline offline,
      final @RetryingServerStateAwareFactory ServerStateAwareFactory factory) {
    return factory.createInstance(impl, proxy, offline, ScanJobManager.class);
  }

  @Bean
  @Primary
  public UserCoordinator userCoordinator(final UserCoordinatorImpl impl,
      final UserCoordinatorOffline offline, final UserCoordinatorProxy proxy,
      final ServerStateAwareFactory factory) {
    return factory.createInstance(impl, proxy, offline, UserCoordinator.class);
  }

  @Bean
  @Primary
  public ScanTableOptionManager scanTableOptionManager(final ScanTableOptionManagerImpl impl,
      final ScanTableOptionManagerProxy proxy, final ScanTableOptionManagerOffline offline,
      final ServerStateAwareFactory factory) {
    return factory.createInstance(impl, proxy, offline, ScanTableOptionManager.class);
  }

  /**
   * Qualifier meta-annotation: placing it on an injection point restricts candidates to the bean
   * named retryingServerStateAwareFactory, and runtime retention lets Spring read it.
   */
  @Qualifier("retryingServerStateAwareFactory")
  @Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE, ElementType.PARAMETER})
  @Retention(RetentionPolicy.RUNTIME)
  @interface RetryingServerStateAwareFactory {

  }
}
