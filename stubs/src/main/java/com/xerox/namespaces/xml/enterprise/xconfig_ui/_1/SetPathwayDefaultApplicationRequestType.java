// Stand-in for the vendor's com.xerox.namespaces.xml.enterprise.xconfig_ui._1 type SetPathwayDefaultApplicationRequestType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.namespaces.xml.enterprise.xconfig_ui._1;

public class SetPathwayDefaultApplicationRequestType
{
    private com.xerox.namespaces.xml.enterprise.xconfig_ui._1.ApplicationType application;
    private com.xerox.namespaces.xml.enterprise.xconfig_ui._1.PathwayType pathway;

    public SetPathwayDefaultApplicationRequestType()
    {
    }

    public void setApplication(com.xerox.namespaces.xml.enterprise.xconfig_ui._1.ApplicationType value)
    {
        this.application = value;
    }

    public void setPathway(com.xerox.namespaces.xml.enterprise.xconfig_ui._1.PathwayType value)
    {
        this.pathway = value;
    }
}
