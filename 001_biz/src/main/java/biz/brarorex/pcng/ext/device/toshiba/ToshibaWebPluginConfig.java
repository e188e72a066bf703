/*
 * Spring MVC configuration that applies the shared device locale interceptor to every request
 * under /toshiba, except scan uploads.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import com.papercut.device.web.config.CommonDeviceLocaleInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Installs the common device locale interceptor for the Toshiba web paths.
 */
@Configuration
@EnableWebMvc
public class ToshibaWebPluginConfig implements WebMvcConfigurer {
    private static final Logger logger = LoggerFactory.getLogger(ToshibaWebPluginConfig.class);

    final CommonDeviceLocaleInterceptor commonDeviceLocaleInterceptor;

    @Autowired
    public ToshibaWebPluginConfig(final CommonDeviceLocaleInterceptor commonDeviceLocaleInterceptor) {
        this.commonDeviceLocaleInterceptor = commonDeviceLocaleInterceptor;
    }

    @Override
    public void addInterceptors(final InterceptorRegistry registry) {
        logger.debug("Adding Toshiba locale interceptor");
        final InterceptorRegistration interceptorRegistration = registry.addInterceptor(commonDeviceLocaleInterceptor);
        // The ** pattern matches any depth below /toshiba. The exclusion goes on this same
        // registration, so it affects this interceptor only. Its single * matches one path
        // segment, so /toshiba/abc/scan-upload is excluded, while /toshiba/a/b/scan-upload still
        // goes through the interceptor.
        interceptorRegistration.addPathPatterns("/toshiba/**");

        // Exclude the scan upload path from the locale interceptor.
        interceptorRegistration.excludePathPatterns("/toshiba/*/scan-upload");
    }

}
