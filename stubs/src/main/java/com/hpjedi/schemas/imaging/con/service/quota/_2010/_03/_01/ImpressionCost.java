// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.service.quota._2010._03._01 type ImpressionCost, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.service.quota._2010._03._01;

public class ImpressionCost
{
    private com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ImpressionCostByMediaSize impressionCostByMediaSize;

    public ImpressionCost()
    {
    }

    public void setImpressionCostByMediaSize(com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ImpressionCostByMediaSize value)
    {
        this.impressionCostByMediaSize = value;
    }
}
