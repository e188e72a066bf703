// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ClientService, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

import java.net.URL;
import javax.xml.namespace.QName;

/** The service; its ports are dynamic JAX-WS proxies built from the port interfaces. */
public class ClientService extends jakarta.xml.ws.Service
{
    public static final String NAMESPACE = "http://www.konicaminolta.com/service/ExtOpenAPI";

    public ClientService()
    {
        super(null, new QName(NAMESPACE, "ClientService"));
    }

    public ClientService(URL wsdlLocation, QName serviceName)
    {
        super(wsdlLocation, serviceName);
    }

    public com.konicaminolta.service.extopenapi.ClientServicePortTypes getOpenApiPort()
    {
        return getPort(new QName(NAMESPACE, "OpenApiPort"), com.konicaminolta.service.extopenapi.ClientServicePortTypes.class);
    }
}
