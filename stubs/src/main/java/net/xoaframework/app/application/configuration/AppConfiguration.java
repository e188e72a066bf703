// Stand-in for the device platform's net.xoaframework.app.application.configuration.AppConfiguration, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.app.application.configuration;

public class AppConfiguration {
    public Object getDescriptor() { return null; }
    public void put(java.lang.String p0, Object p1) {}
    public void put(java.lang.String p0, boolean p1) {}
}
