// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeControlStateList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeControlStateList
{
    private short arraySize;
    private java.util.List<com.konicaminolta.service.extopenapi.TypeControlState> controlState = new java.util.ArrayList<>();

    public TypeControlStateList()
    {
    }

    public short getArraySize()
    {
        return arraySize;
    }

    public void setArraySize(short value)
    {
        this.arraySize = value;
    }

    public java.util.List<com.konicaminolta.service.extopenapi.TypeControlState> getControlState()
    {
        return controlState;
    }
}
