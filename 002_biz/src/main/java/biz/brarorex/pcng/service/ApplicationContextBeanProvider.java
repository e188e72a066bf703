package biz.brarorex.pcng.service;

import org.springframework.context.ApplicationContext;

/**
 * Provides static access to the application context from non-managed beans
 * <p>
 * Only use as last resort, it is better to inject dependencies in the application beans.
 * However, if we need to access spring beans programmatiaclly, could be useful here. 
 * <p>
 */
public final class ApplicationContextBeanProvider {

    /**
     * A single static reference shared by every caller. It stays null until setApplicationContext
     * is called.
     */
    private static ApplicationContext applicationContext;

    private ApplicationContextBeanProvider () {}

    public static void setApplicationContext(final ApplicationContext ctx) {
        applicationContext = ctx;
    }

    public static <T> T getBean(Class<T> beanClass) {
        // Returns null instead of failing while no context is set, so callers must handle a null
        // bean.
        return applicationContext != null ? applicationContext.getBean(beanClass) : null;
    }

}
