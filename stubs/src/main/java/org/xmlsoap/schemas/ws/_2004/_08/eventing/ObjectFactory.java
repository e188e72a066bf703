// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.eventing type ObjectFactory, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.eventing;

/**
 * Only NotifyTo and Identifier are declared here, fewer element declarations than the generated
 * factory holds.
 */
@jakarta.xml.bind.annotation.XmlRegistry
public class ObjectFactory
{
    private static final String NAMESPACE = "http://schemas.xmlsoap.org/ws/2004/08/eventing";


    public ObjectFactory()
    {
    }

    @jakarta.xml.bind.annotation.XmlElementDecl(namespace = NAMESPACE, name = "NotifyTo")
    public jakarta.xml.bind.JAXBElement<org.xmlsoap.schemas.ws._2004._08.addressing.EndpointReferenceType> createNotifyTo(org.xmlsoap.schemas.ws._2004._08.addressing.EndpointReferenceType arg0)
    {
        return new jakarta.xml.bind.JAXBElement<>(new javax.xml.namespace.QName(NAMESPACE, "NotifyTo"), org.xmlsoap.schemas.ws._2004._08.addressing.EndpointReferenceType.class, arg0);
    }

    @jakarta.xml.bind.annotation.XmlElementDecl(namespace = NAMESPACE, name = "Identifier")
    public jakarta.xml.bind.JAXBElement<String> createIdentifier(String arg0)
    {
        return new jakarta.xml.bind.JAXBElement<>(new javax.xml.namespace.QName(NAMESPACE, "Identifier"), String.class, arg0);
    }
}
