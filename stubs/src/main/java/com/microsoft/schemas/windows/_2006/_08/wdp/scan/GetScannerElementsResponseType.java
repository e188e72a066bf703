// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type GetScannerElementsResponseType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class GetScannerElementsResponseType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerElements scannerElements;

    public GetScannerElementsResponseType()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerElements getScannerElements()
    {
        return scannerElements;
    }

    public void setScannerElements(com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerElements value)
    {
        this.scannerElements = value;
    }
}
