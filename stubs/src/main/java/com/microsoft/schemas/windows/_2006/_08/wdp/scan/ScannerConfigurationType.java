// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ScannerConfigurationType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

/**
 * Unlike an xjc-generated class, this has no setADF, so ADF is left for JAXB field binding to
 * fill.
 */
public class ScannerConfigurationType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ADFType aDF;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.DeviceSettings deviceSettings;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.PlatenType platen;

    public ScannerConfigurationType()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ADFType getADF()
    {
        return aDF;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.DeviceSettings getDeviceSettings()
    {
        return deviceSettings;
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.PlatenType getPlaten()
    {
        return platen;
    }

    public void setDeviceSettings(com.microsoft.schemas.windows._2006._08.wdp.scan.DeviceSettings value)
    {
        this.deviceSettings = value;
    }

    public void setPlaten(com.microsoft.schemas.windows._2006._08.wdp.scan.PlatenType value)
    {
        this.platen = value;
    }
}
