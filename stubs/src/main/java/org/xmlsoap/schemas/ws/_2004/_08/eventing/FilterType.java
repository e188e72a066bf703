// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.eventing type FilterType, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.eventing;

public class FilterType
{
    @jakarta.xml.bind.annotation.XmlMixed
    @jakarta.xml.bind.annotation.XmlAnyElement(lax = true)
    private java.util.List<Object> content = new java.util.ArrayList<>();
    private String dialect;

    public FilterType()
    {
    }

    public java.util.List<Object> getContent()
    {
        return content;
    }

    public void setDialect(String value)
    {
        this.dialect = value;
    }
}
