// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeAppReqExtLogin, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeAppReqExtLogin
{
    private short deviceLock;
    private com.konicaminolta.service.extopenapi.CmTypeFunctionVersion functionVersion;
    private com.konicaminolta.service.extopenapi.ReqOperatorInfo operatorInfo;

    public TypeAppReqExtLogin()
    {
    }

    public void setDeviceLock(short value)
    {
        this.deviceLock = value;
    }

    public void setFunctionVersion(com.konicaminolta.service.extopenapi.CmTypeFunctionVersion value)
    {
        this.functionVersion = value;
    }

    public com.konicaminolta.service.extopenapi.ReqOperatorInfo getOperatorInfo()
    {
        return operatorInfo;
    }

    public void setOperatorInfo(com.konicaminolta.service.extopenapi.ReqOperatorInfo value)
    {
        this.operatorInfo = value;
    }
}
