// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeAppReqExtConfirm, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeAppReqExtConfirm
{
    private com.konicaminolta.service.extopenapi.CmTypeFunctionVersion functionVersion;
    private short item;

    public TypeAppReqExtConfirm()
    {
    }

    public void setFunctionVersion(com.konicaminolta.service.extopenapi.CmTypeFunctionVersion value)
    {
        this.functionVersion = value;
    }

    public void setItem(short value)
    {
        this.item = value;
    }
}
