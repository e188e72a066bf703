// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.service.quota._2010._03._01 type CostByMediaSizes, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.service.quota._2010._03._01;

public class CostByMediaSizes
{
    private java.util.List<com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.CostByMediaSize> costByMediaSize;

    public CostByMediaSizes()
    {
    }

    public java.util.List<com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.CostByMediaSize> getCostByMediaSize()
    {
        if (costByMediaSize == null)
        {
            costByMediaSize = new java.util.ArrayList<>();
        }
        return costByMediaSize;
    }
}
