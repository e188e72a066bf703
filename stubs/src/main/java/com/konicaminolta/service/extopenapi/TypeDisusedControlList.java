// Stand-in for the vendor's com.konicaminolta.service.extopenapi type TypeDisusedControlList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class TypeDisusedControlList
{
    private short arraySize;
    private java.util.List<com.konicaminolta.service.extopenapi.CmTypeControl> control = new java.util.ArrayList<>();

    public TypeDisusedControlList()
    {
    }

    public void setArraySize(short value)
    {
        this.arraySize = value;
    }

    public java.util.List<com.konicaminolta.service.extopenapi.CmTypeControl> getControl()
    {
        return control;
    }
}
