// Stand-in for the vendor's com.xerox.namespaces.xml.enterprise.xconfig_ui._1 type EnumerateApplicationListResponseType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.namespaces.xml.enterprise.xconfig_ui._1;

public class EnumerateApplicationListResponseType
{
    private java.util.List<com.xerox.namespaces.xml.enterprise.xconfig_ui._1.ApplicationType> application = new java.util.ArrayList<>();

    public EnumerateApplicationListResponseType()
    {
    }

    public java.util.List<com.xerox.namespaces.xml.enterprise.xconfig_ui._1.ApplicationType> getApplication()
    {
        return application;
    }
}
