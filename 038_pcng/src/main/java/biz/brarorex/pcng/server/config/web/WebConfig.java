/*
 * Configures Spring MVC for the server: it scans three packages for controller classes, registers
 * a chain of request interceptors bound to URL patterns, and replaces the default string, JSON and
 * XML message converters with its own. Some interceptors are Spring beans declared here and
 * injected back into fields, while others are built fresh by private factory methods each time
 * interceptors are registered. Interceptors run in the order they are added to the registry, so
 * for a path matched by several, such as /internal/authentication, HTTPS enforcement comes before
 * rate limiting. The configuration manager arrives by setter injection and is handed to the rate
 * limiter.
 */
package biz.brarorex.pcng.server.config.web;

import biz.brarorex.pcng.service.ConfigManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Ticker;
import com.papercut.server.lang.Profiles;

import jakarta.annotation.Nonnull;
import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.PropertyException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.lang.Nullable;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Because the default stereotype filters are off, only types annotated with Controller are picked
 * up from the listed packages, including annotations meta-annotated with it such as
 * RestController.
 */
@Configuration
@EnableWebMvc
@ComponentScan(
    basePackages = {
      "biz.brarorex.pcng.webservices",
      "biz.brarorex.pcng.service.scan",
      "biz.brarorex.pcng.web.ui"
    },
    useDefaultFilters = false,
    includeFilters = {@ComponentScan.Filter(value = Controller.class)})
@EnableScheduling
public class WebConfig implements WebMvcConfigurer {

  private static final Logger logger = LoggerFactory.getLogger(WebConfig.class);

  private static final String DEFAULT_RESPONSE_ORIGIN = "pc-app-server";

  // Read for the active profiles, which decide whether the logging interceptor is registered.
  @Autowired private Environment environment;

  // These interceptor fields are filled by Spring from the Bean methods in this class, so each
  // holds the managed singleton rather than a new object.
  @Autowired private LoggingInterceptor loggingInterceptor;

  @Autowired private MobilityPrintSecurityInterceptor mobilityPrintSecurityInterceptor;

  @Autowired private InternalApiKeyInterceptor internalApiKeyInterceptor;

  @Autowired
  private DeviceIPAddressWhitelistInterceptor deviceIPAddressWhitelistInterceptor;

  @Autowired
  private DeviceWebServiceAPISecurityInterceptor deviceWebServiceAPISecurityInterceptor;

  @Autowired
  private SystemHealthPermissionsInterceptor systemHealthPermissionsInterceptor;

  // Set through setConfigManager; it is read only when the rate-limiting interceptor is created.
  private ConfigManager configManager;

  @PostConstruct
  public void init() {
    // Runs once after injection, so the environment is available here.
    logger.debug("Starting Spring-Web with profiles: {}", Arrays.toString(environment.getActiveProfiles()));
  }

  // Adds a header naming the origin of the response, unless the response already has it.
  private HandlerInterceptor responseHeaderInjectionInterceptor() {
    return new HandlerInterceptor() {
      private final Map<String, String> defaultHeaders =
          Map.of("X-Framework-Origin", DEFAULT_RESPONSE_ORIGIN);

      @Override
      public void postHandle(
          HttpServletRequest request,
          HttpServletResponse response,
          Object handler,
          @Nullable ModelAndView modelAndView) {
        defaultHeaders.forEach(
            (name, value) -> {
              // Skipping names already present lets a handler set its own value, which then wins
              // over the default.
              if (!response.containsHeader(name)) {
                response.setHeader(name, value);
              }
            });
      }
    };
  }

  @Override
  public void configurePathMatch(PathMatchConfigurer configurer) {
    // Clear the path pattern parser so the default path matching is used
    configurer.setPatternParser(null);
  }

