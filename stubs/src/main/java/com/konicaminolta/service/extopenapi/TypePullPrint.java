// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypePullPrint, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypePullPrint
{
    private com.konicaminolta.service.extopenapi.TypeOpenAPIProtocolSetting openAPIProtocolSetting;
    private com.konicaminolta.service.extopenapi.TypePullFunction pullFunction;

    public TypePullPrint()
    {
    }

    public void setOpenAPIProtocolSetting(com.konicaminolta.service.extopenapi.TypeOpenAPIProtocolSetting value)
    {
        this.openAPIProtocolSetting = value;
    }

    public void setPullFunction(com.konicaminolta.service.extopenapi.TypePullFunction value)
    {
        this.pullFunction = value;
    }
}
