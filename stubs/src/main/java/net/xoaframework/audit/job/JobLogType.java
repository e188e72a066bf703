// Stand-in for the device platform's net.xoaframework.audit.job.JobLogType, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.audit.job;

public class JobLogType {
    public static final JobLogType LOG_TYPE_JOB_COPY = new JobLogType("LOG_TYPE_JOB_COPY");
    public static final JobLogType LOG_TYPE_JOB_PRINT = new JobLogType("LOG_TYPE_JOB_PRINT");

    private final String name;

    private JobLogType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public String toString() {
        return name;
    }
}
