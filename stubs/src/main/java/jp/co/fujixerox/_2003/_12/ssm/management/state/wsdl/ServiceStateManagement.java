// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management.state.wsdl type ServiceStateManagement, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox._2003._12.ssm.management.state.wsdl;

public class ServiceStateManagement
{
    private jp.co.fujixerox._2003._12.ssm.management.state.wsdl.ServiceStatePortType serviceStateManagementPort;

    public ServiceStateManagement()
    {
    }

    public ServiceStateManagement(java.net.URL arg0, javax.xml.namespace.QName arg1)
    {
    }

    public jp.co.fujixerox._2003._12.ssm.management.state.wsdl.ServiceStatePortType getServiceStateManagementPort()
    {
        return serviceStateManagementPort;
    }

    private jakarta.xml.ws.handler.HandlerResolver handlerResolver;

    public void setHandlerResolver(jakarta.xml.ws.handler.HandlerResolver arg0)
    {
        handlerResolver = arg0;
    }
}
