// Stand-in for the vendor's jp.co.toshibatec.e_studio.outputmanagementservice type OutputManagementService, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.outputmanagementservice;

import java.net.URL;
import javax.xml.namespace.QName;

/**
 * The service; its ports are CXF client proxies built from the port interface (the vendor's WSDL is not
 * at hand), with the handler chain of the resolver. Callers set the endpoint address on the port.
 */
public class OutputManagementService
{
    private jakarta.xml.ws.handler.HandlerResolver handlerResolver;

    public OutputManagementService(URL wsdlLocation, QName serviceName)
    {
    }

    public jp.co.toshibatec.e_studio.outputmanagementservice.OutputManagementServicePortType getOutputManagementServicePort()
    {
        final org.apache.cxf.jaxws.JaxWsProxyFactoryBean factory = new org.apache.cxf.jaxws.JaxWsProxyFactoryBean();
        factory.setServiceClass(jp.co.toshibatec.e_studio.outputmanagementservice.OutputManagementServicePortType.class);
        if (handlerResolver != null) {
            factory.setHandlers(handlerResolver.getHandlerChain(null));
        }
        return (jp.co.toshibatec.e_studio.outputmanagementservice.OutputManagementServicePortType) factory.create();
    }

    public void setHandlerResolver(jakarta.xml.ws.handler.HandlerResolver arg0)
    {
        handlerResolver = arg0;
    }
}
