// Stand-in for the vendor's com.xerox.webservices.joblimitsdeviceclient._1 type JobLimitsDeviceClientPort, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.joblimitsdeviceclient._1;

@jakarta.jws.soap.SOAPBinding(parameterStyle = jakarta.jws.soap.SOAPBinding.ParameterStyle.BARE)
@jakarta.jws.WebService(name = "JobLimitsDeviceClientPort", targetNamespace = "http://www.xerox.com/webservices/joblimitsdeviceclient/1")
public interface JobLimitsDeviceClientPort
{

    com.xerox.webservices.joblimitsdeviceclient._1.VoidResponseType accountingLogChange(com.xerox.webservices.joblimitsdeviceclient._1.VoidRequestType arg0);

    com.xerox.webservices.joblimitsdeviceclient._1.JobApprovalResponseType jobApproval(com.xerox.webservices.joblimitsdeviceclient._1.JobApprovalRequestType arg0);
}
