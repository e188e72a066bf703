// Stand-in for the vendor's org.dmtf.schemas.wbem.wsman._1.wsman type Selector, which no package registry serves.
// It holds only the members this project calls.

package org.dmtf.schemas.wbem.wsman._1.wsman;

public class Selector
{
    @jakarta.xml.bind.annotation.XmlMixed
    @jakarta.xml.bind.annotation.XmlAnyElement(lax = true)
    private java.util.List<Object> content = new java.util.ArrayList<>();
    @jakarta.xml.bind.annotation.XmlAttribute(name = "Name")
    private String name;

    public Selector()
    {
    }

    public java.util.List<Object> getContent()
    {
        return content;
    }

    public void setName(String value)
    {
        this.name = value;
    }
}
