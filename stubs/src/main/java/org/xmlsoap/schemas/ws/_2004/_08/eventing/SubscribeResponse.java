// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.eventing type SubscribeResponse, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.eventing;

public class SubscribeResponse
{
    private org.xmlsoap.schemas.ws._2004._08.addressing.EndpointReferenceType subscriptionManager;

    public SubscribeResponse()
    {
    }

    public org.xmlsoap.schemas.ws._2004._08.addressing.EndpointReferenceType getSubscriptionManager()
    {
        return subscriptionManager;
    }

    public void setSubscriptionManager(org.xmlsoap.schemas.ws._2004._08.addressing.EndpointReferenceType value)
    {
        this.subscriptionManager = value;
    }
}
