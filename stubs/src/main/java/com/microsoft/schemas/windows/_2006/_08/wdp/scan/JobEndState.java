// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type JobEndState, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

/**
 * In this stub no constructor or setter assigns any of these fields, so each getter returns null
 * on a newly built instance.
 */
public class JobEndState
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.JobCompletedState jobCompletedState;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.JobCompletedStateReasons jobCompletedStateReasons;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.JobCompletedTime jobCompletedTime;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.JobId jobId;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.JobOriginatingUserName jobOriginatingUserName;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ScansCompleted scansCompleted;

    public JobEndState()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.JobCompletedState getJobCompletedState()
    {
        return jobCompletedState;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.JobCompletedStateReasons getJobCompletedStateReasons()
    {
        return jobCompletedStateReasons;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.JobCompletedTime getJobCompletedTime()
    {
        return jobCompletedTime;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.JobId getJobId()
    {
        return jobId;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.JobOriginatingUserName getJobOriginatingUserName()
    {
        return jobOriginatingUserName;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ScansCompleted getScansCompleted()
    {
        return scansCompleted;
    }
}
