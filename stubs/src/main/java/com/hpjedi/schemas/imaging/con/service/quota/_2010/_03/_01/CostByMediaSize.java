// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.service.quota._2010._03._01 type CostByMediaSize, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.service.quota._2010._03._01;

public class CostByMediaSize
{
    private java.math.BigInteger cost;
    private String mediaSizeID;

    public CostByMediaSize()
    {
    }

    public void setCost(java.math.BigInteger value)
    {
        this.cost = value;
    }

    public void setMediaSizeID(String value)
    {
        this.mediaSizeID = value;
    }
}
