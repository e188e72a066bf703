// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.eventing type EventSource, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.eventing;

@jakarta.xml.bind.annotation.XmlSeeAlso({ObjectFactory.class, org.xmlsoap.schemas.ws._2004._08.addressing.ObjectFactory.class})
@jakarta.jws.WebService(name = "EventSource", targetNamespace = "http://schemas.xmlsoap.org/ws/2004/08/eventing")
public interface EventSource
{

    void ack();

    org.xmlsoap.schemas.ws._2004._08.eventing.SubscribeResponse subscribeOp(org.xmlsoap.schemas.ws._2004._08.eventing.Subscribe arg0);
}
