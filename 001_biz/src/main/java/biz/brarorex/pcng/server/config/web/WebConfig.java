/*
 * Configures Spring MVC for the web tier: it scans only @Controller classes in three packages,
 * attaches security, logging and caching interceptors to URL patterns, and puts its own JSON,
 * string and XML message converters in place of the matching defaults. Some interceptors are beans
 * declared here and injected back into fields by type. Others are built fresh by private factory
 * methods each time addInterceptors runs, so Spring injects nothing into them. The rate limiter is
 * given the configManager held at that moment, so setter injection must have run before
 * addInterceptors.
 */
package biz.brarorex.pcng.server.config.web;

import biz.brarorex.pcng.service.ConfigManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.base.Ticker;
import com.papercut.server.lang.Profiles;

import jakarta.annotation.PostConstruct;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.PropertyException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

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
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebMvc
@ComponentScan(
        basePackages = { "biz.brarorex.pcng.webservices", "biz.brarorex.pcng.service.scan", "biz.brarorex.pcng.web.ui" },
        useDefaultFilters = false,
        includeFilters = @ComponentScan.Filter(Controller.class))
@EnableScheduling
public class WebConfig implements WebMvcConfigurer {

    private static final Logger logger = LoggerFactory.getLogger(WebConfig.class);

    @Autowired
    private SystemHealthPermissionsInterceptor systemHealthPermissionsInterceptor;

    @Autowired
    private DeviceWebServiceAPISecurityInterceptor deviceWebServiceAPISecurityInterceptor;

    @Autowired
    private DeviceIPAddressWhitelistInterceptor deviceIPAddressWhitelistInterceptor;

    @Autowired
    private InternalApiKeyInterceptor internalApiKeyInterceptor;

    @Autowired
    private MobilityPrintSecurityInterceptor mobilityPrintSecurityInterceptor;

    @Autowired
    private LoggingInterceptor loggingInterceptor;

    @Autowired
    private Environment environment;

    private ConfigManager configManager;

    @PostConstruct
    public void init() {
        logger.debug("Starting Spring-Web with profiles: {}", Arrays.toString(environment.getActiveProfiles()));
    }

    @Override
    public void addInterceptors(final InterceptorRegistry registry) {
        // The logging interceptor is only added under test profiles. It is registered first so
        // that its preHandle runs before the other interceptors.
        if (Profiles.isTest(environment.getActiveProfiles())) {
            registry.addInterceptor(loggingInterceptor);
        }

        // Admin authentication covers the tips page and any path with a cloud-services segment at
        // any depth.
        registry.addInterceptor(adminAuthenticationInterceptor())
                .addPathPatterns("/user_interface/tips")
                .addPathPatterns("/**/cloud-services/**");

        // The exclude on the next line keeps the two device interceptors apart: /device/1/jobs
        // gets API security only, while /device/2/jobs gets only the IP address whitelist check.
        registry.addInterceptor(deviceWebServiceAPISecurityInterceptor).addPathPatterns("/device/1/**");
        registry.addInterceptor(deviceIPAddressWhitelistInterceptor).addPathPatterns("/device/**").excludePathPatterns("/device/1/**");

        // Covers the health and stats endpoints as well as /usage.
        registry.addInterceptor(systemHealthPermissionsInterceptor).addPathPatterns("/**/health/**", "/**/health**", "/**/stats/**", "/usage");

        // HTTPS is enforced on every /internal path except job-ticketing.
        registry.addInterceptor(HttpsEnforcingRequestInterceptor())
                .addPathPatterns("/internal/**")
                .excludePathPatterns("/internal/job-ticketing/**");

        // The API key is checked only on the listed /internal paths, not on all of /internal.
        registry.addInterceptor(internalApiKeyInterceptor)
                .addPathPatterns("/internal/users/**",
                        "/internal/groups/**",
                        "/internal/jarrah/**",
                        "/internal/email-notifications-settings")
                .addPathPatterns("/internal/transactions/**")
                .addPathPatterns("/internal/account-charges")
                .addPathPatterns("/internal/license");

        registry.addInterceptor(mobilityPrintSecurityInterceptor).addPathPatterns("/internal/**/mobility-print/**")
            .addPathPatterns("/internal/server-info");

        // The system ticker is the time source the limiter measures request rates against.
        registry.addInterceptor(rateLimitingRequestInterceptor(Ticker.systemTicker())).addPathPatterns("/internal/authentication");
        registry.addInterceptor(httpNoCacheInterceptor()).addPathPatterns("/user_interface/tips/**");
        registry.addInterceptor(localhostOnlyInterceptor()).addPathPatterns("/internal/create-fake-printers").addPathPatterns("/internal/findmymfd/invoke");
    }

