// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ScanExposureType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ScanExposureType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.ExposureSettingsType exposureSettings;

    public ScanExposureType()
    {
    }

    public void setExposureSettings(com.microsoft.schemas.windows._2006._08.wdp.scan.ExposureSettingsType value)
    {
        this.exposureSettings = value;
    }
}
