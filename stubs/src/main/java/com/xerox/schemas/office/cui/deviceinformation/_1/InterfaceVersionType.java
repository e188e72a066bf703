// Stand-in for the vendor's com.xerox.schemas.office.cui.deviceinformation._1 type InterfaceVersionType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.office.cui.deviceinformation._1;

public class InterfaceVersionType
{
    private Object majorVersion;
    private Object minorVersion;
    private Object revision;

    public InterfaceVersionType()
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
