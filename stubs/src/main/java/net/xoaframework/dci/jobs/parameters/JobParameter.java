// Stand-in for the device platform's net.xoaframework.dci.jobs.parameters.JobParameter, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.jobs.parameters;

import net.xoaframework.types.support.ValueTag;

public class JobParameter extends ValueTag<String, Object> {
    public static final JobParameter JOB_CLIENT_JOB_TYPE_PARAM = new JobParameter("JOB_CLIENT_JOB_TYPE_PARAM");

    private final String name;

    private JobParameter(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public String toString() {
        return name;
    }
}
