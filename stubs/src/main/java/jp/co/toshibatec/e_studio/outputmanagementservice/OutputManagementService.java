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
        // The handlers see the operation's SOAP action as jakarta.xml.ws.soap.http.soapaction.uri, and the
        // request carries the action they leave there.
        factory.getOutInterceptors().add(new SoapAction(org.apache.cxf.phase.Phase.PRE_LOGICAL));
        factory.getOutInterceptors().add(new SoapAction(org.apache.cxf.phase.Phase.POST_PROTOCOL));
        return (jp.co.toshibatec.e_studio.outputmanagementservice.OutputManagementServicePortType) factory.create();
    }

    public void setHandlerResolver(jakarta.xml.ws.handler.HandlerResolver arg0)
    {
        handlerResolver = arg0;
    }

    private static final class SoapAction extends org.apache.cxf.phase.AbstractPhaseInterceptor<org.apache.cxf.message.Message>
    {
        SoapAction(String phase)
        {
            super(phase);
        }

        public void handleMessage(org.apache.cxf.message.Message message)
        {
            String key = org.apache.cxf.binding.soap.SoapBindingConstants.SOAP_ACTION;
            if (getPhase().equals(org.apache.cxf.phase.Phase.PRE_LOGICAL)) {
                org.apache.cxf.service.model.BindingOperationInfo operation = message.getExchange().getBindingOperationInfo();
                if (operation.isUnwrapped()) {
                    operation = operation.getWrappedOperation();
                }
                message.put(key, operation.getExtensor(org.apache.cxf.binding.soap.model.SoapOperationInfo.class).getAction());
            } else {
                java.util.Map<String, java.util.List<String>> headers = org.apache.cxf.helpers.CastUtils.cast(
                        (java.util.Map<?, ?>) message.get(org.apache.cxf.message.Message.PROTOCOL_HEADERS));
                headers.put(key, java.util.List.of("\"" + message.get(key) + "\""));
            }
        }
    }
}
