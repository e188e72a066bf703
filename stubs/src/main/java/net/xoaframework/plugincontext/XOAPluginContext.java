// Stand-in for the device platform's net.xoaframework.plugincontext.XOAPluginContext, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.plugincontext;

public class XOAPluginContext {
    public XOAPluginContext(org.osgi.framework.BundleContext p0) {}
}
