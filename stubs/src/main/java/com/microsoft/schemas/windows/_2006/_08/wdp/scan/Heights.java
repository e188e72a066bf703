// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type Heights, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class Heights
{
    private java.util.List<com.microsoft.schemas.windows._2006._08.wdp.scan.IntOneExtType> height = new java.util.ArrayList<>();

    public Heights()
    {
    }

    public java.util.List<com.microsoft.schemas.windows._2006._08.wdp.scan.IntOneExtType> getHeight()
    {
        return height;
    }
}
