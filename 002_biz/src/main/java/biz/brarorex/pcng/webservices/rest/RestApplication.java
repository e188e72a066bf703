/*
 * Builds the Jersey resource configuration for the REST API under BASE_PATH, choosing which
 * resources, controllers and providers to register from the server type held by ServerConfig. The
 * no-argument constructor joins the common class list with either the primary-only or the
 * site-only list, and the varargs constructor hands the result to ClassNamesResourceConfig. A
 * shared Jackson ObjectMapper that leaves out null-valued properties is exposed both as a
 * ContextResolver and through a static getter, and a JacksonJsonProvider singleton plus a
 * file-extension-to-media-type map complete the JSON and XML handling.
 */
package biz.brarorex.pcng.webservices.rest;

import biz.brarorex.pcng.ext.device.sharp3.controller.JSONResource;
import biz.brarorex.pcng.server.ServerConfig;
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
import biz.brarorex.pcng.webservices.rest.providers.PrinterGroupServiceProvider;
import biz.brarorex.pcng.webservices.rest.providers.PrinterManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.ReleaseStationManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.ScanActionManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.ScanJobManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.ServerManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.SessionManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.SpooledJobManagerProvider;
import biz.brarorex.pcng.webservices.rest.providers.TapestryVisitProvider;
import biz.brarorex.pcng.webservices.rest.providers.TapestryWebEngineProvider;
import biz.brarorex.pcng.webservices.rest.providers.TransactionHelperProvider;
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
import biz.brarorex.pcng.webservices.rest.resources.primary.UserCoordinatorResource;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.google.common.collect.Maps;
import com.sun.jersey.api.core.ClassNamesResourceConfig;

import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource configuration for the REST API, choosing the exposed classes by server type.
 */
public class RestApplication extends ClassNamesResourceConfig {

  /**
   * One logger for the class, used only to record which server type the class list was built for.
   */
  private static final Logger logger = LoggerFactory.getLogger(RestApplication.class);

  /**
   * The path used to reach the root of the REST API.
   */
  public static final String BASE_PATH = "/rpc/api/rest";

  /**
   * The common set of classes available.
   */
  private static final Class[] _commonClasses = { //
      DefaultResourceExceptionMapper.class, //
      JSONResource.class, //
      MobileReleaseResource.class, //
      SecurityRequestFilter.class, //
      SharedAccountResource.class, //
      SpooledJobResource.class, //
      WebClientResource.class, //
      DeviceScanFileResource.class, //
      SystemStatusController.class, //
      AccountManagerProvider.class, //
      ApplicationLogManagerProvider.class, //
      AuthenticationManagerProvider.class, //
      CreditSourceManagerProvider.class, //
      CreditUtilitiesProvider.class, //
      ConfigManagerProvider.class, //
      ExtDeviceManagerProvider.class, //
      ExternalUrlManagerProvider.class, //
      ObjectMapperProvider.class, //
      PrinterManagerProvider.class, //
      ReleaseStationManagerProvider.class, //
      ScanJobManagerProvider.class, //
      SessionManagerProvider.class, //
      SpooledJobManagerProvider.class, //
      TapestryVisitProvider.class, //
      TapestryWebEngineProvider.class, //
      TransactionHelperProvider.class, //
      EraserDevicesModelProvider.class, //
      UserAccountConfigManagerProvider.class, //
      UserManagerProvider.class, //
      WebCashierManagerProvider.class //
  };

  /**
   * The specific classes for primary servers.
   */
  private static final Class[] _primaryOnlyClasses = { //
      AdminUIResource.class, //
      CentralReportsUiResource.class, //
      DashboardResource.class, //
      UserResource.class, //
      UserGroupResource.class, //
      PrinterGroupController.class, //
      FleetDeployController.class, //
      AnalyticsConfigurationController.class, //
      PrintQueuesResource.class, //
      PrimaryResource.class, //
      ApplicationLogManagerResource.class, //
      CreditSourceManagerResource.class, //
      DeviceCoordinatorResource.class, //
      JobEventManagerResource.class, //
      LicenseHelperResource.class, //
      NotificationManagerResource.class, //
      ReleaseStationManagerResource.class, //
      WebClientResource.class, //
      UserCoordinatorResource.class, //
      ScanJobManagerResource.class, //
      DeviceCoordinatorProvider.class, //
      EmailVerificationManagerProvider.class, //
      JobEventManagerProvider.class, //
      JobEventProcessorProvider.class, //
      LicenseHelperProvider.class, //
      LicenseManagerProvider.class, //
      CloudNoticeFetcherProvider.class, //
      MarkdownToHtmlRendererProvider.class, //
      NotificationManagerProvider.class, //
      ServerManagerProvider.class, //
      UserCoordinatorProvider.class, //
      ScanActionManagerProvider.class, //
      PrinterGroupServiceProvider.class, //
     GroupManagerProvider.class, //
     PrinterGroupServiceProvider.class, //
     AnalyticsConfigurationServiceProvider.class //
  };

