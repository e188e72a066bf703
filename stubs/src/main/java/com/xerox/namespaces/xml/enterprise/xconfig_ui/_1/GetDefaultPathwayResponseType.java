// Stand-in for the vendor's com.xerox.namespaces.xml.enterprise.xconfig_ui._1 type GetDefaultPathwayResponseType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.namespaces.xml.enterprise.xconfig_ui._1;

public class GetDefaultPathwayResponseType
{
    private com.xerox.namespaces.xml.enterprise.xconfig_ui._1.PathwayType pathway;

    public GetDefaultPathwayResponseType()
    {
    }

    public com.xerox.namespaces.xml.enterprise.xconfig_ui._1.PathwayType getPathway()
    {
        return pathway;
    }
}
