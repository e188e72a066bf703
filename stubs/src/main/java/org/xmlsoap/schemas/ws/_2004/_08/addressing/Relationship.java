// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.addressing type Relationship, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.addressing;

public class Relationship
{
    private String value;

    public Relationship()
    {
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
