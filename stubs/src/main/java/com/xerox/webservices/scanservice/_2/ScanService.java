// Stand-in for the vendor's com.xerox.webservices.scanservice._2 type ScanService, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.scanservice._2;

import java.net.URL;
import javax.xml.namespace.QName;

/** The service; its ports are dynamic JAX-WS proxies built from the port interfaces. */
public class ScanService extends jakarta.xml.ws.Service
{
    public static final String NAMESPACE = "http://www.xerox.com/webservices/scanservice/2";

    public ScanService()
    {
        super(null, new QName(NAMESPACE, "ScanService"));
    }

    public ScanService(URL wsdlLocation, QName serviceName)
    {
        super(wsdlLocation, serviceName);
    }

    public com.xerox.webservices.scanservice._2.ScanServicePortType getScanServicePort()
    {
        return getPort(new QName(NAMESPACE, "ScanServicePort"), com.xerox.webservices.scanservice._2.ScanServicePortType.class);
    }
}
