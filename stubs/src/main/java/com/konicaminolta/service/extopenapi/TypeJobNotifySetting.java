// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeJobNotifySetting, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeJobNotifySetting
{
    private short entry;
    private com.konicaminolta.service.extopenapi.TypeOpenAPIProtocolSetting openAPIProtocolSetting;

    public TypeJobNotifySetting()
    {
    }

    public void setEntry(short value)
    {
        this.entry = value;
    }

    public void setOpenAPIProtocolSetting(com.konicaminolta.service.extopenapi.TypeOpenAPIProtocolSetting value)
    {
        this.openAPIProtocolSetting = value;
    }
}
