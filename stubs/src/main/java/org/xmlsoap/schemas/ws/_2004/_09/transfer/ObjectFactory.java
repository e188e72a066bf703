// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._09.transfer type ObjectFactory, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._09.transfer;

@jakarta.xml.bind.annotation.XmlRegistry
public class ObjectFactory
{

    public ObjectFactory()
    {
    }
}
