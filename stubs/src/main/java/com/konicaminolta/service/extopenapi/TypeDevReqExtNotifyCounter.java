// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeDevReqExtNotifyCounter, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeDevReqExtNotifyCounter
{
    private com.konicaminolta.service.extopenapi.Account account;
    private com.konicaminolta.service.extopenapi.ApplicationRegistration applicationRegistration;
    private com.konicaminolta.service.extopenapi.Counter counter;
    private com.konicaminolta.service.extopenapi.User user;

    public TypeDevReqExtNotifyCounter()
    {
    }

    public com.konicaminolta.service.extopenapi.Account getAccount()
    {
        return account;
    }

    public com.konicaminolta.service.extopenapi.ApplicationRegistration getApplicationRegistration()
    {
        return applicationRegistration;
    }

    public com.konicaminolta.service.extopenapi.Counter getCounter()
    {
        return counter;
    }

    public com.konicaminolta.service.extopenapi.User getUser()
    {
        return user;
    }
}
