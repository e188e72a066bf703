// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ExposureSettingsType, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class ExposureSettingsType
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.Adjustment1000Type brightness;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.Adjustment1000Type contrast;
    private com.microsoft.schemas.windows._2006._08.wdp.scan.Adjustment100Type sharpness;

    public ExposureSettingsType()
    {
    }

    public void setBrightness(com.microsoft.schemas.windows._2006._08.wdp.scan.Adjustment1000Type value)
    {
        this.brightness = value;
    }

    public void setContrast(com.microsoft.schemas.windows._2006._08.wdp.scan.Adjustment1000Type value)
    {
        this.contrast = value;
    }

    public void setSharpness(com.microsoft.schemas.windows._2006._08.wdp.scan.Adjustment100Type value)
    {
        this.sharpness = value;
    }
}
