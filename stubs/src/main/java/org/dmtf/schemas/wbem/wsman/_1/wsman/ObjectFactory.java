// Stand-in for the vendor's org.dmtf.schemas.wbem.wsman._1.wsman type ObjectFactory, which no package registry serves.
// It holds only the members this project calls.

package org.dmtf.schemas.wbem.wsman._1.wsman;

@jakarta.xml.bind.annotation.XmlRegistry
public class ObjectFactory
{
    private static final String NAMESPACE = "http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd";

    public ObjectFactory()
    {
    }

    @jakarta.xml.bind.annotation.XmlElementDecl(namespace = NAMESPACE, name = "ResourceURI")
    public jakarta.xml.bind.JAXBElement<org.dmtf.schemas.wbem.wsman._1.wsman.ResourceURI> createResourceURI(org.dmtf.schemas.wbem.wsman._1.wsman.ResourceURI arg0)
    {
        return new jakarta.xml.bind.JAXBElement<>(new javax.xml.namespace.QName(NAMESPACE, "ResourceURI"), org.dmtf.schemas.wbem.wsman._1.wsman.ResourceURI.class, arg0);
    }

    @jakarta.xml.bind.annotation.XmlElementDecl(namespace = NAMESPACE, name = "SelectorSet")
    public jakarta.xml.bind.JAXBElement<org.dmtf.schemas.wbem.wsman._1.wsman.SelectorSet> createSelectorSet(org.dmtf.schemas.wbem.wsman._1.wsman.SelectorSet arg0)
    {
        return new jakarta.xml.bind.JAXBElement<>(new javax.xml.namespace.QName(NAMESPACE, "SelectorSet"), org.dmtf.schemas.wbem.wsman._1.wsman.SelectorSet.class, arg0);
    }
}
