// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ScannerStatusType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

/**
 * Unlike an xjc-generated class, this has no setActiveConditions or setScannerStateReasons, so
 * those two are left for JAXB field binding to fill.
 */
public class ScannerStatusType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ActiveConditions activeConditions;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerState scannerState;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerStateReasons scannerStateReasons;

    public ScannerStatusType()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ActiveConditions getActiveConditions()
    {
        return activeConditions;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerState getScannerState()
    {
        return scannerState;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerStateReasons getScannerStateReasons()
    {
        return scannerStateReasons;
    }

    public void setScannerState(com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerState value)
    {
        this.scannerState = value;
    }
}
