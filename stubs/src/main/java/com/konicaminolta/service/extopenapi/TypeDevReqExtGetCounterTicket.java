// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeDevReqExtGetCounterTicket, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

/**
 * Holds four request parts behind getters, but nothing here ever assigns the fields, so every
 * getter returns null.
 */
public class TypeDevReqExtGetCounterTicket
{
    private com.konicaminolta.service.extopenapi.ApplicationRegistration applicationRegistration;
    private com.konicaminolta.service.extopenapi.ReqGetCounterTicketRequestCounterInfo reqestCounterInfo;
    private com.konicaminolta.service.extopenapi.RequestAccountInfo requestAccountInfo;
    private com.konicaminolta.service.extopenapi.User user;

    public TypeDevReqExtGetCounterTicket()
    {
    }

    public com.konicaminolta.service.extopenapi.ApplicationRegistration getApplicationRegistration()
    {
        return applicationRegistration;
    }

    public com.konicaminolta.service.extopenapi.ReqGetCounterTicketRequestCounterInfo getReqestCounterInfo()
    {
        return reqestCounterInfo;
    }

    public com.konicaminolta.service.extopenapi.RequestAccountInfo getRequestAccountInfo()
    {
        return requestAccountInfo;
    }

    public com.konicaminolta.service.extopenapi.User getUser()
    {
        return user;
    }
}
