// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeMustControlList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeMustControlList
{
    private short arraySize;

    public TypeMustControlList()
    {
    }

    public void setArraySize(short value)
    {
        this.arraySize = value;
    }
}
