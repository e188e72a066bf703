// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.eventing type Subscribe, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.eventing;

public class Subscribe
{
    private org.xmlsoap.schemas.ws._2004._08.eventing.DeliveryType delivery;
    private org.xmlsoap.schemas.ws._2004._08.addressing.EndpointReferenceType endTo;
    private String expires;
    private org.xmlsoap.schemas.ws._2004._08.eventing.FilterType filter;

    public Subscribe()
    {
    }

    public void setDelivery(org.xmlsoap.schemas.ws._2004._08.eventing.DeliveryType value)
    {
        this.delivery = value;
    }

    public void setEndTo(org.xmlsoap.schemas.ws._2004._08.addressing.EndpointReferenceType value)
    {
        this.endTo = value;
    }

    public void setExpires(String value)
    {
        this.expires = value;
    }

    public void setFilter(org.xmlsoap.schemas.ws._2004._08.eventing.FilterType value)
    {
        this.filter = value;
    }
}
