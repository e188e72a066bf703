// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type JobEndStateEventType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class JobEndStateEventType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.JobEndState jobEndState;

    public JobEndStateEventType()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.JobEndState getJobEndState()
    {
        return jobEndState;
    }
}