  @Override
  public void addInterceptors(@Nonnull InterceptorRegistry registry) {
    // Inject a header to prove Spring-Web picked this up
    registry.addInterceptor(responseHeaderInjectionInterceptor()).addPathPatterns("/**");

    // Enable logging in test profiles
    if (Profiles.isTest(environment.getActiveProfiles())) {
      // Added with no path patterns, so in test profiles it sees every request.
      registry.addInterceptor(loggingInterceptor);
    }
    // The admin authentication interceptor with all the path patterns to support
    // how authentication is handled
    registry
        .addInterceptor(adminAuthenticationInterceptor())
        .addPathPatterns("/user_interface/tips")
        .addPathPatterns("/**/cloud-services/**");

    // Device WS API interceptor
    registry.addInterceptor(deviceWebServiceAPISecurityInterceptor).addPathPatterns("/device/1/**");

    // Interceptor for device IP address whitelisting (requests from devices to
    // /device are only allowed from their registered IP address)
    registry
        .addInterceptor(deviceIPAddressWhitelistInterceptor)
        .addPathPatterns("/device/**")
        .excludePathPatterns("/device/1/**");

    // Interceptor for health API security
    registry
        .addInterceptor(systemHealthPermissionsInterceptor)
        .addPathPatterns("/**/health/**", "/**/health**", "/**/stats/**", "/usage");

    // add paths that are specific to the "/internal" API
    addInternalInterceptors(registry);

    // Now the interceptor for rate-limiting
    registry
        .addInterceptor(rateLimitingRequestInterceptor(Ticker.systemTicker()))
        .addPathPatterns("/internal/authentication");

    // Now the interceptor for enforcing no-cache on user tips
    registry.addInterceptor(httpNoCacheInterceptor()).addPathPatterns("/user_interface/tips/**");

    // Enforce Localhost Only interceptor
    registry
        .addInterceptor(localhostOnlyInterceptor())
        .addPathPatterns("/internal/create-fake-printers")
        .addPathPatterns("/internal/findmymfd/invoke");
  }

  // HTTPS enforcement comes first and covers the whole /internal/ prefix except job-ticketing, so
  // /internal/job-ticketing/x skips it while /internal/users/x gets both it and the API key check.
  // Mobility print paths match at any depth below the prefix, such as
  // /internal/a/b/mobility-print/c.
  private void addInternalInterceptors(InterceptorRegistry registry) {

    final String INTERNAL_PATH = "/internal/";

    // First HTTPS request enforcing interceptor (exclude jobs internal apis)
    registry
        .addInterceptor(HttpsEnforcingRequestInterceptor())
        .addPathPatterns(INTERNAL_PATH + "**")
        .excludePathPatterns(INTERNAL_PATH + "job-ticketing/**");

    // Interceptor for "internal" API API Keys validation
    registry
        .addInterceptor(internalApiKeyInterceptor)
        .addPathPatterns(
            INTERNAL_PATH + "users/**",
            INTERNAL_PATH + "groups/**",
            INTERNAL_PATH + "jarrah/**",
            "/internal/email-notifications-settings")
        .addPathPatterns("/internal/transactions/**")
        .addPathPatterns("/internal/account-charges")
        .addPathPatterns("/internal/license");

    // Interceptor for mobility print models security
    registry
        .addInterceptor(mobilityPrintSecurityInterceptor)
        .addPathPatterns(INTERNAL_PATH + "**/mobility-print/**")
        .addPathPatterns("/internal/server-info");
  }

  @Bean
  public SystemHealthPermissionsInterceptor systemHealthPermissionsInterceptor() {
    logger.debug("Enable health API permission interceptor");
    return new SystemHealthPermissionsInterceptor();
  }

  @Bean
  public DeviceWebServiceAPISecurityInterceptor deviceWebServiceAPISecurityInterceptor() {
    logger.debug("Enable Web services API security interceptor");
    return new DeviceWebServiceAPISecurityInterceptor();
  }

  @Bean
  public DeviceIPAddressWhitelistInterceptor deviceIpAddressWhitelistInterceptor() {
    logger.debug("Enable device IP address whitelist interceptor");
    return new DeviceIPAddressWhitelistInterceptor();
  }

  @Bean
  public InternalApiKeyInterceptor internalApiKeyInterceptor() {
    logger.debug("Enable Internal API validator interceptor");
    return new InternalApiKeyInterceptor();
  }

