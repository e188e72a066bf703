// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management.job.wsdl type JobManagement, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management.job.wsdl;

public class JobManagement
{
    private jp.co.fujixerox._2003._12.ssm.management.job.wsdl.JobPortType jobManagementPort;

    public JobManagement()
    {
    }

    public JobManagement(java.net.URL arg0, javax.xml.namespace.QName arg1)
    {
    }

    public jp.co.fujixerox._2003._12.ssm.management.job.wsdl.JobPortType getJobManagementPort()
    {
        return jobManagementPort;
    }

    private jakarta.xml.ws.handler.HandlerResolver handlerResolver;

    public void setHandlerResolver(jakarta.xml.ws.handler.HandlerResolver arg0)
    {
        handlerResolver = arg0;
    }
}
