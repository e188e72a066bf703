// Stand-in for the vendor's com.xerox.namespaces.xml.enterprise.xconfig_ui._1 type GetDADHDefaultApplicationResponseType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.namespaces.xml.enterprise.xconfig_ui._1;

public class GetDADHDefaultApplicationResponseType
{
    private com.xerox.namespaces.xml.enterprise.xconfig_ui._1.ApplicationType application;

    public GetDADHDefaultApplicationResponseType()
    {
    }

    public com.xerox.namespaces.xml.enterprise.xconfig_ui._1.ApplicationType getApplication()
    {
        return application;
    }
}
