// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type PlatenType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class PlatenType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ColorEntriesType platenColor;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.DimensionsType platenMaximumSize;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.DimensionsType platenMinimumSize;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ResolutionsType platenResolutions;

    public PlatenType()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ColorEntriesType getPlatenColor()
    {
        return platenColor;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.DimensionsType getPlatenMaximumSize()
    {
        return platenMaximumSize;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.DimensionsType getPlatenMinimumSize()
    {
        return platenMinimumSize;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ResolutionsType getPlatenResolutions()
    {
        return platenResolutions;
    }

    public void setPlatenColor(com.microsoft.schemas.windows._2006._08.wdp.scan.ColorEntriesType value)
    {
        this.platenColor = value;
    }

    public void setPlatenMinimumSize(com.microsoft.schemas.windows._2006._08.wdp.scan.DimensionsType value)
    {
        this.platenMinimumSize = value;
    }

    public void setPlatenMaximumSize(com.microsoft.schemas.windows._2006._08.wdp.scan.DimensionsType value)
    {
        this.platenMaximumSize = value;
    }

    public void setPlatenResolutions(com.microsoft.schemas.windows._2006._08.wdp.scan.ResolutionsType value)
    {
        this.platenResolutions = value;
    }
}
