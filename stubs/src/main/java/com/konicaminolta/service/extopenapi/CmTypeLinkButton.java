// Stand-in for the vendor's com.konicaminolta.service.extopenapi type CmTypeLinkButton, which no package registry serves.
// It holds only the members this project calls.

package com.konicaminolta.service.extopenapi;

public class CmTypeLinkButton
{
    private short entry;

    public CmTypeLinkButton()
    {
    }

    public void setEntry(short value)
    {
        this.entry = value;
    }
}
