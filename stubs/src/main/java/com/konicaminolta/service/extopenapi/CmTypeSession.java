// Stand-in for the vendor's com.konicaminolta.service.extopenapi type CmTypeSession, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class CmTypeSession
{
    private String iD;

    public CmTypeSession()
    {
    }

    public void setID(String value)
    {
        this.iD = value;
    }
}
