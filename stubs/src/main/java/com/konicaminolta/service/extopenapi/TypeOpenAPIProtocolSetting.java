// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeOpenAPIProtocolSetting, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeOpenAPIProtocolSetting
{
    private com.konicaminolta.service.extopenapi.TypePrimarySetting primarySetting;

    public TypeOpenAPIProtocolSetting()
    {
    }

    public void setPrimarySetting(com.konicaminolta.service.extopenapi.TypePrimarySetting value)
    {
        this.primarySetting = value;
    }
}
