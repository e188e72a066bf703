// Stand-in for the vendor's com.xerox.schemas.enterprise.eipjobcap._1 type DeviceJobProcessingCapabilities, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.enterprise.eipjobcap._1;

public class DeviceJobProcessingCapabilities
{
    private com.xerox.schemas.enterprise.eipjobcap._1.DeviceJobProcessingCapabilitiesByServices deviceJobProcessingCapabilitiesByServices;
    private com.xerox.schemas.enterprise.eipjobcap._1.Input input;

    public DeviceJobProcessingCapabilities()
    {
    }

    public com.xerox.schemas.enterprise.eipjobcap._1.DeviceJobProcessingCapabilitiesByServices getDeviceJobProcessingCapabilitiesByServices()
    {
        return deviceJobProcessingCapabilitiesByServices;
    }

    public com.xerox.schemas.enterprise.eipjobcap._1.Input getInput()
    {
        return input;
    }
}
