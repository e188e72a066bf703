// Stand-in for the device platform's net.xoaframework.dci.queue.Queue, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.queue;

public class Queue {
    public void observe(net.xoaframework.dci.events.ObservationInfo p0) {}
    public void uncompletedJobs() {}
}
