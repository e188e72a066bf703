// Stand-in for the vendor's jp.co.fujixerox._2003._12.ssm.management.state.wsdl type ServiceStateManagement, which no package registry serves.
// It holds only the members this project calls. Its port is a CXF client proxy built from the port
// interface; callers set the address on each request.

package jp.co.fujixerox._2003._12.ssm.management.state.wsdl;

public class ServiceStateManagement
{
    private final java.net.URL wsdlLocation;
    private jakarta.xml.ws.handler.HandlerResolver handlerResolver;

    public ServiceStateManagement(java.net.URL arg0, javax.xml.namespace.QName arg1)
    {
        wsdlLocation = arg0;
    }

    public jp.co.fujixerox._2003._12.ssm.management.state.wsdl.ServiceStatePortType getServiceStateManagementPort()
    {
        final org.apache.cxf.jaxws.JaxWsProxyFactoryBean factory = new org.apache.cxf.jaxws.JaxWsProxyFactoryBean();
        factory.setServiceClass(jp.co.fujixerox._2003._12.ssm.management.state.wsdl.ServiceStatePortType.class);
        if (wsdlLocation != null) {
            factory.setWsdlURL(wsdlLocation.toExternalForm());
        }
        if (handlerResolver != null) {
            factory.setHandlers(handlerResolver.getHandlerChain(null));
        }
        return (jp.co.fujixerox._2003._12.ssm.management.state.wsdl.ServiceStatePortType) factory.create();
    }

    public void setHandlerResolver(jakarta.xml.ws.handler.HandlerResolver arg0)
    {
        handlerResolver = arg0;
    }
}
