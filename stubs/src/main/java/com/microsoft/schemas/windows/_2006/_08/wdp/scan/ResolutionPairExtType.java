// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ResolutionPairExtType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ResolutionPairExtType
{
    /** Attributes of other namespaces (the scan ticket's comparison leaves them out). */
    @jakarta.xml.bind.annotation.XmlAnyAttribute
    private java.util.Map<javax.xml.namespace.QName, String> otherAttributes = new java.util.HashMap<>();

    private com.microsoft.schemas.windows._2006._08.wdp.scan.IntOneExtType height;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.IntOneExtType width;

    public ResolutionPairExtType()
    {
    }

    public void setHeight(com.microsoft.schemas.windows._2006._08.wdp.scan.IntOneExtType value)
    {
        this.height = value;
    }

    public void setWidth(com.microsoft.schemas.windows._2006._08.wdp.scan.IntOneExtType value)
    {
        this.width = value;
    }
}
