// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type CancelJobRequestType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class CancelJobRequestType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.IntOneExtType jobId;

    public CancelJobRequestType()
    {
    }

    public void setJobId(com.microsoft.schemas.windows._2006._08.wdp.scan.IntOneExtType value)
    {
        this.jobId = value;
    }
}
