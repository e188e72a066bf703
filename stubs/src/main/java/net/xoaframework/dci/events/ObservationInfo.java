// Stand-in for the device platform's net.xoaframework.dci.events.ObservationInfo, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.events;

public class ObservationInfo {
    public final Observer observer;
    public final boolean diagnostic;

    public ObservationInfo(Observer observer, boolean diagnostic) {
        this.observer = observer;
        this.diagnostic = diagnostic;
    }
}
