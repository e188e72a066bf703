/*
 * Spring MVC configuration that applies a shared device locale interceptor to requests under
 * /xerox/, except scan uploads; the interceptor arrives through the constructor and is registered
 * when Spring calls addInterceptors.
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
   * Set once by constructor injection and only read when interceptors are registered.
   */
  final CommonDeviceLocaleInterceptor commonDeviceLocaleInterceptor;

  @Autowired
  public XeroxWebPluginConfig(
      final CommonDeviceLocaleInterceptor commonDeviceLocaleInterceptor) {
    this.commonDeviceLocaleInterceptor = commonDeviceLocaleInterceptor;
  }

  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    logger.debug("Adding Xerox locale interceptor");
    InterceptorRegistration interceptorRegistration =
        registry.addInterceptor(this.commonDeviceLocaleInterceptor);
    interceptorRegistration.addPathPatterns("/xerox/**");
    interceptorRegistration.excludePathPatterns("/xerox/*/scan-upload");
  }

}
