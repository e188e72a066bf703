// Stand-in for the device platform's net.xoaframework.dci.jobs.active.JobOrdSet, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.jobs.active;

public class JobOrdSet {
    public static final JobOrdSet values = new JobOrdSet();
    public boolean isEmpty() { return false; }
}