    // Each of these @Bean methods supplies an interceptor that an @Autowired field above receives
    // by type, so the bean method name does not have to match the field name.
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

    // Builds a new limiter on every call, handing over the current configManager explicitly.
    private AuthenticationApiRateLimitingRequestInterceptor rateLimitingRequestInterceptor(final Ticker ticker) {
        logger.debug("Enable authentication API rate limit interceptor");

       return new AuthenticationApiRateLimitingRequestInterceptor(configManager, ticker);
    }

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


    @Bean
    MobilityPrintSecurityInterceptor mobilityPrintSecurityInterceptor() {
        logger.debug("Enable {} API security interceptor", "/mobility-print");

        return new MobilityPrintSecurityInterceptor();
    }

    private AdminAuthenticationInterceptor adminAuthenticationInterceptor() {
        logger.debug("Enable admin authentication interceptor");

        return new AdminAuthenticationInterceptor();
    }

    // Removes each existing converter that is the same class as, or a superclass of, one of ours,
    // then appends ours. For example, Spring's default MappingJackson2HttpMessageConverter is
    // dropped and replaced by the UTF-8 one. The default Jaxb2RootElementHttpMessageConverter is
    // also dropped, because it is a superclass of the anonymous subclass below.
    @Override
    public void extendMessageConverters(final List<HttpMessageConverter<?>> converters) {
        // Replace default converters with ones defined here.
        // Ensuring we're not duplicating the default ones.
        Collection<? extends HttpMessageConverter<?>> messageConverters = defaultMessageConverters();
        converters.removeIf(converter -> converterPresentIn(converter, messageConverters));
        // The appended converters come after any defaults that were not removed, and Spring uses
        // the first converter in the list that can handle a type.
        converters.addAll(messageConverters);
    }

    private boolean converterPresentIn(final HttpMessageConverter<?> converter, final Collection<? extends HttpMessageConverter<?>> converters) {
        // The test goes in one direction only: an existing converter that is a subclass of one of
        // ours is kept.
        return converters.stream().anyMatch( mc -> converter.getClass().isAssignableFrom(mc.getClass()));
    }

    // Static, so the same converter set can be built without this configuration bean. The order is
    // string, then JSON, then XML, so a String return value is written as plain text rather than
    // as a JSON string.
    public static Collection<? extends HttpMessageConverter<?>> defaultMessageConverters() {
        // We always specifically want to use the spring jackson converter
        MappingJackson2HttpMessageConverter jacksonConverter = new MappingJackson2HttpMessageConverter(DefaultObjectMapper.create());
        jacksonConverter.setDefaultCharset(Charsets.UTF_8);
        Collection<HttpMessageConverter<?>> converters = new ArrayList<>();
        converters.add(new StringHttpMessageConverter());
        converters.add(jacksonConverter);

        Jaxb2RootElementHttpMessageConverter jaxbConverter = new Jaxb2RootElementHttpMessageConverter() {
            protected void customizeMarshaller(final Marshaller marshaller) {
                try {
                    // If the property is rejected, the failure is logged at debug level and XML is
                    // still written, just without indentation.
                    marshaller.setProperty("jaxb.formatted.output", Boolean.TRUE);
                } catch (PropertyException e) {
                    logger.debug("Failed to set XML marshaller properties", e);
                }
            }
        };
        converters.add(jaxbConverter);
        return converters;
    }

    @Bean
    public ObjectMapper objectMapper() {
        return DefaultObjectMapper.create();
    }

    @Bean
    public LoggingInterceptor loggingInterceptor() { return new LoggingInterceptor(); }

    @Bean
    public OkHttpClient.Builder okHttpClientBuilder() {
        return new  OkHttpClient.Builder();
    }

    // Setter injection fills configManager, which only the rate-limiting interceptor reads.
    @Autowired
    public void setConfigManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

}
