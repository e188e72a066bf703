// Stand-in for the vendor's com.xerox.webservices.joblimitsdeviceclient._1 type JobApprovalResponseType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.joblimitsdeviceclient._1;

public class JobApprovalResponseType
{
    private String jobLimitsDeviceClientSchemaJobApprovalResponsePayload;

    public JobApprovalResponseType()
    {
    }

    public void setJobLimitsDeviceClientSchemaJobApprovalResponsePayload(String value)
    {
        this.jobLimitsDeviceClientSchemaJobApprovalResponsePayload = value;
    }
}
