// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type DeviceSettings, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

public class DeviceSettings
{
    private com.microsoft.schemas.windows._2006._08.wdp.scan.FormatsSupported formatsSupported;

    public DeviceSettings()
    {
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.FormatsSupported getFormatsSupported()
    {
        return formatsSupported;
    }

    public void setFormatsSupported(com.microsoft.schemas.windows._2006._08.wdp.scan.FormatsSupported value)
    {
        this.formatsSupported = value;
    }
}
