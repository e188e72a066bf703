// Stand-in for the vendor's com.xerox.namespaces.xml.enterprise.xconfig_ui._1 type SetDADHDefaultApplicationRequestType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.namespaces.xml.enterprise.xconfig_ui._1;

public class SetDADHDefaultApplicationRequestType
{
    private com.xerox.namespaces.xml.enterprise.xconfig_ui._1.ApplicationType application;

    public SetDADHDefaultApplicationRequestType()
    {
    }

    public void setApplication(com.xerox.namespaces.xml.enterprise.xconfig_ui._1.ApplicationType value)
    {
        this.application = value;
    }
}
