// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._09.transfer type AnyXmlElement, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._09.transfer;

public class AnyXmlElement
{
    private java.util.List<org.w3c.dom.Element> any = new java.util.ArrayList<>();

    public AnyXmlElement()
    {
    }

    public java.util.List<org.w3c.dom.Element> getAny()
    {
        return any;
    }
}
