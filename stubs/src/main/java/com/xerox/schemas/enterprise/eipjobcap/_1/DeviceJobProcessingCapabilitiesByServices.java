// Stand-in for the vendor's com.xerox.schemas.enterprise.eipjobcap._1 type DeviceJobProcessingCapabilitiesByServices, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.enterprise.eipjobcap._1;

public class DeviceJobProcessingCapabilitiesByServices
{
    private Object capabilitiesByService;

    public DeviceJobProcessingCapabilitiesByServices()
    {
    }

    public Object getCapabilitiesByService()
    {
        return capabilitiesByService;
    }
}
