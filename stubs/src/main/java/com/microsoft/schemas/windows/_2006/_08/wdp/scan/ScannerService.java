// Stand-in for the vendor's com.microsoft.schemas.windows._2006._08.wdp.scan type ScannerService, which no package registry serves.
// It holds only the members this project calls.

package com.microsoft.schemas.windows._2006._08.wdp.scan;

import java.net.URL;
import javax.xml.namespace.QName;

/** The service; its ports are dynamic JAX-WS proxies built from the port interfaces (the WSDL is not at hand). */
@jakarta.xml.ws.WebServiceClient(name = "ScannerService", targetNamespace = ScannerService.NAMESPACE)
public class ScannerService extends jakarta.xml.ws.Service
{
    public static final String NAMESPACE = "http://schemas.microsoft.com/windows/2006/08/wdp/scan";

    public ScannerService()
    {
        super(null, new QName(NAMESPACE, "ScannerService"));
    }

    public ScannerService(URL wsdlLocation, QName serviceName)
    {
        super(wsdlLocation, serviceName);
    }

    public com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerServiceType getScannerPort()
    {
        return getPort(new QName(NAMESPACE, "ScannerPort"), com.microsoft.schemas.windows._2006._08.wdp.scan.ScannerServiceType.class);
    }
}
