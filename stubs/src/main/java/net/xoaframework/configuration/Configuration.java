// Stand-in for the device platform's net.xoaframework.configuration.Configuration, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.configuration;

public class Configuration {
    public Object getBundleConfiguration() { return null; }
    public Object getSystemConfiguration() { return null; }
}
