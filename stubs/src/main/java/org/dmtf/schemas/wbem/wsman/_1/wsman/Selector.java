// Stand-in for the vendor's org.dmtf.schemas.wbem.wsman._1.wsman type Selector, which no package registry serves.
// It holds only the members this project calls.

package org.dmtf.schemas.wbem.wsman._1.wsman;

public class Selector
{
    private org.dmtf.schemas.wbem.wsman._1.wsman.Content content;
    private String name;

    public Selector()
    {
    }

    public org.dmtf.schemas.wbem.wsman._1.wsman.Content getContent()
    {
        return content;
    }

    public void setName(String value)
    {
        this.name = value;
    }
}
