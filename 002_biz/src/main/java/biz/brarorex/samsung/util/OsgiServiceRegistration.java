/*
 * Turns the registration of one service object under the given class into a Resource. Obtaining
 * registers the object and keeps the ServiceRegistration as _value, and releasing unregisters it.
 */
package biz.brarorex.samsung.util;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers a service with OSGi when obtained and unregisters it when released.
 */
public class OsgiServiceRegistration<T> extends Resource<ServiceRegistration<T>> {

    private final BundleContext _bundleContext;
    private final Class<T> _serviceClass;
    private final T _service;

    public OsgiServiceRegistration(BundleContext bundleContext, String name, Class<T> serviceClass, T service) {
        super(name);
        _bundleContext = bundleContext;
        _serviceClass = serviceClass;
        _service = service;
    }

    @Override
    protected ServiceRegistration<T> obtainImpl() {
        // Null properties, so the service carries only the properties the framework adds itself.
        return _bundleContext.registerService(_serviceClass, _service, null);
    }

    @Override
    protected void releaseImpl() {
        _value.unregister();
    }
}
