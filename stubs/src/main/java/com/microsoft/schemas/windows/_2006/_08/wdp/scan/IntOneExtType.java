// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type IntOneExtType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class IntOneExtType
{
    /** Attributes of other namespaces (the scan ticket's comparison leaves them out). */
    @jakarta.xml.bind.annotation.XmlAnyAttribute
    private java.util.Map<javax.xml.namespace.QName, String> otherAttributes = new java.util.HashMap<>();

    private int value;

    public IntOneExtType()
    {
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }
}
