// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.uiconfiguration._2010._04._14 type UIConfigurationService, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.uiconfiguration._2010._04._14;

import java.net.URL;
import javax.xml.namespace.QName;

/** The service; its ports are dynamic JAX-WS proxies built from the port interfaces and the stand-in
 * description "UIConfigurationService.wsdl" beside this class (SOAP 1.2). */
public class UIConfigurationService extends jakarta.xml.ws.Service
{
    public static final String NAMESPACE = "http://www.hpjedi.com/schemas/imaging/oxpd/service/uiconfiguration/2010/04/14";

    public UIConfigurationService()
    {
        super(UIConfigurationService.class.getResource("UIConfigurationService.wsdl"), new QName(NAMESPACE, "UIConfigurationService"));
    }

    public UIConfigurationService(URL wsdlLocation, QName serviceName)
    {
        super(wsdlLocation, serviceName);
    }
}
