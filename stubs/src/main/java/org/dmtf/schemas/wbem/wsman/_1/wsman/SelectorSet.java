// Stand-in for the vendor's org.dmtf.schemas.wbem.wsman._1.wsman type SelectorSet, which no package registry serves.
// It holds only the members this project calls.

package org.dmtf.schemas.wbem.wsman._1.wsman;

public class SelectorSet
{
    @jakarta.xml.bind.annotation.XmlElement(name = "Selector")
    private java.util.List<org.dmtf.schemas.wbem.wsman._1.wsman.Selector> selector = new java.util.ArrayList<>();

    public SelectorSet()
    {
    }

    public java.util.List<org.dmtf.schemas.wbem.wsman._1.wsman.Selector> getSelector()
    {
        return selector;
    }
}
