// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type BoolExtType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class BoolExtType
{
    /** Attributes of other namespaces (the scan ticket's comparison leaves them out). */
    @jakarta.xml.bind.annotation.XmlAnyAttribute
    private java.util.Map<javax.xml.namespace.QName, String> otherAttributes = new java.util.HashMap<>();

    private boolean value;

    public BoolExtType()
    {
    }

    public void setValue(boolean value)
    {
        this.value = value;
    }
}
