// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeScreenLinkButtonList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeScreenLinkButtonList
{
    private short arraySize;

    public TypeScreenLinkButtonList()
    {
    }

    public void setArraySize(short value)
    {
        this.arraySize = value;
    }
}
