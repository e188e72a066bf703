// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.eventing type EventingService, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.eventing;

import java.net.URL;
import javax.xml.namespace.QName;

/** The service; its ports are dynamic JAX-WS proxies built from the port interfaces and the stand-in
 * description "EventingService.wsdl" beside this class (SOAP 1.2). */
public class EventingService extends jakarta.xml.ws.Service
{
    public static final String NAMESPACE = "http://schemas.xmlsoap.org/ws/2004/08/eventing";

    public EventingService()
    {
        super(EventingService.class.getResource("EventingService.wsdl"), new QName(NAMESPACE, "EventingService"));
    }

    public EventingService(URL wsdlLocation, QName serviceName)
    {
        super(wsdlLocation, serviceName);
    }
}
