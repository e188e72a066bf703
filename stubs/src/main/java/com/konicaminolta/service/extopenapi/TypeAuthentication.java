// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeAuthentication, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeAuthentication
{
    private com.konicaminolta.service.extopenapi.TypeAuthenticationFunction authenticationFunction;
    private com.konicaminolta.service.extopenapi.TypeAuthenticationOpenAPIProtocolSetting authenticationOpenAPIProtocolSetting;
    private com.konicaminolta.service.extopenapi.TypeAuthenticationControlList controlList;
    private com.konicaminolta.service.extopenapi.TypeControlStateList controlStateList;
    private com.konicaminolta.service.extopenapi.CounterLimitSetting counterLimitSetting;
    private com.konicaminolta.service.extopenapi.CounterManagementSetting counterManagementSetting;
    private short langcode;
    private com.konicaminolta.service.extopenapi.CmTypeScreen screen;
    private com.konicaminolta.service.extopenapi.ScreenPartsList screenPartsList;

    public TypeAuthentication()
    {
    }

    public void setAuthenticationFunction(com.konicaminolta.service.extopenapi.TypeAuthenticationFunction value)
    {
        this.authenticationFunction = value;
    }

    public void setAuthenticationOpenAPIProtocolSetting(com.konicaminolta.service.extopenapi.TypeAuthenticationOpenAPIProtocolSetting value)
    {
        this.authenticationOpenAPIProtocolSetting = value;
    }

    public com.konicaminolta.service.extopenapi.TypeAuthenticationControlList getControlList()
    {
        return controlList;
    }

    public void setControlList(com.konicaminolta.service.extopenapi.TypeAuthenticationControlList value)
    {
        this.controlList = value;
    }

    public com.konicaminolta.service.extopenapi.TypeControlStateList getControlStateList()
    {
        return controlStateList;
    }

    public void setControlStateList(com.konicaminolta.service.extopenapi.TypeControlStateList value)
    {
        this.controlStateList = value;
    }

    public void setCounterLimitSetting(com.konicaminolta.service.extopenapi.CounterLimitSetting value)
    {
        this.counterLimitSetting = value;
    }

    public void setCounterManagementSetting(com.konicaminolta.service.extopenapi.CounterManagementSetting value)
    {
        this.counterManagementSetting = value;
    }

    public void setLangcode(short value)
    {
        this.langcode = value;
    }

    public void setScreen(com.konicaminolta.service.extopenapi.CmTypeScreen value)
    {
        this.screen = value;
    }

    public com.konicaminolta.service.extopenapi.ScreenPartsList getScreenPartsList()
    {
        return screenPartsList;
    }

    public void setScreenPartsList(com.konicaminolta.service.extopenapi.ScreenPartsList value)
    {
        this.screenPartsList = value;
    }
}
