// Stand-in for the device platform's net.xoaframework.dci.jobs.active.NodeManager, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.jobs.active;

public class NodeManager {
    public String debugDesc() {
        return toString();
    }
}
