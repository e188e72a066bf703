// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeAppReqExtNotifyAuthenticate, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeAppReqExtNotifyAuthenticate
{
    private com.konicaminolta.service.extopenapi.ReqApplicationRegistration applicationRegistration;
    private Object authenticationDevice;
    private short confirmConnectType;
    private com.konicaminolta.service.extopenapi.CmTypeFunctionVersion functionVersion;

    public TypeAppReqExtNotifyAuthenticate()
    {
    }

    public void setApplicationRegistration(com.konicaminolta.service.extopenapi.ReqApplicationRegistration value)
    {
        this.applicationRegistration = value;
    }

    public void setAuthenticationDevice(Object value)
    {
        this.authenticationDevice = value;
    }

    public void setConfirmConnectType(short value)
    {
        this.confirmConnectType = value;
    }

    public void setFunctionVersion(com.konicaminolta.service.extopenapi.CmTypeFunctionVersion value)
    {
        this.functionVersion = value;
    }
}
