// Stand-in for the vendor's jp.co.fujixerox._2007._07.ssm.management.exclusion.wsdl type ExclusiveControl, which no package registry serves.
// It holds only the members this project calls. Its port is a CXF client proxy built from the port
// interface; callers set the address on each request.

package jp.co.fujixerox._2007._07.ssm.management.exclusion.wsdl;

public class ExclusiveControl
{
    private final java.net.URL wsdlLocation;
    private jakarta.xml.ws.handler.HandlerResolver handlerResolver;

    public ExclusiveControl(java.net.URL arg0, javax.xml.namespace.QName arg1)
    {
        wsdlLocation = arg0;
    }

    public jp.co.fujixerox._2007._07.ssm.management.exclusion.wsdl.ExclusionPortType getExclusiveControPort()
    {
        final org.apache.cxf.jaxws.JaxWsProxyFactoryBean factory = new org.apache.cxf.jaxws.JaxWsProxyFactoryBean();
        factory.setServiceClass(jp.co.fujixerox._2007._07.ssm.management.exclusion.wsdl.ExclusionPortType.class);
        if (wsdlLocation != null) {
            factory.setWsdlURL(wsdlLocation.toExternalForm());
        }
        if (handlerResolver != null) {
            factory.setHandlers(handlerResolver.getHandlerChain(null));
        }
        return (jp.co.fujixerox._2007._07.ssm.management.exclusion.wsdl.ExclusionPortType) factory.create();
    }

    public void setHandlerResolver(jakarta.xml.ws.handler.HandlerResolver arg0)
    {
        handlerResolver = arg0;
    }
}
