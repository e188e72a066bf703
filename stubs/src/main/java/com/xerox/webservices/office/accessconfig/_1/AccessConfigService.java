// Stand-in for the vendor's com.xerox.webservices.office.accessconfig._1 type AccessConfigService, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.accessconfig._1;

import java.net.URL;
import javax.xml.namespace.QName;

/** The service; its ports are dynamic JAX-WS proxies built from the port interfaces. */
public class AccessConfigService extends jakarta.xml.ws.Service
{
    public static final String NAMESPACE = "http://www.xerox.com/webservices/office/accessconfig/1";

    public AccessConfigService()
    {
        super(null, new QName(NAMESPACE, "AccessConfigService"));
    }

    public AccessConfigService(URL wsdlLocation, QName serviceName)
    {
        super(wsdlLocation, serviceName);
    }

    public com.xerox.webservices.office.accessconfig._1.AccessConfigPort getAccessConfig()
    {
        return getPort(new QName(NAMESPACE, "AccessConfig"), com.xerox.webservices.office.accessconfig._1.AccessConfigPort.class);
    }
}
