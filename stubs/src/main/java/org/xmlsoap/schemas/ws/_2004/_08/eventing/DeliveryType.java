// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.eventing type DeliveryType, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.eventing;

public class DeliveryType
{
    @jakarta.xml.bind.annotation.XmlMixed
    @jakarta.xml.bind.annotation.XmlAnyElement(lax = true)
    private java.util.List<Object> content = new java.util.ArrayList<>();
    private Object mode;

    public DeliveryType()
    {
    }

    public java.util.List<Object> getContent()
    {
        return content;
    }

    public void setMode(Object value)
    {
        this.mode = value;
    }
}
