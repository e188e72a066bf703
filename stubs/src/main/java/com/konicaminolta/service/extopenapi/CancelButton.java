// Stand-in for the vendor's com.konicaminolta.service.extopenapi type CancelButton, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class CancelButton
{
    private short entry;
    private String iD;

    public CancelButton()
    {
    }

    public void setEntry(short value)
    {
        this.entry = value;
    }

    public void setID(String value)
    {
        this.iD = value;
    }
}
