// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeAppReqExtChangeAuthenticationSetting, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeAppReqExtChangeAuthenticationSetting
{
    private com.konicaminolta.service.extopenapi.ReqAuthenticationInformation authenticationInformation;
    private com.konicaminolta.service.extopenapi.CmTypeFunctionVersion functionVersion;
    private com.konicaminolta.service.extopenapi.ReqOperatorInfo operatorInfo;

    public TypeAppReqExtChangeAuthenticationSetting()
    {
    }

    public com.konicaminolta.service.extopenapi.ReqAuthenticationInformation getAuthenticationInformation()
    {
        return authenticationInformation;
    }

    public void setAuthenticationInformation(com.konicaminolta.service.extopenapi.ReqAuthenticationInformation value)
    {
        this.authenticationInformation = value;
    }

    public void setFunctionVersion(com.konicaminolta.service.extopenapi.CmTypeFunctionVersion value)
    {
        this.functionVersion = value;
    }

    public void setOperatorInfo(com.konicaminolta.service.extopenapi.ReqOperatorInfo value)
    {
        this.operatorInfo = value;
    }
}
