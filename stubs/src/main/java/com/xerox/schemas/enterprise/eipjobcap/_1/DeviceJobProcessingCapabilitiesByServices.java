// Stand-in for the vendor's com.xerox.schemas.enterprise.eipjobcap._1 type DeviceJobProcessingCapabilitiesByServices, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.enterprise.eipjobcap._1;

/**
 * In this stub no member sets a field, so a new instance gives an empty list and each
 * CapabilitiesByService getter returns null unless the fields are filled reflectively.
 */
public class DeviceJobProcessingCapabilitiesByServices
{
    private java.util.List<com.xerox.schemas.enterprise.eipjobcap._1.DeviceJobProcessingCapabilitiesByServices.CapabilitiesByService> capabilitiesByService = new java.util.ArrayList<>();

    public DeviceJobProcessingCapabilitiesByServices()
    {
    }

    public java.util.List<com.xerox.schemas.enterprise.eipjobcap._1.DeviceJobProcessingCapabilitiesByServices.CapabilitiesByService> getCapabilitiesByService()
    {
        return capabilitiesByService;
    }

    public static class CapabilitiesByService
    {
        private com.xerox.schemas.enterprise.eipjobcap._1.DeviceJobProcessingCapabilitiesByServices.CapabilitiesByService.DeviceJobProcessingCapabilities deviceJobProcessingCapabilities;
        private String serviceType;

        public CapabilitiesByService()
        {
        }

        public com.xerox.schemas.enterprise.eipjobcap._1.DeviceJobProcessingCapabilitiesByServices.CapabilitiesByService.DeviceJobProcessingCapabilities getDeviceJobProcessingCapabilities()
        {
            return deviceJobProcessingCapabilities;
        }

        public String getServiceType()
        {
            return serviceType;
        }

        public static class DeviceJobProcessingCapabilities
        {
            private com.xerox.schemas.enterprise.eipjobcap._1.Input input;

            public DeviceJobProcessingCapabilities()
            {
            }

            public com.xerox.schemas.enterprise.eipjobcap._1.Input getInput()
            {
                return input;
            }
        }
    }
}
