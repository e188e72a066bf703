// Stand-in for the vendor's com.xerox.namespaces.xml.enterprise.xconfig_ui._1 type InterfaceVersionType, which no package registry serves.
// It holds only the members this project calls.

package com.xerox.namespaces.xml.enterprise.xconfig_ui._1;

public class InterfaceVersionType
{
    private short majorVersion;
    private short minorVersion;
    private short revision;

    public InterfaceVersionType()
    {
    }

    public short getMajorVersion()
    {
        return majorVersion;
    }

    public void setMajorVersion(short value)
    {
        this.majorVersion = value;
    }

    public short getMinorVersion()
    {
        return minorVersion;
    }

    public void setMinorVersion(short value)
    {
        this.minorVersion = value;
    }

    public short getRevision()
    {
        return revision;
    }

    public void setRevision(short value)
    {
        this.revision = value;
    }
}
