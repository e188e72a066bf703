// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ScalingType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ScalingType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ScalingRangeType scalingHeight;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ScalingRangeType scalingWidth;

    public ScalingType()
    {
    }

    public void setScalingHeight(com.microsoft.schemas.windows._2006._08.wdp.scan.ScalingRangeType value)
    {
        this.scalingHeight = value;
    }

    public void setScalingWidth(com.microsoft.schemas.windows._2006._08.wdp.scan.ScalingRangeType value)
    {
        this.scalingWidth = value;
    }
}
