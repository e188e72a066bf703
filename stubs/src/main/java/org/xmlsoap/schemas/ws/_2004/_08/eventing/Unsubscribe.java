// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.eventing type Unsubscribe, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.eventing;

public class Unsubscribe
{

    public Unsubscribe()
    {
    }
}
