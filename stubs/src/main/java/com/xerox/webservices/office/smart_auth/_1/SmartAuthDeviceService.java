// Stand-in for the vendor's com.xerox.webservices.office.smart_auth._1 type SmartAuthDeviceService, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.smart_auth._1;

import java.net.URL;
import javax.xml.namespace.QName;

/** The service; its ports are dynamic JAX-WS proxies built from the port interfaces. */
public class SmartAuthDeviceService extends jakarta.xml.ws.Service
{
    public static final String NAMESPACE = "http://www.xerox.com/webservices/office/smart_auth/1";

    public SmartAuthDeviceService()
    {
        super(null, new QName(NAMESPACE, "SmartAuthDeviceService"));
    }

    public SmartAuthDeviceService(URL wsdlLocation, QName serviceName)
    {
        super(wsdlLocation, serviceName);
    }

    public com.xerox.webservices.office.smart_auth._1.SmartAuthenticationDevicePort getSmartAuthDevice()
    {
        return getPort(new QName(NAMESPACE, "SmartAuthDevice"), com.xerox.webservices.office.smart_auth._1.SmartAuthenticationDevicePort.class);
    }
}
