// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ScannerElementDataType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ScannerElementDataType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerConfigurationType scannerConfiguration;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerStatusType scannerStatus;

    public ScannerElementDataType()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerConfigurationType getScannerConfiguration()
    {
        return scannerConfiguration;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerStatusType getScannerStatus()
    {
        return scannerStatus;
    }

    public void setScannerConfiguration(com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerConfigurationType value)
    {
        this.scannerConfiguration = value;
    }

    public void setScannerStatus(com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerStatusType value)
    {
        this.scannerStatus = value;
    }
}
