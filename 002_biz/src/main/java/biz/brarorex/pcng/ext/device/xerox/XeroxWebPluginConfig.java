/*
 * Spring MVC configuration that applies the shared device locale interceptor to Xerox web
 * requests, except scan uploads. The interceptor is injected through the constructor and
 * registered when Spring MVC calls addInterceptors while building its handler mappings.
 */
package biz.brarorex.pcng.ext.device.xerox;

import com.papercut.device.web.config.CommonDeviceLocaleInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebMvc
public class XeroxWebPluginConfig implements WebMvcConfigurer {
    private static final Logger logger = LoggerFactory.getLogger(XeroxWebPluginConfig.class);

    /**
     * Set once in the constructor and reused for every matching request.
     */
    final CommonDeviceLocaleInterceptor commonDeviceLocaleInterceptor;

    @Autowired
    public XeroxWebPluginConfig(CommonDeviceLocaleInterceptor commonDeviceLocaleInterceptor) {
        this.commonDeviceLocaleInterceptor = commonDeviceLocaleInterceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Add 'locale' interceptor to set the locale.
        // Scan upload requests are left out.
        logger.debug("Adding Xerox locale interceptor");
        InterceptorRegistration interceptorRegistration = registry.addInterceptor(commonDeviceLocaleInterceptor);
        interceptorRegistration.addPathPatterns("/xerox/**");
        // Exclusions override the include pattern. The single "*" matches exactly one segment, so
        // /xerox/abc/scan-upload skips the interceptor but /xerox/a/b/scan-upload still passes
        // through it.
        interceptorRegistration.excludePathPatterns("/xerox/*/scan-upload");
    }
}
