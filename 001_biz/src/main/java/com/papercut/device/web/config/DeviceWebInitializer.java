package com.papercut.device.web.config;

import com.papercut.device.web.security.SecurityInterceptor;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRegistration;
import jakarta.validation.Validator;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;
import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.thymeleaf.spring6.view.ThymeleafViewResolver;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

/**
 * Starts the device web pages: a dispatcher servlet at {@value #URI_PREFIX} whose context (a child
 * of the root application context) holds the device controllers.
 */
public class DeviceWebInitializer implements WebApplicationInitializer {

    /**
     * The server-relative path of the device web pages.
     */
    public static final String URI_PREFIX = "/device-web";

    static final String SERVLET_NAME = "device-web";

    private static final Logger logger = LoggerFactory.getLogger(DeviceWebInitializer.class);

    @Override
    public void onStartup(final ServletContext servletContext) {
        logger.debug("Starting device web at {}", URI_PREFIX);
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(DeviceWebConfig.class);
        ServletRegistration.Dynamic servlet = servletContext.addServlet(SERVLET_NAME, new DispatcherServlet(context));
        if (servlet == null) {
            logger.warn("Servlet {} is already registered", SERVLET_NAME);
            return;
        }
        servlet.setLoadOnStartup(1);
        servlet.addMapping(URI_PREFIX + "/*");
    }

    /**
     * The device web MVC configuration: the device controllers, the device messages, the locale
     * kept per device browser session, the page templates and the module security checks.
     */
    @Configuration
    @EnableWebMvc
    @Import(ResourceConfig.class)
    @ComponentScan(
            basePackages = {"com.papercut.device.web", "biz.brarorex.pcng.ext.device"},
            useDefaultFilters = false,
            includeFilters = @ComponentScan.Filter(Controller.class))
    public static class DeviceWebConfig implements WebMvcConfigurer {

        static final String TEMPLATES = "com/papercut/device/web/templates/";

        private final SecurityInterceptor securityInterceptor;

        public DeviceWebConfig(final SecurityInterceptor securityInterceptor) {
            this.securityInterceptor = securityInterceptor;
        }

        @Bean
        public LocaleResolver localeResolver() {
            return new SessionLocaleResolver();
        }

        /**
         * The Jakarta Validation validator of the device controllers (e.g. scan settings); its
         * messages ({@code {key}}) are the device messages.
         */
        @Bean
        @Primary
        public static LocalValidatorFactoryBean validator(final MessageSource messageSource) {
            LocalValidatorFactoryBean validator = new LocalValidatorFactoryBean();
            validator.setValidationMessageSource(messageSource);
            return validator;
        }

        /**
         * Validates the parameters of {@code @Validated} controllers (e.g. device ids).
         */
        @Bean
        public static MethodValidationPostProcessor methodValidationPostProcessor(
                final ObjectProvider<Validator> validator) {
            MethodValidationPostProcessor postProcessor = new MethodValidationPostProcessor();
            postProcessor.setValidatorProvider(validator);
            postProcessor.setProxyTargetClass(true);
            return postProcessor;
        }

        /**
         * The page templates ({@code DeviceTemplatePage} and the device families' own pages):
         * Thymeleaf HTML files {@value #TEMPLATES}{@code <page>.html}, their texts from the device
         * messages. A view name may select one fragment of a page ({@code "<page> :: <fragment>"}).
         */
        @Bean
        public SpringTemplateEngine templateEngine() {
            ClassLoaderTemplateResolver resolver = new ClassLoaderTemplateResolver();
            resolver.setPrefix(TEMPLATES);
            resolver.setSuffix(".html");
            resolver.setTemplateMode(TemplateMode.HTML);
            resolver.setCharacterEncoding(StandardCharsets.UTF_8.name());
            SpringTemplateEngine engine = new SpringTemplateEngine();
            engine.setTemplateResolver(resolver);
            return engine;
        }

        @Override
        public void configureViewResolvers(final ViewResolverRegistry registry) {
            ThymeleafViewResolver resolver = new ThymeleafViewResolver();
            resolver.setTemplateEngine(templateEngine());
            resolver.setCharacterEncoding(StandardCharsets.UTF_8.name());
            registry.viewResolver(resolver);
        }

        /**
         * A request that accepts any type (a panel's script sets no Accept header, so the browser
         * sends its any-type one) gets the plain String answers (e.g. {@code nextpage:<page>}) as
         * text/plain: the root context's converters, which this context also uses, put the XML
         * converter before the String one.
         */
        @Override
        public void configureContentNegotiation(final ContentNegotiationConfigurer configurer) {
            configurer.defaultContentType(MediaType.TEXT_PLAIN, MediaType.ALL);
        }

        @Override
        public void addInterceptors(final InterceptorRegistry registry) {
            registry.addInterceptor(securityInterceptor).addPathPatterns("/**");
        }
    }
}
