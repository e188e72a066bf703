// Stand-in for the vendor's com.konicaminolta.service.extopenapi type CmTypeLimitation, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class CmTypeLimitation
{
    private short entry;

    public CmTypeLimitation()
    {
    }

    public void setEntry(short value)
    {
        this.entry = value;
    }
}
