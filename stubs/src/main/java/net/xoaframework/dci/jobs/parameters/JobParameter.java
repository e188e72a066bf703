// Stand-in for the device platform's net.xoaframework.dci.jobs.parameters.JobParameter, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.jobs.parameters;

public class JobParameter {
    public static final JobParameter JOB_CLIENT_JOB_TYPE_PARAM = new JobParameter();
}
