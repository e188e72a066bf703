// Stand-in for the vendor's com.xerox.namespaces.xml.enterprise.xconfig_ui._1 type EnumerateApplicationListRequestType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.namespaces.xml.enterprise.xconfig_ui._1;

public class EnumerateApplicationListRequestType
{
    private com.xerox.namespaces.xml.enterprise.xconfig_ui._1.PathwayType pathway;

    public EnumerateApplicationListRequestType()
    {
    }

    public void setPathway(com.xerox.namespaces.xml.enterprise.xconfig_ui._1.PathwayType value)
    {
        this.pathway = value;
    }
}
