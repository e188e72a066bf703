// Stand-in for the vendor's com.xerox.namespaces.xml.enterprise.xconfig_ui._1 type XConfigUIWsdl, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.namespaces.xml.enterprise.xconfig_ui._1;

public class XConfigUIWsdl
{
    private com.xerox.namespaces.xml.enterprise.xconfig_ui._1.XConfigUIType xConfigUIPort;

    public XConfigUIWsdl()
    {
    }

    public XConfigUIWsdl(java.net.URL arg0, javax.xml.namespace.QName arg1)
    {
    }

    public com.xerox.namespaces.xml.enterprise.xconfig_ui._1.XConfigUIType getXConfigUIPort()
    {
        return xConfigUIPort;
    }
}
