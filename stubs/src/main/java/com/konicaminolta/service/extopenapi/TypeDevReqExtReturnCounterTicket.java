// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeDevReqExtReturnCounterTicket, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeDevReqExtReturnCounterTicket
{
    private com.konicaminolta.service.extopenapi.ApplicationRegistration applicationRegistration;
    private com.konicaminolta.service.extopenapi.CounterTicket counterTicket;
    private com.konicaminolta.service.extopenapi.User user;

    public TypeDevReqExtReturnCounterTicket()
    {
    }

    public com.konicaminolta.service.extopenapi.ApplicationRegistration getApplicationRegistration()
    {
        return applicationRegistration;
    }

    public com.konicaminolta.service.extopenapi.CounterTicket getCounterTicket()
    {
        return counterTicket;
    }

    public com.konicaminolta.service.extopenapi.User getUser()
    {
        return user;
    }
}
