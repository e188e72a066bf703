// Stand-in for the device platform's net.xoaframework.configuration.BundleConfiguration, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.configuration;

public class BundleConfiguration {
    public Object getAll() { return null; }
    public void putAll(java.util.Map p0) {}
}
