// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management.job type JobInfo, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management.job;

public class JobInfo
{
    private java.lang.String completeTime;
    private java.util.List<Object> deviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations = new java.util.ArrayList<>();
    private Object faultReason;
    private java.lang.String jobID;
    private Object startTime;
    private java.lang.String status;
    private com.konicaminolta.service.extopenapi.User user;

    public JobInfo()
    {
    }

    public java.lang.String getCompleteTime()
    {
        return completeTime;
    }

    public java.util.List<Object> getDeviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations()
    {
        return deviceJobInformationsAndScanImageInformationsAndScanImageDetailInformations;
    }

    public Object getFaultReason()
    {
        return faultReason;
    }

    public java.lang.String getJobID()
    {
        return jobID;
    }

    public Object getStartTime()
    {
        return startTime;
    }

    public java.lang.String getStatus()
    {
        return status;
    }

    public com.konicaminolta.service.extopenapi.User getUser()
    {
        return user;
    }
}
