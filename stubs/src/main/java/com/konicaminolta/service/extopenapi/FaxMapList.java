// Stand-in for the vendor's com.konicaminolta.service.extopenapi type FaxMapList, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class FaxMapList
{
    private short arraySize;
    private java.util.List<com.konicaminolta.service.extopenapi.FaxMap> faxMap = new java.util.ArrayList<>();

    public FaxMapList()
    {
    }

    public void setArraySize(short value)
    {
        this.arraySize = value;
    }

    public java.util.List<com.konicaminolta.service.extopenapi.FaxMap> getFaxMap()
    {
        return faxMap;
    }
}
