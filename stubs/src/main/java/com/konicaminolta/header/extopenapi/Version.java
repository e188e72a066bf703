// Stand-in for the vendor's com.konicaminolta.header.extopenapi type Version, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.header.extopenapi;

public class Version
{
    private long major;
    private long minor;

    public Version()
    {
    }

    public void setMajor(long value)
    {
        this.major = value;
    }

    public void setMinor(long value)
    {
        this.minor = value;
    }
}
