// Stand-in for the vendor's com.xerox.webservices.office.device_configuration._1 type DeviceConfigurationService, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.device_configuration._1;

import java.net.URL;
import javax.xml.namespace.QName;

/** The service; its ports are dynamic JAX-WS proxies built from the port interfaces. */
public class DeviceConfigurationService extends jakarta.xml.ws.Service
{
    public static final String NAMESPACE = "http://www.xerox.com/webservices/office/device_configuration/1";

    public DeviceConfigurationService()
    {
        super(null, new QName(NAMESPACE, "DeviceConfigurationService"));
    }

    public DeviceConfigurationService(URL wsdlLocation, QName serviceName)
    {
        super(wsdlLocation, serviceName);
    }

    public com.xerox.webservices.office.device_configuration._1.DeviceConfigurationPort getDeviceConfigurationPort()
    {
        return getPort(new QName(NAMESPACE, "DeviceConfigurationPort"), com.xerox.webservices.office.device_configuration._1.DeviceConfigurationPort.class);
    }
}
