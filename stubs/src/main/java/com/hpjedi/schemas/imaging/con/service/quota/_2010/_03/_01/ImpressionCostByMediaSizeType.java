// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.service.quota._2010._03._01 type ImpressionCostByMediaSizeType, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.service.quota._2010._03._01;

public class ImpressionCostByMediaSizeType
{
    private com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.CostByMediaSizes costByMediaSizes;
    private java.math.BigInteger defaultCost;

    public ImpressionCostByMediaSizeType()
    {
    }

    public com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.CostByMediaSizes getCostByMediaSizes()
    {
        return costByMediaSizes;
    }

    public void setCostByMediaSizes(com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.CostByMediaSizes value)
    {
        this.costByMediaSizes = value;
    }

    public void setDefaultCost(java.math.BigInteger value)
    {
        this.defaultCost = value;
    }
}
