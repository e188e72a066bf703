// Stand-in for the device platform's net.xoaframework.audit.job.JobLogType, which no package registry serves.
// It holds only the members this project calls, with plain behaviour.

package net.xoaframework.audit.job;

public class JobLogType {
    public static final JobLogType LOG_TYPE_JOB_PRINT = new JobLogType();
    public static final JobLogType LOG_TYPE_JOB_COPY = new JobLogType();
    public void name() {}
}
