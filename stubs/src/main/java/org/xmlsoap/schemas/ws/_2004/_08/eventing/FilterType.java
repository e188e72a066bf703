// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.eventing type FilterType, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.eventing;

public class FilterType
{
    private org.dmtf.schemas.wbem.wsman._1.wsman.Content content;
    private String dialect;

    public FilterType()
    {
    }

    public org.dmtf.schemas.wbem.wsman._1.wsman.Content getContent()
    {
        return content;
    }

    public void setDialect(String value)
    {
        this.dialect = value;
    }
}
