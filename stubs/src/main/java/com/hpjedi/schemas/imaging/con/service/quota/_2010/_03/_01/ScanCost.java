// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.service.quota._2010._03._01 type ScanCost, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.service.quota._2010._03._01;

public class ScanCost
{
    private java.math.BigInteger scanImageCost;

    public ScanCost()
    {
    }

    public void setScanImageCost(java.math.BigInteger value)
    {
        this.scanImageCost = value;
    }
}
