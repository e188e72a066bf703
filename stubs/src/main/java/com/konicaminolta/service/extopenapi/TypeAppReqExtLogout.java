// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeAppReqExtLogout, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeAppReqExtLogout
{
    private com.konicaminolta.service.extopenapi.CmTypeFunctionVersion functionVersion;
    private com.konicaminolta.service.extopenapi.ReqOperatorInfo operatorInfo;

    public TypeAppReqExtLogout()
    {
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
