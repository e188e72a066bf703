/*
 * Decides which JAX-RS resources, filters, providers and features the REST application registers,
 * based on whether the running server is primary or a site server. Three static class sets hold
 * the choices: one shared by every server type, one for primary servers only and one for site
 * servers only. The no-argument constructor reads the server type from ServerConfig and joins the
 * common set with one of the other two, and the JAX-RS runtime then reads the result through
 * getClasses. A nested provider gives the runtime and static callers a single shared Jackson
 * mapper that leaves null fields out of JSON.
 */
package biz.brarorex.pcng.webservices.rest;

import biz.brarorex.pcng.ext.device.sharp3.controller.JSONResource;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.web.CacheControlHeaderFeature;
import biz.brarorex.pcng.web.ForceChunkingFeature;
import biz.brarorex.pcng.webservices.rest.controllers.AnalyticsConfigurationController;
import biz.brarorex.pcng.webservices.rest.controllers.FleetDeployController;
import biz.brarorex.pcng.webservices.rest.controllers.PrinterGroupController;
import biz.brarorex.pcng.webservices.rest.controllers.SystemStatusController;
import biz.brarorex.pcng.webservices.rest.providers.AccountManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.AnalyticsConfigurationServiceProvider;
import biz.brarorex.pcng.webservices.rest.providers.ApplicationLogManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.AuthenticationManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.CloudNoticeFetcherProvider;
import biz.brarorex.pcng.webservices.rest.providers.ConfigManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.CreditSourceManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.CreditUtilitiesProvider;
import biz.brarorex.pcng.webservices.rest.providers.DeviceCoordinatorProvider;
import biz.brarorex.pcng.webservices.rest.providers.DiagnosticFileGeneratorProvider;
import biz.brarorex.pcng.webservices.rest.providers.EmailVerificationManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.EraserDevicesModelProvider;
import biz.brarorex.pcng.webservices.rest.providers.ExtDeviceManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.ExternalUrlManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.GroupManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.JobEventManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.JobEventProcessorProvider;
import biz.brarorex.pcng.webservices.rest.providers.LicenseHelperProvider;
import biz.brarorex.pcng.webservices.rest.providers.LicenseManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.MarkdownToHtmlRendererProvider;
import biz.brarorex.pcng.webservices.rest.providers.NotificationManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.PhysicalPrintQueueLinkerProvider;
import biz.brarorex.pcng.webservices.rest.providers.PrinterGroupServiceProvider;
import biz.brarorex.pcng.webservices.rest.providers.PrinterManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.ReleaseStationManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.ScanActionManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.ScanJobManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.ScanTableOptionManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.ServerManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.SessionManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.SpooledJobManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.TapestryVisitProvider;
import biz.brarorex.pcng.webservices.rest.providers.TapestryWebEngineProvider;
import biz.brarorex.pcng.webservices.rest.providers.TransactionHelperProvider;
import biz.brarorex.pcng.webservices.rest.providers.UniversalPrintManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.UserAccountConfigManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.UserCoordinatorProvider;
import biz.brarorex.pcng.webservices.rest.providers.UserManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.WebCashierManagerProvider;
import biz.brarorex.pcng.webservices.rest.resources.AdminUIResource;
import biz.brarorex.pcng.webservices.rest.resources.CentralReportsUiResource;
import biz.brarorex.pcng.webservices.rest.resources.DashboardResource;
import biz.brarorex.pcng.webservices.rest.resources.DefaultResourceExceptionMapper;
import biz.brarorex.pcng.webservices.rest.resources.DeviceScanFileResource;
import biz.brarorex.pcng.webservices.rest.resources.MobileReleaseResource;
import biz.brarorex.pcng.webservices.rest.resources.SecurityRequestFilter;
import biz.brarorex.pcng.webservices.rest.resources.SharedAccountResource;
import biz.brarorex.pcng.webservices.rest.resources.SiteServerKeepaliveFilter;
import biz.brarorex.pcng.webservices.rest.resources.SiteServerResource;
import biz.brarorex.pcng.webservices.rest.resources.SpooledJobResource;
import biz.brarorex.pcng.webservices.rest.resources.UserGroupResource;
import biz.brarorex.pcng.webservices.rest.resources.UserResource;
import biz.brarorex.pcng.webservices.rest.resources.WebClientResource;
import biz.brarorex.pcng.webservices.rest.resources.primary.ApplicationLogManagerResource;
import biz.brarorex.pcng.webservices.rest.resources.primary.CreditSourceManagerResource;
import biz.brarorex.pcng.webservices.rest.resources.primary.DeviceCoordinatorResource;
import biz.brarorex.pcng.webservices.rest.resources.primary.JobEventManagerResource;
import biz.brarorex.pcng.webservices.rest.resources.primary.LicenseHelperResource;
import biz.brarorex.pcng.webservices.rest.resources.primary.NotificationManagerResource;
import biz.brarorex.pcng.webservices.rest.resources.primary.PrimaryResource;
import biz.brarorex.pcng.webservices.rest.resources.primary.PrintQueuesResource;
import biz.brarorex.pcng.webservices.rest.resources.primary.ReleaseStationManagerResource;
import biz.brarorex.pcng.webservices.rest.resources.primary.ScanJobManagerResource;
import biz.brarorex.pcng.webservices.rest.resources.primary.ScanTableOptionManagerResource;
import biz.brarorex.pcng.webservices.rest.resources.primary.UserCoordinatorResource;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAX-RS Application whose class set is fixed when the instance is built; getClasses returns the
 * same set on every call.
 */
