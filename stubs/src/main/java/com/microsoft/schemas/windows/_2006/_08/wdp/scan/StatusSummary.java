// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type StatusSummary, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class StatusSummary
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerState scannerState;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerStateReasons scannerStateReasons;

    public StatusSummary()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerState getScannerState()
    {
        return scannerState;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerStateReasons getScannerStateReasons()
    {
        return scannerStateReasons;
    }
}
