// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ReqAuthenticationInformation, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ReqAuthenticationInformation
{
    private short authSetting;
    private short boxAdmin;
    private short publicSetting;

    public ReqAuthenticationInformation()
    {
    }

    public short getAuthSetting()
    {
        return authSetting;
    }

    public void setAuthSetting(short value)
    {
        this.authSetting = value;
    }

    public void setBoxAdmin(short value)
    {
        this.boxAdmin = value;
    }

    public void setPublicSetting(short value)
    {
        this.publicSetting = value;
    }
}
