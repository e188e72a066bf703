// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ResGetDataPrintObjectList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ResGetDataPrintObjectList
{
    private short arraySize;
    private java.util.List<com.konicaminolta.service.extopenapi.ResGetDataPrintObject> printObject = new java.util.ArrayList<>();

    public ResGetDataPrintObjectList()
    {
    }

    public void setArraySize(short value)
    {
        this.arraySize = value;
    }

    public java.util.List<com.konicaminolta.service.extopenapi.ResGetDataPrintObject> getPrintObject()
    {
        return printObject;
    }
}
