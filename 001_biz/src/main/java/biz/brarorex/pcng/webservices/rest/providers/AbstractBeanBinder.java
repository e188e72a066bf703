/*
 * Generic HK2 binder that exposes one Spring bean to Jersey injection. Each subclass fixes a class
 * and bean name.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The injected ServletContext must be set before configure runs, since the Spring context is
 * looked up through it.
 */
public abstract class AbstractBeanBinder<E> extends AbstractBinder {
    @Inject
    private ServletContext _servletContext;
    private final Class<E> serviceClass;
    private final String beanName;

    public AbstractBeanBinder(Class<E> serviceClass, String beanName) {
        this.serviceClass = serviceClass;
        this.beanName = beanName;
    }

    @Override
    public void configure() {
        // Looks up the bean by name and casts it, so a bean of another type fails here with
        // ClassCastException; the instance is bound to serviceClass as its contract.
        bind(serviceClass.cast(getWebApplicationContext().getBean(beanName)))
                .to(serviceClass);
    }

    public WebApplicationContext getWebApplicationContext() {
        return WebApplicationContextUtils.getWebApplicationContext(_servletContext);
    }
}
