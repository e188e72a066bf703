// Stand-in for the vendor's com.xerox.webservices.office.cuiregistration._1 type InterfaceVersion, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.webservices.office.cuiregistration._1;

public class InterfaceVersion
{
    private Object majorVersion;
    private Object minorVersion;
    private Object revision;

    public InterfaceVersion()
    {
    }

    public Object getMajorVersion()
    {
        return majorVersion;
    }

    public Object getMinorVersion()
    {
        return minorVersion;
    }

    public Object getRevision()
    {
        return revision;
    }
}
