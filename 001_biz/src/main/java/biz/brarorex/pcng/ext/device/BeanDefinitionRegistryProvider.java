/*
 * Captures the bean definition registry that Spring hands to registry post-processors and
 * republishes it as an injectable bean, so other beans can register or inspect definitions later.
 */
package biz.brarorex.pcng.ext.device;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BeanDefinitionRegistryProvider implements BeanDefinitionRegistryPostProcessor {
    private BeanDefinitionRegistry registry;

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        // Spring calls this before creating ordinary beans, so the field is normally set before
        // getRegistry runs.
        this.registry = registry;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // nothing to do.
    }

    @Bean
    public BeanDefinitionRegistry getRegistry() {
        // Returns null if invoked before the registry callback.
        return registry;
    }
}
