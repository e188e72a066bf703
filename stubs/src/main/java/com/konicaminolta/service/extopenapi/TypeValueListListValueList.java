// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeValueListListValueList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeValueListListValueList
{
    private short arraySize;
    private String iD;
    private java.util.List<String> value = new java.util.ArrayList<>();

    public TypeValueListListValueList()
    {
    }

    public short getArraySize()
    {
        return arraySize;
    }

    public String getID()
    {
        return iD;
    }

    public java.util.List<String> getValue()
    {
        return value;
    }

    public com.konicaminolta.service.extopenapi.TypeValueListListValueList get(int arg0)
    {
        return null;
    }
}
