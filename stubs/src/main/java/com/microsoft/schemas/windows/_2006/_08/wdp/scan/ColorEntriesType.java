// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ColorEntriesType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ColorEntriesType
{
    private java.util.List<com.microsoft.schemas.windows._2006._08.wdp.scan.ColorEntry> colorEntry = new java.util.ArrayList<>();

    public ColorEntriesType()
    {
    }

    public java.util.List<com.microsoft.schemas.windows._2006._08.wdp.scan.ColorEntry> getColorEntry()
    {
        return colorEntry;
    }
}
