// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeDevReqExtGetFunctionLimitation, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeDevReqExtGetFunctionLimitation
{
    private com.konicaminolta.service.extopenapi.ApplicationRegistration applicationRegistration;
    private com.konicaminolta.service.extopenapi.User user;

    public TypeDevReqExtGetFunctionLimitation()
    {
    }

    public com.konicaminolta.service.extopenapi.ApplicationRegistration getApplicationRegistration()
    {
        return applicationRegistration;
    }

    public com.konicaminolta.service.extopenapi.User getUser()
    {
        return user;
    }
}
