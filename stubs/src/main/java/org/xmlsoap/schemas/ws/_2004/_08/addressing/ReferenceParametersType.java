// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.addressing type ReferenceParametersType, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.addressing;

public class ReferenceParametersType
{
    @jakarta.xml.bind.annotation.XmlAnyElement(lax = true)
    private java.util.List<Object> any = new java.util.ArrayList<>();

    public ReferenceParametersType()
    {
    }

    public java.util.List<Object> getAny()
    {
        return any;
    }
}
