// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeAppReqExtSetCustomApplicationSetting, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeAppReqExtSetCustomApplicationSetting
{
    private com.konicaminolta.service.extopenapi.ReqAppButton appButton;
    private com.konicaminolta.service.extopenapi.CmTypeFunctionVersion functionVersion;
    private com.konicaminolta.service.extopenapi.ReqOperatorInfo operatorInfo;

    public TypeAppReqExtSetCustomApplicationSetting()
    {
    }

    public com.konicaminolta.service.extopenapi.ReqAppButton getAppButton()
    {
        return appButton;
    }

    public void setAppButton(com.konicaminolta.service.extopenapi.ReqAppButton value)
    {
        this.appButton = value;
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
