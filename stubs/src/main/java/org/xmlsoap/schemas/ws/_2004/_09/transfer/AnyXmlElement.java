// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._09.transfer type AnyXmlElement, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._09.transfer;

public class AnyXmlElement
{
    @jakarta.xml.bind.annotation.XmlAnyElement
    private org.w3c.dom.Element any;

    public AnyXmlElement()
    {
    }

    public Object getAny()
    {
        return any;
    }
}
