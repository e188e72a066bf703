// Stand-in for the vendor's com.konicaminolta.service.extopenapi type CmTypeDetailSetting, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class CmTypeDetailSetting
{
    private com.konicaminolta.service.extopenapi.TypeAuthentication authentication;
    private com.konicaminolta.service.extopenapi.TypePullPrint pullPrint;

    public CmTypeDetailSetting()
    {
    }

    public com.konicaminolta.service.extopenapi.TypeAuthentication getAuthentication()
    {
        return authentication;
    }

    public void setAuthentication(com.konicaminolta.service.extopenapi.TypeAuthentication value)
    {
        this.authentication = value;
    }

    public com.konicaminolta.service.extopenapi.TypePullPrint getPullPrint()
    {
        return pullPrint;
    }

    public void setPullPrint(com.konicaminolta.service.extopenapi.TypePullPrint value)
    {
        this.pullPrint = value;
    }
}
