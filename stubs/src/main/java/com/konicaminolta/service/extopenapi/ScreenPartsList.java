// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ScreenPartsList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ScreenPartsList
{
    private short arraySize;
    private java.util.List<com.konicaminolta.service.extopenapi.ScreenParts> screenParts = new java.util.ArrayList<>();

    public ScreenPartsList()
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

    public java.util.List<com.konicaminolta.service.extopenapi.ScreenParts> getScreenParts()
    {
        return screenParts;
    }
}
