// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.service.quota._2010._03._01 type ImpressionCostByMediaSize, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.service.quota._2010._03._01;

/**
 * Holds three cost entries; each getter returns what its setter last stored, or null when none was
 * set.
 */
public class ImpressionCostByMediaSize
{
    private com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ImpressionCostByMediaSizeType blankImpressionCostByMediaSize;
    private com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ImpressionCostByMediaSizeType colorImpressionCostByMediaSize;
    private com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ImpressionCostByMediaSizeType monoImpressionCostByMediaSize;

    public ImpressionCostByMediaSize()
    {
    }

    public void setBlankImpressionCostByMediaSize(com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ImpressionCostByMediaSizeType value)
    {
        this.blankImpressionCostByMediaSize = value;
    }

    public void setColorImpressionCostByMediaSize(com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ImpressionCostByMediaSizeType value)
    {
        this.colorImpressionCostByMediaSize = value;
    }

    public void setMonoImpressionCostByMediaSize(com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ImpressionCostByMediaSizeType value)
    {
        this.monoImpressionCostByMediaSize = value;
    }

    public com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ImpressionCostByMediaSizeType getBlankImpressionCostByMediaSize()
    {
        return blankImpressionCostByMediaSize;
    }

    public com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ImpressionCostByMediaSizeType getColorImpressionCostByMediaSize()
    {
        return colorImpressionCostByMediaSize;
    }

    public com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ImpressionCostByMediaSizeType getMonoImpressionCostByMediaSize()
    {
        return monoImpressionCostByMediaSize;
    }
}
