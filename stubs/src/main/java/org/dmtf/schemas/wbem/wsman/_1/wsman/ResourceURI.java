// Stand-in for the vendor's org.dmtf.schemas.wbem.wsman._1.wsman type ResourceURI, which no package registry serves.
// It holds only the members this project calls.

package org.dmtf.schemas.wbem.wsman._1.wsman;

public class ResourceURI
{
    @jakarta.xml.bind.annotation.XmlValue
    private String value;

    public ResourceURI()
    {
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