  /**
   * The specific classes for site servers.
   */
  private static final Class[] _siteOnlyClasses = { //
      SiteServerResource.class //
  };

  /**
   * Gets the classes for the server type.
   *
   * @return the appropriate classes for the server type
   */
  private static Class<?>[] getClassesForServerType() {
    // Logs the server type before it is tested, so a startup log shows which branch chose the
    // exposed classes.
    logger
        .debug("Initialize REST API resources for server type: {}", ServerConfig.getInstance().getServerType());
    // The server type decides the branch: primary servers get the common classes plus the admin,
    // reporting and coordination resources and their providers, and every other type gets the
    // common classes plus the site server resource. ArrayUtils.addAll builds its result with the
    // component type of the first array, Class here, which is why the cast to Class<?>[] holds.
    return ServerConfig.getInstance().getServerType().isPrimary()
        ? (Class<?>[]) ArrayUtils.addAll(_commonClasses, _primaryOnlyClasses)
        : (Class<?>[]) ArrayUtils.addAll(_commonClasses, _siteOnlyClasses);
  }

  /**
   * Constructs the REST controller with appropriate classes according to server type.
   */
  public RestApplication() {
    // Reads the server type once, when the container builds this configuration. A server type
    // changed later does not change the classes already registered.
    this(getClassesForServerType());
  }

  /**
   * Constructs the REST controller with the specified classes.
   *
   * @param classes the set of classes to expose in this service
   */
  public RestApplication(Class<?>... classes) {
    // Lets callers pick the exposed classes themselves, bypassing the server-type check.
    super(classes);
  }

  /**
   * A Jackson {@link ObjectMapper} provider to control the serialization of {@code null} values.
   */
  @Provider
  public static class ObjectMapperProvider implements ContextResolver<ObjectMapper> {

    /**
     * The object mapper used to transform from object to JSON and vice versa.
     */
    private static final ObjectMapper _objectMapper = newObjectMapper();

    /**
     * Get the main object mapper for use in other places.
     *
     * @return the main object mapper instance
     */
    public static ObjectMapper getObjectMapper() {
      // Hands out the same instance that getContext returns, so code outside request handling
      // writes JSON with the same null-omitting rules as the REST responses.
      return _objectMapper;
    }

    /**
     * Called by the JAX-RS runtime when a provider needs an ObjectMapper.
     */
    @Override
    public ObjectMapper getContext(Class<?> type) {
      // The requested type is ignored: every type shares the single static mapper.
      return _objectMapper;
    }

    /**
     * Creates a new instance of {@link ObjectMapper}.
     *
     * @return a new {@link ObjectMapper} instance
     */
    static ObjectMapper newObjectMapper() {
      // Each call makes a separate mapper. The static field holds the one made when the class is
      // initialised, and other callers of this method get their own copy with the same setting.
      ObjectMapper objectMapper = new ObjectMapper();
      // NON_NULL drops properties whose value is null from the output. For example, a bean with
      // name "a" and email null is written as {"name":"a"} and not {"name":"a","email":null}.
      objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
      // Returns the mapper with only the inclusion rule changed and every other Jackson default
      // left as it is.
      return objectMapper;
    }
  }

  /**
   * Adds the JSON body reader and writer to the singletons that the parent configuration already
   * supplies.
   */
  @Override
  public Set<Object> getSingletons() {
    // Starts from the parent's set so that singletons added there are kept.
    Set<Object> singletons = super.getSingletons();
    // A no-argument JacksonJsonProvider looks up its ObjectMapper through the registered
    // ContextResolver instances. That is how ObjectMapperProvider's NON_NULL setting reaches
    // responses. A new provider is created on each call.
    singletons.add(new JacksonJsonProvider());
    // Returns the parent's set with the JSON provider added.
    return singletons;
  }

  /**
   * The request mapping.
   *
   * @return the file extension and content-type translations
   */
  public Map<String, MediaType> getMediaTypeMappings() {
    // Builds a fresh map on each call, so callers that change it do not affect later calls.
    Map<String, MediaType> mediaTypes = Maps.newHashMap();
    // A path ending in ".xml" is treated as a request for application/xml.
    mediaTypes.put("xml", MediaType.APPLICATION_XML_TYPE);
    // A path ending in ".json" is treated as a request for application/json. For example,
    // /rpc/api/rest/users.json is handled as /rpc/api/rest/users with that media type.
    mediaTypes.put("json", MediaType.APPLICATION_JSON_TYPE);
    // MediaType has no constant for application/javascript, so it is built from its type and
    // subtype.
    mediaTypes.put("js", new MediaType("application", "javascript"));
    // Returns three extensions in all: xml, json and js.
    return mediaTypes;
  }
}
