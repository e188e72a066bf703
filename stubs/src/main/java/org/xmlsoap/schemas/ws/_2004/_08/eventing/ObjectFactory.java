// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.eventing type ObjectFactory, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.eventing;

@jakarta.xml.bind.annotation.XmlRegistry
public class ObjectFactory
{

    public ObjectFactory()
    {
    }

    public jakarta.xml.bind.JAXBElement<org.xmlsoap.schemas.ws._2004._08.addressing.EndpointReferenceType> createNotifyTo(org.xmlsoap.schemas.ws._2004._08.addressing.EndpointReferenceType arg0)
    {
        return null;
    }

    public jakarta.xml.bind.JAXBElement<String> createIdentifier(String arg0)
    {
        return null;
    }
}
