// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type Widths, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class Widths
{
    private java.util.List<com.microsoft.schemas.windows._2006._08.wdp.scan.IntOneExtType> width = new java.util.ArrayList<>();

    public Widths()
    {
    }

    public java.util.List<com.microsoft.schemas.windows._2006._08.wdp.scan.IntOneExtType> getWidth()
    {
        return width;
    }
}
