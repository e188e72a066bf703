// Stand-in for the vendor's com.xerox.namespaces.xml.enterprise.xconfig_ui._1 type EnumeratePathwayListResponseType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.namespaces.xml.enterprise.xconfig_ui._1;

public class EnumeratePathwayListResponseType
{
    private java.util.List<com.xerox.namespaces.xml.enterprise.xconfig_ui._1.PathwayType> pathway = new java.util.ArrayList<>();

    public EnumeratePathwayListResponseType()
    {
    }

    public java.util.List<com.xerox.namespaces.xml.enterprise.xconfig_ui._1.PathwayType> getPathway()
    {
        return pathway;
    }
}
