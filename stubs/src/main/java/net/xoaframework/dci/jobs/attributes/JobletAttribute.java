// Stand-in for the device platform's net.xoaframework.dci.jobs.attributes.JobletAttribute, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.jobs.attributes;

public class JobletAttribute {
    public static final JobletAttribute JOBLET_COUNTS_ATTR = new JobletAttribute();
}
