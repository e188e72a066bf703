// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeDevReqExtGetData, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

/**
 * Exposes four request parts through getters; with no setter or constructor argument, each getter
 * returns null.
 */
public class TypeDevReqExtGetData
{
    private com.konicaminolta.service.extopenapi.ApplicationRegistration applicationRegistration;
    private com.konicaminolta.service.extopenapi.ObtainCondition obtainCondition;
    private com.konicaminolta.service.extopenapi.Screen screen;
    private com.konicaminolta.service.extopenapi.Session session;

    public TypeDevReqExtGetData()
    {
    }

    public com.konicaminolta.service.extopenapi.ApplicationRegistration getApplicationRegistration()
    {
        return applicationRegistration;
    }

    public com.konicaminolta.service.extopenapi.ObtainCondition getObtainCondition()
    {
        return obtainCondition;
    }

    public com.konicaminolta.service.extopenapi.Screen getScreen()
    {
        return screen;
    }

    public com.konicaminolta.service.extopenapi.Session getSession()
    {
        return session;
    }
}