  // The rate-limiting interceptor for "/internal/authentication".
  private AuthenticationApiRateLimitingRequestInterceptor rateLimitingRequestInterceptor(
      Ticker ticker) {
    // The clock is a parameter so it can be supplied from outside; addInterceptors passes the
    // system ticker. The configuration manager must already be injected, since it is read here.
    logger.debug("Enable authentication API rate limit interceptor");
    return new AuthenticationApiRateLimitingRequestInterceptor(configManager, ticker);
  }

  // Not a Spring bean, like the other private factories here: each call returns a new instance
  // reachable only through the registry.
  private HttpNoCacheInterceptor httpNoCacheInterceptor() {
    logger.debug("Enable HTTP no-cache interceptor");
    return new HttpNoCacheInterceptor();
  }

  private HttpsEnforcingRequestInterceptor HttpsEnforcingRequestInterceptor() {
    logger.debug("Enable request scheme interceptor");
    return new HttpsEnforcingRequestInterceptor();
  }

  private EnforceLocalhostOnlyInterceptor localhostOnlyInterceptor() {
    logger.debug("Enable localhost only interceptor");
    return new EnforceLocalhostOnlyInterceptor();
  }

  // Package-private bean; the log placeholder prints /mobility-print.
  @Bean
  MobilityPrintSecurityInterceptor mobilityPrintSecurityInterceptor() {
    logger.debug("Enable {} API security interceptor", "/mobility-print");
    return new MobilityPrintSecurityInterceptor();
  }

  private AdminAuthenticationInterceptor adminAuthenticationInterceptor() {
    logger.debug("Enable admin authentication interceptor");
    return new AdminAuthenticationInterceptor();
  }

  // Runs after Spring has filled in its defaults. Any existing converter whose class equals or is
  // a superclass of one of ours is dropped, then ours are appended at the end of the list.
  @Override
  public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
    // Replace any converters that are of the same type as ours with our
    // ObjectMapper-based ones
    Collection<? extends HttpMessageConverter<?>> messageConverters = defaultMessageConverters();
    converters.removeIf(converter -> converterPresentIn(converter, messageConverters));

    converters.addAll(messageConverters);
  }

  private boolean converterPresentIn(
      HttpMessageConverter<?> converter, Collection<? extends HttpMessageConverter<?>> converters) {
    // Checks whether the existing converter's class is assignable from ours: the default
    // Jaxb2RootElementHttpMessageConverter is removed because our anonymous subclass extends it,
    // and the default StringHttpMessageConverter because the classes are equal.
    return converters.stream()
        .anyMatch(mc -> converter.getClass().isAssignableFrom(mc.getClass()));
  }

  // Builds new converter instances on each call, in the order string, JSON, XML; the JSON
  // converter falls back to UTF-8 when no charset is named in the content type.
  public static Collection<? extends HttpMessageConverter<?>> defaultMessageConverters() {
    MappingJackson2HttpMessageConverter jacksonConverter =
        new MappingJackson2HttpMessageConverter(DefaultObjectMapper.create());
    jacksonConverter.setDefaultCharset(StandardCharsets.UTF_8);
    Collection<HttpMessageConverter<?>> converters = new ArrayList<>();
    converters.add(new StringHttpMessageConverter());
    converters.add(jacksonConverter);

    // Support for any XML formatted content
    converters.add(
        new Jaxb2RootElementHttpMessageConverter() {
          @Override
          protected void customizeMarshaller(@Nonnull Marshaller marshaller) {
            try {
              // Asks for indented XML; if the marshaller rejects the property the error is only
              // logged at debug level and marshalling goes on unformatted.
              marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            } catch (PropertyException e) {
              logger.debug("Failed to set XML marshaller properties", e);
            }
          }
        });
    return converters;
  }

  // Exposes a mapper built by the same factory as the JSON converter's, for injection elsewhere.
  @Bean
  public ObjectMapper objectMapper() {
    return DefaultObjectMapper.create();
  }

  @Bean
  public LoggingInterceptor loggingInterceptor() {
    return new LoggingInterceptor();
  }

  @Bean
  public OkHttpClient.Builder okHttpClientBuilder() {
    return new OkHttpClient.Builder();
  }

  @Autowired
  public void setConfigManager(ConfigManager configManager) {
    this.configManager = configManager;
  }
}