public class RestApplication extends Application {
  private static final Logger logger = LoggerFactory.getLogger(RestApplication.class);
  public static final String BASE_PATH = "/rpc/api/rest";

  /**
   * Classes registered on every server type. Set.of rejects duplicate or null elements, so listing
   * a class twice here fails with an exception during class initialization, before any instance
   * exists.
   */
  private static final Set<Class<?>> _commonClasses =
      Set.of(
          DefaultResourceExceptionMapper.class,
          JSONResource.class,
          MobileReleaseResource.class,
          SecurityRequestFilter.class,
          SiteServerKeepaliveFilter.class,
          SharedAccountResource.class,
          SpooledJobResource.class,
          WebClientResource.class,
          DeviceScanFileResource.class,
          SystemStatusController.class,

          // Providers
          AccountManagerProvider.class,
          ApplicationLogManagerProvider.class,
          AuthenticationManagerProvider.class,
          CreditSourceManagerProvider.class,
          CreditUtilitiesProvider.class,
          ConfigManagerProvider.class,
          ExtDeviceManagerProvider.class,
          ExternalUrlManagerProvider.class,
          ObjectMapperProvider.class,
          PrinterManagerProvider.class,
          ReleaseStationManagerProvider.class,
          ScanJobManagerProvider.class,
          ServerManagerProvider.class,
          SessionManagerProvider.class,
          SpooledJobManagerProvider.class,
          TapestryVisitProvider.class,
          TapestryWebEngineProvider.class,
          TransactionHelperProvider.class,
          EraserDevicesModelProvider.class,
          UserAccountConfigManagerProvider.class,
          UserManagerProvider.class,
          WebCashierManagerProvider.class,

          // Features
          CacheControlHeaderFeature.class,
          ForceChunkingFeature.class);

  /**
   * Classes registered only when the server type reports isPrimary(). The same Set.of rules apply:
   * no duplicates or nulls within this list. A class may also appear in the common set, since the
   * later union keeps one copy.
   */
  private static final Set<Class<?>> _primaryOnlyClasses =
      Set.of(
          AdminUIResource.class,
          CentralReportsUiResource.class,
          DashboardResource.class,
          UserResource.class,
          UserGroupResource.class,
          PrinterGroupController.class,
          FleetDeployController.class,
          AnalyticsConfigurationController.class,
          PrintQueuesResource.class,

          // Primary Resources
          PrimaryResource.class,
          ApplicationLogManagerResource.class,
          CreditSourceManagerResource.class,
          DeviceCoordinatorResource.class,
          JobEventManagerResource.class,
          LicenseHelperResource.class,
          NotificationManagerResource.class,
          ReleaseStationManagerResource.class,
          WebClientResource.class,

          UserCoordinatorResource.class,
          ScanJobManagerResource.class,
          ScanTableOptionManagerResource.class,

          // Primary Providers
          DeviceCoordinatorProvider.class,
          EmailVerificationManagerProvider.class,
          JobEventManagerProvider.class,
          JobEventProcessorProvider.class,
          LicenseHelperProvider.class,
          LicenseManagerProvider.class,
          CloudNoticeFetcherProvider.class,
          MarkdownToHtmlRendererProvider.class,
          NotificationManagerProvider.class,
          UserCoordinatorProvider.class,
          ScanActionManagerProvider.class,
          GroupManagerProvider.class,
          PhysicalPrintQueueLinkerProvider.class,
          PrinterGroupServiceProvider.class,
          AnalyticsConfigurationServiceProvider.class,
          ScanTableOptionManagerProvider.class,
          DiagnosticFileGeneratorProvider.class,
          UniversalPrintManagerProvider.class);

