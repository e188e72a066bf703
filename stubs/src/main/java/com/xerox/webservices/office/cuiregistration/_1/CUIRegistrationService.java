// Stand-in for the vendor's com.xerox.webservices.office.cuiregistration._1 type CUIRegistrationService, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.cuiregistration._1;

import java.net.URL;
import javax.xml.namespace.QName;

/** The service; its ports are dynamic JAX-WS proxies built from the port interfaces. */
public class CUIRegistrationService extends jakarta.xml.ws.Service
{
    public static final String NAMESPACE = "http://www.xerox.com/webservices/office/cuiregistration/1";

    public CUIRegistrationService()
    {
        super(null, new QName(NAMESPACE, "CUIRegistrationService"));
    }

    public CUIRegistrationService(URL wsdlLocation, QName serviceName)
    {
        super(wsdlLocation, serviceName);
    }

    public com.xerox.webservices.office.cuiregistration._1.CUIRegistrationPort getCUIRegistration()
    {
        return getPort(new QName(NAMESPACE, "CUIRegistration"), com.xerox.webservices.office.cuiregistration._1.CUIRegistrationPort.class);
    }
}
