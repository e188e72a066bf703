// Stand-in for the vendor's com.xerox.webservices.joblimitsdeviceclient._1 type JobApprovalRequestType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.joblimitsdeviceclient._1;

public class JobApprovalRequestType
{
    private String jobLimitsDeviceClientSchemaJobApprovalRequestPayload;

    public JobApprovalRequestType()
    {
    }

    public String getJobLimitsDeviceClientSchemaJobApprovalRequestPayload()
    {
        return jobLimitsDeviceClientSchemaJobApprovalRequestPayload;
    }
}
