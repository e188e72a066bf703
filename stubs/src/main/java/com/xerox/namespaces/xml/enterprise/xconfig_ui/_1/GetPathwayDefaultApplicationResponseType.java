// Stand-in for the vendor's com.xerox.namespaces.xml.enterprise.xconfig_ui._1 type GetPathwayDefaultApplicationResponseType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.namespaces.xml.enterprise.xconfig_ui._1;

public class GetPathwayDefaultApplicationResponseType
{
    private com.xerox.namespaces.xml.enterprise.xconfig_ui._1.ApplicationType application;

    public GetPathwayDefaultApplicationResponseType()
    {
    }

    public com.xerox.namespaces.xml.enterprise.xconfig_ui._1.ApplicationType getApplication()
    {
        return application;
    }
}
