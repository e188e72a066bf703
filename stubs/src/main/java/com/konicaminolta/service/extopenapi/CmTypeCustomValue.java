// Stand-in for the vendor's com.konicaminolta.service.extopenapi type CmTypeCustomValue, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class CmTypeCustomValue
{
    private java.lang.String iD;
    private com.konicaminolta.service.extopenapi.ValueListList valueListList;

    public CmTypeCustomValue()
    {
    }

    public java.lang.String getID()
    {
        return iD;
    }

    public com.konicaminolta.service.extopenapi.ValueListList getValueListList()
    {
        return valueListList;
    }
}
