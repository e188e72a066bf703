// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeAppReqExtGetApplicationDetails, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeAppReqExtGetApplicationDetails
{
    private com.konicaminolta.service.extopenapi.ReqApplicationRegistration applicationRegistration;
    private com.konicaminolta.service.extopenapi.CmTypeFunctionVersion functionVersion;

    public TypeAppReqExtGetApplicationDetails()
    {
    }

    public void setApplicationRegistration(com.konicaminolta.service.extopenapi.ReqApplicationRegistration value)
    {
        this.applicationRegistration = value;
    }

    public void setFunctionVersion(com.konicaminolta.service.extopenapi.CmTypeFunctionVersion value)
    {
        this.functionVersion = value;
    }
}
