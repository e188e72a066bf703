// Stand-in for the vendor's org.dmtf.schemas.wbem.wsman._1.wsman type Content, which no package registry serves.
// It holds only the members this project calls.

package org.dmtf.schemas.wbem.wsman._1.wsman;

public class Content
{

    public Content()
    {
    }

    public void addFirst(String arg0)
    {
    }

    public void add(jakarta.xml.bind.JAXBElement<org.xmlsoap.schemas.ws._2004._08.addressing.EndpointReferenceType> arg0)
    {
    }
}
