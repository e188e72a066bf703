// Stand-in for the vendor's com.konicaminolta.service.extopenapi type ResAuthenticateTrack, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class ResAuthenticateTrack
{
    private java.math.BigInteger iD;
    private String name;

    public ResAuthenticateTrack()
    {
    }

    public void setID(java.math.BigInteger value)
    {
        this.iD = value;
    }

    public void setName(String value)
    {
        this.name = value;
    }
}
