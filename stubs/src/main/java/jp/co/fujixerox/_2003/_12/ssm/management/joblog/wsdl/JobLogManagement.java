// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management.joblog.wsdl type JobLogManagement, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management.joblog.wsdl;

public class JobLogManagement
{
    private jp.co.fujixerox._2003._12.ssm.management.joblog.wsdl.JobLogPortType jobLogManagementPort;

    public JobLogManagement()
    {
    }

    public JobLogManagement(java.net.URL arg0, javax.xml.namespace.QName arg1)
    {
    }

    public jp.co.fujixerox._2003._12.ssm.management.joblog.wsdl.JobLogPortType getJobLogManagementPort()
    {
        return jobLogManagementPort;
    }

    private jakarta.xml.ws.handler.HandlerResolver handlerResolver;

    public void setHandlerResolver(jakarta.xml.ws.handler.HandlerResolver arg0)
    {
        handlerResolver = arg0;
    }
}
