// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeDevReqExtGetControlData, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeDevReqExtGetControlData
{
    private com.konicaminolta.service.extopenapi.ApplicationRegistration applicationRegistration;
    private com.konicaminolta.service.extopenapi.ReqGetControlDataObtainCondition obtainCondition;

    public TypeDevReqExtGetControlData()
    {
    }

    public com.konicaminolta.service.extopenapi.ApplicationRegistration getApplicationRegistration()
    {
        return applicationRegistration;
    }

    public com.konicaminolta.service.extopenapi.ReqGetControlDataObtainCondition getObtainCondition()
    {
        return obtainCondition;
    }
}
