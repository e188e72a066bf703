// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type JobDescriptionType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class JobDescriptionType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.String255ExtType jobInformation;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.String255ExtType jobName;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.String255ExtType jobOriginatingUserName;

    public JobDescriptionType()
    {
    }

    public void setJobInformation(com.microsoft.schemas.windows._2006._08.wdp.scan.String255ExtType value)
    {
        this.jobInformation = value;
    }

    public void setJobName(com.microsoft.schemas.windows._2006._08.wdp.scan.String255ExtType value)
    {
        this.jobName = value;
    }

    public void setJobOriginatingUserName(com.microsoft.schemas.windows._2006._08.wdp.scan.String255ExtType value)
    {
        this.jobOriginatingUserName = value;
    }
}
