// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeDevReqExtAuthenticate, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeDevReqExtAuthenticate
{
    private com.konicaminolta.service.extopenapi.ApplicationRegistration applicationRegistration;
    private com.konicaminolta.service.extopenapi.ReqAuthenticateAuthenticationDevice authenticationDevice;
    private com.konicaminolta.service.extopenapi.CmTypeCustomValue customAuthValue;
    private com.konicaminolta.service.extopenapi.Screen screen;

    public TypeDevReqExtAuthenticate()
    {
    }

    public com.konicaminolta.service.extopenapi.ApplicationRegistration getApplicationRegistration()
    {
        return applicationRegistration;
    }

    public com.konicaminolta.service.extopenapi.ReqAuthenticateAuthenticationDevice getAuthenticationDevice()
    {
        return authenticationDevice;
    }

    public com.konicaminolta.service.extopenapi.CmTypeCustomValue getCustomAuthValue()
    {
        return customAuthValue;
    }

    public com.konicaminolta.service.extopenapi.Screen getScreen()
    {
        return screen;
    }
}
