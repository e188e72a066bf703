// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type Adjustment1000Type, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class Adjustment1000Type
{

    public Adjustment1000Type()
    {
    }
}
