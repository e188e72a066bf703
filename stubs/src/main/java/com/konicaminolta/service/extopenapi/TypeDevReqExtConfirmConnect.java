// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeDevReqExtConfirmConnect, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeDevReqExtConfirmConnect
{
    private com.konicaminolta.service.extopenapi.ApplicationRegistration applicationRegistration;

    public TypeDevReqExtConfirmConnect()
    {
    }

    public com.konicaminolta.service.extopenapi.ApplicationRegistration getApplicationRegistration()
    {
        return applicationRegistration;
    }
}
