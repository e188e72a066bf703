package biz.brarorex.samsung.util;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * An OSGi service that must be there: obtaining waits, checking once a second, until a matching
 * service is registered. With a filter, the first service the filter allows is taken.
 */
public class OsgiMustHaveResource<T> extends OsgiResource<T> {

    private static final long WAIT_MILLIS = 1000;

    private final Utils.ServiceFilter _filter;

    public OsgiMustHaveResource(BundleContext bundleContext, Class<T> serviceClass) {
        this(bundleContext, serviceClass, null);
    }

    public OsgiMustHaveResource(BundleContext bundleContext, Class<T> serviceClass, Utils.ServiceFilter filter) {
        super(bundleContext, serviceClass);
        _filter = filter;
    }

    @Override
    protected T obtainImpl() throws InterruptedException, InvalidSyntaxException {
        while (true) {
            for (ServiceReference<T> ref : _bundleContext.getServiceReferences(_serviceClass, null)) {
                if (_filter == null || _filter.allow(ref)) {
                    T service = _bundleContext.getService(ref);
                    if (service != null) {
                        _ref = ref;
                        return service;
                    }
                }
            }
            Thread.sleep(WAIT_MILLIS);
        }
    }
}
