// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.addressing type ObjectFactory, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.addressing;

/**
 * Only six element declarations exist here, fewer than the generated factory, which also declares
 * elements such as FaultTo and EndpointReference; other WS-Addressing elements unmarshalled
 * through a lax wildcard therefore stay DOM elements.
 */
@jakarta.xml.bind.annotation.XmlRegistry
public class ObjectFactory
{

    private static final String NAMESPACE = "http://schemas.xmlsoap.org/ws/2004/08/addressing";

    public ObjectFactory()
    {
    }

    @jakarta.xml.bind.annotation.XmlElementDecl(namespace = NAMESPACE, name = "RelatesTo")
    public jakarta.xml.bind.JAXBElement<org.xmlsoap.schemas.ws._2004._08.addressing.Relationship> createRelatesTo(org.xmlsoap.schemas.ws._2004._08.addressing.Relationship arg0)
    {
        return new jakarta.xml.bind.JAXBElement<>(new javax.xml.namespace.QName(NAMESPACE, "RelatesTo"), org.xmlsoap.schemas.ws._2004._08.addressing.Relationship.class, arg0);
    }

    @jakarta.xml.bind.annotation.XmlElementDecl(namespace = NAMESPACE, name = "Action")
    public jakarta.xml.bind.JAXBElement<org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType> createAction(org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType arg0)
    {
        return new jakarta.xml.bind.JAXBElement<>(new javax.xml.namespace.QName(NAMESPACE, "Action"), org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType.class, arg0);
    }

    @jakarta.xml.bind.annotation.XmlElementDecl(namespace = NAMESPACE, name = "From")
    public jakarta.xml.bind.JAXBElement<org.xmlsoap.schemas.ws._2004._08.addressing.ReplyToType> createFrom(org.xmlsoap.schemas.ws._2004._08.addressing.ReplyToType arg0)
    {
        return new jakarta.xml.bind.JAXBElement<>(new javax.xml.namespace.QName(NAMESPACE, "From"), org.xmlsoap.schemas.ws._2004._08.addressing.ReplyToType.class, arg0);
    }

    @jakarta.xml.bind.annotation.XmlElementDecl(namespace = NAMESPACE, name = "MessageID")
    public jakarta.xml.bind.JAXBElement<org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType> createMessageID(org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType arg0)
    {
        return new jakarta.xml.bind.JAXBElement<>(new javax.xml.namespace.QName(NAMESPACE, "MessageID"), org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType.class, arg0);
    }

    @jakarta.xml.bind.annotation.XmlElementDecl(namespace = NAMESPACE, name = "ReplyTo")
    public jakarta.xml.bind.JAXBElement<org.xmlsoap.schemas.ws._2004._08.addressing.ReplyToType> createReplyTo(org.xmlsoap.schemas.ws._2004._08.addressing.ReplyToType arg0)
    {
        return new jakarta.xml.bind.JAXBElement<>(new javax.xml.namespace.QName(NAMESPACE, "ReplyTo"), org.xmlsoap.schemas.ws._2004._08.addressing.ReplyToType.class, arg0);
    }

    @jakarta.xml.bind.annotation.XmlElementDecl(namespace = NAMESPACE, name = "To")
    public jakarta.xml.bind.JAXBElement<org.xmlsoap.schemas.ws._2004._08.addressing.ToType> createTo(org.xmlsoap.schemas.ws._2004._08.addressing.ToType arg0)
    {
        return new jakarta.xml.bind.JAXBElement<>(new javax.xml.namespace.QName(NAMESPACE, "To"), org.xmlsoap.schemas.ws._2004._08.addressing.ToType.class, arg0);
    }
}
