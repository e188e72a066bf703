// Stand-in for the vendor's com.xerox.webservices.office.device_configuration._1 type GetDeviceCapabilitiesResponseType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.device_configuration._1;

public class GetDeviceCapabilitiesResponseType
{
    private String jobModelCapabilitiesDeviceJobProcessingCapabilities;

    public GetDeviceCapabilitiesResponseType()
    {
    }

    public String getJobModelCapabilitiesDeviceJobProcessingCapabilities()
    {
        return jobModelCapabilitiesDeviceJobProcessingCapabilities;
    }
}
