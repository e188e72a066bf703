// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeAppReqExtSetApplication, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeAppReqExtSetApplication
{
    private com.konicaminolta.service.extopenapi.ReqApplicationRegistration applicationRegistration;
    private com.konicaminolta.service.extopenapi.CmTypeFunctionVersion functionVersion;
    private com.konicaminolta.service.extopenapi.ReqOperatorInfo operatorInfo;
    private com.konicaminolta.service.extopenapi.CmTypeRegistrationType registrationType;

    public TypeAppReqExtSetApplication()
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

    public void setOperatorInfo(com.konicaminolta.service.extopenapi.ReqOperatorInfo value)
    {
        this.operatorInfo = value;
    }

    public void setRegistrationType(com.konicaminolta.service.extopenapi.CmTypeRegistrationType value)
    {
        this.registrationType = value;
    }
}
