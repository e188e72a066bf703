// Stand-in for the device platform's net.xoaframework.dci.jobs.active.JobletStateChangeEv, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.jobs.active;

import net.xoaframework.dci.events.Event;

public class JobletStateChangeEv extends Event {
    public Object newState;
}
