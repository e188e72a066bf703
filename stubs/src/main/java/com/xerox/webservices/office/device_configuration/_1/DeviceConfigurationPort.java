// Stand-in for the vendor's com.xerox.webservices.office.device_configuration._1 type DeviceConfigurationPort, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.device_configuration._1;

@jakarta.jws.WebService(name = "DeviceConfigurationPort", targetNamespace = "http://www.xerox.com/webservices/office/device_configuration/1")
public interface DeviceConfigurationPort
{

    com.xerox.webservices.office.device_configuration._1.DeviceInformationResponse getDeviceInformation(com.xerox.webservices.office.device_configuration._1.GetDeviceInformationRequest arg0);

    com.xerox.webservices.office.device_configuration._1.GetDeviceCapabilitiesResponseType getDeviceCapabilities(com.xerox.webservices.office.device_configuration._1.VoidRequestType arg0) throws com.xerox.webservices.office.device_configuration._1.InternalServerError_Exception;
}
