// Stand-in for the vendor's org.dmtf.schemas.wbem.wsman._1.wsman type ObjectFactory, which no package registry serves.
// It holds only the members this project calls.

package org.dmtf.schemas.wbem.wsman._1.wsman;

@jakarta.xml.bind.annotation.XmlRegistry
public class ObjectFactory
{

    public ObjectFactory()
    {
    }

    public jakarta.xml.bind.JAXBElement<org.dmtf.schemas.wbem.wsman._1.wsman.ResourceURI> createResourceURI(org.dmtf.schemas.wbem.wsman._1.wsman.ResourceURI arg0)
    {
        return null;
    }

    public jakarta.xml.bind.JAXBElement<org.dmtf.schemas.wbem.wsman._1.wsman.SelectorSet> createSelectorSet(org.dmtf.schemas.wbem.wsman._1.wsman.SelectorSet arg0)
    {
        return null;
    }
}
