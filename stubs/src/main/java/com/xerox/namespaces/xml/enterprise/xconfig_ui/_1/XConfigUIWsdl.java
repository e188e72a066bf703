// Stand-in for the vendor's com.xerox.namespaces.xml.enterprise.xconfig_ui._1 type XConfigUIWsdl, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.namespaces.xml.enterprise.xconfig_ui._1;

import java.net.URL;
import javax.xml.namespace.QName;

/** The service; its ports are dynamic JAX-WS proxies built from the port interfaces. */
public class XConfigUIWsdl extends jakarta.xml.ws.Service
{
    public static final String NAMESPACE = "http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1";

    public XConfigUIWsdl()
    {
        super(null, new QName(NAMESPACE, "XConfigUI.wsdl"));
    }

    public XConfigUIWsdl(URL wsdlLocation, QName serviceName)
    {
        super(wsdlLocation, serviceName);
    }

    public com.xerox.namespaces.xml.enterprise.xconfig_ui._1.XConfigUIType getXConfigUIPort()
    {
        return getPort(new QName(NAMESPACE, "XConfigUIPort"), com.xerox.namespaces.xml.enterprise.xconfig_ui._1.XConfigUIType.class);
    }
}
