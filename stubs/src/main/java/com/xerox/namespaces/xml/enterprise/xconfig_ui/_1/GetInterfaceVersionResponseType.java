// Stand-in for the vendor's com.xerox.namespaces.xml.enterprise.xconfig_ui._1 type GetInterfaceVersionResponseType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.namespaces.xml.enterprise.xconfig_ui._1;

public class GetInterfaceVersionResponseType
{
    private com.xerox.namespaces.xml.enterprise.xconfig_ui._1.InterfaceVersionType version;

    public GetInterfaceVersionResponseType()
    {
    }

    public com.xerox.namespaces.xml.enterprise.xconfig_ui._1.InterfaceVersionType getVersion()
    {
        return version;
    }
}
