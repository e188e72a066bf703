// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ADFFront, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ADFFront extends com.microsoft.schemas.windows._2006._08.wdp.scan.ADFEntryType
{

    public ADFFront()
    {
    }
}
