// Stand-in for the device platform's net.xoaframework.configuration.Configuration, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.configuration;

public interface Configuration {
    BundleConfiguration getBundleConfiguration();

    BundleConfiguration getSystemConfiguration();
}
