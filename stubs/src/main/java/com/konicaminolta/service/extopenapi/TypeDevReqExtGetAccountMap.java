// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeDevReqExtGetAccountMap, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeDevReqExtGetAccountMap
{
    private com.konicaminolta.service.extopenapi.ApplicationRegistration applicationRegistration;
    private com.konicaminolta.service.extopenapi.FaxMapRequest faxMapRequest;
    private com.konicaminolta.service.extopenapi.User user;

    public TypeDevReqExtGetAccountMap()
    {
    }

    public com.konicaminolta.service.extopenapi.ApplicationRegistration getApplicationRegistration()
    {
        return applicationRegistration;
    }

    public com.konicaminolta.service.extopenapi.FaxMapRequest getFaxMapRequest()
    {
        return faxMapRequest;
    }

    public com.konicaminolta.service.extopenapi.User getUser()
    {
        return user;
    }
}
