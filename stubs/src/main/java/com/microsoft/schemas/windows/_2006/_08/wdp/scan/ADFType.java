// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ADFType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ADFType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ADFBack aDFBack;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ADFFront aDFFront;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ADFSupportsDuplex aDFSupportsDuplex;

    public ADFType()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ADFBack getADFBack()
    {
        return aDFBack;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ADFFront getADFFront()
    {
        return aDFFront;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ADFSupportsDuplex getADFSupportsDuplex()
    {
        return aDFSupportsDuplex;
    }
}
