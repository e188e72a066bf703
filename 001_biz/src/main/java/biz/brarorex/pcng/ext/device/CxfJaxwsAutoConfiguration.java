/*
 * Spring configuration with one bean factory post-processor that changes how resource injection
 * treats the JAX-WS web service context type.
 */
package biz.brarorex.pcng.ext.device;

import jakarta.xml.ws.WebServiceContext;

import java.util.Map;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.CommonAnnotationBeanPostProcessor;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CxfJaxwsAutoConfiguration {

    // Makes every CommonAnnotationBeanPostProcessor ignore WebServiceContext as an injectable resource type.
    @Bean
    static BeanFactoryPostProcessor jaxwsBeanFactoryPostProcessor() {
        // The method is static so Spring can call it without instantiating this configuration
        // class, since post-processors run before ordinary beans exist.
        return beanFactory -> {
            // Passing false for allowEagerInit finds the processors without forcing factory beans
            // to be initialised early just to check their types.
            final Map<String, CommonAnnotationBeanPostProcessor> beans = beanFactory.getBeansOfType(CommonAnnotationBeanPostProcessor.class, true, false);
            beans.forEach((name, bean) -> bean.ignoreResourceType(WebServiceContext.class.getName()));
        };
    }
}
