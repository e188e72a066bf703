// Stand-in for the device platform's net.xoaframework.dci.queue.QueueJobCreatedEv, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.queue;

public class QueueJobCreatedEv {
    public static final QueueJobCreatedEv newJob = new QueueJobCreatedEv();
    public void currentGraph() {}
}
