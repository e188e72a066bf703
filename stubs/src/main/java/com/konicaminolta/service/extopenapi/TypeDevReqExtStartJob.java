// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeDevReqExtStartJob, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeDevReqExtStartJob
{
    private com.konicaminolta.service.extopenapi.ApplicationRegistration applicationRegistration;
    private com.konicaminolta.service.extopenapi.ReqStartJobPrintObjectSetting printObjectSetting;
    private com.konicaminolta.service.extopenapi.Session session;

    public TypeDevReqExtStartJob()
    {
    }

    public com.konicaminolta.service.extopenapi.ApplicationRegistration getApplicationRegistration()
    {
        return applicationRegistration;
    }

    public com.konicaminolta.service.extopenapi.ReqStartJobPrintObjectSetting getPrintObjectSetting()
    {
        return printObjectSetting;
    }

    public com.konicaminolta.service.extopenapi.Session getSession()
    {
        return session;
    }
}
