// Stand-in for the vendor's com.konicaminolta.service.extopenapi type CmTypeSelectionData, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class CmTypeSelectionData
{
    private short endFlag;
    private com.konicaminolta.service.extopenapi.TypeSelectionDataSelectionList selectionList;
    private java.math.BigInteger totalItem;

    public CmTypeSelectionData()
    {
    }

    public void setEndFlag(short value)
    {
        this.endFlag = value;
    }

    public void setSelectionList(com.konicaminolta.service.extopenapi.TypeSelectionDataSelectionList value)
    {
        this.selectionList = value;
    }

    public void setTotalItem(java.math.BigInteger value)
    {
        this.totalItem = value;
    }
}
