// Stand-in for the device platform's net.xoaframework.app.application.Application, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.app.application;

public class Application {
    public Object getConfigurations() { return null; }
    public Object getMetaInfo(net.xoaframework.app.application.EAppKey p0) { return null; }
}
