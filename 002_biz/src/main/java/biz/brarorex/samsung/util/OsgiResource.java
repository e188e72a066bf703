package biz.brarorex.samsung.util;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * An OSGi service looked up once; the value is null when no such service is registered.
 * Releasing gives the service back.
 */
public class OsgiResource<T> extends Resource<T> {

    protected final BundleContext _bundleContext;
    protected final Class<T> _serviceClass;
    protected ServiceReference<T> _ref;

    public OsgiResource(BundleContext bundleContext, Class<T> serviceClass) {
        super(serviceClass.getName());
        _bundleContext = bundleContext;
        _serviceClass = serviceClass;
    }

    @Override
    protected T obtainImpl() throws Exception {
        _ref = _bundleContext.getServiceReference(_serviceClass);
        return _ref == null ? null : _bundleContext.getService(_ref);
    }

    @Override
    protected void releaseImpl() {
        _bundleContext.ungetService(_ref);
        _ref = null;
    }
}
