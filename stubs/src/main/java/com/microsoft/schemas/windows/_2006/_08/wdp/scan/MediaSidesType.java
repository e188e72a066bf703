// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type MediaSidesType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class MediaSidesType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.MediaSideType mediaFront;

    public MediaSidesType()
    {
    }

    public void setMediaFront(com.microsoft.schemas.windows._2006._08.wdp.scan.MediaSideType value)
    {
        this.mediaFront = value;
    }
}
