// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeDevReqExtDeleteObject, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeDevReqExtDeleteObject
{
    private com.konicaminolta.service.extopenapi.ApplicationRegistration applicationRegistration;
    private com.konicaminolta.service.extopenapi.ReqDeleteObjectPrintObjectSetting printObjectSetting;
    private com.konicaminolta.service.extopenapi.Session session;

    public TypeDevReqExtDeleteObject()
    {
    }

    public com.konicaminolta.service.extopenapi.ApplicationRegistration getApplicationRegistration()
    {
        return applicationRegistration;
    }

    public com.konicaminolta.service.extopenapi.ReqDeleteObjectPrintObjectSetting getPrintObjectSetting()
    {
        return printObjectSetting;
    }

    public com.konicaminolta.service.extopenapi.Session getSession()
    {
        return session;
    }
}
