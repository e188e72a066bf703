// Stand-in for the vendor's com.konicaminolta.header.extopenapi type TypeHeaderDevRes, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.header.extopenapi;

public class TypeHeaderDevRes
{
    private java.math.BigInteger applicationID;
    private com.konicaminolta.header.extopenapi.Version version;

    public TypeHeaderDevRes()
    {
    }

    public void setApplicationID(java.math.BigInteger value)
    {
        this.applicationID = value;
    }

    public void setVersion(com.konicaminolta.header.extopenapi.Version value)
    {
        this.version = value;
    }
}
