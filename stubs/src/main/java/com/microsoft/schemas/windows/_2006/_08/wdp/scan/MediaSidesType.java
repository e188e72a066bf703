// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type MediaSidesType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class MediaSidesType
{
    /** Attributes of other namespaces (the scan ticket's comparison leaves them out). */
    @jakarta.xml.bind.annotation.XmlAnyAttribute
    private java.util.Map<javax.xml.namespace.QName, String> otherAttributes = new java.util.HashMap<>();

    private com.microsoft.schemas.windows._2006._08.wdp.scan.MediaSideType mediaFront;

    public MediaSidesType()
    {
    }

    public void setMediaFront(com.microsoft.schemas.windows._2006._08.wdp.scan.MediaSideType value)
    {
        this.mediaFront = value;
    }
}
