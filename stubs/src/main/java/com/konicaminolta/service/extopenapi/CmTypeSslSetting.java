// Stand-in for the vendor's com.konicaminolta.service.extopenapi type CmTypeSslSetting, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class CmTypeSslSetting
{
    private short enable;

    public CmTypeSslSetting()
    {
    }

    public void setEnable(short value)
    {
        this.enable = value;
    }
}
