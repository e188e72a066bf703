// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypePrimarySetting, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypePrimarySetting
{
    private String address;
    private long portNo;
    private com.konicaminolta.service.extopenapi.CmTypeSslSetting sslSetting;
    private short timeOut;

    public TypePrimarySetting()
    {
    }

    public void setAddress(String value)
    {
        this.address = value;
    }

    public void setPortNo(long value)
    {
        this.portNo = value;
    }

    public void setSslSetting(com.konicaminolta.service.extopenapi.CmTypeSslSetting value)
    {
        this.sslSetting = value;
    }

    public void setTimeOut(short value)
    {
        this.timeOut = value;
    }
}
