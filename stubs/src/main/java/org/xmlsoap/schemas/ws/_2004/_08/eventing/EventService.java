// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.eventing type EventService, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.eventing;

import java.net.URL;
import javax.xml.namespace.QName;

/** The service; its ports are dynamic JAX-WS proxies built from the port interfaces. */
@jakarta.xml.ws.WebServiceClient(name = "EventService", targetNamespace = EventService.NAMESPACE)
public class EventService extends jakarta.xml.ws.Service
{
    public static final String NAMESPACE = "http://schemas.xmlsoap.org/ws/2004/08/eventing";

    public EventService()
    {
        super(null, new QName(NAMESPACE, "EventService"));
    }

    public EventService(URL wsdlLocation, QName serviceName)
    {
        super(wsdlLocation, serviceName);
    }

    public org.xmlsoap.schemas.ws._2004._08.eventing.EventSource getEventSourcePort()
    {
        return getPort(new QName(NAMESPACE, "EventSourcePort"), org.xmlsoap.schemas.ws._2004._08.eventing.EventSource.class);
    }

    public org.xmlsoap.schemas.ws._2004._08.eventing.SubscriptionManager getSubscriptionManagerPort()
    {
        return getPort(new QName(NAMESPACE, "SubscriptionManagerPort"), org.xmlsoap.schemas.ws._2004._08.eventing.SubscriptionManager.class);
    }
}
