// Stand-in for the device platform's net.xoaframework.app.XOAAppContainer, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.app;

import java.util.List;

import net.xoaframework.app.application.Application;

public interface XOAAppContainer {
    List<Application> getAllApplications();
}
