// Stand-in for the device platform's net.xoaframework.dci.jobs.active.ConnectorManager, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.jobs.active;

public class ConnectorManager extends NodeManager {
}
