// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeDevReqExtSetPrintLimitation, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeDevReqExtSetPrintLimitation
{
    private com.konicaminolta.service.extopenapi.ApplicationRegistration applicationRegistration;
    private com.konicaminolta.service.extopenapi.PrintLimitation printLimitation;
    private com.konicaminolta.service.extopenapi.Session session;

    public TypeDevReqExtSetPrintLimitation()
    {
    }

    public com.konicaminolta.service.extopenapi.ApplicationRegistration getApplicationRegistration()
    {
        return applicationRegistration;
    }

    public com.konicaminolta.service.extopenapi.PrintLimitation getPrintLimitation()
    {
        return printLimitation;
    }

    public com.konicaminolta.service.extopenapi.Session getSession()
    {
        return session;
    }
}
