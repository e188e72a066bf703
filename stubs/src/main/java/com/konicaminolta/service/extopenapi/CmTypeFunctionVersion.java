// Stand-in for the vendor's com.konicaminolta.service.extopenapi type CmTypeFunctionVersion, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class CmTypeFunctionVersion
{
    private short applicationType;
    private short major;
    private short minor;
    private String special;

    public CmTypeFunctionVersion()
    {
    }

    public short getApplicationType()
    {
        return applicationType;
    }

    public void setApplicationType(short value)
    {
        this.applicationType = value;
    }

    public void setMajor(short value)
    {
        this.major = value;
    }

    public void setMinor(short value)
    {
        this.minor = value;
    }

    public void setSpecial(String value)
    {
        this.special = value;
    }
}
