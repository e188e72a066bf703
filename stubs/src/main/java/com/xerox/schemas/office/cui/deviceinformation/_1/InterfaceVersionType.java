// Stand-in for the vendor's com.xerox.schemas.office.cui.deviceinformation._1 type InterfaceVersionType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.schemas.office.cui.deviceinformation._1;

public class InterfaceVersionType
{
    private Integer majorVersion;
    private Integer minorVersion;
    private Integer revision;

    public InterfaceVersionType()
    {
    }

    public Integer getMajorVersion()
    {
        return majorVersion;
    }

    public Integer getMinorVersion()
    {
        return minorVersion;
    }

    public Integer getRevision()
    {
        return revision;
    }
}
