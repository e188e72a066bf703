// Stand-in for the vendor's com.xerox.namespaces.xml.enterprise.xconfig_ui._1 type PathwayType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.namespaces.xml.enterprise.xconfig_ui._1;

public class PathwayType
{
    private String name;

    public PathwayType()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        this.name = value;
    }
}
