// Stand-in for the device platform's net.xoaframework.dci.events.Observer, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.events;

public interface Observer {
    void eventOccurred(Event event);
}
