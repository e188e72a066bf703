// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type JobInfo, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public class JobInfo
{
    private com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Destinations destinations;
    private Object jobDoneStatus;
    private String uUID;

    public JobInfo()
    {
    }

    public com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.Destinations getDestinations()
    {
        return destinations;
    }

    public Object getJobDoneStatus()
    {
        return jobDoneStatus;
    }

    public String getUUID()
    {
        return uUID;
    }
}
