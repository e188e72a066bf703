// Stand-in for the device platform's net.xoaframework.dci.events.Observable, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.events;

public interface Observable {
    void observe(net.xoaframework.dci.events.ObservationInfo p0);
}
