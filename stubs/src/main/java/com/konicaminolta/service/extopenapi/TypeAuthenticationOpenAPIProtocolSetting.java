// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeAuthenticationOpenAPIProtocolSetting, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeAuthenticationOpenAPIProtocolSetting
{
    private com.konicaminolta.service.extopenapi.TypePrimarySetting primarySetting;
    private com.konicaminolta.service.extopenapi.TypeSecondarySetting secondarySetting;

    public TypeAuthenticationOpenAPIProtocolSetting()
    {
    }

    public void setPrimarySetting(com.konicaminolta.service.extopenapi.TypePrimarySetting value)
    {
        this.primarySetting = value;
    }

    public void setSecondarySetting(com.konicaminolta.service.extopenapi.TypeSecondarySetting value)
    {
        this.secondarySetting = value;
    }
}
