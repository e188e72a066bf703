// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ADFEntryType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

/**
 * Lacking the vendor class's setters, this stub never fills its four fields, so each getter gives
 * null.
 */
public class ADFEntryType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ColorEntriesType aDFColor;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.DimensionsType aDFMaximumSize;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.DimensionsType aDFMinimumSize;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ResolutionsType aDFResolutions;

    public ADFEntryType()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ColorEntriesType getADFColor()
    {
        return aDFColor;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.DimensionsType getADFMaximumSize()
    {
        return aDFMaximumSize;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.DimensionsType getADFMinimumSize()
    {
        return aDFMinimumSize;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ResolutionsType getADFResolutions()
    {
        return aDFResolutions;
    }
}
