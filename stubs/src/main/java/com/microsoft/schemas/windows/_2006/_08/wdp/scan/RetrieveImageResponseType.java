// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type RetrieveImageResponseType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class RetrieveImageResponseType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ScanData scanData;

    public RetrieveImageResponseType()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ScanData getScanData()
    {
        return scanData;
    }

    public void setScanData(com.microsoft.schemas.windows._2006._08.wdp.scan.ScanData value)
    {
        this.scanData = value;
    }
}