  /**
   * Classes registered only on servers that are not primary. The site server endpoints live here
   * so that primary servers never expose them.
   */
  private static final Set<Class<?>> _siteOnlyClasses = Set.of(SiteServerResource.class);

  /**
   * Set given to the JAX-RS runtime. It comes from either a Guava union view or a caller-supplied
   * set, stored by reference.
   */
  private final Set<Class<?>> classes;

  /**
   * Picks the class set from the configured server type. For a primary server the result is
   * _commonClasses plus _primaryOnlyClasses; for any other type it is _commonClasses plus
   * _siteOnlyClasses. ServerConfig must already be initialised when this runs, because both the
   * log call and the choice read its server type.
   */
  private static Set<Class<?>> getClassesForServerType() {
    logger.debug(
        "Initialize REST API resources for server type: {}",
        ServerConfig.getInstance().getServerType());

    // Sets.union returns an unmodifiable view rather than a new set. Both sides are immutable
    // Set.of sets, so the view never changes after this call. An element present in both sets is
    // reported once.
    return ServerConfig.getInstance().getServerType().isPrimary()
        ? Sets.union(_commonClasses, _primaryOnlyClasses)
        : Sets.union(_commonClasses, _siteOnlyClasses);
  }

  /**
   * Constructor used when the runtime creates the application without arguments. It delegates so
   * that server-type selection happens once, at construction.
   */
  public RestApplication() {
    this(getClassesForServerType());
  }

  /**
   * Lets a caller supply an exact class set and bypass the server-type lookup. The set is stored
   * without copying, so later changes to a mutable argument show up in getClasses.
   */
  public RestApplication(Set<Class<?>> classes) {
    this.classes = classes;
  }

  /**
   * Called by the JAX-RS runtime to find the resource and provider classes to register. It returns
   * the stored set unchanged.
   */
  public Set<Class<?>> getClasses() {
    return classes;
  }

  /**
   * ContextResolver that the JAX-RS runtime asks for the ObjectMapper to use when it reads or
   * writes JSON. It is registered through _commonClasses, so every server type serialises JSON the
   * same way.
   */
  @Provider
  public static class ObjectMapperProvider implements ContextResolver<ObjectMapper> {
    /**
     * Single mapper, built once when the class initialises and shared by every request and static
     * caller. Jackson mappers can be shared across threads once configuration is finished, and no
     * code here changes it after creation.
     */
    private static final ObjectMapper _objectMapper = newObjectMapper();

    /**
     * Gives code outside the JAX-RS pipeline the same mapper, so its JSON matches what the REST
     * endpoints produce.
     */
    public static ObjectMapper getObjectMapper() {
      return _objectMapper;
    }

    /**
     * Ignores the requested type and returns the shared mapper for all classes, so no type gets
     * its own serialisation settings here.
     */
    @Override
    public ObjectMapper getContext(Class<?> type) {
      return _objectMapper;
    }

    /**
     * Builds a fresh, separately configured mapper on each call. Only the static field initialiser
     * calls it in this class, so the runtime sees one instance.
     */
    static ObjectMapper newObjectMapper() {
      var objectMapper = new ObjectMapper();
      // With NON_NULL, properties whose value is null are left out of the output. For example, an
      // object with name "a" and email null serialises as {"name":"a"} instead of
      // {"name":"a","email":null}.
      objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

      return objectMapper;
    }
  }
}
