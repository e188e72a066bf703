// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ResGetDataPrintObjectData, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ResGetDataPrintObjectData
{
    private short endFlag;
    private com.konicaminolta.service.extopenapi.ResGetDataPrintObjectList printObjectList;
    private java.math.BigInteger totalItem;

    public ResGetDataPrintObjectData()
    {
    }

    public void setEndFlag(short value)
    {
        this.endFlag = value;
    }

    public void setPrintObjectList(com.konicaminolta.service.extopenapi.ResGetDataPrintObjectList value)
    {
        this.printObjectList = value;
    }

    public void setTotalItem(java.math.BigInteger value)
    {
        this.totalItem = value;
    }
}
