// Stand-in for the device platform's net.xoaframework.dci.jobs.active.JobOrdSet, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.jobs.active;

import net.xoaframework.types.collections.XOAOrderedSet;

public class JobOrdSet {
    public XOAOrderedSet<Job> values;
}
