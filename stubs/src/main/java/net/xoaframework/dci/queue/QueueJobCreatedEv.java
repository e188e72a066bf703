// Stand-in for the device platform's net.xoaframework.dci.queue.QueueJobCreatedEv, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.queue;

import net.xoaframework.dci.events.Event;
import net.xoaframework.dci.jobs.active.Job;

public class QueueJobCreatedEv extends Event {
    public Job newJob;
}
