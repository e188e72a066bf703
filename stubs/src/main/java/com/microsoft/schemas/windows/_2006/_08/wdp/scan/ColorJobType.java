// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ColorJobType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ColorJobType
{
    /** Attributes of other namespaces (the scan ticket's comparison leaves them out). */
    @jakarta.xml.bind.annotation.XmlAnyAttribute
    private java.util.Map<javax.xml.namespace.QName, String> otherAttributes = new java.util.HashMap<>();

    private String value;

    public ColorJobType()
    {
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
