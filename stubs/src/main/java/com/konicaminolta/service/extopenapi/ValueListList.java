// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ValueListList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ValueListList
{
    private int arraySize;
    private com.konicaminolta.service.extopenapi.TypeValueListListValueList valueList;

    public ValueListList()
    {
    }

    public int getArraySize()
    {
        return arraySize;
    }

    public com.konicaminolta.service.extopenapi.TypeValueListListValueList getValueList()
    {
        return valueList;
    }
}
