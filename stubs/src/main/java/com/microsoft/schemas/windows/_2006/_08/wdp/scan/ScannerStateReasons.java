// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ScannerStateReasons, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ScannerStateReasons
{
    private java.util.List<com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerStateReasonType> scannerStateReason = new java.util.ArrayList<>();

    public ScannerStateReasons()
    {
    }

    public java.util.List<com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerStateReasonType> getScannerStateReason()
    {
        return scannerStateReason;
    }
}
