// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type JobStatus, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

/**
 * In this stub nothing assigns these fields, so the job's created time, id, state, state reasons
 * and scan count all read as null on a new instance.
 */
public class JobStatus
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.JobCreatedTime jobCreatedTime;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.JobId jobId;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.JobState jobState;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.JobStateReasons jobStateReasons;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ScansCompleted scansCompleted;

    public JobStatus()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.JobCreatedTime getJobCreatedTime()
    {
        return jobCreatedTime;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.JobId getJobId()
    {
        return jobId;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.JobState getJobState()
    {
        return jobState;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.JobStateReasons getJobStateReasons()
    {
        return jobStateReasons;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ScansCompleted getScansCompleted()
    {
        return scansCompleted;
    }
}
