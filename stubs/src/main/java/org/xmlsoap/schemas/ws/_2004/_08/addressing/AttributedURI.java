// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.addressing type AttributedURI, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.addressing;

public class AttributedURI
{
    private String value;

    public AttributedURI()
    {
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
