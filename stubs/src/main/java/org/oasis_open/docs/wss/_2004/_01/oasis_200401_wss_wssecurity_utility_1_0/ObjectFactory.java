// Stand-in for the vendor's org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0 type ObjectFactory, which no package registry serves.
// It holds only the members this project calls.

package org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0;

@jakarta.xml.bind.annotation.XmlRegistry
public class ObjectFactory
{

    private static final String NAMESPACE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    public ObjectFactory()
    {
    }

    /**
     * Unlike the public factory, neither this method nor createTimestamp carries an
     * XmlElementDecl, so a JAXB context built from this registry cannot unmarshal Created or
     * Timestamp as root elements.
     */
    public jakarta.xml.bind.JAXBElement<org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.AttributedDateTime> createCreated(org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.AttributedDateTime arg0)
    {
        return new jakarta.xml.bind.JAXBElement<>(new javax.xml.namespace.QName(NAMESPACE, "Created"), org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.AttributedDateTime.class, arg0);
    }

    public org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.TimestampType createTimestampType()
    {
        return new org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.TimestampType();
    }

    public jakarta.xml.bind.JAXBElement<org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.TimestampType> createTimestamp(org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.TimestampType arg0)
    {
        return new jakarta.xml.bind.JAXBElement<>(new javax.xml.namespace.QName(NAMESPACE, "Timestamp"), org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.TimestampType.class, arg0);
    }
}
