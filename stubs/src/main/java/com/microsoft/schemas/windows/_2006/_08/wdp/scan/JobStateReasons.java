// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type JobStateReasons, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class JobStateReasons
{
    private java.util.List<com.microsoft.schemas.windows._2006._08.wdp.scan.JobStateReasonType> jobStateReason = new java.util.ArrayList<>();

    public JobStateReasons()
    {
    }

    public java.util.List<com.microsoft.schemas.windows._2006._08.wdp.scan.JobStateReasonType> getJobStateReason()
    {
        return jobStateReason;
    }
}
