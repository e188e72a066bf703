// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ResolutionsType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ResolutionsType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.Heights heights;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.Widths widths;

    public ResolutionsType()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.Heights getHeights()
    {
        return heights;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.Widths getWidths()
    {
        return widths;
    }

    public void setWidths(com.microsoft.schemas.windows._2006._08.wdp.scan.Widths value)
    {
        this.widths = value;
    }

    public void setHeights(com.microsoft.schemas.windows._2006._08.wdp.scan.Heights value)
    {
        this.heights = value;
    }
}
