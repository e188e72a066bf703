// Stand-in for the vendor's org.xmlsoap.schemas.wsdl type ObjectFactory, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.wsdl;

@jakarta.xml.bind.annotation.XmlRegistry
public class ObjectFactory
{

    public ObjectFactory()
    {
    }
}
