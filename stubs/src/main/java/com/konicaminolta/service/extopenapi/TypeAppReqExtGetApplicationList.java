// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeAppReqExtGetApplicationList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeAppReqExtGetApplicationList
{
    private com.konicaminolta.service.extopenapi.CmTypeFunctionVersion functionVersion;

    public TypeAppReqExtGetApplicationList()
    {
    }

    public void setFunctionVersion(com.konicaminolta.service.extopenapi.CmTypeFunctionVersion value)
    {
        this.functionVersion = value;
    }
}
