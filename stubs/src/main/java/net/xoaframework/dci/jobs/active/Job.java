// Stand-in for the device platform's net.xoaframework.dci.jobs.active.Job, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.jobs.active;

public class Job {
    public void cancelJob() {}
    public void clientData() {}
    public void currentGraphBase() {}
    public void currentGraph() {}
    public void externalInterventionRequired() {}
    public void identity() {}
    public void jobState() {}
    public void nodeManagers() {}
}
