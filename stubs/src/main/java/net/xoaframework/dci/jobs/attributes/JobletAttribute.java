// Stand-in for the device platform's net.xoaframework.dci.jobs.attributes.JobletAttribute, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.dci.jobs.attributes;

import net.xoaframework.types.support.ValueTag;

public class JobletAttribute extends ValueTag<String, Object> {
    public static final JobletAttribute JOBLET_COUNTS_ATTR = new JobletAttribute("JOBLET_COUNTS_ATTR");

    private final String name;

    private JobletAttribute(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public String toString() {
        return name;
    }
}
