// Stand-in for the device platform's net.xoaframework.plugincontext.XOAPluginContext, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.plugincontext;

import net.xoaframework.types.ServiceSelector;
import net.xoaframework.types.ServiceUsage;

import org.osgi.framework.BundleContext;

public class XOAPluginContext {
    private final BundleContext bundleContext;

    public XOAPluginContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * The services the selector picks, or null when there are none.
     */
    public <T> ServiceUsage<T> getServiceUsage(ServiceSelector<T> selector) {
        return null;
    }
}
