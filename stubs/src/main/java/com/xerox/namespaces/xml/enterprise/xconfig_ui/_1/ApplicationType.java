// Stand-in for the vendor's com.xerox.namespaces.xml.enterprise.xconfig_ui._1 type ApplicationType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.namespaces.xml.enterprise.xconfig_ui._1;

public class ApplicationType
{
    private boolean isNative;
    private String name;
    private String vendor;

    public ApplicationType()
    {
    }

    public void setIsNative(boolean value)
    {
        this.isNative = value;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        this.name = value;
    }

    public String getVendor()
    {
        return vendor;
    }

    public void setVendor(String value)
    {
        this.vendor = value;
    }
}
