// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.eventing type SubscriptionEnd, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.eventing;

public class SubscriptionEnd
{

    public SubscriptionEnd()
    {
    }
}
