// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.eventing type DeliveryType, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.eventing;

public class DeliveryType
{
    private org.dmtf.schemas.wbem.wsman._1.wsman.Content content;
    private Object mode;

    public DeliveryType()
    {
    }

    public org.dmtf.schemas.wbem.wsman._1.wsman.Content getContent()
    {
        return content;
    }

    public void setMode(Object value)
    {
        this.mode = value;
    }
}
