// Stand-in for the device platform's net.xoaframework.app.application.Application, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.app.application;

import java.util.List;

import net.xoaframework.app.application.configuration.AppConfiguration;

public interface Application {
    Object getMetaInfo(EAppKey key);

    List<AppConfiguration> getConfigurations();
}
