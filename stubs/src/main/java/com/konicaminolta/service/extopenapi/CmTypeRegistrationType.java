// Stand-in for the vendor's com.konicaminolta.service.extopenapi type CmTypeRegistrationType, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class CmTypeRegistrationType
{
    private short type;

    public CmTypeRegistrationType()
    {
    }

    public void setType(short value)
    {
        this.type = value;
    }
}
