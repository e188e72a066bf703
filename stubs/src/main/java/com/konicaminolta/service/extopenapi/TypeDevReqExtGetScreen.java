// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeDevReqExtGetScreen, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

/**
 * Request holder exposing application registration, event info, function version and session;
 * nothing here assigns these fields, so each getter returns null.
 */
public class TypeDevReqExtGetScreen
{
    private com.konicaminolta.service.extopenapi.ApplicationRegistration applicationRegistration;
    private com.konicaminolta.service.extopenapi.EventInfo eventInfo;
    private com.konicaminolta.service.extopenapi.FunctionVersion functionVersion;
    private com.konicaminolta.service.extopenapi.Session session;

    public TypeDevReqExtGetScreen()
    {
    }

    public com.konicaminolta.service.extopenapi.ApplicationRegistration getApplicationRegistration()
    {
        return applicationRegistration;
    }

    public com.konicaminolta.service.extopenapi.EventInfo getEventInfo()
    {
        return eventInfo;
    }

    public com.konicaminolta.service.extopenapi.FunctionVersion getFunctionVersion()
    {
        return functionVersion;
    }

    public com.konicaminolta.service.extopenapi.Session getSession()
    {
        return session;
    }
}
